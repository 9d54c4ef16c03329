/*
 * Shows the current live slot and lets the user place one buy or sell coin bid on it. On creation
 * it fetches the user's coin balance, and when that succeeds it chains to the slot request, which
 * sets the bid range, shows any bid already placed and starts a countdown to the slot's end. The
 * bid moves in multiples of the slot minimum, held within the balance and the slot maximum, and is
 * posted only after a confirmation dialog. All three requests send the stored user id and share
 * one progress dialog. When the countdown ends and a bid exists, the spin page opens for that
 * slot.
 */
package com.lorvonix.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvonix.R;
import com.lorvonix.utils.Constants;
import com.lorvonix.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bid state lives in plain fields. The button handlers write them on the main thread, and the
 * network callbacks write them only inside runOnUiThread, so every read and write happens on the
 * main thread.
 */
public class LiveStockActivity extends AppCompatActivity {

    /**
     * ButterKnife.bind in onCreate fills these view fields, so they are null until then and must
     * not be touched before it.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_right_icon)
    ImageView img_right_icon;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.txt_available_coin)
    TextView txtAvailableCoin;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.txt_timer)
    TextView txtTimer;
    @BindView(R.id.img_buy_bg)
    ImageView imgBuyBg;
    @BindView(R.id.txt_buy_amount)
    TextView txtBuyAmount;
    @BindView(R.id.txt_sell_amount)
    TextView txtSellAmount;
    @BindView(R.id.img_sell_bg)
    ImageView imgSellBg;
    @BindView(R.id.txt_bid)
    TextView txt_bid;
    @BindView(R.id.txt_bid_already)
    TextView txt_bid_already;
    @BindView(R.id.txt_no_data)
    TextView txt_no_data;
    @BindView(R.id.linear_recent)
    LinearLayout linear_recent;
    @BindView(R.id.linear_buttons)
    LinearLayout linear_buttons;
    @BindView(R.id.lin_no_slot)
    LinearLayout linNoSlot;

    private ProgressDialog progressdialog;
    /**
     * Assigned in init. All three requests read the user id from it under Constants.id, and send
     * an empty string when nothing is stored there.
     */
    private static SharedPreferences mediaPrefs = null;

    /**
     * Holds "", "buy" or "sell". Submit rejects the empty value, and BidOnSlot sends the value as
     * the "type" form field.
     */
    private String selectedbox = "";
    private String slot_id = "";
    /**
     * Step multiplier, so bid_amount is min_bid_amount times this value unless IncreseCoin or
     * DecreseCoin has clamped it. The reset buttons and every slot load set it back to 1.
     */
    private int increse_decrese = 1;
    /**
     * The slot's bid bounds are parsed in GetSlotData. They stay 0 until then, or after a parse
     * failure, and while the minimum is 0 every bid computed from it is 0 too.
     */
    private int max_bid_amount = 0;
    private int min_bid_amount = 0;
    private int bid_amount = 0;
    /**
     * Balance parsed from the getCoin response. While it is 0, onViewClicked ignores every bid
     * control.
     */
    private int mycoin = 0;
    /**
     * Slot length in milliseconds, used as the progress bar's maximum. onTick subtracts the time
     * remaining from it to get the time elapsed.
     */
    private int slot_millis = 0;

