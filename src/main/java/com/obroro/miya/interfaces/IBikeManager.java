package com.obroro.miya.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * T is the marker type and M the type addBikeOptions takes; markers are also exposed keyed by
 * String.
 */
public interface IBikeManager<T,M> {
    ArrayList<T> getMarkers();
    HashMap<String,T> getMarkerMap();
    void setMarkers(ArrayList<T> mList);
    void addBikeOptions(ArrayList<M> mList);
    void clearBike();

}
