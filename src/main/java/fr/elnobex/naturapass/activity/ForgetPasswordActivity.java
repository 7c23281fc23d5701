/*
 * Password reset screen that sends the entered e-mail to the server and then shows a confirmation
 * view. enableEmailSentView checks that the trimmed input is not empty, hides the keyboard and
 * starts ForgetPasswordDoInBackgrd on the thread pool. The task shows the progress dialog, PUTs
 * {"email": input} to the reset URL without a session, then hides the dialog and acts on the
 * response code. A 200 swaps the form layout for the confirmation layout, a 503 replaces the task
 * with MaintenanceActivity, a 401 changes nothing, and any other code shows the response content
 * as a toast. The toolbar back button, callPreviousView and the back key all go to login and
 * finish this screen.
 */
package fr.elnobex.naturapass.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {


    /**
     * Kept as a separate field so the inner task can pass the activity to alerts and Intents.
     */
    private Context mContext;
    private EditText username_editxt;
    private TextView title_tv, text_tv, publier_tv, publier_tv1, email_sent_tv;
    private LinearLayout before_email_sent_layout, after_email_sent_layout;
    private InputMethodManager imm;
    private Typeface robo_bold, helevita_bold, robo_light, helevita_regular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);

        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

        mContext = this;

        publier_tv = (TextView) findViewById(R.id.publier_tv);
        publier_tv1 = (TextView) findViewById(R.id.publier_tv1);
        email_sent_tv = (TextView) findViewById(R.id.email_sent_tv);
        text_tv = (TextView) findViewById(R.id.text_tv);
        title_tv = (TextView) findViewById(R.id.title_tv);
        username_editxt = (EditText) findViewById(R.id.username_editxt);
        before_email_sent_layout = (LinearLayout) findViewById(R.id.before_email_sent_layout);
        after_email_sent_layout = (LinearLayout) findViewById(R.id.after_email_sent_layout);


        robo_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        robo_bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(getAssets(),"helveticaneue-bold-webfont.ttf");
        // The same manager hides the keyboard both on the Done action and before the request is
        // sent.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        email_sent_tv.setTypeface(robo_bold);
        title_tv.setTypeface(robo_bold);
        text_tv.setTypeface(robo_light);
        username_editxt.setTypeface(helevita_regular);
        publier_tv.setTypeface(helevita_bold);
        publier_tv1.setTypeface(helevita_bold);

        username_editxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username_editxt.setCursorVisible(true);
                username_editxt.requestFocus();
            }
        });

        // Returns false so the normal touch handling, such as placing the cursor, still runs after
        // the cursor is shown.
        username_editxt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                username_editxt.setCursorVisible(true);
                username_editxt.requestFocus();
                return false;
            }
        });

        username_editxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the cursor and keyboard are hidden; returning false lets the default
                // editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    username_editxt.setCursorVisible(false);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    public void enableEmailSentView(final View v) {
        // hide soft keyboard
        if (username_editxt.getText().toString().trim().length() != 0) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // Runs on the shared thread pool instead of the serial executor, so the request does
            // not wait behind other AsyncTasks.
            new ForgetPasswordDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Empty or whitespace-only input, such as "   ", shows an alert and sends nothing.
            CommonMethods.showAlert(mContext, getString(R.string.enter_all_fields));
        }

    }

    public void callPreviousView(final View v) {
        startLoginActivity();
    }

    @Override
    public void onBackPressed() {
        startLoginActivity();
    }

    /**
     * Lifecycle runs onPreExecute, doInBackground, onPostExecute, then runPostExecute, with
     * response carrying the result between these steps.
     */
    class ForgetPasswordDoInBackgrd extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        JSONObject jsonObj;

        public ForgetPasswordDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse means runPostExecute still has an object to read when postData
            // fails before it can assign one.
            response = new WebResponse();

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // postData catches its own errors, so on failure response keeps the object set in
                // onPreExecute.
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The dialog is dismissed before any branch, so it is gone whether the screen swaps
            // views, shows a toast or closes.
            showProgressDialog(false);
            runPostExecute();
        }

        public void postData() {
            try {
                String username = username_editxt.getText().toString().trim();

                String url = getString(R.string.putUserResetPasswordAction_url);

                JSONObject object = new JSONObject();
                // Example: input "  name  " is trimmed and sent as {"email":"name"}.
                object.put("email", username);

                response = BaseWebService.getInstance().putWithoutSession(url,object.toString());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        public void runPostExecute() {
            switch (response.code) {
                case 200:
                    before_email_sent_layout.setVisibility(View.GONE);
                    after_email_sent_layout.setVisibility(View.VISIBLE);
                    break;
                // Unauthorized leaves the form as it is, with no message.
                case 401:
                    break;
                case 503:
                    // This screen finishes first; NEW_TASK with CLEAR_TASK then clears the
                    // existing task so only the maintenance screen remains.
                    finish();
                    Intent startLogin = new Intent(mContext, MaintenanceActivity.class);
                    startLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startLogin);
                    break;
                default:
                    // showToast skips empty content, so a failed response without content shows
                    // nothing.
                    showToast(response.content);
                    break;
            }
        }
    }

}
