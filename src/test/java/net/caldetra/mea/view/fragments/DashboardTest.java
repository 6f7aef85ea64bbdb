/*
 * Robolectric tests of the tiles that DashboardFragment builds for convention 1. Each test calls
 * start() to reset the process, run MeaServer and bring MainActivity to its splash. It then
 * inserts the rows a tile reads through session and calls dashboard(), which stores one
 * DashboardItems row of a given type and JSON configuration and shows a new DashboardFragment.
 * Rotations and slideshows are driven by advancing the main looper with
 * ShadowLooper.idleMainLooper, while work that ends on its own is awaited with waitFor. A tap that
 * changes screen is checked through ViewController's current fragment.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.R;
import net.caldetra.mea.ServerTestSupport;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroup;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.GalleryImage;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.refac.profile.ProfileResponse;
import net.caldetra.mea.network.core.NetworkController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stubs.MeaServer;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Mapper;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.KenBurnsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The dashboard's tiles of the current convention, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Created by start(), which every test calls first, and stopped in tearDown.
     */
    private MeaServer server;
    private MainActivity activity;
    private DaoSession session;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * From Java, ServerTestSupport is reached through INSTANCE, and the method reference adapts
     * the BooleanSupplier to the function type its waitFor takes.
     */
    private static void waitFor(BooleanSupplier condition) {
        ServerTestSupport.INSTANCE.waitFor(condition::getAsBoolean);
    }

    /** The app at its splash, in convention 1. */
    private void start() throws Exception {
        AppProcess.reset();
        server = new MeaServer().start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The continue button being shown marks the end of the splash; the convention is set only
        // after that.
        waitFor(() -> activity.findViewById(R.id.continueButton) != null && activity.findViewById(R.id.continueButton).isShown());
        GlobalPreferences.getInstance().setCurrentConvention("1");
        // The database session after the reset; every insert in the tests goes through it.
        session = DatabaseController.getDaoSession();
    }

    private static void login() throws Exception {
        // execute() sends the login synchronously on the test thread. Its body is parsed as a
        // ProfileResponse, whose identifier and profile go to UserManager.login.
        String answer = NetworkController.INSTANCE.getApi().login("anna@example.org", "Summer-2024").execute().body();
        ProfileResponse response = Mapper.INSTANCE.getGson().fromJson(answer, ProfileResponse.class);
        UserManager.INSTANCE.login(response.getIdentifier(), response.getProfile());
    }

    /** The dashboard with one tile; the tile's view. */
    private ViewGroup dashboard(String type, String data) {
        // The tile always has id 1, so insertOrReplace lets a second call in the same test replace
        // the first tile rather than add one.
        session.getDashboardItemsDao().insertOrReplace(new DashboardItems(1L, type, data, 1, 1L));
        DashboardFragment fragment = new DashboardFragment();
        // changeFragment does not make the fragment current at once, so the wait is needed before
        // reading the container; the only tile is child 0.
        ViewController.getInstance().changeFragment(fragment, false, false);
        waitFor(() -> ViewController.getCurrentFragment() == fragment);
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dashboardContainer)).getChildAt(0);
    }

    /** A view of the current screen. */
    private static View screen(int id) {
        // Looks in the current fragment, which after a tap may be a screen other than the
        // dashboard.
        return ViewController.getCurrentFragment().getView().findViewById(id);
    }

    private static Event event(long id, String name) {
        Event event = new Event(id);
        event.setName(name);
        event.setConvention_id(1L);
        return event;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    @Test
    public void htmlTileLoadsItsPageOffersAReloadAndTapFollowsItsLink() throws Exception {
        start();
        // With view_session set, the page is expected to load view_url with a session parameter
        // carrying the UUID from GlobalPreferences.
        ViewGroup tile = dashboard("html", "{\"title\":\"Welcome\",\"view_url\":\"http://127.0.0.1/welcome\","
                + "\"view_session\":\"yes\",\"url\":\"mea://1/conventions\"}");
        WebView web = tile.findViewById(R.id.htmlWebView);
        assertEquals("Welcome", text(tile, R.id.htmlTitle));
        assertEquals("http://127.0.0.1/welcome?session=" + GlobalPreferences.getInstance().getUUID(), shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so the client's callbacks are called by hand. An
        // error between start and finish must end in the reload layout with its localized text.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://127.0.0.1/welcome", null);
        client.onReceivedError(web, -2, "offline", "http://127.0.0.1/welcome");
        client.onPageFinished(web, "http://127.0.0.1/welcome");
        assertTrue(tile.findViewById(R.id.reloadLayout).isShown());
        assertEquals(L.get(LKey.DASHBOARD_LBL_RELOAD), text(tile, R.id.reloadText));
        // A tap on the reload layout is expected to reload the page exactly once.
        tile.findViewById(R.id.reloadLayout).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A start and finish with no error in between shows the page layout instead.
        client.onPageStarted(web, "http://127.0.0.1/welcome", null);
        client.onPageFinished(web, "http://127.0.0.1/welcome");
        assertTrue(tile.findViewById(R.id.htmlWebViewLayout).isShown());
        // The overlay follows the tile's url, a deep link expected to open
        // ConventionOverviewFragment.
        tile.findViewById(R.id.clickOverlay).performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }

    @Test
    public void galleryTileShowsTheGallerysImagesInTurnAndTapOpensTheGallery() throws Exception {
        start();
        // Images 1 and 2 belong to gallery 5 and image 3 to gallery 6; the tile's ids value of 5
        // must pick only the first two.
        session.getGalleryImageDao().insertInTx(new GalleryImage(1L, 5L, "/files/a.png", 1, 1L),
                new GalleryImage(2L, 5L, "/files/b.png", 2, 1L), new GalleryImage(3L, 6L, "/files/c.png", 1, 1L));
        ViewGroup tile = dashboard("gallery", "{\"ids\":\"5\",\"duration\":1000,\"sort\":\"position\"}");
        KenBurnsView slideshow = tile.findViewById(R.id.ken_burns_view);
        assertEquals(0, slideshow.getPosition());
        // With a duration of 1000 ms, 3000 ms of main-looper time is expected to leave the
        // slideshow at its second image, position 1.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(1, slideshow.getPosition());

        slideshow.performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof GalleryFragment);
        // The gallery opened by the tap shows the same two images.
        assertEquals(2, ((ViewGroup) screen(R.id.galleryContainer)).getChildCount());
    }

    @Test
    public void qrCodeTileShowsTheUsersCodeAndTapDeepLinksToIt() throws Exception {
        start();
        // Logging in gives a person id, 101, which the tile's QR code must carry.
        login();
        ViewGroup tile = dashboard("qrcode", "{\"title\":\"Your ticket\"}");
        ImageView code = tile.findViewById(R.id.qrcodeImage);
        assertEquals("101", decode(code));

        code.performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof ProfileFragment);
        // The profile screen reached by the tap shows a code with the same text.
        assertEquals("101", decode(screen(R.id.profileQrCode)));
    }

    /** The text of the QR code the image shows, once it is there. */
    private static String decode(View image) throws Exception {
        // The image gets its drawable some time after the tile is shown, so decode waits for it.
        waitFor(() -> ((ImageView) image).getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Reads a 512 by 512 pixel square from the top left, so the bitmap must be at least that
        // large or getPixels throws. QRCodeReader throws if it finds no code, which fails the
        // test.
        int[] pixels = new int[512 * 512];
        bitmap.getPixels(pixels, 0, 512, 0, 0, 512, 512);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(512, 512, pixels)))).getText();
    }

    @Test
    public void votingTileRotatesTheOpenSurveysOfTheUsersGroupsAndTapOpensOrExplains() throws Exception {
        start();
        // Of the four surveys, the counter is expected to show two. Survey 33 has a past time in
        // the field after the one 32 has, and 34 is linked to event 102, whose block 202 carries
        // user group 9.
        long past = System.currentTimeMillis() - 100000;
        session.getSurveyDao().insertInTx(new Survey(31L, "Opening feedback", null, null, false, "once", 1L),
                new Survey(32L, "Venue", String.valueOf(past), null, false, "once", 1L),
                new Survey(33L, "Closed", null, String.valueOf(past), false, "once", 1L),
                new Survey(34L, "Speakers only", null, null, false, "once", 1L));
        session.getEventDao().insertInTx(event(101L, "Opening"), event(102L, "Backstage"));
        session.getBlockDao().insertInTx(new Block(201L, null, 101L, 11L, "", "", 0L, false, "", "", "", false, 1L),
                new Block(202L, null, 102L, 11L, "", "", 0L, false, "", "", "", false, 1L));
        session.getBlockHaveUserGroupDao().insert(new BlockHaveUserGroup(1L, 202L, 9L, 1L));
        session.getEventsHaveVotingsDao().insertInTx(new EventsHaveVotings(1L, 101L, 31L, "Opening feedback", 1, 1L),
                new EventsHaveVotings(2L, 102L, 34L, "Speakers only", 1, 1L));
        // Survey 32 has one text question and survey 31 has one rating question.
        session.getQuestionDao().insertInTx(new Question(1L, 32L, "How was the venue?", "text", 1, 1L),
                new Question(2L, 31L, "How useful was the opening?", "rating", 1, 1L));

        ViewGroup tile = dashboard("voting", "{\"title\":\"Vote\",\"duration\":2000,\"button_title\":\"Go\"}");
        // The first item is survey 31, shown with its linked event's name.
        assertEquals("1 " + L.get(LKey.DASHBOARD_LBL_OF) + " 2", text(tile, R.id.votingCounter));
        assertEquals("Opening feedback", text(tile, R.id.votingTitleText));
        assertEquals("Opening", text(tile, R.id.votingEventTitle));

        // The duration is 2000 ms, so 3000 ms of looper time moves one item on. Survey 32 has no
        // event, so its one question is counted instead, with the singular label.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("2 " + L.get(LKey.DASHBOARD_LBL_OF) + " 2", text(tile, R.id.votingCounter));
        assertEquals("1 " + L.get(LKey.DASHBOARD_LBL_QUESTION), text(tile, R.id.votingEventTitle));

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        // A move from x 300 to x 100 within 50 ms is a swipe. It is expected to go to the next
        // item, which wraps from 2 back to 1.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals("1 " + L.get(LKey.DASHBOARD_LBL_OF) + " 2", text(tile, R.id.votingCounter));

        // With survey 31 marked as sent, a tap only shows a toast; once unmarked, the tap opens
        // its survey.
        Survey opening = session.getSurveyDao().load(31L);
        opening.setSend(true);
        session.getSurveyDao().update(opening);
        tile.performClick();
        assertEquals(L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE), ShadowToast.getTextOfLatestToast());

        opening.setSend(false);
        session.getSurveyDao().update(opening);
        tile.performClick();
        waitFor(() -> ViewController.getCurrentFragment() instanceof SurveyFragment);
        assertEquals("Opening feedback", ((TextView) screen(R.id.surveyName)).getText().toString());
        assertEquals(2, ((ViewGroup) screen(R.id.surveyQuestions)).getChildCount()); // the question and its rating
    }

    @Test
    public void votingTileTakesATouchAfterATapForNoSwipeInBothModes() throws Exception {
        start();
        // Each mode lists 31 and 32 through its votings array, so the counter reads 1 of 2 while
        // the first item is shown.
        session.getSurveyDao().insertInTx(new Survey(31L, "Opening feedback", null, null, false, "once", 1L),
                new Survey(32L, "Venue", null, null, false, "once", 1L));
        Survey opening = session.getSurveyDao().load(31L);
        for (String mode : new String[]{"multiselect", "all"}) {
            // Survey 31 is unmarked at the start of each round, since the round before left it
            // sent.
            opening.setSend(false);
            session.getSurveyDao().update(opening);
            // The second round's call replaces the first round's tile, because both use
            // DashboardItems id 1.
            ViewGroup tile = dashboard("voting", "{\"title\":\"Vote\",\"duration\":2000,\"mode\":\"" + mode + "\",\"votings\":[31,32]}");
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Marked as sent after the tile is shown, so a tap on it must show a toast rather than
            // open it.
            opening.setSend(true);
            session.getSurveyDao().update(opening);

            long now = SystemClock.uptimeMillis();
            // A down and an up at the same spot make a tap. The down 500 ms later at another spot,
            // with no up, must not be taken as the start of a swipe, so after 400 ms the counter
            // still reads 1 of 2.
            tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 50, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 500, MotionEvent.ACTION_DOWN, 50, 50, 0));
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

            assertEquals(L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE), ShadowToast.getTextOfLatestToast());
            // The mode is the assertion's message, naming the round that failed.
            assertEquals(mode, "1 " + L.get(LKey.DASHBOARD_LBL_OF) + " 2", text(tile, R.id.votingCounter));
        }
    }

    @Test
    public void votingTileShowsTheQuestionsOfASurveyLinkedToNoStoredEventInBothModes() throws Exception {
        start();
        // Survey 35 is linked to event 999, which is not stored, and has no questions, so both
        // modes are expected to show a count of 0 with the plural label.
        session.getSurveyDao().insert(new Survey(35L, "Lost link", null, null, false, "once", 1L));
        session.getEventsHaveVotingsDao().insert(new EventsHaveVotings(3L, 999L, 35L, "Lost link", 1, 1L));
        String questions = "0 " + L.get(LKey.DASHBOARD_LBL_QUESTIONS);

        assertEquals(questions, text(dashboard("voting", "{\"title\":\"Vote\"}"), R.id.votingEventTitle));
        // The second call replaces the first tile, this time in the mode that lists survey 35
        // explicitly.
        assertEquals(questions, text(dashboard("voting", "{\"title\":\"Vote\",\"mode\":\"multiselect\",\"votings\":[35]}"),
                R.id.votingEventTitle));
    }
}
