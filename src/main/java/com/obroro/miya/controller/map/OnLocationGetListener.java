package com.obroro.miya.controller.map;

import com.obroro.miya.model.PositionEntity;

/**
 * Receives the device's fixes (LocationTask) and the addresses found for points (RegeocodeTask).
 */
public interface OnLocationGetListener {
    void onLocationGet(PositionEntity entity);

    void onRegeocodeGet(PositionEntity entity);
}
