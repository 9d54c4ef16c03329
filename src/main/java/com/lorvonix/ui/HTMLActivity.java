/*
 * Shows a titled page whose title and HTML body come from the title and message extras of the
 * starting intent; the toolbar's back arrow only finishes the activity.
 */
package com.lorvonix.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvonix.R;

public class HTMLActivity extends AppCompatActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txt_toolbar_title)
    TextView txtToolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_message)
    TextView txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        setSupportActionBar(toolbar);
        // The built-in title is hidden because txt_toolbar_title, inside the toolbar, shows it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtToolbarTitle.setText(getIntent().getStringExtra("title"));
        imgBack.setVisibility(View.VISIBLE);
        // The message goes through Html.fromHtml, so its tags become styling rather than visible
        // text.
        txtMessage.setText(Html.fromHtml(getIntent().getStringExtra("message")));
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }
}
