package net.caldetra.mea.view.fragments;

/**
 * The sync screen of an entered convention; here only the progress of the person import that
 * PersonData reports (the sync screen's issue completes it).
 */
public class ConventionSyncFragment extends MeaFragment {

    private int mPersonDataProgress;

    /** Progress of the person import, 0 to 100. */
    public void updatePersonDataPress(int progress) {
        mPersonDataProgress = progress;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }
}
