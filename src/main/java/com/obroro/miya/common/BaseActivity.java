/*
 * Base screen that gives each activity an ApiHelper, built in onCreate, and a single toast at a
 * time. It also gives a DefaultHttpUIDelegate, made on first request and handed the same toast
 * holder that toast() uses.
 */
package com.obroro.miya.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.obroro.miya.http.ApiHelper;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.util.Refer;

public class BaseActivity extends AppCompatActivity {
    protected ApiHelper apiHelper;
    /**
     * The screen's one toast: a new text replaces the one still showing.
     */
    protected Refer<Toast> toast = new Refer<>();
    private DefaultHttpUIDelegate httpUIDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using apiHelper, because it stays null until
        // this line runs.
        apiHelper = new ApiHelper(this);
    }

    public DefaultHttpUIDelegate getHttpUIDelegate() {
        // The delegate is made on the first call and the same one is returned afterwards.
        if (httpUIDelegate == null) {
            httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
        }
        return httpUIDelegate;
    }

    public void toast(String text) {
        // Cancelling the toast still showing lets the new text appear at once instead of waiting
        // behind it.
        if (toast.get() != null) {
            toast.get().cancel();
        }
        toast.set(Toast.makeText(this, text, Toast.LENGTH_SHORT));
        toast.get().show();
    }

    public void toast(int resId) {
        toast(getString(resId));
    }
}
