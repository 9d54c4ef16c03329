/*
 * Presents the login form, or, when the stored login flag is already "Y", goes straight to
 * MainActivity instead. A login tap is first checked locally and then runs two chained POSTs. The
 * settings request caches the help, purchase and developer info text in the shared preferences,
 * and only its success starts the credential request. A successful login stores the user's id,
 * name and phone, sets the login flag and opens MainActivity in a fresh task. The progress dialog
 * is shown once before the first request, and most callback branches dismiss it; a local broadcast
 * receiver, registered between onResume and onPause, copies the Firebase registration id into the
 * same preferences.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvonix.R;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.edt_username)
    EditText edtUsername;
    @BindView(R.id.edt_password)
    EditText edtPassword;
    @BindView(R.id.txt_login)
    TextView txtLogin;
    @BindView(R.id.txt_register)
    TextView txtRegister;
    @BindView(R.id.txt_forgot_pass)
    TextView txtForgotPass;

    /**
     * Created in init and shown by SettingData; it is non-cancelable so the user cannot close it
     * while the chained requests run, and the response callbacks dismiss it.
     */
    private ProgressDialog progressdialog;

    /**
     * Assigned only by CallFCM, so only when no FCM id was stored at creation; onResume registers
     * it for both actions and onPause unregisters it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Static handle to the preference file named by Constants.MediaPrefs, reassigned on each
     * onCreate; the same file holds the login flag, FCM id, cached settings text and profile
     * values, and MainActivity opens it too.
     */
    private static SharedPreferences mediaPrefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before anything else because both checks below read from it.
        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, Context.MODE_PRIVATE);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // An empty stored FCM id (never saved, or cleared by MainActivity's logout) makes CallFCM
        // set up the receiver and copy whatever registration id is cached now.
        if (mediaPrefs.getString(Constants.u_fcmId, "").length() == 0) {
            CallFCM();
        }
        // Already logged in: the form is skipped, and finish() removes this screen so Back from
        // MainActivity does not come here. init() is not run on this path, so the progress dialog
        // and toolbar stay unset.
        if (mediaPrefs.getString(Constants.Login, "").equalsIgnoreCase("Y")) {
            Intent i1 = new Intent(this, MainActivity.class);
            startActivity(i1);
            finish();
        } else {
            init();
        }
    }

    /**
     * Builds the progress dialog that SettingData shows and sets the custom toolbar title; it has
     * to run before any login attempt because SettingData calls show() on the dialog.
     */
    private void init() {
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        progressdialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_login));
    }

    /**
     * ButterKnife routes taps on the three text views here; only the login tap stays on this
     * screen, while the other two open their own activities.
     */
    @OnClick({R.id.txt_login, R.id.txt_register, R.id.txt_forgot_pass})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.txt_login:
                attemptLogin();
                break;
            case R.id.txt_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_forgot_pass:
                Intent intent1 = new Intent(this, ForgotPasswordActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so at most one error is
     * shown. For example, username "abc" (3 characters) fails the 5–20 length check and the
     * password is never examined. The request chain starts only when both fields pass and a
     * connection is reported.
     */
    private void attemptLogin() {
        // Errors from a previous attempt are cleared first so a corrected field no longer shows
        // its old message.
        edtUsername.setError(null);
        edtPassword.setError(null);

        String username = edtUsername.getText().toString();
        String password = edtPassword.getText().toString();

        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(username)) {
            edtUsername.setError(getString(R.string.error_field_required));
            focusView = edtUsername;
            cancel = true;
        } else if (username.length() < 5 || username.length() > 20) {
            edtUsername.setError(getString(R.string.error_lengh_username));
            focusView = edtUsername;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        } else if (password.length() < 8 || password.length() > 20) {
            edtPassword.setError(getString(R.string.error_lengh_password));
            focusView = edtPassword;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null whenever cancel is true, because each branch that sets cancel
            // also sets it.
            focusView.requestFocus();
        } else {
            // Without a reported connection nothing is sent and the dialog is never shown.
            if (Utils.hasConnection(this)) {
                try {
                    SettingData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.showToast(LoginActivity.this, getString(R.string.no_internet));
            }
        }
    }

    /**
     * First step of the login chain: it posts a form with a single "type" part to the settings
     * endpoint. Its success callback is what calls LoginData, so credentials are sent only after
     * the settings have been cached. The request runs asynchronously on OkHttp's threads, and UI
     * changes are pushed back with runOnUiThread.
     */
    private void SettingData() throws IOException {
        // Shown here and left open until a callback in this method or in LoginData dismisses it.
        progressdialog.show();
        Utils.hideKeyboard(this);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", "")
                .build();
        final Request req = new Request.Builder()
                .url(Constants.WS_Setting)
                .post(formBody)
                .build();

        Log.d("TAG", req.url().toString());
        // A new client is built for each call; enqueue returns at once and the outcome arrives in
        // one of the two callbacks.
        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_Setting", "fail");
                        progressdialog.dismiss();
                        Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Setting", response.toString());
                    // Non-2xx responses go to the else branch, which closes the response because
                    // its body is never read.
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_Setting", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // Status is compared as a string, ignoring case, so both a JSON true
                            // and the text "true" count as success.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A missing result, help, purchase or developer_info
                                            // throws JSONException, which is caught below. All
                                            // three are read before anything is stored, so a
                                            // partial settings object stores nothing and no login
                                            // is attempted.
                                            JSONObject job = Jobj.getJSONObject("result");
                                            String help = job.getString("help");
                                            String purchase = job.getString("purchase");
                                            String developer_info = job.getString("developer_info");

                                            Utils.storeStateOfString(mediaPrefs, Constants.purchase, purchase);
                                            Utils.storeStateOfString(mediaPrefs, Constants.help, help);
                                            Utils.storeStateOfString(mediaPrefs, Constants.developer_info, developer_info);

                                            // Connectivity is checked again before the second
                                            // request, and the credentials are read from the
                                            // fields at this moment, not at the time of the tap.
                                            if (Utils.hasConnection(LoginActivity.this)) {
                                                try {
                                                    LoginData(edtUsername.getText().toString(), edtPassword.getText().toString());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Utils.showToast(LoginActivity.this, getString(R.string.no_internet));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            progressdialog.dismiss();
                                            Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                                        }
                                    }
                                });
                            } else {
                                // The server rejected the settings request, so its "msg" text is
                                // shown; if that key is absent, only the stack trace is logged
                                // after the dismiss.
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(LoginActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not valid JSON or lacks "status".
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        response.close();
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException while reading the body is handled the same way as a transport
                    // failure.
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * Second step of the chain, called on the UI thread from SettingData's success path: posts the
     * username and password as multipart form fields to the login endpoint. On success it saves
     * the profile, sets the login flag to "Y" and opens MainActivity; its failure paths dismiss
     * the dialog and show a toast.
     */
    private void LoginData(final String username, final String password) throws IOException {
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", username)
                .addFormDataPart("password", password)
                .build();
        final Request req = new Request.Builder()
                .url(Constants.WS_applogin)
                .post(formBody)
                .build();

        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_Login", "fail");
                        progressdialog.dismiss();
                        // Transport failures at this step show the no-internet message instead of
                        // the generic one that SettingData uses.
                        Utils.showToast(LoginActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Login", response.toString());
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_Login", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // Unlike the settings call, status is read with getBoolean here, and a
                            // missing key ends in the outer JSONException handler.
                            if (Jobj.getBoolean("status")) {

                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });

                                try {
                                    // All three values are read before anything is stored, so a
                                    // missing key leaves the stored profile unchanged.
                                    JSONObject job = Jobj.getJSONObject("result");
                                    String id = job.getString("id");
                                    String username = job.getString("username");
                                    String mobileno = job.getString("mobileno");
                                    progressdialog.dismiss();

                                    // The email and password slots are written as empty strings,
                                    // and the login flag is stored last, after the profile values.
                                    Utils.storeStateOfString(mediaPrefs, Constants.id, id);
                                    Utils.storeStateOfString(mediaPrefs, Constants.name, username);
                                    Utils.storeStateOfString(mediaPrefs, Constants.email, "");
                                    Utils.storeStateOfString(mediaPrefs, Constants.phone, mobileno);
                                    Utils.storeStateOfString(mediaPrefs, Constants.password, "");
                                    Utils.storeStateOfString(mediaPrefs, Constants.Login, "Y");

                                    Intent i1 = new Intent(LoginActivity.this, MainActivity.class);
                                    i1.setAction(Intent.ACTION_MAIN);
                                    i1.addCategory(Intent.CATEGORY_HOME);
                                    i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // Each setFlags call replaces the previous flags, so the
                                    // intent ends with only NEW_TASK and CLEAR_TASK. MainActivity
                                    // starts in a new task with the earlier activities removed.
                                    i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i1);
                                    finish();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressdialog.dismiss();
                                            Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                                        }
                                    });
                                }
                            } else {
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            // Login refusals show the server's "message" field,
                                            // whereas the settings call uses "msg".
                                            Utils.showToast(LoginActivity.this, Jobj.getString("message"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        response.close();
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(LoginActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * Creates the receiver that onResume registers. On a "registrationComplete" broadcast it
     * subscribes to the "global" topic and copies the registration id again. It also copies the id
     * right away, passing on whatever is cached now, which is null if the key is absent.
     */
    private void CallFCM() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    displayFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {

                }
            }
        };
        displayFirebaseRegId();
    }

    /**
     * Reads "regId" from the separate "ah_firebase" preference file (null when absent) and copies
     * it into the media preferences under the FCM id key that onCreate checks.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Utils.storeStateOfString(mediaPrefs, Constants.u_fcmId, regId);
        Log.e("MainActivity: ", "Firebase reg id: " + regId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fields are cleared on each resume, so coming back from the register or
        // forgot-password screen shows an empty form.
        edtUsername.setText("");
        edtPassword.setText("");
        // Registered once per action so the same receiver hears both broadcasts; the single
        // unregister in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }
}
