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
    /**
     * The report's title; IllegallyParkActivity shows the same screen under its own.
     */
    int title = R.string.trouble;

    @AfterViews
    void initUI() {
        mTvTitle.setText(title);
        mTvInfo.setText(getString(R.string.position, latitude, longitude));
    }
}
