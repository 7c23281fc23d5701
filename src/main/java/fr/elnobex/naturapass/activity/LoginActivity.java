/*
 * Signs a user in, either with an email and password or with a Facebook account, and opens the
 * main screen on success. The email path hashes the password and sends it in a GET request from a
 * background task. It then stores the returned profile and, if the checkbox is set, remembers the
 * credentials. The Facebook path first checks the storage permissions, then gets an access token
 * through LoginManager and reads the Graph profile. It then runs FBLoginDoInBackgrd, which chains
 * new instances of itself: a login attempt; for an unknown account, an avatar download, a signup
 * and one more login. The fields fbImage, fbSignupDone, filePath and fbuser_* carry state from one
 * chained task to the next, and a 503 from a server call closes this screen and opens the
 * maintenance screen.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.CustomTypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions when storage access is missing before a Facebook
     * login; onRequestPermissionsResult does not compare against it.
     */
    final int LOGIN_WITH_FB = 100;

    private Activity activity;
    private Context mContext;
    private ImageView check_box;
    private TextView tvVersion;
    private TextView forget_password_tv;
    private TextView save_login_tv, login_top_txt;
    private TextView login_fb_btn_txt;
    private TextView login_qu_txt;
    private Button login_connection_btn;
    private Button login_register_btn;
    private EditText login_email_etxt;
    private EditText login_pass_etxt;
    private TextView error_alert_text;
    private ImageLoader imageLoader;
    /**
     * Chooses the branch of FBLoginDoInBackgrd.postData: true runs the Facebook login request,
     * false runs the signup with the saved avatar. getProfileInformation sets it true, saving the
     * avatar sets it false, and a successful signup sets it true again.
     */
    boolean fbImage = false;
    /**
     * Set once a signup in the current chain has succeeded, so a second NEED_SIGNUP ends in an
     * error message instead of another signup; getProfileInformation clears it for each new chain.
     */
    private boolean fbSignupDone = false;
    private Typeface helevita_bold;
    private Typeface helevita_regular;
    private Typeface robo_light;
    private Typeface robo_bold;
    private String email;
    private String password;
    /**
     * Profile values filled by getProfileInformation, plus filePath, the absolute path of the
     * saved avatar; the background task reads them on its worker thread. A field absent from a
     * Graph response keeps whatever value it held before.
     */
    private String fbuser_id, fbuser_firstname, fbuser_lastname, fbuser_mail, filePath;
    private SpannableStringBuilder loginTopTextBuilder;
    private SpannableStringBuilder fbButtonTextBuilder;

    /**
     * Read permissions asked for at Facebook login; signup needs the email, and without it the
     * task returns SIGNUP_FAILED_NO_EMAIL.
     */
    public static final String[] PERMISSIONS = {"public_profile", "email"};
    /**
     * Delivers the Facebook login result to the callback registered in onCreate, but only because
     * onActivityResult forwards every result to it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // The SDK is initialised before the callback manager is created and LoginManager is used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // This callback is the route from the Facebook login dialog to getProfileInformation;
        // cancel and error both end in the generic request-error toast and start no task.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getProfileInformation();
            }

            @Override
            public void onCancel() {
                showToastGetDataError();
            }

            @Override
            public void onError(FacebookException error) {
                showToastGetDataError();
            }
        });

        setupShortToolbar(null);
        imageLoader = ImageLoader.getInstance();
        // Both fields point at this instance; the listeners, callbacks and background tasks use
        // them as their context.
        mContext = this;
        activity = this;

        tvVersion = (TextView) findViewById(R.id.tv_version);

        forget_password_tv = (TextView) findViewById(R.id.forget_password_tv);
        login_fb_btn_txt = (TextView) findViewById(R.id.login_fb_btn_txt);
        login_qu_txt = (TextView) findViewById(R.id.login_qu_txt);
        login_top_txt = (TextView) findViewById(R.id.login_top_text);

        error_alert_text = (TextView) findViewById(R.id.error_alert_text);
        login_email_etxt = (EditText) findViewById(R.id.login_username_etxt);
        login_pass_etxt = (EditText) findViewById(R.id.login_password_etxt);
        login_connection_btn = (Button) findViewById(R.id.login_connection_btn);
        login_register_btn = (Button) findViewById(R.id.login_register_btn);
        check_box = (ImageView) findViewById(R.id.check_box);
        save_login_tv = (TextView) findViewById(R.id.save_login_tv);

        robo_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        robo_bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");

        helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");

        error_alert_text.setTypeface(robo_light);
        forget_password_tv.setTypeface(robo_light);
        login_qu_txt.setTypeface(robo_light);
        login_register_btn.setTypeface(helevita_bold);
        login_connection_btn.setTypeface(helevita_bold);
        login_email_etxt.setTypeface(helevita_regular);
        login_pass_etxt.setTypeface(helevita_regular);
        save_login_tv.setTypeface(helevita_regular);
        tvVersion.setTypeface(robo_light);

        String verName = Utils.getApplicationVersionName(this);
        // The version label is shown only for a non-empty version name; otherwise it is removed
        // from the layout.
        if (!TextUtils.isEmpty(verName)) {
            tvVersion.setText("Ver. " + verName);
            tvVersion.setVisibility(View.VISIBLE);
        } else {
            tvVersion.setVisibility(View.GONE);
        }

        String username = PreferenceManager.getLoginUserName(mContext);

        // The stored user name prefills the email box; a stored literal "null" string counts as no
        // value.
        if (username != null && !username.equalsIgnoreCase("null")) {
            login_email_etxt.setText(username);
        }

        login_register_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening registration finishes this screen, so going back from there does not
                // return here; the password-recovery button below does the same.
                startActivity(new Intent(activity, RegisterActivity.class));
                finish();

            }
        });

        forget_password_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ForgetPasswordActivity.class));
                finish();

            }
        });

        check_box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox state is held in the view tag as the string "true" or "false", with
                // the image swapped to match, and isSaveChecked reads the same tag. The tag must
                // already be set before the first click, or getTag().equals throws.
                if (check_box.getTag().equals("false")) {
                    check_box.setTag("true");

                    check_box.setImageResource(R.drawable.check_active);

                } else {
                    check_box.setTag("false");
                    check_box.setImageResource(R.drawable.check);
                }

            }
        });

        login_connection_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: a blank field after trimming shows the fill-all alert;
                // otherwise an email failing validateEmail shows the invalid-email alert; only
                // when both pass is the request sent.
                if (login_email_etxt.getText().toString().trim().length() == 0 || login_pass_etxt.getText().toString().trim().length() == 0) {
                    CommonMethods.showAlert(mContext, getString(R.string.enter_all_fields));
                } else if (login_email_etxt.getText().toString().trim().length() != 0 && !CommonMethods.validateEmail(login_email_etxt.getText().toString().trim())) {
                    CommonMethods.showAlert(mContext, getString(R.string.enter_valid_email));
                } else {

                    // Hiding the keyboard throws when nothing has focus, because getCurrentFocus
                    // then returns null; the exception is logged and the login goes on.
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) LoginActivity.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

                    } catch (Exception ex) {
                        Logger.e(getClass().getName(), "", ex);

                    }
                    // Records this attempt as a non-Facebook login; the Facebook path stores true
                    // instead.
                    PreferenceManager.FBLogin(false, mContext);
                    // With no connection only an alert is shown and no task starts.
                    if (InternetConnection.isConnected(LoginActivity.this.activity)) {

                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        CommonMethods.showAlert(mContext, getString(R.string.no_internet));
                    }
                }

            }
        });

        // Top text: the first string in Roboto Light, a space, then the second string in Roboto
        // Bold coloured login_top_green, then the third string in bold appended with no space
        // before it.
        loginTopTextBuilder = new SpannableStringBuilder();
        SpannableString spannablecontent1 = new SpannableString(getString(R.string.login_top_text1));
        SpannableString spannablecontent2 = new SpannableString(getString(R.string.login_top_text2));
        SpannableString spannablecontent3 = new SpannableString(getString(R.string.login_top_text3));
        spannablecontent1.setSpan(new CustomTypefaceSpan("", robo_light), 0, spannablecontent1.length(), 0);
        spannablecontent2.setSpan(new CustomTypefaceSpan("", robo_bold), 0, spannablecontent2.length(),
                0);
        spannablecontent2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_top_green)), 0, spannablecontent2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannablecontent3.setSpan(new CustomTypefaceSpan("", robo_bold), 0, spannablecontent3.length(),
                0);
        loginTopTextBuilder.append(spannablecontent1).append(" ");
        loginTopTextBuilder.append(spannablecontent2);
        loginTopTextBuilder.append(spannablecontent3);

        // BufferType.SPANNABLE keeps the text as a Spannable so the typeface and colour spans stay
        // attached.
        login_top_txt.setText(loginTopTextBuilder, TextView.BufferType.SPANNABLE);

        // Facebook button label: the first part in regular weight, a space, and the second part in
        // bold.
        fbButtonTextBuilder = new SpannableStringBuilder();
        SpannableString spannable1 = new SpannableString(getString(R.string.login_fb_text1));
        SpannableString spannable2 = new SpannableString(getString(R.string.login_fb_text2));
        spannable1.setSpan(new CustomTypefaceSpan("", helevita_regular), 0, spannable1.length(), 0);
        spannable2.setSpan(new CustomTypefaceSpan("", helevita_bold), 0, spannable2.length(), 0);
        fbButtonTextBuilder.append(spannable1).append(" ");
        fbButtonTextBuilder.append(spannable2);
        login_fb_btn_txt.setText(fbButtonTextBuilder);

    }

    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes, which is 40 characters since the digest
     * is 20 bytes. If the algorithm or charset is unavailable the error is printed and the empty
     * string is returned. A null password throws from getBytes, and that exception is not caught
     * here.
     */
    public static String encryptPassword(String password) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(password.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Each byte becomes two lowercase hex digits. For a byte, %x prints the unsigned value, so
     * {0x0a, (byte) 0xff} gives "0aff" and not a sign-extended form. The Formatter is closed after
     * its text is read.
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }


    /**
     * Public View handler for the Facebook button; any exception from the permission check or from
     * starting the login is printed and not rethrown.
     */
    public void FBLogin(View v) {
        try {
            handleLoginFacebookClick();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * True whenever the SDK holds a current access token; its expiry is not checked here.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    public void loginToFacebook() {

        // With a token already present the login dialog is skipped and the profile is fetched at
        // once. Otherwise the result arrives later through onActivityResult and the callback
        // registered in onCreate.
        if (isLoggedIn()) {
            getProfileInformation();
        } else
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSIONS));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the Facebook login result to the
        // registered callback; without it onSuccess would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void getProfileInformation() {

        // Asks only for id, first_name, last_name and email of the user behind the current token;
        // the callback runs once the asynchronous request completes.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                // A null object means no profile came back, so only the error toast is shown and
                // no task starts.
                if (object == null) {
                    showToastGetDataError();
                    return;
                }

                try {

                    // Each value is copied only when present, so a user who withholds the email
                    // leaves fbuser_mail unchanged, which is null on a first run.
                    if (object.has("id")) {
                        fbuser_id = object.getString("id");
                    }
                    if (object.has("first_name")) {
                        fbuser_firstname = object.getString("first_name");

                    }
                    if (object.has("last_name")) {
                        fbuser_lastname = object.getString("last_name");

                    }
                    if (object.has("email")) {
                        fbuser_mail = object.getString("email");
                    }

                    // The task is started from the UI thread, as AsyncTask expects. Setting
                    // fbImage true makes the first task a login attempt, and clearing fbSignupDone
                    // allows one signup in this chain.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            fbImage = true;
                            fbSignupDone = false;
                            new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    });


                } catch (JSONException e) {
                    showToastGetDataError();
                }

            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public boolean isSaveChecked() {
        // Any tag other than the string "false" counts as checked.
        return !check_box.getTag().equals("false");
    }

    public void showToastGetDataError() {
        // Posts to the UI thread, so the Facebook and Graph callbacks can call it safely from any
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mContext, mContext.getString(R.string.common_request_error), Toast.LENGTH_LONG).show();
            }
        });
    }


    // Facebook Login Facebook DoInBackground
    class FBLoginDoInBackgrd extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes from postData, handled in onPostExecute. LOGIN_DONE ends the flow,
         * NEED_SIGNUP and SIGNUP_DONE start another task, and the failure codes end it with a
         * message.
         */
        final int LOGIN_DONE = 0;
        final int NEED_SIGNUP = 1;
        final int SIGNUP_DONE = 2;
        final int SIGNUP_FAILED = 3;
        final int LOGIN_FAILED = 4;
        final int SIGNUP_FAILED_NO_EMAIL = 5;

        /**
         * Replaced by each web call, so onPostExecute shows the text of the last server response.
         */
        private WebResponse response;

        public FBLoginDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response ensures onPostExecute finds an object even when postData fails
            // before any request.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;
            try {
                // Any exception escaping postData turns into LOGIN_FAILED.
                result = postData();
            } catch (Exception e) {
                e.printStackTrace();
                result = LOGIN_FAILED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showProgressDialog(false);

            // A login opens the main screen, lets TutorialActivity decide whether to show itself
            // on first run, and closes this screen.
            if (result == LOGIN_DONE) {

                startActivity(new Intent(activity, MainActivity.class));
                TutorialActivity.startOnFirstRun(activity);
                finish();

            } else if (result == SIGNUP_DONE || (result == NEED_SIGNUP && !fbSignupDone)) {
                if (result == SIGNUP_DONE) {
                    fbSignupDone = true;
                }
                new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == SIGNUP_FAILED_NO_EMAIL) {
                // The Facebook session is ended, and the dialog's button opens registration and
                // closes this screen.
                LoginManager.getInstance().logOut();
                CommonMethods.showAlertMessage(activity, R.string.app_name, R.string.signup_fb_no_email,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(activity, RegisterActivity.class));
                                finish();
                            }
                        });

            } else if (result == SIGNUP_FAILED || result == LOGIN_FAILED || result == NEED_SIGNUP) {

                // NEED_SIGNUP reaches here only after a signup in this chain already succeeded,
                // and only SIGNUP_FAILED also logs out of Facebook. The server's text is shown
                // when there is any, otherwise the generic error.
                if (result == SIGNUP_FAILED) {
                    LoginManager.getInstance().logOut();
                }

                if (response != null && !TextUtils.isEmpty(response.content)) {

                    showToast(response.content);

                } else {
                    showToastGetDataError();
                }
            }

        }

        /**
         * Runs on the worker thread. fbImage false runs the signup branch and true runs the login
         * branch. Exceptions not handled inside a branch land in the outer catch and give
         * SIGNUP_FAILED.
         */
        public int postData() {

            try {

                String deviceType = getString(R.string.android);
                String deviceName = PreferenceManager.getDeviceName(mContext);
                if (fbImage == false) {

                    String posturl = getString(R.string.postFacebookUserAction_url) + "/" + getString(R.string.users_url);
                    HashMap<String, String> values = new LinkedHashMap<String, String>();
                    // Form fields keep insertion order; courtesy is fixed at "0" and the name
                    // parts are added only when non-empty.
                    values.put("user[courtesy]", "0");
                    if (!TextUtils.isEmpty(fbuser_lastname)) {
                        values.put("user[lastname]", fbuser_lastname);

                    }
                    if (!TextUtils.isEmpty(fbuser_firstname)) {
                        values.put("user[firstname]", fbuser_firstname);
                    }
                    // Signup needs an email; without one no request is made and
                    // SIGNUP_FAILED_NO_EMAIL is returned.
                    if (!TextUtils.isEmpty(fbuser_mail)) {
                        values.put("user[email]", fbuser_mail);
                        if (!TextUtils.isEmpty(fbuser_id)) {
                            values.put("user[facebook_id]", fbuser_id);
                        }
                        // The photo value is a time-based name, then "--", then the path of the
                        // avatar saved by the login branch.
                        values.put("user[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + filePath);
                        response = BaseWebService.getInstance().postFileWithoutSession(posturl, values);

                        switch (response.code) {

                            case 200:
                                // A 200 with a non-empty user_id counts as signed up and sets
                                // fbImage so the next task logs in. A body without a user_id key
                                // makes getString throw, which reaches the outer catch and gives
                                // SIGNUP_FAILED. An empty user_id or empty body breaks out to the
                                // request below.
                                if (!TextUtils.isEmpty(response.content)) {
                                    JSONObject jsonObj = new JSONObject(response.content);
                                    String user_id = jsonObj.getString("user_id");
                                    if (!TextUtils.isEmpty(user_id)) {
                                        fbImage = true;
                                        return SIGNUP_DONE;
                                    }
                                }

                                break;

                            case 503:

                                // On 503 this screen closes and the maintenance screen opens as a
                                // new task that replaces the existing one.
                                finish();
                                Intent intent = new Intent(mContext, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return SIGNUP_FAILED;

                            default:
                                break;
                        }

                        // Second attempt: a PUT of {"user":{"fid":…,"email":…}} to the path
                        // facebook/email.
                        posturl = "facebook/email";

                        JSONObject jsonObject = new JSONObject();
                        JSONObject user = new JSONObject();

                        user.put("fid", fbuser_id);
                        user.put("email", fbuser_mail);

                        jsonObject.put("user", user);

                        response = BaseWebService.getInstance().putWithoutSession(posturl, jsonObject.toString());

                        switch (response.code) {

                            case 200:
                                // Only a 200 whose JSON has success true counts as signed up; any
                                // other code or body gives SIGNUP_FAILED.
                                if (!TextUtils.isEmpty(response.content)) {
                                    JSONObject jsonObj = new JSONObject(response.content);
                                    boolean success = jsonObj.getBoolean("success");
                                    if (success) {
                                        fbImage = true;
                                        return SIGNUP_DONE;
                                    }
                                }
                                return SIGNUP_FAILED;

                            case 503:

                                finish();
                                Intent intent = new Intent(mContext, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return SIGNUP_FAILED;

                            default:
                                return SIGNUP_FAILED;
                        }

                    } else {
                        return SIGNUP_FAILED_NO_EMAIL;
                    }

                } else {

                    String deviceId = PreferenceManager.getDeviceToken(mContext);
                    // The device token is sent only when it is at least 10 characters long;
                    // otherwise the literal "null" is sent. IS_REGISTERED_DEVICE_FCM records which
                    // of the two happened.
                    if (!TextUtils.isEmpty(deviceId) && deviceId.length() >= 10) {
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, mContext);
                    } else {
                        deviceId = "null";
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
                    }

                    // Only the device name is URL-encoded; the Facebook id, device type and token
                    // are inserted as they are.
                    String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbuser_id + "&device=" + deviceType + "&identifier=" + deviceId + "&authorized=1&name=" + URLEncoder.encode(String.valueOf(deviceName), "UTF-8");
                    response = BaseWebService.getInstance().getWithoutSession(url);

                    try {
                        switch (response.code) {
                            case 200:
                                // A 200 with a body stores the profile and remembers the Facebook
                                // id. It then registers with ServerUtilities, using the session id
                                // read back from preferences, and ends the flow with LOGIN_DONE.
                                if (!TextUtils.isEmpty(response.content)) {

                                    DataParseUtils.saveUserProfileData(response.content, mContext);
                                    PreferenceManager.setFBUserId(fbuser_id, mContext);
                                    ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));

                                    return LOGIN_DONE;
                                }
                                return LOGIN_FAILED;

                            // NO_CONNECTION and 401 fail at once and never trigger a signup.
                            case BaseWebService.NO_CONNECTION:
                            case 401:
                                return LOGIN_FAILED;

                            case 503:

                                finish();
                                Intent intent = new Intent(mContext, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return LOGIN_FAILED;

                            default:
                                // Unknown user: fetch the Facebook avatar before signing up
                                String imgurl = getString(R.string.facebook_graph_server) + fbuser_id + "/picture?type=large";
                                Log.i("IMGURL", imgurl);
                                // loadImageSync blocks this worker thread until the image loads or
                                // fails. A null bitmap ends the flow with LOGIN_FAILED and no
                                // signup.
                                Bitmap bm = imageLoader.loadImageSync(imgurl);

                                if (bm != null) {

                                    try {
                                        File dir;
                                        // The folder named after the app on external storage is
                                        // used when it is mounted, otherwise the app cache
                                        // directory. The result of mkdirs is not checked, so a
                                        // failure shows up as an exception when the file is
                                        // opened.
                                        if (Environment.getExternalStorageState().equals(
                                                Environment.MEDIA_MOUNTED)) {
                                            dir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
                                        } else {
                                            dir = getCacheDir();
                                        }

                                        if (!dir.exists())
                                            dir.mkdirs();

                                        File file = new File(dir, RegisterActivity.getFileName());
                                        // filePath is set before writing because the signup
                                        // request reads it. The bitmap is compressed to JPEG at
                                        // quality 100 in memory and then written in one call. The
                                        // finally block closes the stream even if the write
                                        // throws.
                                        filePath = file.getAbsolutePath();
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        byte[] bitmapdata = bos.toByteArray();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            fos.write(bitmapdata);
                                        } finally {
                                            fos.close();
                                        }

                                        // Switching fbImage to false makes the next task a signup,
                                        // and NEED_SIGNUP tells onPostExecute to start it.
                                        fbImage = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return LOGIN_FAILED;
                                    }
                                    return NEED_SIGNUP;
                                }
                                return LOGIN_FAILED;
                        }
                    } catch (Exception e) {
                        // Any exception while handling the login response, such as a JSON or file
                        // error, gives LOGIN_FAILED.
                        e.printStackTrace();
                        return LOGIN_FAILED;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only through the outer catch, since every path through both branches returns
            // earlier.
            return SIGNUP_FAILED;
        }
    }

    /**
     * Email and password login: postData sends the request on a worker thread, and onPostExecute
     * acts on response.code.
     */
    class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        public LoginDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response ensures onPostExecute can read a code even when postData fails
            // before the request.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);

            // A 200 with a body hides the inline error, opens the main screen, offers the tutorial
            // and closes this screen. A 200 with an empty body only dismisses the progress dialog.
            switch (response.code) {
                case 200:
                    if (!TextUtils.isEmpty(response.content)) {
                        error_alert_text.setVisibility(View.GONE);
                        startActivity(new Intent(activity, MainActivity.class));
                        TutorialActivity.startOnFirstRun(activity);
                        finish();
                    }
                    break;

                case 404:
                    // For 404 the server's own text appears in the inline error line.
                    error_alert_text.setText(response.content);
                    error_alert_text.setVisibility(View.VISIBLE);
                    break;

                case 401:
                    CommonMethods.showAlert(mContext, getString(R.string.error_401));
                    break;
                case BaseWebService.NO_CONNECTION:
                    showToast(response.content);
                    break;
                case 503:
                    finish();
                    Intent intent = new Intent(mContext, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;

                // Any other code lands here, including -1, which postData sets when storing the
                // response fails.
                default:
                    error_alert_text.setText(R.string.login_error_info);
                    error_alert_text.setVisibility(View.VISIBLE);
                    break;
            }

            if (response.code == 200) {

            }

        }

        public void postData() {
            try {

                String deviceType = getString(R.string.android);
                String deviceName = PreferenceManager.getDeviceName(mContext);
                // Both fields are read on the worker thread and trimmed. The password gets the
                // password_key string resource as a prefix and is then hashed. The hex hash is
                // what is sent and, when remembered, what is stored.
                email = login_email_etxt.getText().toString().trim();
                password = login_pass_etxt.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = encryptPassword(password);

                String deviceId = PreferenceManager.getDeviceToken(mContext);
                // Same device-token rule as the Facebook login: fewer than 10 characters sends
                // "null" and clears IS_REGISTERED_DEVICE_FCM.
                if (!TextUtils.isEmpty(deviceId) && deviceId.length() >= 10) {
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, mContext);
                } else {
                    deviceId = "null";
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
                }
                // The email and device name are URL-encoded; the hash is plain hex and is placed
                // in the URL as it is.
                String url = getString(R.string.login_url) + "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password + "&device=" + deviceType + "&identifier=" + deviceId + "&authorized=1&name=" + URLEncoder.encode(String.valueOf(deviceName), "UTF-8");
                response = BaseWebService.getInstance().getWithoutSession(url);

                try {
                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {

                                // In both cases the email is saved as user name and email. Only a
                                // checked box sets saveLogin true and keeps the hashed password;
                                // otherwise the stored password is cleared.
                                if (isSaveChecked()) {
                                    PreferenceManager.saveLogin(true, mContext);
                                    PreferenceManager.setLoginUserName(email, mContext);
                                    PreferenceManager.setEmail(email, activity);
                                    PreferenceManager.setLoginPassword(password, mContext);
                                } else {
                                    PreferenceManager.saveLogin(false, mContext);
                                    PreferenceManager.setLoginUserName(email, mContext);
                                    PreferenceManager.setEmail(email, activity);
                                    PreferenceManager.setLoginPassword("", mContext);
                                }

                                // The session id passed to register is read from preferences after
                                // the profile is saved.
                                DataParseUtils.saveUserProfileData(response.content, mContext);
                                ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));

                            }
                            break;

                    }
                } catch (Exception e) {
                    Logger.d(getClass().getName(), "", e);
                    // A failure while storing the result sets the code to -1, so onPostExecute
                    // shows the generic login error instead of opening the main screen.
                    response.code = -1;
                }
            } catch (Exception e) {
                // A failure before or during the request leaves response as it was, so
                // onPostExecute switches on that code.
                Logger.d(getClass().getName(), "", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void handleLoginFacebookClick() {
        // Both storage permissions are needed because the Facebook login path may write the avatar
        // to external storage. If either is missing, both are requested and login resumes in
        // onRequestPermissionsResult.
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loginToFacebook();
            PreferenceManager.FBLogin(true, mContext);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, LOGIN_WITH_FB);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both storage permissions map to the single access_storage label, added once, so denying
        // both still names it only once. The label list is joined with ", " and placed into
        // access_denied_notify along with the app name. An empty result, as when the request is
        // interrupted, denies nothing and so starts the login.
        List<String> permissionsDenied = new ArrayList<>();
        // Collect the denied storage permissions to tell the user about them
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if ((permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    if (!permissionsDenied.contains(getString(R.string.access_storage))) {
                        permissionsDenied.add(getString(R.string.access_storage));
                    }
                }
            }
        }

        if (permissionsDenied.size() > 0) {
            String message = "";
            for (int i = 0; i < permissionsDenied.size(); i++) {
                message += permissionsDenied.get(i);
                if (i < permissionsDenied.size() - 1) {
                    message += ", ";
                }
            }
            message = getString(R.string.access_denied_notify, getString(R.string.app_name), message);
            CommonMethods.showAlertMessage(this, "", message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else {
            // All permissions granted, log in with Facebook
            loginToFacebook();
            // Stored after the login starts, matching the granted path in
            // handleLoginFacebookClick.
            PreferenceManager.FBLogin(true, mContext);
        }

    }

    /**
     * True only when the given permission is currently granted to the context.
     */
    public static boolean checkPermission(Context context, String permistion) {
        return ActivityCompat.checkSelfPermission(context, permistion) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, permistion) == PackageManager.PERMISSION_GRANTED;
    }


}
