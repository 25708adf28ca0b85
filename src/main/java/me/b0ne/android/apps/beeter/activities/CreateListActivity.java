/*
 * Hosts a list-creation form in a fragment and performs the save from the activity's toolbar menu.
 * The launch helpers start it in a new task, and launchWithData also passes a JSON string under
 * "data_json_string", which goes to the fragment on first creation. The fragment reference is kept
 * across recreation by storing it in the saved state and reading it back on restore. Saving reads
 * the fragment's name, description and private checkbox directly and starts the fragment's save
 * task. Every dialog listener callback is empty.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.CreateListFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.orcommon.CDialogFragment;

public class CreateListActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener {

    private CreateListFragment createListFragment;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity, such as
     * the application context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, CreateListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * launch() sends no extra, so onCreate reads null for it and passes that null to
     * createWithData.
     */
    public static void launchWithData(Context context, String dataJson) {
        Intent intent = new Intent(context, CreateListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_json_string", dataJson);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // The shared layout has a progress view that this screen does not use, so it is hidden
        // right away.
        findViewById(R.id.progress).setVisibility(View.GONE);

        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself and the field is filled in onRestoreInstanceState, so replacing it here would
        // discard the restored form.
        if (savedInstanceState == null) {
            Intent intentData = getIntent();
            String dataJsonStr = intentData.getStringExtra("data_json_string");
            createListFragment = CreateListFragment.createWithData(dataJsonStr);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_frame, createListFragment, "create_list_fragment")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (createListFragment != null) {
            // putFragment stores a reference key rather than the fragment's state, and
            // onRestoreInstanceState uses the same "create_list_fragment" key to look up the
            // restored instance.
            getSupportFragmentManager().putFragment(outState, "create_list_fragment",
                    createListFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs between onStart and onPostCreate, so on a recreated activity the field is still
        // null during onCreate.
        createListFragment = (CreateListFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "create_list_fragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_create_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_save:
                if (createListFragment != null) {
                    CreateListFragment fragment = createListFragment;
                    String name = fragment.nameEdit.getText().toString();
                    String description = fragment.descEdit.getText().toString();
                    boolean isPrivate = fragment.privateCheck.isChecked();
                    // An empty name puts an error on the name field, focuses it and breaks out
                    // without saving. The text is not trimmed, so a name made only of spaces
                    // passes.
                    if (name.length() == 0) {
                        fragment.nameEdit.requestFocus();
                        fragment.nameInputLayout.setErrorEnabled(true);
                        fragment.nameInputLayout.setError(
                                fragment.appContext.getString(R.string.error_input_list_name));
                        break;
                    }
                    fragment.nameInputLayout.setErrorEnabled(false);
                    // The checkbox becomes the mode string that the save task receives as its
                    // third argument, after name and description.
                    String mode = isPrivate ? "private" : "public";
                    // The loading dialog is shown on the fragment's fragment manager before the
                    // task starts. The task is an inner class of the fragment, hence fragment.new.
                    fragment.loadingDialog.show(fragment.getFragmentManager(), null);
                    fragment.new ListSaveTask().execute(name, description, mode);
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Every branch falls through to here, so the result for handled items also comes from
        // BaseActivity's implementation.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMenuItemClick(String tag, int itemId, String data) {}

    @Override
    public void onPositiveBtnClick(String tag) {}

    @Override
    public void onNeutralBtnClick(String tag) {}

    @Override
    public void onNegativeBtnClick(String tag) {}

    @Override
    public void onItemsClick(String tag, int position) {}

    @Override
    public void onDialogCancel(String tag) {}

    @Override
    public void onDialogDismiss(String tag) {}
}
