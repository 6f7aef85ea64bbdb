package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * "Update available / required" screen; here only what MarketController calls (the UI shell
 * issue completes it).
 */
public class MeaUpdateFragment extends Fragment {

    private static final String KEY_FORCED = "forced";

    public static MeaUpdateFragment newInstance(boolean forced) {
        MeaUpdateFragment fragment = new MeaUpdateFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_FORCED, forced);
        fragment.setArguments(arguments);
        return fragment;
    }
}
