/*
 * Shows a loading dialog while work runs on a background thread, using a raw AsyncTask. The dialog
 * is shown in onPreExecute and dismissed in onPostExecute. Between those two steps, doInBackground
 * calls the doWork hook, which subclasses override. By default it returns null, so the dialog just
 * opens and closes.
 */
package me.b0ne.android.apps.beeter.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.orcommon.CDialogFragment;

public class LoadingDialogTask extends AsyncTask {
    private Context context;
    private FragmentManager fragmentManager;
    private CDialogFragment dialog;
    private String text = null;
    private ProgressDialog progressDialog = null;

    /**
     * The dialog is built and set up here but is not shown until execute() triggers onPreExecute.
     */
    public LoadingDialogTask(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.dialog = CDialogFragment.newInstance();
        dialog.setLoading(true);
        dialog.setContentViewId(R.layout.loading_dialog);
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onPreExecute() {
        dialog.show(fragmentManager, null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doWork();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is ignored. Completing the task only dismisses the dialog.
        dismissDialog();
    }

    protected void dismissDialog() {
        this.dialog.dismiss();
    }

    /**
     * This is the hook subclasses override. It runs off the main thread, so it must not touch
     * views.
     */
    protected Void doWork() {
        return null;
    }
}
