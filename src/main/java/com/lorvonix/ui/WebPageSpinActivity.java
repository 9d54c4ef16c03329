/*
 * Opens the spin page for one slot in an in-app WebView. The URL joins WS_spin, which ends in a
 * question mark, with the slot_id extra and the stored user id: LiveStockActivityTest expects slot
 * s42 and user 7 to load WS_spin followed by slot_id=s42&user_id=7.
 */
package com.lorvonix.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvonix.R;
import com.lorvonix.utils.Constants;

public class WebPageSpinActivity extends AppCompatActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webview)
    WebView webview;
    /**
     * Static, but init reassigns it from this activity's context before each read.
     */
    private static SharedPreferences mediaPrefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page_spin);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        mediaPrefs = getSharedPreferences(Constants.MediaPrefs, MODE_PRIVATE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getResources().getString(R.string.txt_spin));
        imgBack.setVisibility(View.VISIBLE);

        String url = Constants.WS_spin + "slot_id=" + getIntent().getStringExtra("slot_id")
                + "&user_id=" + mediaPrefs.getString(Constants.id, "");
        Log.d("TAG", url);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }
}
