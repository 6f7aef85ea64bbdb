/*
 * Runs MainActivity under Robolectric against a MeaServer whose MockWebServer dispatcher can be
 * replaced. It checks the splash, convention overview, more menu, settings, language choice,
 * logout, two-factor hint and update prompts. Most tests begin with a start overload: it resets
 * the app process, starts a new server, sets the installed version name and builds the activity.
 * tearDown stops the server. Views are found through shownView and screenTexts, which skip hidden
 * views because the overview's pages share ids. requests drains the server's recorded requests
 * into mRequests, so counts accumulate across calls.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.R;
import net.caldetra.mea.ServerTestSupport;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.MarketController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stubs.MeaServer;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The app's shell against the server stand-in: splash, convention overview, "more" menu, settings,
 * language dialog and two-factor setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * These paths are compared with startsWith, so query strings and deeper paths count toward the
     * same endpoint.
     */
    private static final String CONVENTIONS = "/conference/api/conventions";
    private static final String VERSION = "/market/version";

    /**
     * Each test has to assign it, either through start or directly, because tearDown stops it
     * unconditionally.
     */
    private MeaServer server;
    /**
     * Kept so that tests can drive lifecycle changes and deliver new intents to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A new app process with the server stand-in; the app's version is up to date. */
    private void start() throws Exception {
        start("1.1");
    }

    private void start(String appVersion) throws Exception {
        start(appVersion, 0);
    }

    /** The same, with the global configuration answered late by the milliseconds given. */
    private void start(String appVersion, long configDelay) throws Exception {
        AppProcess.reset();
        server = new MeaServer().start();
        // Delays only requests whose path starts with /conference/api/config, by configDelay
        // milliseconds, and passes everything to server.dispatch. The sleep runs on the
        // MockWebServer's thread, so the app's main looper is not blocked.
        server.getMockWebServer().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                Thread.sleep(request.getPath().startsWith("/conference/api/config") ? configDelay : 0);
                return server.dispatch(request);
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        // The installed versionName is what the app compares with the market's version. It is set
        // before the activity is built, so the first check already sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = appVersion;
        // setup() runs create, start and resume, so the splash starts its requests here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Counts the MeaUpdateFragment instances in the support fragment manager. One prompt gives 1,
     * and a required update shown again gives 2.
     */
    private int updateScreens() {
        int count = 0;
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            count += fragment instanceof MeaUpdateFragment ? 1 : 0;
        }
        return count;
    }

    private static void waitFor(BooleanSupplier condition) {
        ServerTestSupport.INSTANCE.waitFor(condition::getAsBoolean);
    }

    private boolean shown(int id) {
        return shownView(activity.getWindow().getDecorView(), id) != null;
    }

    /** The first shown view with the id (pages of the overview hold the same ids). */
    private static View shownView(View view, int id) {
        // A hidden view hides its whole subtree, so the search stops here. This keeps a view with
        // the same id on a page that is not shown from matching.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every request path seen so far. takeRequest removes requests from the server's queue, so
     * they are kept here to be counted again on later calls.
     */
    private final List<String> mRequests = new ArrayList<>();

    /** How many requests to the path (e.g. "/conference/api/conventions") the app sent so far. */
    private int requests(String path) {
        try {
            RecordedRequest request;
            // Drains what is queued, waiting at most 10 ms for each request. A request still in
            // flight after that is counted on a later call.
            while ((request = server.getMockWebServer().takeRequest(10, TimeUnit.MILLISECONDS)) != null) {
                mRequests.add(request.getPath());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        int count = 0;
        for (String request : mRequests) {
            count += request.startsWith(path) ? 1 : 0;
        }
        return count;
    }

    private void openOverview() throws Exception {
        start();
        continueToOverview();
    }

    /** The splash has loaded; its "continue" opens the overview. */
    private void continueToOverview() {
        // The overview counts as reached only when its fragment is current and its pager is on
        // screen. The fragment switch can come before its views are shown.
        waitFor(() -> shown(R.id.continueButton));
        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && shown(R.id.conventionViewPager));
    }

    /**
     * Collects the texts of shown TextViews in tree order. Buttons are TextViews, so their labels
     * are included.
     */
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Writes into the same globalPreferences file the app reads. commit stores the value before
     * the next step runs.
     */
    private static void setPreference(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("globalPreferences", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** Logs in with the splash's login form. */
    private void loginAtSplash(String mail, String password) {
        // The login form is filled only once the splash shows its button.
        waitFor(() -> shown(R.id.loginButton));
        ((EditText) activity.findViewById(R.id.loginMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void splashFetchesGlobalConfigAndConventionsAndContinueOpensTheOverview() throws Exception {
        start();
        assertTrue(ViewController.getCurrentFragment() instanceof SplashscreenGlobalFragment);
        waitFor(() -> shown(R.id.continueButton));
        assertEquals("Continue", ((TextView) activity.findViewById(R.id.continueButton)).getText().toString());
        // The splash has stored the fetched conventions locally. The server's list holds 6.
        assertEquals(6, DatabaseController.getDaoSession().getConventionDao().count());
        waitFor(() -> shown(R.id.splashImage)); // the configuration's, once downloaded
        assertTrue(((ImageView) activity.findViewById(R.id.splashImage)).getDrawable() != null);

        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }

    @Test
    public void loginWithAStandInUserGoesOnToTheOverview() throws Exception {
        start();
        loginAtSplash("anna@example.org", "Summer-2024");
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertEquals("anna@example.org", UserPreferences.INSTANCE.getProfile().getPersonEmail());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        start();
        loginAtSplash("anna@example.org", "Winter-2024");
        waitFor(() -> shown(R.id.loginError));
        assertEquals("Wrong mail or password", ((TextView) activity.findViewById(R.id.loginError)).getText().toString());
        assertFalse(UserManager.INSTANCE.isLoggedIn());
        assertTrue(ViewController.getCurrentFragment() instanceof SplashscreenGlobalFragment);
    }

    @Test
    public void overviewShowsCommunityAndConventionTabsAndTheConventionList() throws Exception {
        openOverview();
        assertTrue(shown(R.id.viewpagertabConvention));
        List<String> texts = screenTexts();
        // The tab titles and a convention on the first page are all in the collected texts.
        assertTrue(texts.toString(), texts.contains("Community") && texts.contains("Event"));
        assertTrue(texts.toString(), texts.contains("North Fair"));

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> screenTexts().contains("Caldetra Summer Meeting"));
        texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Caldetra Summer Meeting") && texts.contains("Caldetra Spring Forum"));
        assertTrue(texts.toString(), texts.contains("Upcoming event") && texts.contains("Past event"));
        assertEquals("Event", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
    }

    /**
     * The tablet-sized qualifiers select the layout with separate upcoming and past grids.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletShowsUpcomingAndPastGridsWithTheirBanners() throws Exception {
        openOverview();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> screenTexts().contains("Caldetra Spring Forum"));
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Upcoming event") && texts.contains("Past event"));
        assertTrue(texts.toString(), texts.contains("Caldetra Summer Meeting"));
        assertTrue(shown(R.id.conventionGridViewUpcoming) && shown(R.id.conventionGridViewPast));
    }

    @Test
    public void withoutConventionsTheOverviewSaysSo() throws Exception {
        AppProcess.reset();
        // The server is stopped right after starting, so the app's requests get no answer, and
        // tearDown still has a server to stop.
        server = new MeaServer().start();
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(R.id.continueButton));
        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shown(R.id.noConvention));
        assertFalse(shown(R.id.viewpagertabConvention));
        // The raw key name is shown here, while the link test further down sees a translated text
        // in the same view.
        assertEquals("MULTI_LBL_NO_CONVENTION", ((TextView) activity.findViewById(R.id.noConvention)).getText().toString());
    }

    @Test
    public void pullToRefreshFetchesAgainAtMostOnceAMinute() throws Exception {
        openOverview();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.conventionSwipeRefresh);
        // Counted after the overview has loaded, so the splash's own fetch is not part of what
        // follows.
        int before = requests(CONVENTIONS);

        pull(refresh);
        assertTrue(shown(R.id.titlebar_spinner));
        // The first pull sends one more convention request. The title bar's spinner is shown only
        // while that request runs.
        waitFor(() -> requests(CONVENTIONS) > before && !refresh.isRefreshing());
        assertFalse(shown(R.id.titlebar_spinner));
        // A second pull within the same minute sends nothing. The sleep gives a request time to
        // arrive before the count is compared.
        pull(refresh);
        Thread.sleep(500);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(before + 1, requests(CONVENTIONS));
    }

    /** From now on the stand-in answers the convention list through the change given. */
    private void changeConventions(UnaryOperator<MockResponse> change) {
        // Replaces the dispatcher that start set, so any config delay no longer applies after this
        // call.
        server.getMockWebServer().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = server.dispatch(request);
                return request.getPath().startsWith(CONVENTIONS) ? change.apply(answer) : answer;
            }
        });
    }

    private static MockResponse renamed(MockResponse answer, String name, String newName) {
        // readUtf8 consumes the body buffer, so the replaced text is written back with setBody.
        return answer.setBody(answer.getBody().readUtf8().replace(name, newName));
    }

    /** A pull on the list: the layout shows its indicator and tells its listener. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection. setRefreshing comes first, to show what a real pull shows.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(refresh)).onRefresh();
    }

    @Test
    public void aLoggedOutPullShowsTheFetchedConventionsOrThatTheFetchFailed() throws Exception {
        openOverview();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.conventionSwipeRefresh);
        // Each convention request is now cut off after it is sent, so the pull fails the way a
        // lost connection does.
        changeConventions(answer -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertFalse(refresh.isRefreshing());
        assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast());

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // the next pull is allowed
        changeConventions(answer -> renamed(answer, "North Fair", "North Fair Autumn"));
        pull(refresh);
        waitFor(() -> screenTexts().contains("North Fair Autumn"));
        assertTrue(screenTexts().toString(), screenTexts().contains("North Fair Autumn"));
        assertFalse(refresh.isRefreshing());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> scrollListeners() throws Exception {
        // The static sScrollViewContainer list in ConventionFragment is read for its size. That
        // size shows whether relayouts or restarts register the lists' scroll listeners again.
        Field field = ConventionFragment.class.getDeclaredField("sScrollViewContainer");
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletListsKeepOneScrollListenerEachAndShowARefreshAfterARestart() throws Exception {
        openOverview();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> screenTexts().contains("Caldetra Spring Forum"));
        // Three layout passes. A count still at 2 afterwards shows that relayout adds no
        // listeners.
        for (int i = 0; i < 3; i++) {
            activity.getWindow().getDecorView().requestLayout();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, scrollListeners().size()); // one of each page

        // The overview makes its pages anew on each start; the list on its own keeps its view.
        ConventionFragment list = new ConventionFragment("all");
        ViewController.getInstance().changeFragment(list, false, false);
        waitFor(() -> ViewController.getCurrentFragment() == list && screenTexts().contains("Caldetra Spring Forum"));
        // With the overview replaced, its two pages are gone, leaving one entry for this list.
        assertEquals(1, scrollListeners().size());
        controller.pause().stop().restart().resume(); // the app goes to the background and returns
        ShadowLooper.idleMainLooper();
        assertEquals(1, scrollListeners().size());
        changeConventions(answer -> renamed(answer, "Caldetra Spring Forum", "Caldetra Spring Forum 2020"));
        // The pull goes to the list's own layout, which still refreshes after the restart.
        pull(list.getView().findViewById(R.id.conventionSwipeRefresh));
        waitFor(() -> screenTexts().contains("Caldetra Spring Forum 2020"));
        assertTrue(screenTexts().toString(), screenTexts().contains("Caldetra Spring Forum 2020"));
    }

    @Test
    public void aLinkWhoseIdsMatchNoConventionShowsTheNoEventsText() throws Exception {
        openOverview();
        MeaFragment before = ViewController.getCurrentFragment();
        // newIntent delivers the link to the running activity. The id 99 matches no convention in
        // the list.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mea://0/conventions/99")));
        // Waits for a different overview instance, so the check does not pass on the old screen
        // before the link is handled.
        waitFor(() -> ViewController.getCurrentFragment() != before && ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && shown(R.id.conventionViewPager));
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> shown(R.id.noConvention));
        assertTrue(shown(R.id.noConvention));
        assertEquals("No events available", ((TextView) shownView(activity.getWindow().getDecorView(), R.id.noConvention)).getText().toString());
    }

    @Test
    public void moreMenuOpensTheLegalTextsThatExist() throws Exception {
        start();
        waitFor(() -> shown(R.id.continueButton)); // the global configuration (terms, cookie) is stored
        // Set after the configuration has been stored and before the more menu is built, so the
        // menu reads these values.
        setPreference("imprint", "<b>Caldetra GmbH</b>, Hamburg");
        // An empty cookie text hides the cookie entry, while the terms from the configuration keep
        // theirs.
        setPreference("cookie", "");
        continueToOverview();
        activity.findViewById(R.id.titlebar_right_button).performClick();
        assertTrue(shown(R.id.moreLayout) && shown(R.id.imprintItem) && shown(R.id.privacyItem) && shown(R.id.settingsItem));
        assertTrue(shown(R.id.termsItem));
        assertFalse(shown(R.id.cookieItem));

        activity.findViewById(R.id.imprintItem).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ImprintFragment && shown(R.id.imprintText));
        // The imprint text is shown as rendered HTML, so the bold tags do not appear in it.
        assertEquals("Caldetra GmbH, Hamburg", ((TextView) activity.findViewById(R.id.imprintText)).getText().toString());
        assertEquals("Imprint", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
    }

    @Test
    public void changingTheLanguageInSettingsRerunsTheOverview() throws Exception {
        openOverview();
        assertEquals("Community", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());

        activity.findViewById(R.id.titlebar_right_button).performClick();
        activity.findViewById(R.id.settingsItem).performClick();
        waitFor(() -> shown(R.id.languageGroup));
        ViewGroup group = activity.findViewById(R.id.languageGroup);
        ((RadioButton) group.getChildAt(0)).performClick(); // "Deutsch" (de sorts first)
        activity.findViewById(R.id.settingsClose).performClick();
        waitFor(() -> !shown(R.id.languageGroup));
        // The title changes language on the same overview, without a restart.
        assertEquals("Gemeinschaft", ((TextView) activity.findViewById(R.id.titlebar_title)).getText().toString());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> screenTexts().contains("Kommende Veranstaltung"));
        assertTrue(screenTexts().toString(), screenTexts().contains("Kommende Veranstaltung"));
    }

    @Test
    public void logoutOnTheProfileEndsTheSessionAtTheCmsAndReturnsToTheSplash() throws Exception {
        openOverviewAsUserWithoutMobile();
        activity.findViewById(R.id.titlebar_left_button).performClick();
        waitFor(() -> shown(R.id.profileLogoutButton));
        activity.findViewById(R.id.profileLogoutButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof SplashscreenGlobalFragment);
        // Exactly one logout request reached the server.
        assertEquals(1, requests("/conference/api/logout"));
        assertFalse(UserManager.INSTANCE.isLoggedIn());
    }

    @Test
    public void languageFlagOfAMultiLanguageConventionOpensTheDialogAndUpdatesTheFlag() throws Exception {
        start(); // the stand-in's "Caldetra Summer Meeting" (1) is in English (default) and German
        continueToOverview();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.conventionViewPager)).setCurrentItem(1, false);
        waitFor(() -> shown(R.id.languageContainer));

        View container = shownView(activity.getWindow().getDecorView(), R.id.languageContainer);
        ImageView flag = container.findViewById(R.id.languageFlag);
        // getCreatedFromResId tells which drawable resource the flag was made from.
        assertEquals(R.drawable.flag_en, shadowOf(flag.getDrawable()).getCreatedFromResId());
        container.performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, 0, 0); // "Deutsch"
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // The language choice is stored per convention, under the convention's id.
        assertEquals("de", GlobalPreferences.getInstance().getCurrentLanguage("1"));
    }

    /** A logged-in user without mobile number while two-factor authentication is on. */
    private void openOverviewAsUserWithoutMobile() throws Exception {
        start(); // the global configuration turns two-factor authentication on
        loginAtSplash("anna@example.org", "Summer-2024");
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && shown(R.id.conventionViewPager));
    }

    @Test
    public void twoFactorHintOfALoggedInUserWithoutMobileOpensTheSetup() throws Exception {
        openOverviewAsUserWithoutMobile();
        assertTrue(shown(R.id.noMobileNumber));
        assertEquals("Activate two-factor login", ((TextView) activity.findViewById(R.id.toTwoFactorButton)).getText().toString());

        activity.findViewById(R.id.toTwoFactorButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof Setup2FAFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof Setup2FAFragment);
    }

    @Test
    public void setup2FASavesTheMobileNumberAndTheHintIsGone() throws Exception {
        openOverviewAsUserWithoutMobile();
        // Opened directly instead of through the hint, so saving is tested on its own.
        ViewController.getInstance().changeFragment(new Setup2FAFragment(), false, false);
        waitFor(() -> shown(R.id.mobileInput));

        ((EditText) activity.findViewById(R.id.mobileInput)).setText("+49 170 1234567");
        activity.findViewById(R.id.saveMobileButton).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && shown(R.id.conventionViewPager));
        assertEquals("+49 170 1234567", UserPreferences.INSTANCE.getProfile().getMobile());
        assertFalse(shown(R.id.noMobileNumber));
    }

    @Test
    public void optionalUpdateIsOfferedOnceWithLater() throws Exception {
        start("1.0"); // the market's latest version is 1.1
        waitFor(() -> updateScreens() == 1);
        assertTrue(shown(R.id.laterButton));
        // The version check has run once at start. A second fetch must not add a second prompt.
        waitFor(() -> requests(VERSION) == 1);
        MarketController.INSTANCE.fetchVersion();
        waitFor(() -> requests(VERSION) == 2);
        assertEquals(1, updateScreens());

        // Later removes the prompt synchronously, with no idling before the count.
        activity.findViewById(R.id.laterButton).performClick();
        assertEquals(0, updateScreens());
    }

    @Test
    public void updatePromptShowsItsTextsAndALoggedInUserSeesItAtStart() throws Exception {
        start("1.0", 2000); // the version is answered before the texts
        waitFor(() -> updateScreens() == 1);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("An update is available") && texts.contains("Later"));
        loginAtSplash("anna@example.org", "Summer-2024");
        waitFor(() -> UserManager.INSTANCE.isLoggedIn());

        AppProcess.restart(); // Anna stays logged in; the splash goes straight on
        // A new activity after the restart. The logged-in splash goes on to the overview, and the
        // prompt appears there as well.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment && updateScreens() == 1);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertEquals(1, updateScreens());
    }

    @Test
    public void requiredUpdateIsShownEveryTimeWithoutLater() throws Exception {
        start("0.5"); // below the market's minimum version 0.9
        waitFor(() -> updateScreens() == 1);
        assertFalse(shown(R.id.laterButton));
        // Back does not remove a required prompt. A new fetch adds another, hence two.
        activity.onBackPressed();
        MarketController.INSTANCE.fetchVersion();
        waitFor(() -> updateScreens() == 2);
        assertEquals(2, updateScreens());
    }
}
