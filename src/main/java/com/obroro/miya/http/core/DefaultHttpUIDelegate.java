package com.obroro.miya.http.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obroro.miya.util.Refer;

/**
 * The screen's side of a server call: a progress dialog with the given text while it runs, and a
 * toast when it fails.
 */
public class DefaultHttpUIDelegate {
    private final Context context;
    private final Refer<Toast> toast;
    private ProgressDialog dialog;

    public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
        this.context = context;
        this.toast = toast;
    }

    public void showDialog(String text) {
        // Only an activity can hold a dialog, and an empty text means the call runs silently.
        if (TextUtils.isEmpty(text) || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
        }
        dialog.setMessage(text);
        dialog.show();
    }

    public void hideDialog(HttpResponse response, String text) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (response != null && !response.isSuccessful()) {
            if (toast.get() != null) {
                toast.get().cancel();
            }
            toast.set(Toast.makeText(context, response.getErrorMessage(), Toast.LENGTH_SHORT));
            toast.get().show();
        }
    }
}
