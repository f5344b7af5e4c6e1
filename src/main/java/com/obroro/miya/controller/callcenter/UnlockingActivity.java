/*
 * Shows the unlocking-help title in the shared simple layout, and BaseBackActivity handles the
 * back button by finishing.
 */
package com.obroro.miya.controller.callcenter;

import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 无法开锁：help when a lock does not open.
 */
@EActivity(R.layout.activity_simple)
public class UnlockingActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;

    /**
     * Runs after injection has bound mTvTitle, so the title can be set here safely.
     */
    @AfterViews
    void initUI() {
        mTvTitle.setText(R.string.unlocking);
    }
}
