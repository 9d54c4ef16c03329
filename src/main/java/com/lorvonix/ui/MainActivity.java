/*
 * Home screen shown after login: its buttons open the game, coin transfer and history screens,
 * plus three HTML pages whose text comes from preferences cached by the settings request. Its
 * logout dialog resets the stored login state. On creation it asks for the vibrate permission on
 * Android 6.0 and later. Then, if a connection is reported, it re-fetches the settings and, when
 * the FCM id has not yet been acknowledged, posts the user id and FCM id to the server. Failures
 * in these background requests are only logged, and nothing is shown to the user.
 */
package com.lorvonix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorvonix.R;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Permission;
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

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Static handle to the same preference file LoginActivity uses, assigned in init; reads of the
     * cached settings, user id and FCM values go through it.
     */
    private static SharedPreferences mediaPrefs = null;
    /**
     * Request code passed to the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Kept as a field so the dialog's button listeners, which are created before the dialog
     * exists, can dismiss it; it is assigned before show(), so it is set by the time a button can
     * be tapped.
     */
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Runtime permissions start at API 23 (M); below that the permission is granted at install
        // and no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Permission.checkPermission_Vibrate(this)) {
                Permission.requestPermission_Vibrate(MainActivity.this, PERMISSION_REQUEST_CODE);
            }
        }

        // init must run before SettingData because its callbacks write through mediaPrefs, which
        // init assigns.
        init();
        // Offline launches skip the refresh, so the HTML pages keep whatever text was cached
        // earlier.
        if (Utils.hasConnection(this)) {
            try {
                SettingData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void init() {
        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, Context.MODE_PRIVATE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.app_name));
    }

    public void onClickPlaygame(View view) {
        Intent intent = new Intent(this, LiveStockActivity.class);
        startActivity(intent);
    }

    public void onClickCoinTransfer(View view) {
        Intent intent = new Intent(this, CoinTransferActivity.class);
        startActivity(intent);
    }

    public void onClickPlayHistory(View view) {
        Intent i1 = new Intent(MainActivity.this, HistoryActivity.class);
        startActivity(i1);
    }

    public void onClickHelp(View view) {
        Intent i1 = new Intent(MainActivity.this, HTMLActivity.class);
        // Uses the value cached by the last successful settings request; if none was stored, the
        // page receives an empty string.
        i1.putExtra("message", mediaPrefs.getString(Constants.help, ""));
        i1.putExtra("title", getResources().getString(R.string.txt_help));
        startActivity(i1);
    }

    public void onClickPurchase(View view) {



        Intent i1 = new Intent(MainActivity.this, HTMLActivity.class);
        i1.putExtra("message", mediaPrefs.getString(Constants.purchase, ""));
        i1.putExtra("title", getResources().getString(R.string.txt_Purchase));
        startActivity(i1);
    }

    public void onClickLogout(View view) {

        Logout();
    }

    public void onClickDeveloperInfo(View view) {
        Intent i1 = new Intent(MainActivity.this, HTMLActivity.class);
        i1.putExtra("title", getResources().getString(R.string.txt_develop_info));
        i1.putExtra("message", mediaPrefs.getString(Constants.developer_info, ""));
        startActivity(i1);
    }

    /**
     * Builds a yes/no confirmation from the custom dialog_alert layout; only the yes button
     * changes any stored state.
     */
    public void Logout() {
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(alertLayout);
        alert.setCancelable(true);
        TextView txt_tit = alertLayout.findViewById(R.id.txt_tit);
        TextView txt_que = alertLayout.findViewById(R.id.txt_que);
        Button btn_no = alertLayout.findViewById(R.id.btn_no);
        Button btn_yes = alertLayout.findViewById(R.id.btn_yes);

        txt_tit.setText(getResources().getString(R.string.txt_logout));
        txt_que.setText(getResources().getString(R.string.txt_are_you_sure_logout));

        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Clearing the acknowledged status and the FCM id makes LoginActivity copy the id
                // again on its next creation and makes the next MainActivity start send it again.
                // Setting the flag to "N" stops LoginActivity from skipping straight to this
                // screen.
                Utils.storeStateOfString(mediaPrefs, Constants.u_fcmId_staus, "");
                Utils.storeStateOfString(mediaPrefs, Constants.Login, "N");
                Utils.storeStateOfString(mediaPrefs, Constants.u_fcmId, "");

                Intent i1 = new Intent(MainActivity.this, LoginActivity.class);
                i1.setAction(Intent.ACTION_MAIN);
                i1.addCategory(Intent.CATEGORY_HOME);
                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // As in LoginActivity, the last setFlags call wins, so LoginActivity opens in a
                // new task with the old stack cleared and Back does not come here.
                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i1);
                finish();
            }
        });

        dialog = alert.create();
        dialog.show();
    }

    /**
     * Silent version of LoginActivity's settings request: it has no progress dialog and no toasts.
     * Its success path stores the same three texts and then chains SendFCMID instead of a login.
     */
    private void SettingData() throws IOException {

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
        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_Setting", "fail");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_Setting", response.toString());
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_Setting", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // Any status other than "true" (ignoring case) is ignored, so the
                            // cached texts stay as they were.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject job = Jobj.getJSONObject("result");
                                            String help = job.getString("help");
                                            String purchase = job.getString("purchase");
                                            String developer_info = job.getString("developer_info");

                                            Utils.storeStateOfString(mediaPrefs, Constants.purchase, purchase);
                                            Utils.storeStateOfString(mediaPrefs, Constants.help, help);
                                            Utils.storeStateOfString(mediaPrefs, Constants.developer_info, developer_info);

                                            // The status flag becomes "Y" only after SendFCMID
                                            // gets a successful response, so the id is sent again
                                            // on each launch until one succeeds.
                                            if (!mediaPrefs.getString(Constants.u_fcmId_staus, "").equalsIgnoreCase("Y")) {
                                                if (Utils.hasConnection(MainActivity.this)) {
                                                    try {
                                                        SendFCMID();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the stored user id and FCM id with device type "android"; either value defaults to an
     * empty string when not stored. A 2xx response with any content marks the id as sent, while
     * failures leave the flag unset so the next start tries again.
     */
    private void SendFCMID() throws IOException {
        Utils.hideKeyboard(this);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .addFormDataPart("fcm_id", mediaPrefs.getString(Constants.u_fcmId, ""))
                .addFormDataPart("device_type", "android")
                .build();
        final Request req = new Request.Builder()
                .url(Constants.WS_FCMToken)
                .post(formBody)
                .build();

        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_FCM", "fail" + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_FCM", response.toString());
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_FCM", res);
                        // The body is read before the flag is set, so an IOException while reading
                        // it leaves the flag unchanged.
                        Utils.storeStateOfString(mediaPrefs, Constants.u_fcmId_staus, "Y");
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the result for PERMISSION_REQUEST_CODE is handled. An empty result array or a refusal
     * shows a toast asking the user to accept the permission, and a grant needs no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Utils.showToast(this, getResources().getString(R.string.accept_permission));
                }
                break;
        }
    }
}
