/*
 * Screen for creating a new Twitter user list or editing an existing one. createWithData stores an
 * optional list JSON string in the arguments. onCreateView binds the input widgets, and
 * onActivityCreated sets up the toolbar; when that JSON is present, it parses the list into
 * listModel and fills the name, description and private checkbox. ListSaveTask sends the values to
 * Twitter on a background thread, creating a list when listModel is null and updating it
 * otherwise. On success it broadcasts the resulting list as JSON and finishes the activity.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.CheckBox;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public final class CreateListFragment extends Fragment {
    public TextInputLayout nameInputLayout;  // レイアウト
    private TextInputLayout descLayout;

    private Toolbar toolbar;
    public TextView nameEdit, descEdit;   // 入力
    public CheckBox privateCheck;
    public CDialogFragment loadingDialog;
    public Context appContext;

    /**
     * List being edited, parsed from the arguments; it stays null in create mode. ListSaveTask
     * tests it for null to choose create or update, and to choose the added or edited broadcasts.
     */
    private BTTwitterUserList listModel;

    /**
     * The key is stored even when jsonString is null, so onActivityCreated then reads null and
     * stays in create mode; a non-null string switches the screen to editing that list.
     */
    public static CreateListFragment createWithData(String jsonString) {
        CreateListFragment fragment = new CreateListFragment();

        Bundle args = new Bundle();
        args.putString("data_json_string", jsonString);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The widgets are looked up here so the fields exist before onActivityCreated fills them
        // from listModel.
        View view = inflater.inflate(R.layout.create_list, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        nameInputLayout = (TextInputLayout) view.findViewById(R.id.input_name_layout);
        descLayout = (TextInputLayout) view.findViewById(R.id.input_desc_layout);
        nameEdit = (TextView) view.findViewById(R.id.edit_name);
        descEdit = (TextView) view.findViewById(R.id.edit_desc);
        privateCheck = (CheckBox) view.findViewById(R.id.chk_list_private);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for the toasts and string lookups done later in ListSaveTask.onPostExecute.
        appContext = getActivity().getApplicationContext();

        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        // The fragment's own toolbar has to be installed as the support action bar before
        // getSupportActionBar is read below; the cast requires the host to be an
        // AppCompatActivity.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_new_list_title);

        String jsonString = getArguments().getString("data_json_string");

        // The title set just above is replaced in edit mode. The checkbox shows the inverse of
        // isPublic, which matches saveList turning anything but "private" into a public list.
        if (jsonString != null) {
            // 編集
            actionBar.setTitle(R.string.menu_edit_list_title);
            listModel = BTTwitterUserList.parse(jsonString);
            nameEdit.setText(listModel.name);
            descEdit.setText(listModel.description);
            privateCheck.setChecked(!listModel.isPublic);
        }
    }

    /**
     * Expects params as name, description and a visibility string, in that order. The saved list,
     * or null, passes from doInBackground to onPostExecute on the UI thread, and lastError carries
     * any TwitterException across that boundary.
     */
    public final class ListSaveTask extends AsyncTask<String, Void, UserList> {
        private TwitterException lastError;

        @Override
        protected UserList doInBackground(String... params) {
            return this.saveList(params);
        }

        @Override
        protected void onPostExecute(UserList list) {
            // The dialog is dismissed for both outcomes. On failure, a recorded Twitter error
            // wins; if none was recorded and the network is down, a short disconnected toast is
            // shown; otherwise nothing is shown.
            loadingDialog.dismiss();
            if (list == null) {
                // エラー発生
                if (this.lastError != null) {
                    Utils.showLongToast(appContext, TwitterHelper.getErrorMessage(appContext, this.lastError));
                }
                else if (!Utils.isNetworkConnected(appContext)) {
                    Utils.showShortToast(appContext, appContext.getString(R.string.network_disconnect));
                }
            }
            else {
                BTTwitterUserList newList = BTTwitterUserList.fromTwitterUserList(list);
                String jsonString = newList.toJson();
                Intent broadcast;
                // An edit sends two broadcasts with the updated list JSON: one with action type
                // edited and one for the list content screen. A new list sends only the added
                // broadcast.
                if (listModel != null) {
                    // リスト編集成功時
                    broadcast = new Intent("home_user_list_action_broadcast");
                    broadcast.putExtra("list_action_type", "edited");
                    broadcast.putExtra("list_data_json_string", jsonString);
                    getActivity().sendBroadcast(broadcast);

                    broadcast = new Intent("list_content_edited_list_broadcast");
                    broadcast.putExtra("list_data_json_string", jsonString);
                    getActivity().sendBroadcast(broadcast);
                }
                else {
                    // リスト追加成功時
                    broadcast = new Intent("home_user_list_action_broadcast");
                    broadcast.putExtra("list_action_type", "added");
                    broadcast.putExtra("list_data_json_string", jsonString);
                    getActivity().sendBroadcast(broadcast);
                }
                getActivity().finish();
            }
        }

        private UserList saveList(String... params) {
            // リスト情報用の変数
            String name = params[0];
            String desc = params[1];
            // Only the exact string "private" makes the list non-public; "public", "" or "Private"
            // all give isPublic true. params needs at least three entries, or the indexing throws.
            boolean isPublic = !params[2].equals("private");

            // Twitterインスタンス
            Twitter twitter;

            // 戻り値
            UserList list = null;

            twitter = TwitterHelper.createTwitter();

            try {
                // listModel.id from the parsed JSON identifies which list is updated.
                if (listModel == null) {
                    // 新規にリストを作成
                    list = twitter.createUserList(name, isPublic, desc);
                }
                else {
                    // リストを編集
                    list = twitter.updateUserList(listModel.id, name, isPublic, desc);
                }
            }
            catch (TwitterException e) {
                // The exception is kept instead of rethrown so onPostExecute can report it; list
                // stays null in that case.
                this.lastError = e;
                Log.e("beeter", "TwitterListTask:" + e.getMessage());
            }

            return list;
        }
    }

}
