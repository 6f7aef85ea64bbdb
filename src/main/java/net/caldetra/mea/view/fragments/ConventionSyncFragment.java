/*
 * Runs the sync as a chain of callbacks. onStart fetches the version numbers, and syncConfig
 * compares each part with its stored version. Each later step either fetches its part, when that
 * part changed, or passes straight to the next step. The chain ends in done(), or in failed() on
 * any error. mVersions also marks that the chain has started, so restarting the fragment does not
 * begin it again.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.ConfigController;
import net.caldetra.mea.controll.refac.PersonController;
import net.caldetra.mea.controll.refac.VersionController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.refac.general.VersionResponse;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import kotlin.Unit;

/**
 * Syncs the current convention: its versions, then what changed since the last sync — the
 * configuration (days, menu, dashboard), the programme and the person list (with progress) —
 * then shows its dashboard and its main menu; a logged-in user whose convention profile has no
 * setup time goes through the convention's setup first. A failed step returns to the convention
 * list.
 */
public class ConventionSyncFragment extends MeaFragment {

    private String mName;
    private String mConventionId;
    private ProgressBar mProgress;
    private VersionResponse mVersions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.convention_sync_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        mConventionId = mGlobalPreferences.getCurrentConventionString();
        Convention convention = mDaoSession.getConventionDao().load(mGlobalPreferences.getCurrentConventionLong());
        MeaRegularTextView name = layout.findViewById(R.id.syncConventionName);
        name.setText(convention != null ? convention.getName() : "");
        name.setTextColor(mColors.getFontColor());
        mProgress = layout.findViewById(R.id.syncProgress);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        disableMenuButton();
        if (mVersions == null) {
            VersionController.INSTANCE.fetchConventionVersions(mConventionId, versions -> {
                mVersions = versions;
                syncConfig();
                return Unit.INSTANCE;
            }, code -> {
                failed();
                return Unit.INSTANCE;
            });
        }
    }

    /** True when the part's stored version is not the one the CMS reports. */
    private static boolean changed(Integer version, int storedVersion) {
        // A null version from the CMS counts as changed. For example, reported 8 with stored 7
        // gives true, and reported 7 with stored 7 gives false.
        return version == null || version != storedVersion;
    }

    private void syncConfig() {
        // All three flags are computed before saveData(mVersions) runs, so they compare against
        // the versions stored by the previous sync.
        boolean configChanged = changed(mVersions.getConfig(), mGlobalPreferences.getVersionConfig(mConventionId));
        boolean programmeChanged = changed(mVersions.getProgramme(), mGlobalPreferences.getVersionOffline(mConventionId));
        boolean personsChanged = changed(mVersions.getPersons(), mGlobalPreferences.getVersionPersons(mConventionId));
        // a failed fetch resets its version, so the next sync fetches it again
        VersionController.INSTANCE.saveData(mVersions);
        if (!configChanged) {
            syncProgramme(programmeChanged, personsChanged);
            return;
        }
        // The configuration is fetched first; the programme and person steps run only from its
        // success callback.
        ConfigController.INSTANCE.fetchConventionConfig(mConventionId, data -> {
            syncProgramme(programmeChanged, personsChanged);
            return Unit.INSTANCE;
        }, () -> {
            failed();
            return Unit.INSTANCE;
        });
    }

    /**
     * Each step passes the remaining flags on unchanged. An unchanged part skips its own fetch but
     * not the steps after it.
     */
    private void syncProgramme(boolean programmeChanged, boolean personsChanged) {
        if (!programmeChanged) {
            syncPersons(personsChanged);
            return;
        }
        ConfigController.INSTANCE.fetchProgramData(mConventionId, data -> {
            syncPersons(personsChanged);
            return Unit.INSTANCE;
        }, code -> {
            failed();
            return Unit.INSTANCE;
        });
    }

    private void syncPersons(boolean personsChanged) {
        if (!personsChanged) {
            done();
            return;
        }
        PersonController.INSTANCE.fetchPersons(mConventionId, data -> {
            done();
            return Unit.INSTANCE;
        }, code -> {
            failed();
            return Unit.INSTANCE;
        });
    }

    /** The progress of the person list's import, in percent. */
    public void updatePersonDataProgress(int percent) {
        // Progress can arrive before onCreateView has found the bar; it is dropped in that case.
        if (mProgress != null) {
            mProgress.setProgress(percent);
        }
    }

    private void done() {
        // The convention is marked synced and the loading screen hidden even when the fragment is
        // no longer attached; only the screen changes below need it attached.
        mGlobalPreferences.setConventionSync(true, mConventionId);
        ViewController.hideLoadingScreen();
        if (!isAdded()) {
            return;
        }
        // The menu container gets the shared MainMenuFragment. commitAllowingStateLoss lets the
        // transaction run even after the activity has saved its state.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_container, MainMenuFragment.getInstance())
                .commitAllowingStateLoss();
        ConventionProfile own = ConventionQueries.getInstance().getConventionProfile(UserPreferences.INSTANCE.getCurrentUserId(), mConventionId);
        // Setup counts as done when nobody is logged in, or when the user's profile for this
        // convention has a setup timestamp. A logged-in user with no such profile goes to setup.
        boolean setupDone = !UserManager.INSTANCE.isLoggedIn() || (own != null && own.getSetupCompleteUnixTS() != null);
        mViewController.changeFragment(setupDone ? new DashboardFragment() : new SetupConventionPrivacy(), false, false, true);
    }

    private void failed() {
        ViewController.hideLoadingScreen();
        // The current convention is cleared before returning to the convention list.
        mGlobalPreferences.setCurrentConvention("");
        if (isAdded()) {
            mViewController.changeFragment(new ConventionOverviewFragment(), false, false, true);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
