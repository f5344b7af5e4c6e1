/*
 * An AndroidAnnotations activity that sets the shared simple layout's title after its views are
 * bound.
 */
package com.obroro.miya.controller.my;

import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 认证完成页：标题与返回键
 */
@EActivity(R.layout.activity_simple)
public class VerifyFinishActivity extends BaseBackActivity {
    /**
     * AndroidAnnotations binds this field in its generated subclass before initUI runs.
     */
    @ViewById(R.id.tv_title)
    TextView mTvTitle;

    @AfterViews
    void initUI() {
        mTvTitle.setText(R.string.verify_finish);
    }
}
