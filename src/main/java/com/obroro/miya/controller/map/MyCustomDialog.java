/*
 * Shows a title, a message and two button labels in dialog_custom. A tap on either button passes
 * that view to the listener, if one is set, and then dismisses the dialog.
 */
package com.obroro.miya.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.miya.R;

/**
 * A title, a message and two buttons (cancel, confirm); either button hands its view to the
 * listener and closes the dialog.
 */
public class MyCustomDialog extends Dialog implements View.OnClickListener {
    /**
     * Needs at least two entries: index 0 labels cancel and index 1 labels confirm.
     */
    private final String[] buttons;
    private final String title;
    private final String message;
    private final OnCustomDialogListener listener;

    public interface OnCustomDialogListener {
        void back(View view);
    }

    public MyCustomDialog(Context context, String[] buttons, String title, String message, OnCustomDialogListener listener) {
        super(context);
        this.buttons = buttons;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        // The listener tells these two buttons apart by view id, btn_canceld or btn_confirmd.
        Button cancel = findViewById(R.id.btn_canceld);
        Button confirm = findViewById(R.id.btn_confirmd);
        cancel.setText(buttons[0]);
        confirm.setText(buttons[1]);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // With a null listener, a tap only closes the dialog.
            listener.back(view);
        }
        dismiss();
    }
}
