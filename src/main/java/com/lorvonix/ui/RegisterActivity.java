/*
 * Registers a new account. Submit checks the four fields in a fixed order, and only when all of
 * them pass and a network is up does it post the username, mobile number and password to the
 * register endpoint. The request runs on an OkHttp worker thread, and every outcome goes back
 * through runOnUiThread to dismiss the shared progress dialog and show a toast. Only a reply whose
 * status is true also closes the screen.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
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

import com.lorvonix.R;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.edt_username)
    EditText edtUsername;
    @BindView(R.id.edt_mobile)
    EditText edtMobile;
    @BindView(R.id.edt_password)
    EditText edtPassword;
    @BindView(R.id.edt_comfirm_password)
    EditText edtComfirmPassword;
    @BindView(R.id.txt_submit)
    TextView txtSubmit;
    /**
     * Created once in init and reused for each attempt; RegisterData shows it, and every path the
     * callback takes dismisses it.
     */
    private ProgressDialog progressdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        // Not cancelable, so the user cannot dismiss the wait and submit again while a request is
        // pending.
        progressdialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_register));
        imgBack.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.img_back, R.id.txt_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_submit:
                attemptRegister();
                break;
        }
    }

    private void attemptRegister() {
        // Errors from an earlier attempt are cleared first, so after this run at most one field
        // shows an error.
        edtUsername.setError(null);
        edtMobile.setError(null);
        edtPassword.setError(null);
        edtComfirmPassword.setError(null);

        String username = edtUsername.getText().toString();
        String mobileno = edtMobile.getText().toString();
        String password = edtPassword.getText().toString();
        String cpassword = edtComfirmPassword.getText().toString();

        // The failing check sets focusView, so it is non-null exactly when cancel is true, which
        // the requestFocus call below relies on.
        View focusView = null;
        boolean cancel = false;

        // One else-if chain in form order, so only the first failing field is reported: an empty
        // mobile number together with a four-letter username shows just the username length error.
        if (TextUtils.isEmpty(username)) {
            edtUsername.setError(getString(R.string.error_field_required));
            focusView = edtUsername;
            cancel = true;
        } else if (username.length() < 5 || username.length() > 20) {
            edtUsername.setError(getString(R.string.error_lengh_username));
            focusView = edtUsername;
            cancel = true;
        } else if (TextUtils.isEmpty(mobileno)) {
            edtMobile.setError(getString(R.string.error_field_required));
            focusView = edtMobile;
            cancel = true;
        } else if (mobileno.length() != 10) {
            edtMobile.setError(getString(R.string.error_length_mobile_no));
            focusView = edtMobile;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        } else if (password.length() < 8 || password.length() > 20) {
            edtPassword.setError(getString(R.string.error_lengh_password));
            focusView = edtPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(cpassword)) {
            edtComfirmPassword.setError(getString(R.string.error_field_required));
            focusView = edtComfirmPassword;
            cancel = true;
        } else if (!password.equals(cpassword)) {
            edtComfirmPassword.setError(getString(R.string.error_pass_valid));
            focusView = edtComfirmPassword;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // With no connected active network, a toast is shown and nothing is sent.
            if (Utils.hasConnection(this)) {
                try {
                    RegisterData(username, mobileno, password);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.showToast(this, getString(R.string.no_internet));
            }
        }
    }

    /**
     * Hides the keyboard and shows the wait dialog before the multipart form is posted. The call
     * returns at once, and the result arrives in the callback below.
     */
    private void RegisterData(String username, String mobileno, String password) throws IOException {
        Utils.hideKeyboard(this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", username)
                .addFormDataPart("mobileno", mobileno)
                .addFormDataPart("password", password)
                .build();
        final Request req = new Request.Builder().url(Constants.WS_register).post(formBody).build();
        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        // enqueue runs the call on an OkHttp worker thread, so every dialog or toast change in the
        // callbacks goes through runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_Register", "fail");
                        progressdialog.dismiss();
                        Utils.showToast(RegisterActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Register", response.toString());
                    if (response.isSuccessful()) {
                        // The body can be read only once, so its text is kept in res for both
                        // logging and parsing.
                        String res = response.body().string();
                        Log.d("Result_Register", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // A true status shows the account-created toast and finishes,
                            // returning to the screen that opened this one.
                            if (Jobj.getBoolean("status")) {
                                RegisterActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        Utils.showToast(RegisterActivity.this, getString(R.string.txt_account_created));
                                        finish();
                                    }
                                });
                            } else {
                                // A false status shows the reply's message field. If that key is
                                // absent no toast appears, but the dialog is still dismissed,
                                // because dismiss runs before the lookup.
                                RegisterActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(RegisterActivity.this, Jobj.getString("message"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(RegisterActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // A reply outside the 2xx range is closed without reading its body and is
                        // reported as something_wrong.
                        response.close();
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(RegisterActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException while reading the body goes to onFailure, so the dialog is
                    // dismissed and no_internet shown, the same as for a failed connection.
                    onFailure(call, e);
                }
            }
        });
    }
}
