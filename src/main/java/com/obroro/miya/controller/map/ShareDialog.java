package com.obroro.miya.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.obroro.miya.R;

/**
 * The share sheet: WeChat, WeChat moments, QQ and QQ zone. A tapped platform is handed to the
 * listener and the sheet closes.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private final OnClickDialogListener listener;

    public interface OnClickDialogListener {
        void back(View v);
    }

    public ShareDialog(Context context, OnClickDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_pengyou).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_qq_zone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.back(v);
        dismiss();
    }
}
