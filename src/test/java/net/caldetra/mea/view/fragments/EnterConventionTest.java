/*
 * End-to-end Robolectric tests of entering a convention from the list in
 * ConventionOverviewFragment. openConventionList resets the process, starts MeaServer, builds
 * MainActivity and waits out the splash. It optionally logs an account in through a synchronous
 * API call, moves to the convention tab and waits until the row is shown. A tap then copies the
 * profile when someone is logged in, runs the sync on ConventionSyncFragment and opens
 * DashboardFragment with the main menu, while a failed copy or sync leaves the user on the list.
 * Every test starts with openConventionList, since tearDown stops the server it starts.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.R;
import net.caldetra.mea.ServerTestSupport;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.model.refac.profile.ProfileResponse;
import net.caldetra.mea.network.core.NetworkController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stubs.MeaServer;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.Mapper;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A tap on a convention of the list: profile copy, sync, dashboard and main menu, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterConventionTest {

    private MeaServer server;
    /**
     * Kept besides the activity so a test can deliver a new intent to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) {
        ServerTestSupport.INSTANCE.waitFor(condition::getAsBoolean);
    }

    /** The convention tab of the overview, optionally with Anna logged in. */
    private void openConventionList(boolean loggedIn) throws Exception {
        openConventionList(loggedIn ? "anna@example.org" : null, "Summer-2024");
    }

    /** The convention tab of the overview, with the account logged in unless mail is null. */
    private void openConventionList(String mail, String password) throws Exception {
        AppProcess.reset();
        server = new MeaServer().start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.continueButton) != null && activity.findViewById(R.id.continueButton).isShown());
        if (mail != null) {
            // no two-factor hint in place of the list (the accounts have no mobile number)
            RuntimeEnvironment.getApplication().getSharedPreferences("globalPreferences", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("twoFactorAuthEnabled", false).commit();
            // Sent synchronously; the parsed identifier and profile log the account in before the
            // continue button is tapped.
            String answer = NetworkController.INSTANCE.getApi().login(mail, password).execute().body();
            ProfileResponse response = Mapper.INSTANCE.getGson().fromJson(answer, ProfileResponse.class);
            UserManager.INSTANCE.login(response.getIdentifier(), response.getProfile());
        }
        // Leaves the splash. The wait needs both the overview fragment and its pager before the
        // pager is turned to the convention tab, item 1.
        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && activity.findViewById(R.id.conventionViewPager) != null);
        ((ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        // row finds only shown views, so this also waits for the tab change to take effect.
        waitFor(() -> row("Caldetra Summer Meeting") != null);
    }

    /** A tap on the convention's row; waits (twice, on a loaded machine) for the sync's end. */
    private void enter() {
        row("Caldetra Summer Meeting").performClick();
        for (int i = 0; i < 2; i++) {
            waitFor(() -> !(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment
                    || ViewController.getCurrentFragment() instanceof ConventionSyncFragment));
        }
    }

    /** The shown list row of the convention. */
    private View row(String name) {
        return find(activity.getWindow().getDecorView(), name);
    }

    /**
     * Searches depth-first over shown views only, so rows on a hidden pager page or a hidden
     * screen are skipped. A row matches when one of its texts equals the name exactly: "Summer
     * Meeting" would not match a row reading "Summer Meeting Dinner".
     */
    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == R.id.conventionListEntry && texts(view).contains(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the texts of every TextView below view in depth-first order, which keeps the order
     * the menu items appear in; any TextView subclass counts too.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void tapSyncsTheConventionAndOpensItsDashboardAndMenu() throws Exception {
        openConventionList(false);
        row("Caldetra Summer Meeting").performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);

        DaoSession session = DatabaseController.getDaoSession();
        // The counts come from what the server holds for convention 1, and the sync flag for "1"
        // must be set once the dashboard shows.
        assertEquals(3, session.getDayDao().count());
        assertEquals("Opening", session.getEventDao().load(101L).getName());
        assertEquals(2, session.getGalleryImageDao().count());
        assertTrue(session.getPersonDao().count() > 0);
        assertTrue(GlobalPreferences.getInstance().isConventionSync("1"));
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.dashboardContainer)).getChildCount());
        assertEquals("Caldetra Summer Meeting", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());

        View menu = MainMenuFragment.getInstance().getView();
        // Without a login, the menu offers four items in this order.
        assertEquals(java.util.Arrays.asList("Home", "Programme", "Attendees", "My profile"), texts(menu.findViewById(R.id.menuItems)));
    }

    @Test
    public void aLoggedOutUserOpensOneConventionAfterAnother() throws Exception {
        openConventionList(false);
        row("Caldetra Summer Meeting").performClick();
        // Each round returns to the list through the deep link and enters the next convention,
        // whose title must replace the previous one.
        for (String next : new String[]{"Harbour Workshop", "Summer Meeting Dinner", "Summer Meeting Harbour Tour"}) {
            waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
            // the link to the events of the convention
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mea://1/conventions")));
            waitFor(() -> row(next) != null);
            row(next).performClick();
            waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
            assertEquals(next, ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
        }
    }

    @Test
    public void loggedInUsersProfileIsCopiedFirstAndTheMenuOpensTheProfile() throws Exception {
        openConventionList(true);
        // The copy runs within the tap: right after performClick, with no wait, the flag is
        // cleared and the person row exists.
        assertTrue(GlobalPreferences.getInstance().needProfileDbSync());
        row("Caldetra Summer Meeting").performClick();
        assertFalse(GlobalPreferences.getInstance().needProfileDbSync());
        assertEquals("Berg", DatabaseController.getDaoSession().getPersonDao().load("101").getLastname());
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof DashboardFragment);

        View menu = MainMenuFragment.getInstance().getView();
        assertEquals("Anna Berg", ((TextView) menu.findViewById(R.id.menuProfileName)).getText().toString());
        ViewGroup items = menu.findViewById(R.id.menuItems);
        // Child 3 is the fourth menu item, the same slot that holds the profile item in the
        // logged-out menu.
        items.getChildAt(3).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ProfileFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ProfileFragment);
    }

    @Test
    public void theHtmlTilesLinkListsTheOtherConventionAndEntersIt() throws Exception {
        openConventionList(false);
        row("Caldetra Summer Meeting").performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
        WebView web = activity.findViewById(R.id.htmlWebView);
        // WebView loads nothing here, so the page is reported finished by hand before the overlay
        // is tapped.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.clickOverlay).performClick();
        waitFor(() -> row("Harbour Workshop") != null);
        // The list opened from the dashboard is expected to show the menu button.
        assertTrue(activity.findViewById(R.id.titlebar_menu_button).isShown());

        row("Harbour Workshop").performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
        // Entering the other convention makes its id, 4, the current convention.
        assertEquals("4", GlobalPreferences.getInstance().getCurrentConventionString());
        assertEquals("Harbour Workshop", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
    }

    @Test
    public void aFirstEntryGoesThroughTheConventionSetupAndTheNextStraightToTheDashboard() throws Exception {
        // This account's first entry runs the convention setup: privacy, profile and tags, each
        // left through its next button.
        openConventionList("chiara@example.org", "Spring-2024");
        enter();
        for (Class<?> step : Arrays.asList(SetupConventionPrivacy.class, SetupProfileFragment.class, SetupConventionTags.class)) {
            assertTrue(step.isInstance(ViewController.getCurrentFragment()));
            ViewController.getCurrentFragment().getView().findViewById(R.id.nextButton).performClick();
            // Waits until the step has changed before checking the next one.
            waitFor(() -> !step.isInstance(ViewController.getCurrentFragment()));
        }
        assertTrue(ViewController.getCurrentFragment() instanceof DashboardFragment);

        // the next entry, as a row's tap enters it; the screen changes once the pending change has run
        MeaFragment dashboard = ViewController.getCurrentFragment();
        // The earlier dashboard was kept so the wait can tell the new screen from it; the getClass
        // equality below then requires exactly DashboardFragment.
        EnterConventionHelper.INSTANCE.enterConvention(1L);
        waitFor(() -> ViewController.getCurrentFragment() != dashboard && !(ViewController.getCurrentFragment() instanceof ConventionSyncFragment));
        assertEquals(DashboardFragment.class, ViewController.getCurrentFragment().getClass());
    }

    @Test
    public void theVotingTilesOpenSurveyIsAnsweredSentAndThenNoLongerOffered() throws Exception {
        openConventionList(true);
        enter();
        assertEquals(DashboardFragment.class, ViewController.getCurrentFragment().getClass());
        // The voting tile is the second tile, child 1.
        View tile = ((ViewGroup) activity.findViewById(R.id.dashboardContainer)).getChildAt(1);
        assertEquals("Your visit", ((TextView) tile.findViewById(R.id.votingTitleText)).getText().toString());
        tile.performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof SurveyFragment);

        View survey = ViewController.getCurrentFragment().getView();
        survey.findViewById(R.id.sendButton).performClick();
        // Sending with no answers shows the answer-all error and stays on the survey.
        assertEquals(L.get(LKey.SURVEY_LBL_ANSWER_ALL), ((TextView) survey.findViewById(R.id.errorText)).getText().toString());
        // Children 1 and 3 of the question list are the text field and rating bar that the test
        // fills.
        ViewGroup questions = survey.findViewById(R.id.surveyQuestions);
        ((EditText) questions.getChildAt(1)).setText("From a colleague");
        ((RatingBar) questions.getChildAt(3)).setRating(4);
        survey.findViewById(R.id.sendButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
        // The server records what was posted to survey. The answers map each question id to its
        // value, with the rating of 4 sent as the string "4".
        assertEquals("{\"3\":\"From a colleague\",\"4\":\"4\"}", server.received("survey").get(0)
                .getAsJsonObject().getAsJsonObject("sent").get("answers").toString());
        // The tile is fetched again after sending, and its placeholder shows that the sent survey
        // is no longer offered.
        tile = ((ViewGroup) activity.findViewById(R.id.dashboardContainer)).getChildAt(1);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.votingTilePlaceHolderLayout).getVisibility());
    }

    @Test
    public void aRestartGoesBackToTheEnteredConventionsDashboard() throws Exception {
        openConventionList(true);
        row("Caldetra Summer Meeting").performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);

        // After AppProcess.restart and a new activity, the app is expected to go straight to the
        // dashboard of the convention entered before.
        AppProcess.restart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ViewController.getCurrentFragment() instanceof DashboardFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof DashboardFragment);
        assertEquals("Caldetra Summer Meeting", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
    }

    @Test
    public void aFailedProfileCopyOrSyncReturnsToTheList() throws Exception {
        openConventionList(true);
        Profile profile = UserPreferences.INSTANCE.getProfile();
        // A group that cannot be stored makes the profile copy fail. Right after the tap, the list
        // is still current and no convention is set.
        profile.setGroups(Collections.singletonList("no group"));
        UserPreferences.INSTANCE.setProfile(profile);
        row("Caldetra Summer Meeting").performClick();
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertEquals("", GlobalPreferences.getInstance().getCurrentConventionString());

        // a convention the CMS does not know: its versions fail
        UserManager.INSTANCE.logout();
        EnterConventionHelper.INSTANCE.enterConvention(7L);
        // Waits first for the sync screen, then for the return to the list.
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionSyncFragment);
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertEquals("", GlobalPreferences.getInstance().getCurrentConventionString());

        // the server cannot be reached: the sync returns to the list as well
        server.stop();
        EnterConventionHelper.INSTANCE.enterConvention(1L);
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionSyncFragment);
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }
}
