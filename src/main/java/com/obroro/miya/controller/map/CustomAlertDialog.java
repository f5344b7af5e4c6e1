/*
 * A loading dialog built from dialog_loading. Its text is fixed at construction and set when the
 * dialog is first created.
 */
package com.obroro.miya.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obroro.miya.R;

/**
 * A loading dialog: a spinner and a text.
 */
public class CustomAlertDialog extends Dialog {
    private final String text;

    public CustomAlertDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find tv_text.
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_text)).setText(text);
    }
}
