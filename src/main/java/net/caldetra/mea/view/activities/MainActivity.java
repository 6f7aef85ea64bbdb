package net.caldetra.mea.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.DatabaseHelper;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: the app's own title bar, the fragment container, the slide-out menu
 * container and the loading overlay. Links in the app's scheme open their screen over the first one.
 */
public class MainActivity extends AppCompatActivity {

    /** The optional update hint is shown once per activity. */
    private boolean mAppUpdatePossibilityShown = false;

    private final List<BackButtonListener> mBackButtonListeners = new ArrayList<>();
    private Fragment mFragmentForCustomActivityResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller.getInstance().setCurrentApplication(getApplication());
        Controller.getInstance().setCurrentActivity(this);
        Controller.getInstance().initEnvironment();
        DatabaseHelper.init(getApplication());
        setContentView(R.layout.activity_main);
        MeaColor.getInstance().updateMainColors();
        getSupportFragmentManager().addOnBackStackChangedListener(() -> ViewController.getInstance().checkClosedModals());
        if (savedInstanceState == null) {
            ViewController.getInstance().changeFragment(new SplashscreenGlobalFragment(), false, false);
            openLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    /** A link in the app's scheme (e.g. the registration mail's) opens its screen. */
    private void openLink(Intent intent) {
        if (intent != null && intent.getData() != null) {
            ViewController.getInstance().deepLinkNavigation(intent.getData().toString());
        }
    }

    @Override
    protected void onDestroy() {
        if (Controller.getInstance().getCurrentActivity() == this) {
            Controller.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    /** The last listener set gets the back button instead of the activity. */
    public void setBackButtonListener(BackButtonListener listener) {
        mBackButtonListeners.remove(listener);
        mBackButtonListeners.add(listener);
    }

    public void removeBackButtonListener(BackButtonListener listener) {
        mBackButtonListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        if (!mBackButtonListeners.isEmpty()) {
            mBackButtonListeners.get(mBackButtonListeners.size() - 1).backButtonPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** The fragment that gets the results of activities it started through this activity. */
    public void setFragmentForCustomActivityResult(Fragment fragment) {
        mFragmentForCustomActivityResult = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragmentForCustomActivityResult != null) {
            mFragmentForCustomActivityResult.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** False the first time it is asked (the hint is shown then), true afterwards. */
    public boolean wasAppUpdatePossibilityAlreadyShown() {
        boolean shown = mAppUpdatePossibilityShown;
        mAppUpdatePossibilityShown = true;
        return shown;
    }
}
