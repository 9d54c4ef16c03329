/*
 * Runs a two-step password reset keyed by mobile number. Tapping submit checks that the number
 * field holds exactly 10 characters, then SendOTP sends a GET request with Constants.country plus
 * that number as the "mobile" query parameter. A JSON reply whose "type" is "success" opens the
 * CheckOTP dialog, which collects the OTP and a new password and passes them to
 * ForgotPasswordData. ForgotPasswordData posts them as a multipart form and closes the activity
 * when the reply's "status" is true. Both requests finish on OkHttp background threads, so each
 * callback switches to the UI thread before it touches the shared progressdialog or any view.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvonix.R;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {


    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Shared by both requests: each request shows it before the call is enqueued, and each branch
     * of that request's callback dismisses it.
     */
    private ProgressDialog progressdialog;
    private static SharedPreferences mediaPrefs = null;
    @BindView(R.id.edt_username)
    EditText edtUsername;
    @BindView(R.id.txt_submit)
    TextView txtSubmit;
    /**
     * Assigned only in CheckOTP, once the OTP dialog is built; the dialog's button listeners read
     * this field to close it.
     */
    private AlertDialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        mediaPrefs = this.getSharedPreferences(Constants.MediaPrefs, MODE_PRIVATE);
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        // Back cannot dismiss the spinner, so only the request callbacks end it, and the user
        // cannot start a second request while one is running.
        progressdialog.setCancelable(false);

        setSupportActionBar(toolbar);
        // The built-in title is hidden so that txtToolbarTitle is the only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_forgot_pass));
        imgBack.setVisibility(View.VISIBLE);
    }

    /**
     * One ButterKnife handler serves both views and branches on the clicked view's id.
     */
    @OnClick({R.id.img_back, R.id.txt_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_submit:
                attemptForgotPassword();
                break;
        }
    }

    /**
     * Sends no request unless the field passes both checks. For example, "12345" is non-empty but
     * has length 5, so it gets error_length_mobile_no, takes focus, and nothing is sent.
     */
    private void attemptForgotPassword() {
        // Reset errors.
        edtUsername.setError(null);
        // Store values at the time of the reset attempt.
        String phone = edtUsername.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // Emptiness is checked first, so a blank field gets the required-field error rather than
        // the length error.
        if (TextUtils.isEmpty(phone)) {
            edtUsername.setError(getString(R.string.error_field_required));
            focusView = edtUsername;
            cancel = true;
        } else if (phone.length() != 10) {
            edtUsername.setError(getString(R.string.error_length_mobile_no));
            focusView = edtUsername;
            cancel = true;
        }
        if (cancel) {
            // Both failing branches set focusView, so it is non-null whenever cancel is true.
            focusView.requestFocus();
        } else {
            if (Utils.hasConnection(this)) {
                try {
                    // Any IOException is only printed to the log; no message is shown to the user.
                    SendOTP();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.showToast(this, getString(R.string.no_internet));
            }
        }
    }

    /**
     * Shows the spinner and enqueues the call, then returns at once; the outcome arrives later in
     * the callback below.
     */
    private void SendOTP() throws IOException {
        progressdialog.show();
        // The server makes the OTP and texts it; the app sends only the mobile number.
        final Request req = new Request.Builder().url(HttpUrl.get(Constants.api_message).newBuilder().addQueryParameter("mobile", Constants.country + edtUsername.getText().toString()).build()).build();
        Log.d("TAG", req.url().host());
        // A new OkHttpClient is built for each request rather than shared between requests.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        // OkHttp calls these methods on a background thread, which is why every UI change goes
        // through runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // A failed OTP request only dismisses the spinner; unlike the reset
                        // request, it shows no toast.
                        Log.d("Result_Send_OTP", "fail");
                        progressdialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Send_OTP", response.toString());
                    if (response.isSuccessful()) {
                        // The body can be read only once, so the text is kept in res for logging
                        // and parsing.
                        String res = response.body().string();
                        Log.d("Result_Send_OTP", res);
                        try {
                            // Non-JSON text or a missing "type" key throws JSONException, which
                            // leads to the generic error toast. The value is kept final so the
                            // Runnable can read it.
                            final String type = new JSONObject(res).getString("type");
                            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The comparison ignores case, so "Success" or "SUCCESS" also
                                    // opens the OTP dialog.
                                    if (type.equalsIgnoreCase("success")) {
                                        progressdialog.dismiss();
                                        // The dialog is built on the UI thread, after the spinner
                                        // is gone, because CheckOTP inflates views.
                                        CheckOTP();
                                    } else {
                                        progressdialog.dismiss();
                                        Utils.showToast(ForgotPasswordActivity.this, getString(R.string.txt_something_wrong));
                                    }
                                }
                            });
                            // Returning here stops a handled 2xx reply from also reaching the
                            // close-and-error code below.
                            return;
                        } catch (JSONException e) {
                            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(ForgotPasswordActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                            return;
                        }
                    }
                    // Reached only by non-2xx responses, whose body was never read, so it is
                    // closed here.
                    response.close();
                    ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressdialog.dismiss();
                            Utils.showToast(ForgotPasswordActivity.this, getString(R.string.txt_something_wrong));
                        }
                    });
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // An IOException while reading the body is sent to onFailure so that the
                    // spinner is still dismissed.
                    onFailure(call, e2);
                }
            }
        });
    }

    /**
     * Reuses the dialog_otp layout, makes both password fields visible, and stores the built
     * dialog in the dialog field so that its buttons can close it.
     */
    public void CheckOTP() {
        final View alertLayout = getLayoutInflater().inflate(R.layout.dialog_otp, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(ForgotPasswordActivity.this);
        alert.setView(alertLayout);
        // The dialog cannot be cancelled, so it closes only through btn_no or a submit that passes
        // every check.
        alert.setCancelable(false);
        TextView txt_tit = alertLayout.findViewById(R.id.txt_tit);
        txt_tit.setText(getResources().getString(R.string.txt_npassword));
        final EditText edt_otp = alertLayout.findViewById(R.id.edt_otp);
        final EditText edt_password = alertLayout.findViewById(R.id.edt_password);
        final EditText edt_comfirm_password = alertLayout.findViewById(R.id.edt_comfirm_password);
        edt_password.setVisibility(View.VISIBLE);
        edt_comfirm_password.setVisibility(View.VISIBLE);
        Button btn_no = alertLayout.findViewById(R.id.btn_no);
        Button btn_yes = alertLayout.findViewById(R.id.btn_yes);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Checks run in this order: OTP present, password present, password length 8 to 20
        // inclusive, confirmation present, and an exact match. Only the first failure is flagged.
        // For example, "abc123" fails the length check, while "abcdefgh" against "abcdefgH" passes
        // the length check but fails the match, because equals is case-sensitive.
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edt_otp.setError(null);
                String otp = edt_otp.getText().toString();
                String password = edt_password.getText().toString();
                String cpassword = edt_comfirm_password.getText().toString();
                boolean cancel = false;
                View focusView = null;
                if (TextUtils.isEmpty(otp)) {
                    edt_otp.setError(getString(R.string.error_field_required));
                    focusView = edt_otp;
                    cancel = true;
                } else if (TextUtils.isEmpty(password)) {
                    edt_password.setError(getString(R.string.error_field_required));
                    focusView = edt_password;
                    cancel = true;
                } else if (password.length() < 8 || password.length() > 20) {
                    edt_password.setError(getString(R.string.error_lengh_password));
                    focusView = edt_password;
                    cancel = true;
                } else if (TextUtils.isEmpty(cpassword)) {
                    edt_comfirm_password.setError(getString(R.string.error_field_required));
                    focusView = edt_comfirm_password;
                    cancel = true;
                } else if (!password.equals(cpassword)) {
                    edt_comfirm_password.setError(getString(R.string.error_pass_valid));
                    focusView = edt_comfirm_password;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (Utils.hasConnection(ForgotPasswordActivity.this)) {
                        // The dialog closes before the request is sent. CheckOTP is reached only
                        // through a successful SendOTP, so after a failed reset the user must tap
                        // submit again to get a new dialog.
                        dialog.dismiss();
                        try {
                            // The number is sent exactly as typed, without the Constants.country
                            // prefix that SendOTP adds.
                            ForgotPasswordData(edtUsername.getText().toString(), otp, edt_password.getText().toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showToast(ForgotPasswordActivity.this, getString(R.string.no_internet));
                    }
                }

            }
        });
        dialog = alert.create();
        dialog.show();
    }

    /**
     * Posts mobileno, otp and password as a multipart form to Constants.WS_forgotpassword, and
     * reports the outcome on the UI thread.
     */
    private void ForgotPasswordData(String mobileno, String otp, String password) throws IOException {
        // Hides the keyboard before the spinner appears, because the request starts straight from
        // the dialog's button.
        Utils.hideKeyboard(this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobileno", mobileno)
                .addFormDataPart("otp", otp)
                .addFormDataPart("password", password)

                .build();
        final Request req = new Request.Builder().url(Constants.WS_forgotpassword).post(formBody).build();
        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_Forgot", "fail");
                        progressdialog.dismiss();
                        // Unlike SendOTP, a failed reset request also shows the no_internet toast.
                        Utils.showToast(ForgotPasswordActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Forgot", response.toString());
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        Log.d("Result_Forgot", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // getBoolean accepts a JSON boolean or the string "true"/"false"; any
                            // other value, or a missing key, throws JSONException and leads to the
                            // generic error toast.
                            if (Jobj.getBoolean("status")) {
                                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        Utils.showToast(ForgotPasswordActivity.this, getResources().getString(R.string.txt_password_update));
                                        // After a successful reset the activity closes and returns
                                        // to the previous screen.
                                        finish();
                                    }
                                });
                            } else {
                                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            // The failure text comes from the reply's "mes" key;
                                            // if that key is missing, no toast is shown, but the
                                            // spinner has already been dismissed.
                                            Utils.showToast(ForgotPasswordActivity.this, Jobj.getString("mes"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(ForgotPasswordActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // A non-2xx reply's body is closed unread before the generic error is
                        // shown.
                        response.close();
                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(ForgotPasswordActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // Reuses onFailure so that a read error gets the same spinner dismissal and
                    // toast as a network failure.
                    onFailure(call, e2);
                }
            }
        });
    }
}
