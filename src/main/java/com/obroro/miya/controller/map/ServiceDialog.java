package com.obroro.miya.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.obroro.miya.R;

/**
 * The service sheet: unlocking help, trouble report, illegal parking and more. A tapped row is
 * handed to the listener and the sheet closes.
 */
public class ServiceDialog extends Dialog implements View.OnClickListener {
    private final OnClickDialogListener listener;

    public interface OnClickDialogListener {
        void back(View v);
    }

    public ServiceDialog(Context context, OnClickDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service);
        findViewById(R.id.layout_unlocking).setOnClickListener(this);
        findViewById(R.id.layout_trouble).setOnClickListener(this);
        findViewById(R.id.layout_illegally_park).setOnClickListener(this);
        findViewById(R.id.layout_more).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.back(v);
        dismiss();
    }
}
