package com.lorvonix.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvonix.R;

public class CoinTransferActivity_ViewBinding implements Unbinder {
  private CoinTransferActivity target;

  private View view2131230814;

  private View view2131230820;

  @UiThread
  public CoinTransferActivity_ViewBinding(CoinTransferActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CoinTransferActivity_ViewBinding(final CoinTransferActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtToolbarTitle = Utils.findRequiredViewAsType(source, R.id.txt_toolbar_title, "field 'txtToolbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onImgBackClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    view2131230814 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImgBackClicked();
      }
    });
    target.txtAvailableCoin = Utils.findRequiredViewAsType(source, R.id.txt_available_coin, "field 'txtAvailableCoin'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_next, "field 'img_next' and method 'onImgNextClicked'");
    target.img_next = Utils.castView(view, R.id.img_next, "field 'img_next'", ImageView.class);
    view2131230820 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImgNextClicked();
      }
    });
    target.edtUsername = Utils.findRequiredViewAsType(source, R.id.edt_username, "field 'edtUsername'", TextView.class);
    target.txt_submit = Utils.findRequiredViewAsType(source, R.id.txt_submit, "field 'txt_submit'", TextView.class);
    target.edt_mobile = Utils.findRequiredViewAsType(source, R.id.edt_mobile, "field 'edt_mobile'", EditText.class);
    target.edtCoinTransfer = Utils.findRequiredViewAsType(source, R.id.edt_coin_transfer, "field 'edtCoinTransfer'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoinTransferActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.txtToolbarTitle = null;
    target.imgBack = null;
    target.txtAvailableCoin = null;
    target.img_next = null;
    target.edtUsername = null;
    target.txt_submit = null;
    target.edt_mobile = null;
    target.edtCoinTransfer = null;

    view2131230814.setOnClickListener(null);
    view2131230814 = null;
    view2131230820.setOnClickListener(null);
    view2131230820 = null;
  }
}
