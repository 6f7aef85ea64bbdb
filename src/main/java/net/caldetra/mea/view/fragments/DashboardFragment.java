package net.caldetra.mea.view.fragments;

/**
 * The convention's dashboard; here only what the convention setup opens (the dashboard issue
 * completes it).
 */
public class DashboardFragment extends MeaFragment {

    private static String mName;

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
