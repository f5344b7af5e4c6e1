package com.obroro.miya.controller.adopt;

import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 认养审核：an adoption order under review.
 */
@EActivity(R.layout.activity_simple)
public class AdoptCheckActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;

    @AfterViews
    void initUI() {
        mTvTitle.setText(R.string.adopt_check);
    }
}
