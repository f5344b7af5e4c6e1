/*
 * Shows the more-service title in the shared simple layout, and BaseBackActivity handles the back
 * button by finishing.
 */
package com.obroro.miya.controller.callcenter;

import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 更多服务：the user service screen.
 */
@EActivity(R.layout.activity_simple)
public class UserServiceActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;

    /**
     * Called after AndroidAnnotations binds the views, so mTvTitle is not null here.
     */
    @AfterViews
    void initUI() {
        mTvTitle.setText(R.string.more_service);
    }
}
