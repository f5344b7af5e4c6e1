/*
 * Launcher activity that puts CamelBikeFragment into layout_content and shows, in the top bar,
 * each address the fragment reports through its listener.
 */
package com.obroro.miya.controller.main;

import android.os.Bundle;
import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseActivity;

/**
 * The launcher: the home map (CamelBikeFragment) under a bar that shows where the rider stands.
 */
public class MainActivity extends BaseActivity implements CamelBikeFragment.OnFragmentListener {
    private TextView mTvLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTvLocation = findViewById(R.id.tv_location);
        // After recreation, the fragment manager restores the fragment itself, so it is added only
        // on first creation to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_content, new CamelBikeFragment()).commit();
        }
    }

    @Override
    public void back(int position) {
    }

    @Override
    public void address(String address) {
        // Replaces the bar text with each address the fragment sends.
        mTvLocation.setText(address);
    }
}
