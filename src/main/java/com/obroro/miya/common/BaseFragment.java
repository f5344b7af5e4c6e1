/*
 * Mirrors BaseActivity for fragments: an ApiHelper, a single toast at a time and a lazily made
 * DefaultHttpUIDelegate, each built on the host activity. It adds a login check that reads the
 * cached user id and access token.
 */
package com.obroro.miya.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.obroro.miya.http.ApiHelper;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.Refer;

public class BaseFragment extends Fragment {
    protected ApiHelper apiHelper;
    protected Refer<Toast> toast = new Refer<>();
    private DefaultHttpUIDelegate httpUIDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by the time onCreate runs, so the helper gets the host
        // activity.
        apiHelper = new ApiHelper(getActivity());
    }

    public DefaultHttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null) {
            // The delegate keeps the activity seen on the first call, so later calls reuse it even
            // after the host is recreated.
            httpUIDelegate = new DefaultHttpUIDelegate(getActivity(), toast);
        }
        return httpUIDelegate;
    }

    public void toast(String text) {
        if (toast.get() != null) {
            toast.get().cancel();
        }
        // The fragment must be attached when this runs, because the toast is made with the host
        // activity.
        toast.set(Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT));
        toast.get().show();
    }

    public void toast(int resId) {
        toast(getString(resId));
    }

    /**
     * Logged in means a user id and an access token are cached.
     */
    public boolean checkLogin() {
        ACache cache = ACache.get(getActivity());
        // A missing key reads as null, and TextUtils.isEmpty treats that the same as an empty
        // string, so either key being absent means the user is not logged in.
        return !TextUtils.isEmpty(cache.getAsString("user_id")) && !TextUtils.isEmpty(cache.getAsString("access_token"));
    }

    public Activity getAppActivity() {
        return getActivity();
    }
}
