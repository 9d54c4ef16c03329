/*
 * Shows the user's coin total and a paged list of future slots. init adds a scroll listener and
 * calls GetCurrentCoin, which posts the stored user id, saves and shows "totalcoin", resets
 * nextpage to 0 and calls GetFuture_Slot for the first page. GetFuture_Slot posts "start" =
 * nextpage and appends the JSON text of each "result" object to list_slot. fillData then either
 * creates the adapter or refreshes it, and sets nextpage from the reply's "end". The static
 * check_scroll flag keeps more than one page request from running at once: the scroll listener
 * clears it before it loads a page, and each GetFuture_Slot callback branch sets it back.
 */
package com.lorvonix.ui;

import android.app.ProgressDialog;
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
import com.lorvonix.adapter.FutureSlotAdapter;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureSlotActivity extends AppCompatActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_available_coin)
    TextView txtAvailableCoin;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    private ProgressDialog progressdialog;
    private static SharedPreferences mediaPrefs = null;
    private RecyclerView.LayoutManager layoutManager;
    private FutureSlotAdapter adapter;
    @BindView(R.id.txt_no_data)
    TextView txt_no_data;

    /**
     * Each slot is stored as its JSON text. The adapter is given this same list object, so rows
     * appended later appear after notifyDataSetChanged.
     */
    private ArrayList<String> list_slot = new ArrayList<>();
    /**
     * The "start" value sent with the next page request. It is 0 for the first page and is
     * replaced with the reply's "end" once each page is handled. For example, a reply with end
     * "10" makes the next scroll send start=10.
     */
    private int nextpage = 0;
    /**
     * Set to false while a page request is running, so that repeated scroll events at the bottom
     * do not send duplicate requests.
     */
    private static boolean check_scroll = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity_history layout, which provides the coin label, the list and the
        // no-data text.
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        mediaPrefs = this.getSharedPreferences(Constants.MediaPrefs, MODE_PRIVATE);
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        progressdialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_Future_Slot));
        imgBack.setVisibility(View.VISIBLE);


        // The layout manager is also kept in a field, but the scroll listener reads its own copy
        // from the RecyclerView.
        recyclerview.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                Log.e("lastVisible", "" + lastVisible);
                // Fires when the last item is visible. For example, with 10 items (positions 0 to
                // 9), a last visible position of 9 triggers loading, provided no load is already
                // running.
                if ((totalItemCount - 1) == lastVisible && check_scroll) {
                    check_scroll = false;
                    // A positive nextpage means the previous reply gave a start value for a
                    // further page.
                    if (nextpage > 0) {
                        if (Utils.hasConnection(FutureSlotActivity.this)) {
                            try {
                                GetFuture_Slot();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // The flag is set back when there is no connection, so that a later
                            // scroll can try again.
                            check_scroll = true;
                            Utils.showToast(FutureSlotActivity.this, getString(R.string.no_internet));
                        }
                    }
                }
            }
        });
        // The first network call is the coin request; the slot list loads only after that request
        // succeeds.
        if (Utils.hasConnection(FutureSlotActivity.this)) {
            try {
                GetCurrentCoin();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(this, getString(R.string.no_internet));
        }
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }

    /**
     * Does not show the spinner itself. On the first page the spinner is still up from
     * GetCurrentCoin, and this method's callbacks dismiss it.
     */
    private void GetFuture_Slot() throws IOException {
        Utils.hideKeyboard(this);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("start", "" + nextpage)
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getFutureSlot).post(formBody).build();
        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_F_Slot", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        check_scroll = true;
                        Utils.showToast(FutureSlotActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_F_Slot", response.toString());
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        Log.d("Result_F_Slot", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            // The status is compared as a string, ignoring case; getString turns a
                            // JSON boolean true into "true", so both forms pass.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // When nextpage is 0 this reply is the first page, so
                                            // the old rows are cleared before the new ones are
                                            // added.
                                            if (nextpage == 0) {
                                                list_slot.clear();
                                            }
                                            JSONArray job = Jobj.getJSONArray("result");
                                            for (int i = 0; i < job.length(); i++) {
                                                list_slot.add(job.getJSONObject(i).toString());
                                            }

                                            // "end" is read after the rows are appended. If
                                            // "result" or "end" is missing, the catch below still
                                            // calls fillData with optString's default.
                                            fillData(Jobj.getString("end"));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // With the default "0", nextpage becomes 0, and the
                                            // scroll listener's nextpage check then sends no
                                            // further page requests.
                                            fillData(Jobj.optString("end", "0"));
                                        }

                                        check_scroll = true;
                                        progressdialog.dismiss();
                                    }
                                });
                            } else {
                                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        check_scroll = true;
                                        // Only an empty first page switches to the no-data view; a
                                        // failed later page leaves the rows already shown.
                                        if (nextpage == 0) {
                                            txt_no_data.setVisibility(View.VISIBLE);
                                            recyclerview.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    check_scroll = true;
                                    Utils.showToast(FutureSlotActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        response.close();
                        FutureSlotActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                check_scroll = true;
                                Utils.showToast(FutureSlotActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    onFailure(call, e1);
                }
            }
        });

    }

    /**
     * Relies on nextpage still holding the start value of the request just answered. When that
     * value is 0, the adapter is created over list_slot; otherwise the existing adapter is
     * refreshed. nextpage is then set from the reply, so "20" becomes 20, and text that does not
     * parse leaves it unchanged.
     */
    private void fillData(String nextpag) {
        if (nextpage == 0) {
            adapter = new FutureSlotAdapter(this, list_slot);
            recyclerview.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        try {
            nextpage = Integer.parseInt(nextpag);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the user id stored in mediaPrefs, or an empty string if none is stored. The spinner
     * shown here is left up on success so that the first GetFuture_Slot can dismiss it.
     */
    private void GetCurrentCoin() throws IOException {
        Utils.hideKeyboard(this);
        progressdialog.show();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getCoin).post(formBody).build();
        Log.d("TAG", req.url().toString());
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(req);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("Result_GetCoin", "fail::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(FutureSlotActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.d("response_GetCoin", response.toString());
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("Result_GetCoin", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            String totalcoin = Jobj.getJSONObject("result").getString("totalcoin");
                                            // The total is saved in the shared preferences under
                                            // Constants.totalcoin before it is shown in the label.
                                            Utils.storeStateOfString(mediaPrefs, Constants.totalcoin, totalcoin);
                                            txtAvailableCoin.setText(totalcoin);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The slot list is requested only after a successful coin
                                        // reply, even if "totalcoin" could not be read.
                                        if (Utils.hasConnection(FutureSlotActivity.this)) {
                                            try {
                                                // Resetting nextpage makes this load count as the
                                                // first page, so the list is cleared and a new
                                                // adapter is set.
                                                nextpage = 0;
                                                GetFuture_Slot();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Utils.showToast(FutureSlotActivity.this, getString(R.string.no_internet));
                                        }
                                    }
                                });
                            } else {
                                FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            // The failure text comes from the reply's "msg" key,
                                            // and the activity then closes whether or not that key
                                            // was present.
                                            Utils.showToast(FutureSlotActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            FutureSlotActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(FutureSlotActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }
                    } else {
                        // A non-2xx reply's body is closed unread, and the screen stays open
                        // showing the generic error.
                        response.close();
                        FutureSlotActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(FutureSlotActivity.this, getString(R.string.txt_something_wrong));
                            }
                        });
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // A read error is sent to onFailure, which dismisses the spinner and shows the
                    // no_internet toast.
                    onFailure(call, e2);
                }
            }
        });

    }
}
