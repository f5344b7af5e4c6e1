package com.obroro.miya.controller.callcenter;

import com.obroro.miya.R;

import org.androidannotations.annotations.EActivity;

/**
 * 违规停车：the illegal parking report, at the rider's position.
 */
@EActivity(R.layout.activity_simple)
public class IllegallyParkActivity extends BugSubmitActivity {

    public IllegallyParkActivity() {
        title = R.string.illegally_park;
    }
}
