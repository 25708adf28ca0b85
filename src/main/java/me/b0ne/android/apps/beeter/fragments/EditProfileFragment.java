/*
 * Profile-edit screen: the name, location, website and description fields and the banner and icon
 * images are filled from the stored current user. The two edit buttons open an image picker, and
 * onActivityResult shows the picked image and keeps its URI. ProfileUpdateTask uploads the banner,
 * then the icon, then the text fields through twitter4j, stores the returned user as
 * "current_user_data" and broadcasts it so other screens reload. The task reads the picked URIs
 * from the fragment when it runs, and it needs loadingDialog to have been built in
 * onActivityCreated.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.ImageUtils;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class EditProfileFragment extends Fragment {
    public Context context;
    public BTTwitterUser user;
    /**
     * Cancelled in onDestroy when set.
     */
    public ProfileUpdateTask updateTask;
    /**
     * Built in onActivityCreated and dismissed by ProfileUpdateTask when it finishes.
     */
    public CDialogFragment loadingDialog;
    public TextInputLayout nameInputLayout;
    public EditText usernameInput;
    public EditText locationInput;
    public EditText webInput;
    public EditText descriptionInput;
    private Picasso picasso;
    private Toolbar toolbar;
    private ImageView bannerView;
    private ImageView iconView;
    private Button editIconButton;
    private Button editBannerButton;
    private TextInputLayout locationLayout;
    private TextInputLayout webLayout;
    private TextInputLayout descriptionLayout;
    /**
     * Set only by the request-code-2 branch of onActivityResult.
     */
    private Bitmap iconBitmap;
    /**
     * iconUri and bannerUri stay null until an image is picked; saveProfile skips the upload for a
     * null URI.
     */
    private Uri iconUri;
    private Uri bannerUri;

    public EditProfileFragment() {
    }

    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_profile, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bannerView = (ImageView) view.findViewById(R.id.image_banner);
        iconView = (ImageView) view.findViewById(R.id.profile_icon_img);
        editIconButton = (Button) view.findViewById(R.id.edit_icon_btn);
        editBannerButton = (Button) view.findViewById(R.id.edit_banner_btn);
        nameInputLayout = (TextInputLayout) view.findViewById(R.id.input_username_layout);
        usernameInput = (EditText) view.findViewById(R.id.edit_username);
        locationLayout = (TextInputLayout) view.findViewById(R.id.input_location_layout);
        locationInput = (EditText) view.findViewById(R.id.edit_location);
        webLayout = (TextInputLayout) view.findViewById(R.id.input_web_layout);
        webInput = (EditText) view.findViewById(R.id.edit_web);
        descriptionLayout = (TextInputLayout) view.findViewById(R.id.input_desc_layout);
        descriptionInput = (EditText) view.findViewById(R.id.edit_desc);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();
        user = BTTwitterUser.loadCurrentUser(context);
        // The same Picasso instance loads both the stored images here and the picked images in
        // onActivityResult.
        picasso = Picasso.with(context);
        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.edit_profile_title);

        picasso.load(user.profileBannerRetinaUrl).into(bannerView);
        picasso.load(user.originalProfileImgUrlHttps).into(iconView);
        usernameInput.setText(user.name);
        locationInput.setText(user.location);
        // The website field shows the expanded URL from the user's URL entity rather than the
        // shortened link.
        webInput.setText(user.urlEntity.getStringOrNull("expandedUrl"));
        descriptionInput.setText(user.getPlainDescription());
        Utils.closeKeyBoard(context, getView());

        editIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // ACTION_OPEN_DOCUMENT exists only from KitKat (API 19), so older devices use
                // ACTION_GET_CONTENT; CATEGORY_OPENABLE limits results to content that can be
                // opened as a stream.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 1 marks an icon pick in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "写真を選ぶ"), 1);
            }
        });
        editBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 3 marks a banner pick in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "写真を選ぶ"), 3);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the previously shown image and URI.
        if (resultCode == Activity.RESULT_OK) {
            Uri imgUri = null;

            // Icon pick: the URI is kept for upload and shown at once.
            if (requestCode == 1 && data != null) {
                imgUri = data.getData();
                iconUri = imgUri;
                picasso.load(imgUri).into(iconView);
            } else if (requestCode == 2) {
                // Request code 2 reads a bitmap returned under the "data" extra instead of a URI.
                Bundle extras = data.getExtras();
                Bitmap bitmap = extras.getParcelable("data");
                iconView.setImageBitmap(bitmap);
                iconBitmap = bitmap;
            } else if (requestCode == 3) {
                // Banner pick: the URI is kept for upload and shown in the banner view.
                imgUri = data.getData();
                bannerUri = imgUri;
                picasso.load(imgUri).into(bannerView);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * The text values are captured at construction, while the images come from iconUri and
     * bannerUri as they are when the task runs. error records a TwitterException so onPostExecute
     * can show the API's message.
     */
    public final class ProfileUpdateTask extends AsyncTask {
        private String name;
        private String location;
        private String description;
        private String website;
        private TwitterException error;

        public ProfileUpdateTask(String name, String location, String description, String website) {
            this.name = name;
            this.location = location;
            this.description = description;
            this.website = website;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; a null result means nothing was saved.
            return saveProfile();
        }

        @Override
        protected void onPostExecute(Object obj) {
            User savedUser = (User) obj;
            // The dialog is dismissed before the finishing check, so it closes on every outcome.
            loadingDialog.dismiss();

            if (getActivity().isFinishing() || this.isCancelled()) {
                return;
            }
            // A null user with a TwitterException shows the API error; with no error and no
            // network it shows the offline message; any other null result ends silently.
            if (savedUser == null) {
                if (error != null) {
                    Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, error));
                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                }
                return;
            }

            // The returned user replaces the stored current user, and its JSON goes out on two
            // broadcasts so the profile screen and the home drawer header can reload.
            BTTwitterUser refreshedUser = BTTwitterUser.fromUser(savedUser);
            AppPrefs.getPackageStorage(context).saveString("current_user_data", refreshedUser.toJsonString());
            Utils.showShortToast(context, context.getString(R.string.saved_profile_msg));
            Intent intent = new Intent("profile_refresh_broadcast");
            intent.putExtra("owner_data_json", refreshedUser.toJsonString());
            context.sendBroadcast(intent);
            intent = new Intent("home_reload_drawer_header_broadcast");
            intent.putExtra("owner_data_json", refreshedUser.toJsonString());
            context.sendBroadcast(intent);
        }

        private User saveProfile() {
            User savedUser = null;
            // Offline, no request is made, error stays null and null is returned.
            if (Utils.isNetworkConnected(context)) {
                Twitter twitter = TwitterHelper.createTwitter();
                try {
                    // Uploads run banner, icon, then text. A TwitterException at any step skips
                    // the later ones, including updateProfile, so the result is null even if an
                    // image was already uploaded.
                    if (bannerUri != null) {
                        twitter.updateProfileBanner(ImageUtils.optimizeBitmapToInputStream(context.getContentResolver(), bannerUri));
                    }
                    if (iconUri != null) {
                        twitter.updateProfileImage(ImageUtils.optimizeBitmapToInputStream(context.getContentResolver(), iconUri, 900));
                    }
                    // twitter4j takes the arguments in the order name, url, location, description.
                    savedUser = twitter.updateProfile(this.name, this.website, this.location, this.description);
                } catch (TwitterException e) {
                    error = e;
                    Log.e("beeter", "EditProfileFragment:TwitterUserUpdateDataTask:" + e.getMessage());
                }
            }
            return savedUser;
        }
    }
}
