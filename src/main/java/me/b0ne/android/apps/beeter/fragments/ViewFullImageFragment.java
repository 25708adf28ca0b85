/*
 * Full-screen image viewer that pages through a list of image URLs. It has a "page/total" title,
 * left and right rotate buttons, a button that opens the image source, and toolbar and controls
 * that slide away on tap and on their own after a delay. The newInstance methods put the URLs and
 * start position in the arguments, and onActivityCreated reads them and attaches the pager
 * adapter. Each page is tagged "img" plus its index so the rotate buttons can find the PhotoView
 * for the current item. Pages for direct messages load through their own Picasso with an
 * Authorization header, and the others use the shared instance.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.models.FullImageViewPager;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.auth.DmMediaAuthorization;
import me.b0ne.android.apps.beeter.models.settings.AuthorizationInterceptor;
import me.b0ne.android.orcommon.Utils;

import okhttp3.OkHttpClient;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public final class ViewFullImageFragment extends Fragment {

    /**
     * URL list read from the "image_list_data" argument in onActivityCreated; the adapter and the
     * page listener index into it, so it is null until then.
     */
    public ArrayList<String> imageList;

    /**
     * Starting page: the argument value, replaced by the saved one after recreation.
     */
    private int position;

    private ActionBar actionBar;

    private ImagePagerAdapter adapter;

    private Toolbar toolbar;

    private LinearLayout controlLayout;

    private ImageButton leftRotateButton;

    private ImageButton rightRotateButton;

    private ImageButton sourceButton;

    public Context context;

    /**
     * The argument read with getBoolean yields false when "is_for_dm" is absent, so pages from
     * newInstance use the shared Picasso.
     */
    private Boolean isForDm;

    public FullImageViewPager viewPager;

    public Picasso picasso;

    public Target saveTarget;

    /**
     * The argument keys must match those read in onActivityCreated and onSaveInstanceState.
     */
    public static ViewFullImageFragment newInstance(ArrayList<String> imageUrls, int position) {
        ViewFullImageFragment fragment = new ViewFullImageFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("image_list_data", imageUrls);
        args.putInt("view_image_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same arguments plus "is_for_dm", which makes each page send an Authorization header taken
     * from DmMediaAuthorization.
     */
    public static ViewFullImageFragment newInstanceForDm(ArrayList<String> imageUrls, int position) {
        ViewFullImageFragment fragment = new ViewFullImageFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("image_list_data", imageUrls);
        args.putInt("view_image_position", position);
        args.putBoolean("is_for_dm", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_full_goods_image, container, false);

        // Components
        viewPager = (FullImageViewPager) view.findViewById(R.id.view_pager);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Alpha 200 of 255 leaves the toolbar partly see-through over the image; the control bar
        // below gets the same.
        toolbar.getBackground().setAlpha(200);

        controlLayout = (LinearLayout) view.findViewById(R.id.control_layout);
        controlLayout.getBackground().setAlpha(200);

        leftRotateButton = (ImageButton) view.findViewById(R.id.left_rotate_btn);

        rightRotateButton = (ImageButton) view.findViewById(R.id.right_rotate_btn);

        sourceButton = (ImageButton) view.findViewById(R.id.img_source_btn);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();
        picasso = Picasso.with(context);

        // The retained instance survives configuration changes with its fields, which is why the
        // adapter is only built when still null.
        setRetainInstance(true);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // parameter
        Bundle args = getArguments();

        imageList = args.getStringArrayList("image_list_data");
        position = args.getInt("view_image_position");

        // With three URLs the title reads "1/3"; the page listener rewrites it while scrolling.
        actionBar.setTitle("1/" + imageList.size());

        isForDm = args.getBoolean("is_for_dm");

        if (adapter == null) {
            adapter = new ImagePagerAdapter();
        }
        // The saved page takes priority: if the arguments say 0 and the user was on page 2 before
        // rotation, the pager reopens at 2.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("view_image_position");
        }

        viewPager.setAdapter(adapter);
        // Must follow setAdapter, since the pager can only select a page its adapter provides.
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position here is the first visible page, so on the second of three images the
                // title becomes "2/3" and the source button follows that page's URL.
                actionBar.setTitle((position + 1) + "/" + imageList.size());
                setupSourceButton(imageList.get(position));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        leftRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewPager.getCurrentItem();
                // The PhotoView joins the hierarchy only after its image loads, so for a page
                // still loading or failed the lookup returns null and the tap does nothing.
                PhotoView photoView = (PhotoView) getView().findViewWithTag("img" + position);
                if (photoView != null) {
                    photoView.setRotationBy(photoView.getRotation() - 90);
                }
            }
        });

        rightRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewPager.getCurrentItem();
                PhotoView photoView = (PhotoView) getView().findViewWithTag("img" + position);
                if (photoView != null) {
                    photoView.setRotationBy(photoView.getRotation() + 90);
                }
            }
        });

        // Sets up the source button for the first URL before any scroll event arrives.
        setupSourceButton(imageList.get(0));

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setControlsShown(false);
            }
        };
        // The Handler posts to the thread that created it, so after 2800 ms the controls slide
        // away on that thread without user input.
        handler.postDelayed(runnable, 2800);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back at restore so the pager reopens on the page being viewed.
        outState.putInt("view_image_position", viewPager.getCurrentItem());
    }

    /**
     * Sets up the button in one of three ways. A URL containing an Instagram or Flickr host gets
     * that icon and opens the first entry of the host activity's "image_list_data" extra. Any
     * other URL that MediaUrlUtils treats as an image opens itself. Anything else hides the
     * button. Visibility is reset first because an earlier page may have hidden it.
     */
    private void setupSourceButton(final String url) {
        sourceButton.setVisibility(View.VISIBLE);
        // find() matches anywhere in the string, so any URL containing "staticflickr.com" counts
        // as Flickr.
        Pattern instagramPattern = Pattern.compile("instagram\\.com");
        Pattern flickrPattern = Pattern.compile("staticflickr\\.com");
        Matcher instagramMatcher = instagramPattern.matcher(url);
        Matcher flickrMatcher = flickrPattern.matcher(url);
        boolean isInstagram = instagramMatcher.find();
        boolean isFlickr = flickrMatcher.find();
        if (isInstagram || isFlickr) {
            if (isInstagram) {
                sourceButton.setImageResource(R.drawable.bt_ic_instagram_white);
            } else if (isFlickr) {
                sourceButton.setImageResource(R.drawable.bt_ic_flickr_white);
            }
            // Assumes the host is ViewMediaActivity; another host makes this cast throw.
            Intent intent = ((ViewMediaActivity) getActivity()).getIntent();
            ArrayList<String> urlArray = intent.getStringArrayListExtra("image_list_data");
            final String sourceUrl = urlArray.get(0);
            sourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.gotoWeb(view.getContext(), sourceUrl);
                }
            });
        } else if (MediaUrlUtils.isImageUrl(url)) {
            sourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.gotoWeb(view.getContext(), url);
                }
            });
        } else {
            sourceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each page starts as a black loading layout and is swapped for its PhotoView once Picasso
     * reports success.
     */
    public final class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        public View createPageView(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the size comes from the layout params given to addView
            // below.
            final View view = inflater.inflate(R.layout.loading_layout, null);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.loading_layout);
            layout.setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) layout.findViewById(R.id.loading_text);
            textView.setTextColor(Color.LTGRAY);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final PhotoView pageView = new PhotoView(container.getContext());
            pageView.setFitsSystemWindows(true);
            // This tag is what the rotate buttons look up for the current item.
            pageView.setTag("img" + position);
            pageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A translation of 0 means the controls are shown; any other value, hidden or
                    // still animating, makes a tap show them.
                    if (toolbar.getTranslationY() == 0) {
                        setControlsShown(false);
                    } else {
                        setControlsShown(true);
                    }
                }
            });
            final String url = imageList.get(position);

            if (isForDm) {
                // The header is computed per URL and attached to every request from this page's
                // client.
                final String authHeader = DmMediaAuthorization.getAuthorization(url);
                OkHttpClient clientForTwitter = new OkHttpClient.Builder()
                        .addInterceptor(new AuthorizationInterceptor(authHeader))
                        .build();

                OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(clientForTwitter);
                // A separate Picasso for each DM page, so the authorised client serves only these
                // URLs and the shared instance sends no such header. It is shut down, with its
                // threads and cache, once its one image has loaded or failed.
                final Picasso picassoForTwitter = new Picasso.Builder(context)
                        .downloader(okHttp3Downloader)
                        .build();
                picassoForTwitter.load(url).into(pageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The loading content is removed and the image put in its place; on error
                        // the loading layout stays visible.
                        layout.removeAllViewsInLayout();
                        layout.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        picassoForTwitter.shutdown();
                    }

                    @Override
                    public void onError() {
                        Log.e("beeter", "ViewFullImageFragment:picasso error url = " + url);
                        picassoForTwitter.shutdown();
                    }
                });
            } else {
                picasso.load(url).into(pageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        layout.removeAllViewsInLayout();
                        layout.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }

                    @Override
                    public void onError() {
                        Log.e("beeter", "ViewFullImageFragment:picasso error url = " + url);
                    }
                });
            }
            container.setFitsSystemWindows(true);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }

    /**
     * Showing moves both bars back to translation 0. Hiding lifts the toolbar by its bottom edge
     * and drops the control bar by its own height. A toolbar whose bottom is at 168 px moves to
     * -168, fully above the screen.
     */
    public final void setControlsShown(boolean shown) {
        if (shown) {
            toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2f)).start();
            controlLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2f)).start();
        } else {
            toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator(2f)).start();
            controlLayout.animate().translationY(controlLayout.getHeight()).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
    }

}
