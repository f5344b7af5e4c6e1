/*
 * Shows the amount text in dialog_gift. Open reports 1 to the listener, and both buttons dismiss
 * the dialog.
 */
package com.obroro.miya.controller.lock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obroro.miya.R;

/**
 * The red packet: shows its amount; opening it calls back(1), and either button closes it.
 */
public class GiftDialog extends Dialog implements View.OnClickListener {
    /**
     * Shown exactly as passed in, with no formatting.
     */
    private final String amount;
    private final OnCustomDialogListener listener;

    public interface OnCustomDialogListener {
        /**
         * The only value passed in this dialog is 1, from the open button.
         */
        void back(int type);
    }

    public GiftDialog(Context context, String amount, OnCustomDialogListener listener) {
        super(context);
        this.amount = amount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gift);
        ((TextView) findViewById(R.id.tv_gift_amount)).setText(amount);
        findViewById(R.id.btn_open).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_open) {
            // The listener is called without a null check, so one must be supplied whenever the
            // open button can be tapped.
            listener.back(1);
        }
        // Runs for both buttons, after the listener in the open case.
        dismiss();
    }
}
