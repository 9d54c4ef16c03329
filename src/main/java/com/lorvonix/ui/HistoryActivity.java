/*
 * Shows the user's coin balance and a paged playing history fetched from the server. On create,
 * init asks for the coin total. Only when that succeeds does it reset paging to the start and
 * request the first history page. Each history reply adds its rows to list_history, and fillData
 * binds or refreshes the adapter and keeps the server's "end" value as the next start offset.
 * Scrolling to the last row asks for that next page while check_scroll allows it. OkHttp delivers
 * replies on a background thread, so every view change is posted with runOnUiThread.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvonix.R;
import com.lorvonix.adapter.HistoryAdapter;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Assigned in init before any request is built; supplies the user_id sent with both requests
     * (empty when none is stored) and receives the fetched coin total.
     */
    private static SharedPreferences mediaPrefs = null;
    private RecyclerView.LayoutManager layoutManager;
    private HistoryAdapter adapter;
    /**
     * Static gate that stops overlapping page loads. It is cleared before a page request. It is
     * set back to true when the request fails, a history reply is handled or no request can go.
     */
    private static boolean check_scroll = true;
    private ProgressDialog progressdialog;
    /**
     * Each entry is one "result" object serialised back to a JSON string; the adapter holds this
     * same list, so appending and then calling notifyDataSetChanged shows the new rows.
     */
    private ArrayList<String> list_history = new ArrayList<>();
    /**
     * Start offset sent as "start"; 0 means the first page, so the list is cleared and a new
     * adapter is made. After each page it takes the server's "end", e.g. "end" of "20" makes the
     * next request send start=20, and a value of 0 stops scroll loading.
     */
    private int nextpage = 0;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_available_coin)
    TextView txtAvailableCoin;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    @BindView(R.id.txt_no_data)
    TextView txt_no_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, Context.MODE_PRIVATE);
        progressdialog = new ProgressDialog(HistoryActivity.this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        progressdialog.setCancelable(false);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_playing_history));
        imgBack.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(this);
        recyclerview.setLayoutManager(layoutManager);
        // onScrolled runs for every scroll step, so the gate and page checks below keep one finger
        // movement from firing several requests.
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                Log.e("lastVisible", lastVisible + "");
                // Loads only when the final row is on screen, e.g. 10 items and last visible
                // position 9 gives 10 - 1 == 9.
                if (totalItemCount - 1 == lastVisible) {
                    if (check_scroll) {
                        // Closed before the request goes out, so later scroll events during the
                        // network call skip this block.
                        check_scroll = false;
                        // A nextpage of 0 means the last reply reported no further page, so no
                        // request is made.
                        if (nextpage > 0) {
                            if (Utils.hasConnection(HistoryActivity.this)) {
                                try {
                                    GetHistory();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // No request was sent, so the gate is reopened to let a later
                                // scroll retry once a connection exists.
                                check_scroll = true;
                                Utils.showToast(HistoryActivity.this, getString(R.string.no_internet));
                            }
                        }
                    }
                }
            }
        });
        // Coin first; the history list is only requested from the coin request's success path.
        if (Utils.hasConnection(HistoryActivity.this)) {
            try {
                GetCurrentCoin();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(HistoryActivity.this, getString(R.string.no_internet));
        }
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }

    /**
     * Posts user_id and the current nextpage as "start" asynchronously; the reply either fills the
     * list or reopens the gate and dismisses the dialog left open by GetCurrentCoin.
     */
    private void GetHistory() throws IOException {
        Utils.hideKeyboard(HistoryActivity.this);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .addFormDataPart("start", nextpage + "")
                .build();
        Request req = new Request.Builder()
                .url(Constants.WS_getHistory)
                .post(formBody)
                .build();
        Log.d("TAG", req.url().toString());
        // A new client per call; the request runs on OkHttp's own thread via enqueue.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_GetCoin", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        check_scroll = true;
                        Utils.showToast(HistoryActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_GetCoin", String.valueOf(response));
                    // Non-2xx replies go to the else branch, which closes the body without reading
                    // it.
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_GetCoin", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // Status is compared as text, ignoring case; any value other than
                            // "true" is treated as no history.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The first page replaces the list, so running the
                                            // coin path again does not duplicate rows.
                                            if (nextpage == 0) {
                                                list_history.clear();
                                            }
                                            JSONArray job = Jobj.getJSONArray("result");
                                            for (int i = 0; i < job.length(); i++) {
                                                list_history.add(job.getJSONObject(i).toString());
                                            }
                                            // The "end" value becomes the next start offset inside
                                            // fillData.
                                            fillData(Jobj.getString("end"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Shows the rows read so far; with no "end", no page follows.
                                            fillData(Jobj.optString("end", "0"));
                                        }
                                        // Reopened only after the list and adapter are updated, so
                                        // a scroll cannot ask for the next page before nextpage
                                        // holds the new offset.
                                        check_scroll = true;
                                        progressdialog.dismiss();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        check_scroll = true;
                                        // The empty-state view is shown only for the first page; a
                                        // false status on a later page leaves the rows already
                                        // shown.
                                        if (nextpage == 0) {
                                            txt_no_data.setVisibility(View.VISIBLE);
                                            recyclerview.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException jse) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    check_scroll = true;
                                    Utils.showToast(HistoryActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                check_scroll = true;
                                Utils.showToast(HistoryActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException while reading the body takes the same path as a network
                    // failure: toast, dialog dismissed, gate reopened.
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * Whether to create or refresh the adapter is judged on the page just loaded, so this check
     * must come before nextpage is overwritten with the new offset.
     */
    private void fillData(String nextpag) {
        if (nextpage == 0) {
            adapter = new HistoryAdapter(HistoryActivity.this, list_history);
            recyclerview.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        try {
            // A non-numeric "end" leaves nextpage at its previous value.
            nextpage = Integer.parseInt(nextpag);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog, which stays open through the history request started on success;
     * it is dismissed by that request's handlers or by this method's own error paths.
     */
    private void GetCurrentCoin() throws IOException {
        Utils.hideKeyboard(HistoryActivity.this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .build();
        Request req = new Request.Builder()
                .url(Constants.WS_getCoin)
                .post(formBody)
                .build();
        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_GetCoin", "fail::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(HistoryActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_GetCoin", String.valueOf(response));
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_GetCoin", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // totalcoin is read as a string from the "result"
                                            // object, then saved in preferences and shown in the
                                            // toolbar.
                                            String totalcoin = Jobj.getJSONObject("result").getString("totalcoin");
                                            Utils.storeStateOfString(mediaPrefs, Constants.totalcoin, totalcoin);
                                            txtAvailableCoin.setText(totalcoin);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Sits outside the try above, so history is requested even
                                        // when the coin value could not be parsed.
                                        if (Utils.hasConnection(HistoryActivity.this)) {
                                            try {
                                                // Restart paging so fillData builds a fresh adapter
                                                // for the first page.
                                                nextpage = 0;
                                                GetHistory();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Utils.showToast(HistoryActivity.this, getString(R.string.no_internet));
                                        }
                                    }
                                });
                            } else {
                                // A status other than "true" shows the server's "msg" and then
                                // closes the activity.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(HistoryActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Runs even if "msg" is missing; only the toast is skipped
                                        // in that case.
                                        finish();
                                    }
                                });
                            }
                        } catch (JSONException jse) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(HistoryActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(HistoryActivity.this, getString(R.string.txt_something_wrong));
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
}
