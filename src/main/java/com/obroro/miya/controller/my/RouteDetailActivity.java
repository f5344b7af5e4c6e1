/*
 * Shows one ride's bike number, distance, ride time and cost, formatted into the simple layout's
 * info text.
 */
package com.obroro.miya.controller.my;

import android.os.Bundle;
import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.model.RouteDetailModel;

/**
 * 行程详情：the ride detail handed in extra "detail".
 */
public class RouteDetailActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // Callers must put a RouteDetailModel.Data under "detail". Without it, detail is null and
        // the lines below throw.
        RouteDetailModel.Data detail = (RouteDetailModel.Data) getIntent().getSerializableExtra("detail");
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.route_detail);
        ((TextView) findViewById(R.id.tv_info)).setText(getString(R.string.route_detail_text, detail.getR1_BikeNo(),
                detail.getR2_Distance(), detail.getR3_RideTime(), detail.getR4_Cost()));
    }
}