    /**
     * Becomes true once a bid exists for this slot, either from the server's is_bid flag or from a
     * successful BidOnSlot. onFinish opens the spin page only when it is true.
     */
    private Boolean isbid = false;
    /**
     * Stays null until the first StartTimer call.
     */
    private CounterClass timer;
    /*alert dialog*/
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestock);
        // Binding must come before init, because init sets text and listeners on the bound views.
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        // Must be assigned before GetCurrentCoin runs, since that method reads the user id from
        // these preferences.
        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, MODE_PRIVATE);

        // Not cancelable, so the user cannot close it while a request is in flight. GetCurrentCoin
        // shows it, and the handlers of the chained GetSlotData request dismiss it.
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getResources().getString(R.string.Please_wait));
        progressdialog.setCancelable(false);

        //action bar
        setSupportActionBar(toolbar);
        // The default title is hidden because txtToolbarTitle carries the screen title.
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_live_stock));
        imgBack.setVisibility(View.VISIBLE);

        img_right_icon.setVisibility(View.VISIBLE);
        // Opens FutureSlotActivity on top of this screen. This screen stays in the back stack, and
        // its timer keeps running.
        img_right_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LiveStockActivity.this, FutureSlotActivity.class);
                startActivity(intent);
            }
        });


        isbid = false;

        // The balance request, and the slot request chained from it, start only when a connection
        // is reported. Otherwise mycoin stays 0, so every bid control shows the zero-coin error.
        if (Utils.hasConnection(LiveStockActivity.this)) {
            try {
                GetCurrentCoin();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Copies bid_amount into the summary text and into the selected side's tile, and clears the
     * other tile. With bid 30 and "buy" selected, txt_bid and txtBuyAmount show "30" and
     * txtSellAmount is emptied.
     */
    private void setAmount() {
        txt_bid.setText("" + bid_amount);
        if (selectedbox.equalsIgnoreCase("buy")) {
            txtBuyAmount.setText("" + bid_amount);
            txtSellAmount.setText("");
        } else if (selectedbox.equalsIgnoreCase("sell")) {
            txtSellAmount.setText("" + bid_amount);
            txtBuyAmount.setText("");
        } else {
            // No side is selected, which happens after a reset, so both amounts are cleared and
            // both tiles go back to the unselected drawable.
            txtSellAmount.setText("");
            txtBuyAmount.setText("");
            imgBuyBg.setBackgroundResource(R.drawable.livestock_square);
            imgSellBg.setBackgroundResource(R.drawable.livestock_square);
        }
    }

    /**
     * Raises the bid by one step of the minimum and clamps it. With min 10, max 50, balance 35 and
     * bid 30 at step 3, a press gives step 4 and 40. That is above 35, so the bid becomes 35, the
     * step goes back to 3 and a toast shows the balance.
     */
    private void IncreseCoin() {
        // Blocks the increase when the balance is at or below the minimum and the bid already
        // reaches the balance. For example, a balance of 8 with min 10 and bid 10 only shows the
        // minimum-coin toast.
        if (mycoin <= min_bid_amount && bid_amount >= mycoin) {
            Utils.showToast(LiveStockActivity.this, "You have need Minimum " + min_bid_amount + " coin");
        } else if (bid_amount < max_bid_amount) {
            increse_decrese++;
            bid_amount = min_bid_amount * increse_decrese;

            // The balance is checked before the maximum, so when the stepped value exceeds both,
            // the bid is clamped to the balance. Undoing the step keeps increse_decrese in line
            // with the last multiple that fitted.
            if (bid_amount > mycoin) {
                bid_amount = mycoin;
                increse_decrese--;
                Utils.showToast(LiveStockActivity.this, "Your available coin is " + mycoin);
                setAmount();
            } else if (bid_amount > max_bid_amount) {
                bid_amount = max_bid_amount;
                increse_decrese--;
                Utils.showToast(LiveStockActivity.this, "Maximum bid coin is " + max_bid_amount);
                setAmount();
            } else
                setAmount();
        } else {
            // The bid has already reached the maximum, so nothing changes and only the limit is
            // shown.
            Utils.showToast(LiveStockActivity.this, "Maximum bid coin is " + max_bid_amount);
        }
    }

    /**
     * Lowers the bid by one step of the minimum. With min 10 and balance 15, an increase clamps
     * the bid to 15 at step 1. A decrease then gives step 0 and bid 0, which is below the minimum,
     * so the bid is raised back to 10 at step 1.
     */
    private void DecreseCoin() {
        if (bid_amount > min_bid_amount) {
            increse_decrese--;
            bid_amount = min_bid_amount * increse_decrese;
            if (bid_amount < min_bid_amount) {
                bid_amount = min_bid_amount;
                increse_decrese++;
                Utils.showToast(LiveStockActivity.this, "Minimum bid coin is " + min_bid_amount);
                setAmount();
            } else
                setAmount();
        } else {
            Utils.showToast(LiveStockActivity.this, "Minimum bid coin is " + min_bid_amount);
        }
    }

    /**
     * An empty selection blocks the confirmation dialog, so a bid is never sent without a type, and
     * so does a minimum bid above the balance.
     */
    private void Submit() {
        if (selectedbox.equalsIgnoreCase(""))
            Utils.showToast(LiveStockActivity.this, "Select any one of buy or sell");
        else if (bid_amount > mycoin)
            Utils.showToast(LiveStockActivity.this, "You have need Minimum " + min_bid_amount + " coin");
        else {
            // Only opens the confirmation dialog. The request itself is sent from that dialog's
            // yes button.
            SublitBidOnSlot();
        }
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }

    @OnClick({R.id.img_buy_bg, R.id.txt_submit, R.id.img_submit_bg, R.id.txt_reset, R.id.img_reset_bg, R.id.img_decrese, R.id.img_increse, R.id.img_sell_bg, R.id.img_decrese_bg, R.id.img_increse_bg})
    public void onViewClicked(View view) {
        // A zero balance blocks every control handled here, including side selection, reset and
        // submit.
        if (mycoin == 0)
            Utils.showToast(LiveStockActivity.this, getString(R.string.error_coin_zero));
        else {
            // Each action is bound to both a text or icon view and its background image, so paired
            // ids share the same handling.
            switch (view.getId()) {
                case R.id.img_increse:
                    IncreseCoin();
                    break;
                case R.id.img_sell_bg:
                    // Selecting a side highlights its tile and unhighlights the other. setAmount
                    // then moves the current amount into the chosen tile.
                    selectedbox = "sell";
                    imgSellBg.setBackgroundResource(R.drawable.livestock_selected_square);
                    imgBuyBg.setBackgroundResource(R.drawable.livestock_square);
                    setAmount();
                    setVibrate();
                    break;
                case R.id.img_buy_bg:
                    selectedbox = "buy";
                    imgBuyBg.setBackgroundResource(R.drawable.livestock_selected_square);
                    imgSellBg.setBackgroundResource(R.drawable.livestock_square);
                    setAmount();
                    setVibrate();
                    break;
                case R.id.img_decrese:
                    DecreseCoin();
                    break;
                case R.id.txt_submit:
                    Submit();
                    break;
                case R.id.img_submit_bg:
                    Submit();
                    break;
                case R.id.txt_reset:
                    // Clears the side and returns the bid to one step of the minimum. Because
                    // selectedbox is now empty, setAmount also resets both tile backgrounds.
                    selectedbox = "";
                    increse_decrese = 1;
                    bid_amount = min_bid_amount * increse_decrese;
                    setAmount();
                    break;
                case R.id.img_reset_bg:
                    increse_decrese = 1;
                    selectedbox = "";
                    bid_amount = min_bid_amount * increse_decrese;
                    setAmount();
                    break;
                case R.id.img_decrese_bg:
                    DecreseCoin();
                    break;
                case R.id.img_increse_bg:
                    IncreseCoin();
                    break;
            }
        }
    }

    /**
     * Plays a short vibration as feedback when a side is selected.
     */
    private void setVibrate() {

        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        int dot = 20;      // Length of a Morse Code "dot" in milliseconds
        int dash = 50;     // Length of a Morse Code "dash" in milliseconds
        int short_gap = 20;    // Length of Gap Between dots/dashes
        int medium_gap = 50;    // Length of Gap Between Letters
        int long_gap = 100;    // Length of Gap Between Words

        long[] pattern = {
                0,  // Start immediately
                dot, short_gap, dot, short_gap, dot,    // s
                medium_gap,
                dash, short_gap, dash, short_gap, dash, // o
                medium_gap,
                dot, short_gap, dot, short_gap, dot,    // s
                long_gap
        };
        // A repeat index of -1 plays the pattern once. The durations in the array add up to 590
        // ms.
        mVibrator.vibrate(pattern,-1);

    }

    /**
     * Asks for confirmation before sending the bid. The buttons read dialog only when clicked,
     * which can happen only after it is assigned and shown below.
     */
    public void SublitBidOnSlot() {
        // The view is inflated with no parent because the dialog builder attaches it through
        // setView.
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(LiveStockActivity.this);
        alert.setView(alertLayout);
        alert.setCancelable(true);

        TextView txt_tit = alertLayout.findViewById(R.id.txt_tit);
        TextView txt_que = alertLayout.findViewById(R.id.txt_que);

        Button btn_no = alertLayout.findViewById(R.id.btn_no);
        Button btn_yes = alertLayout.findViewById(R.id.btn_yes);

        txt_tit.setText(getResources().getString(R.string.txt_bidonstock));
        txt_que.setText(getResources().getString(R.string.txt_are_you_sure_bid));

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is read here only when a button is clicked. By then it holds
                // the dialog created and shown at the end of this method.
                dialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation closes before the request starts, so only the progress dialog
                // shown by BidOnSlot remains on screen.
                dialog.dismiss();
                if (Utils.hasConnection(LiveStockActivity.this)) {
                    try {
                        BidOnSlot();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
                }
            }
        });

        dialog = alert.create();
        dialog.show();

    }

    private void GetCurrentCoin() throws IOException {

        Utils.hideKeyboard(LiveStockActivity.this);

        // Stays open through this request and the chained GetSlotData request. This method's
        // success path never dismisses it; GetSlotData's handlers do.
        progressdialog.show();

        // The request is a multipart form POST that carries only the user id.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getCoin).post(formBody).build();
        Log.d("TAG", req.url().toString());

        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        // enqueue runs the call on OkHttp's own threads. Because of that, every callback wraps its
        // view and field work in runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_GetCoin", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    Log.d("response_GetCoin", response.toString());
                    if (response.isSuccessful()) {
                        // The body is read once, here, as a string. An IOException while reading
                        // it reaches the outer catch.
                        String res = response.body().string();
                        Log.d("Result_GetCoin", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);

                            // This request's status is compared as the string "true". GetSlotData
                            // and BidOnSlot read their status with getBoolean instead.
                            if (Jobj.getString("status").equalsIgnoreCase("true")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject result = Jobj.getJSONObject("result");
                                            String totalcoin = result.getString("totalcoin");
                                            // The balance is saved under Constants.totalcoin and
                                            // shown as text. If it is not an integer, mycoin keeps
                                            // its previous value.
                                            Utils.storeStateOfString(mediaPrefs, Constants.totalcoin, totalcoin);
                                            txtAvailableCoin.setText(totalcoin);
                                            try {
                                                mycoin = Integer.parseInt(totalcoin);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The slot request runs only after the balance has been
                                        // handled, so mycoin is set before any bid control can be
                                        // used.
                                        if (Utils.hasConnection(LiveStockActivity.this)) {
                                            try {
                                                GetSlotData();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            Utils.showToast(LiveStockActivity.this, Jobj.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // When the server reports a false status, the screen
                                        // closes after showing the server's msg text.
                                        finish();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
                                    finish();
                                }
                            });
                        }

                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
                                finish();
                            }
                        });
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // A failure while reading the body is sent to onFailure, so the user sees the
                    // same dialog dismissal and no-internet toast as for a network failure.
                    onFailure(call, e1);
                }
            }
        });
    }

    /**
     * Loads the current slot and configures the bid range, the bid-state panels and the countdown.
     * It is reached only from GetCurrentCoin's success path.
     */
    private void GetSlotData() throws IOException {

        Utils.hideKeyboard(LiveStockActivity.this);

        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .build();
        final Request req = new Request.Builder().url(Constants.WS_getSlot).post(formBody).build();
        Log.d("TAG", req.url().toString());

        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_GetSlot", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    Log.d("response_GetSlot", response.toString());
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        Log.d("Result_GetSlot", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);

                            // A true status means a slot exists, so the slot panel replaces the
                            // no-data text.
                            if (Jobj.getBoolean("status")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        txt_no_data.setVisibility(View.GONE);
                                        linNoSlot.setVisibility(View.VISIBLE);

                                        try {
                                            // Every slot load restarts the bid at one step, so
                                            // bid_amount equals min_bid_amount once the bounds
                                            // below are parsed.
                                            increse_decrese = 1;
                                            JSONObject job = Jobj.getJSONObject("result");

                                            try {
                                                min_bid_amount = Integer.parseInt(job.getString("min_bid_amount"));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                max_bid_amount = Integer.parseInt(job.getString("max_bid_amount"));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            bid_amount = min_bid_amount * increse_decrese;
                                            setAmount();

                                            slot_id = job.getString("slot_id");
                                            // An is_bid of "1" means a bid was already placed. The
                                            // recent-bid panel replaces the buttons, the side
                                            // tiles are disabled and isbid is set so the countdown
                                            // end opens the spin page.
                                            if (job.getString("is_bid").equalsIgnoreCase("1")) {
                                                linear_recent.setVisibility(View.VISIBLE);
                                                linear_buttons.setVisibility(View.GONE);
                                                imgBuyBg.setEnabled(false);
                                                imgSellBg.setEnabled(false);

                                                isbid = true;

                                                // A buy value other than "0" is treated as a buy
                                                // bid. Otherwise the sell value is shown as the
                                                // placed bid.
                                                if (!job.getString("buy").equalsIgnoreCase("0")) {
                                                    txt_bid_already.setText(job.getString("buy") + " coin bid on buy");
                                                    txtBuyAmount.setText(job.getString("buy"));
                                                    imgBuyBg.setBackgroundResource(R.drawable.livestock_selected_square);
                                                    imgSellBg.setBackgroundResource(R.drawable.livestock_square);
                                                } else {
                                                    txtSellAmount.setText(job.getString("sell"));
                                                    txt_bid_already.setText(job.getString("sell") + " coin bid on sell");
                                                    imgSellBg.setBackgroundResource(R.drawable.livestock_selected_square);
                                                    imgBuyBg.setBackgroundResource(R.drawable.livestock_square);
                                                }

                                            } else {
                                                linear_buttons.setVisibility(View.VISIBLE);
                                                linear_recent.setVisibility(View.GONE);
                                                imgSellBg.setBackgroundResource(R.drawable.livestock_square);
                                                imgBuyBg.setBackgroundResource(R.drawable.livestock_square);
                                            }

                                            String starttime = job.getString("starttime");
                                            String endtime = job.getString("endtime");
                                            String current_time = job.getString("current_time");

                                            // Both formats use UTC, so a parsed time of day
                                            // becomes its milliseconds from midnight with no local
                                            // offset added.
                                            SimpleDateFormat amPmFormat = new SimpleDateFormat("hh:mm a");
                                            SimpleDateFormat hmsFormat = new SimpleDateFormat("HH:mm:ss");

                                            amPmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            hmsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                                            long total_millis = 0;
                                            long remain_millis = 0;

                                            // Start and end are parsed as "hh:mm a" in UTC, giving
                                            // milliseconds from midnight. The difference is
                                            // formatted as HH:mm:ss and parsed back, which wraps
                                            // it into 0 to 24 hours. For example, 10:00 AM to
                                            // 11:30 AM gives 5,400,000 ms ("01:30:00"). A slot
                                            // crossing midnight, 11:30 PM to 12:30 AM, gives
                                            // -82,800,000, which formats as "01:00:00" and becomes
                                            // 3,600,000. If parsing fails, total_millis stays 0.
                                            try {
                                                Date date1 = amPmFormat.parse(starttime);
                                                long diff_runningtime = amPmFormat.parse(endtime).getTime() - date1.getTime();

                                                Date myDate = new Date(diff_runningtime);

                                                String diff = hmsFormat.format(myDate);
                                                Log.e("dana_diff", "::" + diff);
                                                total_millis = hmsFormat.parse(diff).getTime();
                                                Log.e("dana_seconds", "TotalSec::" + total_millis);

                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // Remaining time is the slot end minus the current
                                            // time, wrapped the same way as above. A current time
                                            // of "10:45:30" and an end of "11:30 AM" give
                                            // 41,400,000 minus 38,730,000, which is 2,670,000 ms
                                            // ("00:44:30"). If parsing fails, remain_millis stays
                                            // 0.
                                            try {
                                                Date date1 = hmsFormat.parse(current_time);
                                                long diff_runningtime = amPmFormat.parse(endtime).getTime() - date1.getTime();

                                                Date myDate = new Date(diff_runningtime);

                                                String diff = hmsFormat.format(myDate);
                                                Log.e("dana_diff_running", "::" + diff);
                                                remain_millis = hmsFormat.parse(diff).getTime();
                                                Log.e("dana_seconds_run", "TotalSec::" + remain_millis);

                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }


                                            // The cast to int cannot overflow, because the wrapped
                                            // value is under 24 hours, or 86,400,000 ms.
                                            slot_millis = (int) total_millis;
                                            progressBar.setMax((int) total_millis);

                                            // A remaining time of 0 makes CountDownTimer finish at
                                            // once, so onFinish runs immediately.
                                            StartTimer(remain_millis);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        // A false status means there is no slot, so the slot panel
                                        // is hidden and the no-data text is shown.
                                        txt_no_data.setVisibility(View.VISIBLE);
                                        linNoSlot.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }

                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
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
     * Replaces any running countdown, so only one timer updates the views at a time. The catch
     * also lets the first call proceed while timer is still null. Ticks arrive every 1000 ms.
     */
    private void StartTimer(long remain_millis) {
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer = new CounterClass(remain_millis, 1000);
        timer.start();
    }

    /**
     * An inner class, so its callbacks read and update the activity's views, isbid and slot_id
     * directly. CountDownTimer delivers them on the thread that created it, which is the main
     * thread here.
     */
    @SuppressLint("NewApi")
    @TargetApi(9)
    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            txtTimer.setText("Complete");
            linear_buttons.setVisibility(View.GONE);

            Log.e("dana_isbid", String.valueOf(isbid));
            if (isbid) {
                Intent intent = new Intent(LiveStockActivity.this, WebPageSpinActivity.class);
                intent.putExtra("slot_id", slot_id);
                startActivity(intent);
            }
        }

        @SuppressLint("NewApi")
        @TargetApi(9)
        @Override
        public void onTick(long millisUntilFinished) {
            // Converts time left into time elapsed for the progress bar. With slot_millis
            // 5,400,000 and 2,670,000 left, the progress is 2,730,000.
            int elapsed_millis = slot_millis - (int) millisUntilFinished;
            progressBar.setProgress(elapsed_millis);

            long millis = millisUntilFinished;
            // Splits the remaining milliseconds into hours, then the minutes and seconds left
            // after the larger units. For 3,725,000 ms that is 1 hour, 62 minus 60 = 2 minutes and
            // 3,725 minus 3,720 = 5 seconds, shown as "01:02:05".
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

            txtTimer.setText(hms);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the countdown before the screen closes. The catch covers a timer that was never
        // created.
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * However the screen is left, its countdown stops with it, so the spin page never opens after.
     */
    @Override
    protected void onDestroy() {
        // The timer is still null if no slot was ever loaded.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Posts the user id, the current bid_amount, the selected side and the slot_id that
     * GetSlotData stored. All four values are read when the form is built, on the main thread.
     */
    private void BidOnSlot() throws IOException {

        Utils.hideKeyboard(LiveStockActivity.this);

        progressdialog.show();

        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mediaPrefs.getString(Constants.id, ""))
                .addFormDataPart("bidamount", "" + bid_amount)
                .addFormDataPart("type", selectedbox)
                .addFormDataPart("slot_id", slot_id)
                .build();
        final Request req = new Request.Builder().url(Constants.WS_BidOnSlot).post(formBody).build();
        Log.d("TAG", req.url().toString());

        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Result_BidSlot", "fail ::" + e.getMessage());
                        progressdialog.dismiss();
                        Utils.showToast(LiveStockActivity.this, getString(R.string.no_internet));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    Log.d("response_BidSlot", response.toString());
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        Log.d("Result_BidSlot", res);
                        try {
                            final JSONObject Jobj = new JSONObject(res);

                            // A successful bid switches the screen to the same read-only state
                            // GetSlotData shows for an existing bid. Setting isbid makes the
                            // countdown end open the spin page.
                            if (Jobj.getBoolean("status")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();

                                        linear_recent.setVisibility(View.VISIBLE);
                                        linear_buttons.setVisibility(View.GONE);
                                        imgBuyBg.setEnabled(false);
                                        imgSellBg.setEnabled(false);

                                        isbid = true;

                                        // Any side other than "buy" is shown as sell. Submit has
                                        // already rejected an empty side before this request could
                                        // be sent.
                                        if (selectedbox.equalsIgnoreCase("buy")) {
                                            txt_bid_already.setText(bid_amount + " coin bid on buy");
                                            txtBuyAmount.setText("" + bid_amount);
                                            imgBuyBg.setBackgroundResource(R.drawable.livestock_selected_square);
                                            imgSellBg.setBackgroundResource(R.drawable.livestock_square);
                                        } else {
                                            txtSellAmount.setText("" + bid_amount);
                                            txt_bid_already.setText(bid_amount + " coin bid on sell");
                                            imgSellBg.setBackgroundResource(R.drawable.livestock_selected_square);
                                            imgBuyBg.setBackgroundResource(R.drawable.livestock_square);
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressdialog.dismiss();
                                        try {
                                            // This response's error text is read from the
                                            // "message" key, while GetCurrentCoin reads "msg".
                                            Utils.showToast(LiveStockActivity.this, Jobj.getString("message"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressdialog.dismiss();
                                    Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
                                }
                            });
                        }

                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressdialog.dismiss();
                                Utils.showToast(LiveStockActivity.this, getString(R.string.txt_something_wrong));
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
}
