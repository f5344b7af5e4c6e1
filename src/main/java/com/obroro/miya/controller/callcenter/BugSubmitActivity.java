package com.obroro.miya.controller.callcenter;

import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 车辆故障：the trouble report, at the rider's position.
 */
@EActivity(R.layout.activity_simple)
public class BugSubmitActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;
    @ViewById(R.id.tv_info)
    TextView mTvInfo;
    @Extra
    double latitude;
    @Extra
    double longitude;

    @AfterViews
    void initUI() {
        mTvTitle.setText(R.string.trouble);
        mTvInfo.setText(getString(R.string.position, latitude, longitude));
    }
}
