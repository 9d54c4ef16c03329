/*
 * Lets the signed-in user send coins to another user found by a 10-digit mobile number. init
 * fetches the balance through GetCurrentCoin, which fills mycoin and the label. The next button
 * runs attemptMobileno, then GetUsername, which shows the matched username and reveals the amount
 * field and submit view. onClickTransfer runs attemptCoinTransfer, then the SublitCoinTransfer
 * confirmation, then TransferCoin, which clears the form and fetches the balance again. Each
 * request runs on OkHttp's background thread and goes back to the UI thread through runOnUiThread,
 * where it dismisses the shared progressdialog.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinTransferActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_available_coin)
    TextView txtAvailableCoin;
    @BindView(R.id.img_next)
    ImageView img_next;
    @BindView(R.id.edt_username)
    TextView edtUsername;
    @BindView(R.id.edt_coin_transfer)
    EditText edtCoinTransfer;
    @BindView(R.id.txt_submit)
    TextView txt_submit;


    @BindView(R.id.edt_mobile)
    EditText edt_mobile;











    /**
     * Set in init from the MediaPrefs file. It supplies the user id sent with each balance and
     * transfer request, and receives the cached total coin value.
     */
    private static SharedPreferences mediaPrefs=null;
    /**
     * A single non-cancelable spinner shared by all three requests. Whoever starts a request shows
     * it, and that request's callbacks dismiss it.
     */
    private ProgressDialog progressdialog;
    /**
     * Assigned in SublitCoinTransfer; the yes and no buttons dismiss the dialog through this
     * field.
     */
    private AlertDialog dialog = null;
    /**
     * Balance parsed from the last GetCurrentCoin response that was a valid int. It stays 0 until
     * then, and onClickTransfer refuses to transfer while it is 0.
     */
    private int mycoin=0;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_transfer);
        ButterKnife.bind(this);
        init();

    }


    private void init() {

        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, MODE_PRIVATE);
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        // Non-cancelable, so the user cannot dismiss the spinner and act on the form while a
        // request is in flight.
        progressdialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_transfer_coin));
        imgBack.setVisibility(View.VISIBLE);



        // Only onTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        edt_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Any edit to the number clears the looked-up username and hides the amount and
                // submit controls. A transfer can then be offered again only after GetUsername
                // succeeds for the new number.
                edtUsername.setText("");
                edtCoinTransfer.setVisibility(View.GONE);
                txt_submit.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });





        // GetCurrentCoin does not show the spinner itself, so it is shown here first; the
        // request's callbacks dismiss it.
        if (Utils.hasConnection(this)) {
            try {
                progressdialog.show();
                GetCurrentCoin();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(this, getString(R.string.no_internet));
        }


    }

    @OnClick(R.id.img_back)
    public void onImgBackClicked() {
        finish();
    }

    @OnClick(R.id.img_next)
    public void onImgNextClicked() {
        attemptMobileno();
    }

    /**
     * A zero balance blocks the transfer before any validation. This covers a real balance of 0, a
     * balance fetch that has not finished, and a totalcoin value that did not parse as an int.
     */
    public void onClickTransfer(View view) {
        if (mycoin==0)
        {
            Utils.showToast(CoinTransferActivity.this, getString(R.string.error_coin_zero));
        }
        else {
            attemptCoinTransfer();
        }
    }


    /**
     * Checks the number only for presence and an exact length of 10 characters, not for digits.
     * For example, "98765" gets the length error, while any 10-character entry goes on to
     * GetUsername.
     */
    private void attemptMobileno() {

        // Reset errors.
        edt_mobile.setError(null);

        String phone_no = edt_mobile.getText().toString();

        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(phone_no)) {
            edt_mobile.setError(getString(R.string.error_field_required));
            focusView = edt_mobile;
            cancel = true;
        }else if ((phone_no.length()!=10)) {
            edt_mobile.setError(getString(R.string.error_length_mobile_no));
            focusView = edt_mobile;
            cancel = true;
        }

        // cancel is true only when one of the branches above also set focusView, so requestFocus
        // never runs on null.
        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        }else {
            if (Utils.hasConnection(this)) {
                try {
                    GetUsername();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.showToast(this, getString(R.string.no_internet));
            }
        }
    }

    /**
     * Sends the entered number as the multipart form field mobileno and looks up its username. A
     * new OkHttpClient is built for each call.
     */
    private void GetUsername() throws IOException {

        Utils.hideKeyboard(this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobileno", edt_mobile.getText().toString())
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getUsernameByMobile).post(formBody).build();
        Log.d("TAG",edt_mobile.getText().toString()+"::"+req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so every view
        // and dialog change below is posted with runOnUiThread.
        call.enqueue(new okhttp3.Callback() {

            public void onFailure(Call call, final IOException e) {
                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_GetUsername", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(CoinTransferActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {
                    Log.d("response_GetUsername", response.toString());
                    // A non-2xx status skips JSON parsing and goes to the else branch. The body is
                    // read once into res here because the body can be consumed only once.
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_GetUsername", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // getBoolean accepts either a JSON boolean or the strings "true" and
                            // "false". A missing or other value throws, which the outer
                            // JSONException catch handles.
                            if (Jobj.getBoolean("status")) {
                                // Jobj is final so the Runnable can read it. The username is
                                // extracted on the UI thread, so a missing result.username is
                                // caught there.
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Expects a body shaped like status true with a result
                                            // object holding username. The amount field and submit
                                            // view are revealed only after this read succeeds.
                                            String username=Jobj.getJSONObject("result").getString("username");
                                            edtUsername.setText(username);
                                            edtCoinTransfer.setVisibility(View.VISIBLE);
                                            txt_submit.setVisibility(View.VISIBLE);
                                            progressdialog.dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            progressdialog.dismiss();
                                            Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                                        }
                                    }

                                });

                            } else {
                                // A false status shows the server's msg text. If msg is missing,
                                // only the stack trace is printed, but the spinner is still
                                // dismissed first.
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(CoinTransferActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Reached when res is not valid JSON or has no usable status.
                            CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // Closes the unread response so its connection is released before the
                        // error is shown.
                        response.close();
                        CoinTransferActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    // An IOException from reading the body goes through onFailure. The spinner is
                    // dismissed and the same no-connection toast is shown as for a network
                    // failure.
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }
        });
    }





    /**
     * Checks three things in order: a looked-up username, a non-empty amount, and an amount no
     * larger than mycoin. Only the first failure is reported.
     */
    private void attemptCoinTransfer() {
        // Reset errors.
        edtCoinTransfer.setError(null);

        String coin_Transfer = edtCoinTransfer.getText().toString();
        String username=edtUsername.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty username means no successful lookup since the last number edit. The error is
        // set on the mobile field, not on the username view.
        if (TextUtils.isEmpty(username)) {
            edt_mobile.setError(getString(R.string.error_user_not_found));
            focusView = edt_mobile;
            cancel = true;
        }else if (TextUtils.isEmpty(coin_Transfer)) {
            edtCoinTransfer.setError(getString(R.string.error_field_required));
            focusView = edtCoinTransfer;
            cancel = true;
        }else if (edtCoinTransfer.getText().toString().length() > 0)
        {
            int trasnfercoin;
            try {
                // For example, with mycoin 50, "30" parses to 30 and passes. "60" fails with "Your
                // available coin is 50". "abc" or "99999999999" become Integer.MAX_VALUE, which
                // fails for any smaller balance.
                trasnfercoin=Integer.parseInt(edtCoinTransfer.getText().toString());
            } catch (NumberFormatException e) {
                // Too large for an int, or not a number: more than any balance.
                trasnfercoin=Integer.MAX_VALUE;
            }

            if (mycoin>=trasnfercoin)
            {
                cancel = false;
            }
            else
            {
                edtCoinTransfer.setError("Your available coin is "+mycoin);
                focusView = edtCoinTransfer;
                cancel = true;
            }

        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        }else {
            SublitCoinTransfer();
        }
    }

    /**
     * Builds the confirmation dialog from the dialog_alert layout. Only the yes button continues
     * to TransferCoin; no just closes it.
     */
    public void SublitCoinTransfer() {
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(CoinTransferActivity.this);
        alert.setView(alertLayout);
        alert.setCancelable(true);

        TextView txt_tit = alertLayout.findViewById(R.id.txt_tit);
        TextView txt_que = alertLayout.findViewById(R.id.txt_que);
        Button btn_no = alertLayout.findViewById(R.id.btn_no);
        Button btn_yes = alertLayout.findViewById(R.id.btn_yes);

        txt_tit.setText(getResources().getString(R.string.txt_transfer_coin));
        txt_que.setText(getResources().getString(R.string.txt_are_you_sure_transfer));

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dialog is assigned below before show is called, so it is already set by the time
                // either button can be clicked.
                dialog.dismiss();

            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is closed before the connection check, so it goes away even when the
                // toast path is taken.
                dialog.dismiss();
                if (Utils.hasConnection(CoinTransferActivity.this)) {
                    try {
                        TransferCoin();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.showToast(CoinTransferActivity.this, getString(R.string.no_internet));
                }

            }
        });

        dialog = alert.create();
        dialog.show();
    }


    /**
     * Posts the user id from prefs, the looked-up username, and the amount text exactly as typed.
     * For example, "007" is sent as "007", although attemptCoinTransfer compared it as 7.
     */
    private void TransferCoin() throws IOException {

        Utils.hideKeyboard(this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .addFormDataPart("username", edtUsername.getText().toString())
                .addFormDataPart("amount", edtCoinTransfer.getText().toString())
                .build();
        Request req = new Request.Builder().url(Constants.WS_transfercoin).post(formBody).build();
        Log.d("TAG",req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new okhttp3.Callback() {

            public void onFailure(Call call, final IOException e) {
                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_Transfer", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(CoinTransferActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Transfer", response.toString());
                    if (response.isSuccessful()) {
                        // As in GetUsername, the body is read once into a string before parsing.
                        final String res = response.body().string();
                        Log.d("Result_Transfer", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // On success, the spinner is left showing. GetCurrentCoin's callbacks
                            // dismiss it after the new balance arrives; only the no-connection
                            // branch dismisses it here.
                            if (Jobj.getBoolean("status")) {
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Clearing the form returns the screen to its initial
                                        // state, with the amount field and submit view hidden,
                                        // ready for a new lookup.
                                        edtUsername.setText("");
                                        edtCoinTransfer.setText("");
                                        edt_mobile.setText("");
                                        edtCoinTransfer.setVisibility(View.GONE);
                                        txt_submit.setVisibility(View.GONE);
                                        if (Utils.hasConnection(CoinTransferActivity.this)) {
                                            try {
                                                GetCurrentCoin();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            progressdialog.dismiss();
                                            Utils.showToast(CoinTransferActivity.this, getString(R.string.no_internet));
                                        }

                                    }

                                });

                            } else {
                                // A false status from the transfer shows the server's msg and then
                                // closes the activity with finish.
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(CoinTransferActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // An unparseable transfer response only shows a generic error. The
                            // form keeps its values and the balance is not fetched again.
                            CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // Closes the unread response to release the connection before reporting
                        // the failed status.
                        response.close();
                        CoinTransferActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    // A body-read failure is handled like a network failure through onFailure.
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }
        });
    }


    /**
     * Fetches the balance for the stored user id. It never shows the spinner; callers must show it
     * first, because every callback branch dismisses it.
     */
    private void GetCurrentCoin() throws IOException {

        Utils.hideKeyboard(this);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getCoin).post(formBody).build();
        Log.d("TAG",req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new okhttp3.Callback() {

            public void onFailure(Call call, final IOException e) {
                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_GetCoin", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(CoinTransferActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {
                    Log.d("response_GetCoin", response.toString());
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_GetCoin", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // Here status is read as a string and compared ignoring case. A JSON
                            // boolean true and the strings "true" or "TRUE" all count as success.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The totalcoin string is cached in prefs and shown
                                            // exactly as received. mycoin changes only if the
                                            // string parses as an int. For example, "12.5" is
                                            // displayed, but mycoin keeps its previous value.
                                            String totalcoin=Jobj.getJSONObject("result").getString("totalcoin");
                                            Utils.storeStateOfString(mediaPrefs, Constants.totalcoin, totalcoin);
                                            txtAvailableCoin.setText(totalcoin);
                                            try {
                                                mycoin=Integer.parseInt(totalcoin);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Dismissed after the update whether or not
                                        // result.totalcoin could be read.
                                        progressdialog.dismiss();
                                    }

                                });

                            } else {
                                // A false status shows the server's msg and closes the activity.
                                // This can happen at start-up or after a successful transfer.
                                CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(CoinTransferActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Malformed JSON leaves the label and mycoin unchanged and shows a
                            // generic error.
                            CoinTransferActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // Closes the unread response before reporting a non-2xx status.
                        response.close();
                        CoinTransferActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(CoinTransferActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Sends a body-read IOException through onFailure, so the spinner shown by the
                    // caller is still dismissed.
                    onFailure(call, e);
                }

            }
        });
    }

}
