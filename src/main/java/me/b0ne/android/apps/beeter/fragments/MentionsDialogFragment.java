/*
 * Shows a dialog listing the user's friends and followers for picking one, with a search box and a
 * refresh button, and reports the pick, cancel and dismiss to the host activity through
 * DialogListener. onAttach enforces that the host implements DialogListener before onCreateDialog
 * runs. The list is read from storage with BTTwitterUser.loadFriendsFollowers; when that read is
 * empty, or when refresh is pressed, BTTwitterUser.fetchAndSaveFriends is called first and the
 * stored list is read again. Typing filters the list with a search run on the io scheduler, and
 * clearing the box restores the full list. The adapter, the users field and the loading and list
 * views are shared by all these paths.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;

public final class MentionsDialogFragment extends DialogFragment {
    public static MentionsDialogFragment newInstance() {
        MentionsDialogFragment fragment = new MentionsDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText searchInput;
    private ImageButton refreshButton;
    ListView listView;
    View loadingLayout;
    UserAdapter adapter;
    /**
     * Last list read by loadUsers or refresh; loadUsers checks its size to decide whether to fetch
     * before showing.
     */
    ArrayList<BTTwitterUser> users;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without DialogListener fails here with ClassCastException, so listener is set
        // whenever attach succeeds.
        if (activity instanceof DialogListener)
            listener = (DialogListener) activity;
        else
            throw new ClassCastException("Activity not implements CDialogListener.");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context lives as long as the app, not the dialog; it feeds the adapter
        // and the keyboard helper.
        final Context context = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.get_mentions_dialog_layout, null, false);

        listView = (ListView) view.findViewById(R.id.listview);
        loadingLayout = view.findViewById(R.id.loading_layout);
        searchInput = (EditText) view.findViewById(R.id.search_mentions_input);
        refreshButton = (ImageButton) view.findViewById(R.id.refresh_btn);

        // The adapter starts empty; loadUsers fills it after the dialog is built.
        adapter = new UserAdapter(context, new ArrayList<BTTwitterUser>());
        listView.setAdapter(adapter);
        /**
         * Select user event listener.
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Notifies selected user to listener.
                    listener.onUserSelected(getTag(), adapter.getItem(position));
                    dismiss();
                }
            }
        });

        // Load users.
        loadUsers();

        // Setup refresh button.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                // The loading view replaces the list until onCompleted, and the list is emptied
                // first so old rows do not show during the fetch.
                loadingLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                adapter.clear();
                adapter.notifyDataSetChanged();
                BTTwitterUser.fetchAndSaveFriends(context, new Observer() {
                    @Override
                    public void onNext(Object o) {
                        // The emitted value is ignored; the stored list is read again for the
                        // active session and replaces the adapter's rows.
                        users = BTTwitterUser.loadFriendsFollowers(context,
                                TwitterHelper.getActiveSession().getId());
                        adapter.clear();
                        adapter.addAll(users);
                    }

                    @Override
                    public void onCompleted() {
                        adapter.notifyDataSetChanged();
                        loadingLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }
        });

        /***
         * Search changed event listener.
         */
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box clears the list and reloads every stored friend and follower
                // through loadUsers.
                if (s.length() == 0) {
                    adapter.clear();
                    loadUsers();
                } else {
                    final String query = s.toString();
                    // Captured on the main thread before the search moves to the io scheduler.
                    final Context applicationContext = getActivity().getApplicationContext();
                    Observable.create(new Observable.OnSubscribe() {
                        @Override
                        public void call(Object o) {
                            // OnSubscribe is used raw here, so the subscriber arrives as Object
                            // and is cast back. It emits one result list and then completes.
                            rx.Subscriber subscriber = (rx.Subscriber) o;
                            subscriber.onNext(BTTwitterUser.searchFriendsFollowers(applicationContext,
                                    TwitterHelper.getActiveSession().getId(), query));
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                                @Override
                                public void onNext(Object o) {
                                    // Search results replace the whole list. The redraw happens in
                                    // onCompleted.
                                    ArrayList<BTTwitterUser> results = (ArrayList<BTTwitterUser>) o;
                                    // A search for text that has changed since comes too late.
                                    if (!query.equals(searchInput.getText().toString())) {
                                        return;
                                    }
                                    adapter.clear();
                                    adapter.addAll(results);
                                }

                                @Override
                                public void onCompleted() {
                                    // Runs even when onNext dropped a stale result, redrawing
                                    // whatever the adapter holds.
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            }
                    );
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /***
         * Search input from software keyboard event listener.
         */
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is consumed, and the keyboard closed, for the keyboard's search action or
                // a key-down of the Enter key. Anything else falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Hide software keyboard.
                    Utils.closeKeyBoard(context, searchInput);
                    return true;
                }
                return false;
            }
        });

        // With a null listener the Cancel button still closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Touching outside cancels the dialog, which calls onCancel and then onDismiss.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Reads the stored friends and followers for the active session into the adapter, and if none
     * are stored, fetches them with BTTwitterUser.fetchAndSaveFriends and reads them again.
     * Observable.just(1) only schedules the work: observeOn moves every callback to the main
     * thread, so the read happens there after the current call returns. Rows are appended, not
     * replaced, so callers that need a fresh list clear the adapter first, as the empty-search
     * path does.
     */
    private void loadUsers() {
        final Context context = getContext();
        Observable.just(1).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        users = BTTwitterUser.loadFriendsFollowers(context,
                                TwitterHelper.getActiveSession().getId());
                        adapter.addAll(users);
                    }
                },
                new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                    }
                },
                new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // The completion action runs after the single onNext, so users is already
                        // set when its size is checked.
                        loadingLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        // An empty store leads to one fetch followed by the same reread the
                        // refresh button does: loading view on and list hidden and cleared until
                        // the fetch completes.
                        if (users.size() == 0) {
                            final Context reloadContext = getContext();
                            loadingLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            BTTwitterUser.fetchAndSaveFriends(reloadContext, new Observer() {
                                @Override
                                public void onNext(Object o) {
                                    users = BTTwitterUser.loadFriendsFollowers(reloadContext,
                                            TwitterHelper.getActiveSession().getId());
                                    adapter.clear();
                                    adapter.addAll(users);
                                }

                                @Override
                                public void onCompleted() {
                                    adapter.notifyDataSetChanged();
                                    loadingLayout.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Called on back press or touch outside; the listener gets onDialogCancel here and
     * onDialogDismiss afterwards from onDismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onDialogCancel(getTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDialogDismiss(getTag());
    }

    /**
     * Set in onAttach; every callback still checks it for null before use.
     */
    private DialogListener listener = null;

    /**
     * Each callback carries the fragment's tag so the host can tell which dialog it came from.
     */
    public interface DialogListener {
        void onUserSelected(String tag, BTTwitterUser selectedUser);

        void onDialogCancel(String tag);

        void onDialogDismiss(String tag);
    }

    public final class UserAdapter extends ArrayAdapter<BTTwitterUser> {
        private LayoutInflater inflater;
        private Picasso imageLoader;

        public UserAdapter(Context context, List<BTTwitterUser> users) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, users);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Picasso loads each row's profile image from biggerProfileImgUrlHttps into the row's
            // icon.
            imageLoader = Picasso.with(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is made on each call but is replaced by the stored one when a recycled
            // row comes in, so findViewById runs only for newly inflated rows.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.user_dm_row, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.profile_icon_img);
                holder.name = (TextView) convertView.findViewById(R.id.tw_username);
                holder.screenName = (TextView) convertView.findViewById((R.id.tw_screen_name));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BTTwitterUser user = getItem(position);
            // A load is started on every bind, including recycled rows, so the icon always gets
            // the current user's image request.
            imageLoader.load(user.biggerProfileImgUrlHttps).into(holder.icon);
            holder.name.setText(user.name);
            // The screen name gets a leading @, so a screenName of abc shows as @abc.
            holder.screenName.setText("@" + user.screenName);

            return convertView;
        }

        final class ViewHolder {
            ImageView icon;
            TextView name;
            TextView screenName;
        }
    }
}
