package net.caldetra.mea.view.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.database.DatabaseHelper;

/**
 * The launcher activity: the app's own title bar, the fragment container, the slide-out menu
 * container and the loading overlay.
 */
public class MainActivity extends AppCompatActivity {

    private boolean mAppUpdatePossibilityShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller.getInstance().setCurrentApplication(getApplication());
        Controller.getInstance().setCurrentActivity(this);
        Controller.getInstance().initEnvironment();
        DatabaseHelper.init(getApplication());
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        if (Controller.getInstance().getCurrentActivity() == this) {
            Controller.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Whether the optional update was already offered while the app runs; the first call marks it
     * offered.
     */
    public boolean wasAppUpdatePossibilityAlreadyShown() {
        boolean shown = mAppUpdatePossibilityShown;
        mAppUpdatePossibilityShown = true;
        return shown;
    }
}
