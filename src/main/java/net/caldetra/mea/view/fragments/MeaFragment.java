package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.interfaces.SearchNotifier;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.PiwikTracker;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.activities.MainActivity;

/**
 * The base of the app's screens: the shared helpers and the title bar of MainActivity. A screen
 * shown in the fragment container starts with a plain title bar and sets it up in onStart.
 */
public abstract class MeaFragment extends Fragment implements DialogInterface.OnDismissListener {

    protected MeaColor mColors = MeaColor.getInstance();
    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    protected ViewController mViewController = ViewController.getInstance();
    protected PiwikTracker mPiwikTracker = new PiwikTracker();
    protected DaoSession mDaoSession = DatabaseController.getDaoSession();
    protected MainActivity mActivity;
    protected String mTitleName;
    /** True while the fragment's views exist. */
    protected boolean isValidViewState = false;

    /** Set by ViewController.addFragment for screens shown over another one; they keep the title bar. */
    private boolean mIsModal = false;

    private ListView mSavedListView;
    private int mListPosition;
    private RecyclerView mSavedRecyclerView;
    private Parcelable mRecyclerState;

    public void setModal(boolean modal) {
        mIsModal = modal;
    }

    public abstract String getName();

    public abstract void setName(String name);

    /** Takes the parameters of a deep link to this screen; false if they do not fit. */
    public boolean initDeepLinkParams(String params) {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isValidViewState = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getParentFragment() == null && !mIsModal) {
            resetTitlebar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSavedListView != null && mListPosition > 0) {
            final ListView list = mSavedListView;
            list.post(() -> list.setSelection(mListPosition));
        }
        if (mSavedRecyclerView != null && mRecyclerState != null && mSavedRecyclerView.getLayoutManager() != null) {
            mSavedRecyclerView.getLayoutManager().onRestoreInstanceState(mRecyclerState);
        }
    }

    @Override
    public void onPause() {
        if (mSavedListView != null) {
            mListPosition = mSavedListView.getFirstVisiblePosition();
        }
        if (mSavedRecyclerView != null && mSavedRecyclerView.getLayoutManager() != null) {
            mRecyclerState = mSavedRecyclerView.getLayoutManager().onSaveInstanceState();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        isValidViewState = false;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /** The fragment's view; it must exist. */
    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    // ---- title bar ----

    private void resetTitlebar() {
        setTitle("");
        for (int id : new int[]{R.id.titlebar_left_button, R.id.titlebar_right_button, R.id.titlebar_right_text,
                R.id.titlebar_search_button, R.id.titlebar_export_button, R.id.titlebar_spinner, R.id.big_titlebar}) {
            mActivity.findViewById(id).setVisibility(View.GONE);
        }
        mActivity.findViewById(R.id.big_titlebar_progress).setVisibility(View.GONE);
        coloringStatusBar();
    }

    public void setTitle(String title) {
        ((TextView) mActivity.findViewById(R.id.titlebar_title)).setText(title);
    }

    public void enableBackButton() {
        enableLeftMultiPurposeButton(R.drawable.back_icon, v -> mActivity.onBackPressed());
    }

    /** Tracks the screen and shows its title with the back button. */
    public void showTitleWithBackButton(String screen, String title) {
        mPiwikTracker.trackScreenView(screen, null, mActivity.getApplicationContext());
        setTitle(title);
        enableBackButton();
    }

    /** A modal's buttons in the link colour: cancel closes it; confirm gets its text, its click is the caller's. */
    protected void setUpModalButtons(TextView cancel, TextView confirm, LKey confirmText) {
        cancel.setText(L.get(LKey.GENERAL_BTN_CANCEL));
        cancel.setTextColor(mColors.getCorporateLinkColor());
        cancel.setOnClickListener(v -> mViewController.closeFragment(this));
        confirm.setText(L.get(confirmText));
        confirm.setTextColor(mColors.getCorporateLinkColor());
    }

    public void enableLeftMultiPurposeButton(int drawableRes, View.OnClickListener listener) {
        mActivity.findViewById(R.id.titlebar_menu_button).setVisibility(View.GONE);
        ImageView button = mActivity.findViewById(R.id.titlebar_left_button);
        button.setImageResource(drawableRes);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void enableRightMultiPurposeButton(int drawableRes, View.OnClickListener listener) {
        ImageView button = mActivity.findViewById(R.id.titlebar_right_button);
        button.setImageResource(drawableRes);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.titlebar_right_text).setVisibility(View.GONE);
    }

    /** A text button on the right; an empty text hides it. */
    public void enableRightMultiPurposeButton(String text, View.OnClickListener listener) {
        TextView button = mActivity.findViewById(R.id.titlebar_right_text);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        mActivity.findViewById(R.id.titlebar_right_button).setVisibility(View.GONE);
    }

    /** The menu button opens the slide-out menu; it takes the place of the left button. */
    public void enableMenuButton() {
        mActivity.findViewById(R.id.titlebar_left_button).setVisibility(View.GONE);
        View menu = mActivity.findViewById(R.id.titlebar_menu_button);
        menu.setOnClickListener(v -> mViewController.toggleMenu());
        menu.setVisibility(View.VISIBLE);
        mViewController.setSlideOutMenuEnabled(true);
    }

    public void disableMenuButton() {
        mActivity.findViewById(R.id.titlebar_menu_button).setVisibility(View.GONE);
        mViewController.setSlideOutMenuEnabled(false);
    }

    /**
     * The search button shows or hides the screen's search field, which reports its text to the
     * listener; the notifier is told each time.
     */
    public void enableSearchButtonTitlebar(SearchView.OnQueryTextListener listener, String hint, SearchNotifier notifier) {
        View button = mActivity.findViewById(R.id.titlebar_search_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            SearchView searchView = findSearchView(getView());
            if (searchView != null) {
                searchView.setOnQueryTextListener(listener);
                if (hint != null) {
                    searchView.setQueryHint(hint);
                }
                searchView.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            notifier.onSearchToggled();
        });
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void enableExport(Runnable export) {
        View button = getExportView();
        button.setOnClickListener(v -> export.run());
        button.setVisibility(View.VISIBLE);
    }

    public View getExportView() {
        return mActivity.findViewById(R.id.titlebar_export_button);
    }

    public void coloringStatusBar() {
        mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
    }

    public void showSmallSpinner() {
        mActivity.findViewById(R.id.titlebar_spinner).setVisibility(View.VISIBLE);
    }

    public void hideSmallSpinner() {
        mActivity.findViewById(R.id.titlebar_spinner).setVisibility(View.GONE);
    }

    // ---- big title bar (setup steps) ----

    public void addProgressToBigTitlebar(int step, int total) {
        ProgressBar progress = mActivity.findViewById(R.id.big_titlebar_progress);
        progress.setMax(total);
        progress.setProgress(step);
        progress.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.big_titlebar).setVisibility(View.VISIBLE);
    }

    public void setBigTitlebarIconAndDesc(int drawableRes, String description) {
        ((ImageView) mActivity.findViewById(R.id.big_titlebar_icon)).setImageResource(drawableRes);
        ((TextView) mActivity.findViewById(R.id.big_titlebar_desc)).setText(description);
        mActivity.findViewById(R.id.big_titlebar).setVisibility(View.VISIBLE);
    }

    /** The big title bar stays closed on this screen. */
    public void lockBigTitlebar() {
        mActivity.findViewById(R.id.big_titlebar).setVisibility(View.GONE);
    }

    // ---- lists ----

    /** The list's position is kept while the screen is paused and restored when it returns. */
    public void enableSaveListViewPosition(ListView listView) {
        mSavedListView = listView;
    }

    public void enableSaveRecyclerViewPosition(RecyclerView recyclerView) {
        mSavedRecyclerView = recyclerView;
    }

    // ---- navigation and errors ----

    /** The default back navigation: the next back listener, the back stack, or leaving the app. */
    public void handleBackButton() {
        mActivity.onBackPressed();
    }

    /** The data this screen needs is missing: it is left. */
    public void errorHandling() {
        handleBackButton();
    }

    /** An error text for an e-mail address, or "" when it is valid. */
    public String emailErrorHandling(String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return L.get(LKey.USER_ALERT_MSG_MAIL_INVALID);
        }
        return "";
    }
}
