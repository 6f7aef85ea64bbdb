/*
 * Shows the splash screen and, in onStart, starts the global configuration fetch and the
 * convention fetch together. It counts their ends in mPendingFetches, and only when both have
 * ended, by success or failure, does onDataLoaded act. onDataLoaded then hides the progress,
 * requests the version check, and either moves a logged-in user on or shows the login form and
 * buttons. The splash image is drawn at creation and again on each finished download reported
 * while this fragment is FileDownloadController's listener, between onStart and onStop. Login
 * success and "continue" both end in showConventions.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.ConfigController;
import net.caldetra.mea.controll.refac.ConventionController;
import net.caldetra.mea.controll.refac.FileDownloadController;
import net.caldetra.mea.controll.refac.FileDownloadListener;
import net.caldetra.mea.controll.refac.MarketController;
import net.caldetra.mea.controll.refac.user.LoginController;
import net.caldetra.mea.network.core.eLoadingType;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import java.io.File;

/**
 * The app's first screen with the configuration's splash image: fetches the global configuration
 * (settings, colours, texts) and the conventions, then offers log in and "continue" to the
 * convention list, or to the current convention; a logged-in user goes straight on.
 */
public class SplashscreenGlobalFragment extends MeaFragment implements FileDownloadListener {

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;
    private View mLayout;
    /**
     * Callbacks still awaited: reset to 2 on every start and lowered by one per success or failure
     * callback.
     */
    private int mPendingFetches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.splashscreen_global_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        mLayout.findViewById(R.id.registerButton).setOnClickListener(v -> mViewController.changeFragment(new SetupPasswordFragment(), true, true));
        mLayout.findViewById(R.id.loginButton).setOnClickListener(v -> login());
        mLayout.findViewById(R.id.continueButton).setOnClickListener(v -> showConventions());
        showSplashImage();
        return mLayout;
    }

    /** The configuration's splash image, once FetchGlobalConfigSuccess has stored it. */
    private void showSplashImage() {
        // The cached file is named by the hashCode of the configured image string, so the name
        // must match the one the download stored it under. If there is no file yet, the image view
        // keeps its layout state.
        File image = new File(AppSettings.rootDir + "/CachedPictures/" + mGlobalPreferences.getSplashscreenImage().hashCode());
        if (image.exists()) {
            ImageView view = mLayout.findViewById(R.id.splashImage);
            view.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void fileDownloadIsFinished() {
        // The listener is removed in onStop, but a callback can still arrive while the view is
        // gone, so the view state is checked first.
        if (isValidViewState) {
            showSplashImage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("splashscreen", null, mActivity.getApplicationContext());
        disableMenuButton();
        // Registered before the fetches start, so a download that finishes during them redraws the
        // image.
        FileDownloadController.INSTANCE.setFileDownloadListener(this);
        // Both at once; without new data (offline) the stored data is used.
        mPendingFetches = 2;
        // Success and failure both count down, since either way the stored configuration is what
        // gets shown.
        ConfigController.INSTANCE.fetchGlobalConfig(data -> {
            onDataLoaded();
            return null;
        }, () -> {
            onDataLoaded();
            return null;
        });
        // Run alongside the configuration fetch, not after it; neither waits for the other.
        ConventionController.INSTANCE.fetchConventions(eLoadingType.NONE, data -> {
            onDataLoaded();
            return null;
        }, () -> {
            onDataLoaded();
            return null;
        });
    }

    /** Once both fetches have ended, the stored configuration and conventions can be shown. */
    private void onDataLoaded() {
        // Pre-decrement: the first callback takes the count from 2 to 1 and returns, and the
        // second takes it from 1 to 0 and goes on. With the view gone, the count still drops but
        // nothing is shown.
        if (--mPendingFetches > 0 || !isValidViewState) {
            return;
        }
        mLayout.findViewById(R.id.splashProgress).setVisibility(View.GONE);
        // after the global texts, which the update prompt shows
        MarketController.INSTANCE.fetchVersion();
        // A logged-in user never sees the form or the splash actions.
        if (UserManager.INSTANCE.isLoggedIn()) {
            showConventions();
            return;
        }
        // The texts came with the configuration.
        ((EditText) mLayout.findViewById(R.id.loginMail)).setHint(L.get(LKey.LOGIN_LBL_EMAIL));
        ((EditText) mLayout.findViewById(R.id.loginPassword)).setHint(L.get(LKey.LOGIN_LBL_PASSWORD));
        ((MeaButton) mLayout.findViewById(R.id.loginButton)).setText(L.get(LKey.LOGIN_BTN_LOGIN));
        ((MeaButton) mLayout.findViewById(R.id.registerButton)).setText(L.get(LKey.LOGIN_BTN_REGISTER));
        ((MeaButton) mLayout.findViewById(R.id.continueButton)).setText(L.get(LKey.GENERAL_BTN_CONTINUE));
        // Only the login form depends on the configuration; the actions row, with register and
        // continue, is shown either way.
        mLayout.findViewById(R.id.loginForm).setVisibility(mGlobalPreferences.getLoginEnabled() ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.splashActions).setVisibility(View.VISIBLE);
    }

    private void login() {
        // The mail is trimmed but the password is not, so spaces in a password count.
        String mail = ((EditText) mLayout.findViewById(R.id.loginMail)).getText().toString().trim();
        String password = ((EditText) mLayout.findViewById(R.id.loginPassword)).getText().toString();
        MeaRegularTextView error = mLayout.findViewById(R.id.loginError);
        // Clears the message from an earlier attempt before the new one starts.
        error.setVisibility(View.GONE);
        LoginController.INSTANCE.login(mail, password, response -> {
            if (isValidViewState) {
                showConventions();
            }
            return null;
        }, (code, pError, isNetwork) -> {
            if (isValidViewState) {
                // A network failure shows the internet message; every other failure is shown as
                // wrong credentials.
                error.setText(L.get(isNetwork ? LKey.ALERT_MSG_INTERNET_ERROR : LKey.LOGIN_ALERT_MSG_WRONG_CREDENTIALS));
                error.setVisibility(View.VISIBLE);
            }
            return null;
        });
    }

    private void showConventions() {
        // A non-empty current convention is entered directly, so the list is skipped.
        if (!mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            EnterConventionHelper.INSTANCE.enterConvention();
            return;
        }
        mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so that no download callback reaches a stopped
        // fragment.
        FileDownloadController.INSTANCE.removeFileDownloadListener(this);
        super.onStop();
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
