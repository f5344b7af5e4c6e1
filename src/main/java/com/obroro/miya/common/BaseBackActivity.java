package com.obroro.miya.common;

import android.view.View;

import com.obroro.miya.R;

/**
 * A screen whose back button (iv_back) closes it; subclasses hand their clicks on to onClick.
 */
public class BaseBackActivity extends BaseActivity {

    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }
}
