/*
 * Base for the app's AppCompat screens, with shared helpers that subclasses call.
 * setupShortToolbar replaces the action bar title with an inflated custom bar whose back button
 * appears only when a callback is given. showProgressDialog creates one dialog on first use and
 * reuses it on later calls. showToast posts to the UI thread, so background tasks can call it. The
 * JSON file helpers pass this activity as the context to matching methods in Utils.
 */
package fr.elnobex.naturapass.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;

public class BaseActivity extends AppCompatActivity {
    protected ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    protected Toolbar toolbar;
    /**
     * Does nothing if the layout has no R.id.toolbar; setTitle("") clears the default title so
     * only the inflated bar shows.
     */
    public void setupShortToolbar(View.OnClickListener backCallback){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setTitle("");
            View logo = getLayoutInflater().inflate(R.layout.login_action_bar, null);
            View mBackButton =  logo.findViewById(R.id.ab_Up);
            // A null callback hides the back button, and setting a null listener leaves it with no
            // click handler.
            mBackButton.setVisibility(backCallback == null ? View.GONE : View.VISIBLE);
            mBackButton.setOnClickListener(backCallback);
            toolbar.addView(logo);
        }
    }

    // region Start & Navigation Methods
    /**
     * To start LoginActivity.
     */
    public void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishes the current screen so back from login does not return to it.
        this.finish();
    }

    // endregion

    /**
     * showProgressDialog: to show or hide progress dialog
     *
     * @param isShow : true- show, false- dismiss
     */
    public void showProgressDialog(boolean isShow) {
        if (isShow) {
            // Created once and reused; it cannot be cancelled by back or outside taps, so only
            // showProgressDialog(false) closes it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.DialogTransparent);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.show();
            // Set after show() so the custom layout replaces the content the dialog builds when it
            // is first shown.
            mProgressDialog.setContentView(R.layout.progress_bar_layout);
        } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showToast(final String message) {
        // Null or empty messages are dropped without a toast.
        if (!TextUtils.isEmpty(message)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected String loadJsonFile(String fileName) {
        return Utils.loadJsonFile(this, fileName);
    }

    protected void writeJsonfile(String fileName, String result) {
        Utils.writeJsonfile(this, fileName, result);
    }

    protected String loadCommonJsonFile(String fileName) {
        return Utils.loadCommonJsonFile(this, fileName);
    }

    protected void writeCommonJsonfile(String fileName, String result) {
        Utils.writeCommonJsonfile(this, fileName, result);
    }

}
