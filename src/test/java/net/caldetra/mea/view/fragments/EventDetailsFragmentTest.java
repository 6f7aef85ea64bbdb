/*
 * Each test drives the event details screen the way a user reaches it. It builds a fresh app
 * through EventDetailsTestSupport and opens a block from the schedule. It then clicks, taps or
 * sends touch events and checks the result in the views, in the greenDAO tables through
 * app.session, in Robolectric's record of toasts, dialogs and started intents, or in the requests
 * MeaServer recorded. Where a test needs another state, such as a long description, a started
 * survey or a moved quiz window, it writes the rows before opening the details, because
 * openFromSchedule builds the screen from stored data. The tests that check what the server
 * received log in first.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.ViewController;
import at.blogc.android.views.ExpandableTextView;

import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveWalls;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.CustomRatingBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The schedule's event details against the server stand-in's programme (convention 1): block 201
 * "Opening" (event 101: planner, notes, question, rating; survey 31, quiz 5, file, speaker Anna
 * Berg, subsession 204), block 202 "Harbour logistics" (bookable) and block 203 "Closing panel"
 * (wall 41).
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsFragmentTest {

    /**
     * Built anew before every test, so each test starts from a freshly imported convention,
     * activity and DAO session.
     */
    private EventDetailsTestSupport app;

    @Before
    public void start() throws Exception {
        app = new EventDetailsTestSupport();
    }

    @After
    public void stop() throws Exception {
        // Each test starts its own MeaServer in start, and this stops it once the test has
        // finished, whether it passed or failed.
        app.server.stop();
    }

    @Test
    public void scheduleOpensTheDetailsWithEveryPartAndTheirLinks() {
        // Moving block 201 to today, with its start an hour back, is what makes the
        // currently-running marker visible below.
        app.runToday(201);
        app.openFromSchedule(201);
        assertEquals("Opening", app.text(R.id.eventTitle));
        // The block now runs from 00:00:00 to 23:59:59, and the time row shows hours and minutes
        // only.
        assertEquals("00:00 - 23:59", app.text(R.id.timeText));
        assertFalse(app.text(R.id.dateText).isEmpty());
        assertEquals(View.VISIBLE, app.view(R.id.currentlyRunning).getVisibility());
        assertEquals("Hall A", app.text(R.id.roomText));
        assertEquals(View.VISIBLE, app.view(R.id.descriptionDetail).getVisibility());
        // The short description gets no more/less control here; the next test makes the
        // description long to bring the control up.
        assertEquals(View.GONE, app.view(R.id.moreLayout).getVisibility());

        // speakers, files and subsessions lead to their screens
        app.click(EventDetailsTestSupport.withText(app.view(R.id.speakerLayout), "Dr. Anna Berg"));
        // Each linked screen is left with a back press and idle before the next row is clicked, so
        // every click starts from the details again.
        assertTrue(ViewController.getCurrentFragment() instanceof PersonsDetailsFragment);
        app.activity.onBackPressed();
        app.idle();
        // Files are reached through their label first, unlike speakers and subsessions, whose rows
        // are clicked directly.
        app.click(app.view(R.id.filesLabel));
        app.click(EventDetailsTestSupport.withText(app.view(R.id.filesContainer), "guide.txt"));
        assertTrue(ViewController.getCurrentFragment() instanceof CachedPdfFragment);
        app.activity.onBackPressed();
        app.idle();
        // Clicking the subsession replaces the shown details with its own. Its parent label ends
        // with the parent's title after a separator, and clicking that label returns to the
        // parent.
        app.click(EventDetailsTestSupport.withText(app.view(R.id.subsessionLayout), "Opening workshop"));
        assertEquals("Opening workshop", app.text(R.id.eventTitle));
        assertTrue(app.text(R.id.parentSessionLabel).endsWith("| Opening"));
        app.click(app.view(R.id.parentSessionLabel));
        assertEquals("Opening", app.text(R.id.eventTitle));

        // a category opens the schedule filtered by it
        app.click(EventDetailsTestSupport.withText(app.view(R.id.categoryContainer), "Keynote"));
        // The category click leaves the details for the schedule. resetFilter is visible because a
        // filter is active, and only one block remains in the list.
        assertTrue(ViewController.getCurrentFragment() instanceof ScheduleFragment);
        assertEquals(View.VISIBLE, app.view(R.id.resetFilter).getVisibility());
        assertEquals(1, ((ViewGroup) app.view(R.id.blockContainer)).getChildCount());
    }

    @Test
    public void longDescriptionOpensAndClosesWithMoreAndLess() {
        Event event = app.session.getEventDao().load(101L);
        // Ten <br> breaks give eleven lines of description, enough to bring up the more control.
        // update stores the text before openFromSchedule builds the screen from the database.
        event.setDesc("Agenda<br>1<br>2<br>3<br>4<br>5<br>6<br>7<br>8<br>9<br>10");
        event.update();
        app.openFromSchedule(201);
        assertEquals(View.VISIBLE, app.view(R.id.moreLayout).getVisibility());
        assertEquals(L.get(LKey.PERSON_DETAIL_BTN_MORE), app.text(R.id.moreTV));
        // One click expands the text and switches the label to less; a second click switches it
        // back to more.
        app.click(app.view(R.id.moreLayout));
        assertEquals(L.get(LKey.PERSON_DETAIL_BTN_LESS), app.text(R.id.moreTV));
        assertTrue(((ExpandableTextView) app.view(R.id.descriptionValue)).isExpanded());
        app.click(app.view(R.id.moreLayout));
        assertEquals(L.get(LKey.PERSON_DETAIL_BTN_MORE), app.text(R.id.moreTV));
    }

    @Test
    public void roomLinkIsFollowed() {
        app.openFromSchedule(201);
        app.click(app.view(R.id.roomLayout));
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }

    @Test
    public void recreatedDetailsKeepTheirParentSession() {
        // Block 204 is the subsession, whose details show a parent label. Activity.recreate builds
        // a new activity instance, so the label is looked up through the activity Controller
        // reports as current rather than through app.activity.
        app.openFromSchedule(204);
        app.activity.recreate();
        app.idle();
        View label = Controller.getInstance().getCurrentActivity().findViewById(R.id.parentSessionLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    /**
     * Reminder, planner and booking of the upcoming block 202 are checked one after another on the
     * same screen. Each is checked against its label or toast and against the stored Block.
     */
    @Test
    public void reminderPlannerAndBookingOfAnUpcomingBlock() throws Exception {
        app.login();
        app.openFromSchedule(202);

        app.click(app.view(R.id.reminderLayout));
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second option of the reminder list; the label then shows 15 in place of the %@
        // placeholder.
        shadowOf(reminder).clickOnItem(1);
        app.idle();
        assertEquals(L.get(LKey.ED_BTN_REMINDER_ACTIVE).replace("%@", "15"), app.text(R.id.reminderLabel));

        // The planner toggles: the first click adds the block and sets inPlaner, and the second
        // removes it, each with its own toast.
        app.click(app.view(R.id.myPlanerLayout));
        assertEquals(L.get(LKey.PLANNER_MSG_ADDED), ShadowToast.getTextOfLatestToast());
        assertTrue(app.session.getBlockDao().load(202L).getInPlaner());
        app.click(app.view(R.id.myPlanerLayout));
        assertEquals(L.get(LKey.PLANNER_MSG_REMOVED), ShadowToast.getTextOfLatestToast());
        assertFalse(app.session.getBlockDao().load(202L).getInPlaner());

        app.click(app.view(R.id.bookingLayout));
        // The booking dialog's positive button books the block. idle lets the label and the stored
        // isBooked flag update before they are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(L.get(LKey.ED_BTN_BOOKED), app.text(R.id.bookingLabel));
        assertTrue(app.session.getBlockDao().load(202L).getIsBooked());
    }

    /**
     * The booking must survive three later changes: a saved note, removing the block from the
     * planner, and opening the details again.
     */
    @Test
    public void bookingStaysAfterANoteAPlannerChangeAndReopening() throws Exception {
        app.login();
        app.openFromSchedule(202);
        app.click(app.view(R.id.bookingLayout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        app.click(app.view(R.id.noticeLayout));
        ((EditText) app.view(R.id.noteText)).setText("Ask about the cranes");
        app.click(app.view(R.id.noteSave));
        assertEquals(L.get(LKey.ED_BTN_BOOKED), app.text(R.id.bookingLabel));

        // Booking put the block into the planner, so this first planner click removes it, yet the
        // label still says booked.
        app.click(app.view(R.id.myPlanerLayout));
        assertEquals(L.get(LKey.PLANNER_MSG_REMOVED), ShadowToast.getTextOfLatestToast());
        app.openFromSchedule(202);
        assertEquals(L.get(LKey.ED_BTN_BOOKED), app.text(R.id.bookingLabel));
        assertFalse(app.session.getBlockDao().load(202L).getInPlaner());
    }

    @Test
    public void aFileTheServerDoesNotHaveSaysSo() {
        // Document 61 is renamed to a file the server does not have, so opening it cannot load
        // anything.
        Document document = app.session.getDocumentDao().load(61L);
        document.setDocument_name("minutes.txt");
        app.session.getDocumentDao().update(document);
        app.openFromSchedule(201);
        app.click(app.view(R.id.filesLabel));
        app.click(EventDetailsTestSupport.withText(app.view(R.id.filesContainer), "minutes.txt"));
        // The status text is filled in asynchronously, so the test waits for it to be non-empty
        // before comparing.
        app.waitFor(() -> !app.text(R.id.documentStatus).isEmpty());
        assertEquals(L.get(LKey.DOCUMENT_LBL_NOT_LOADED), app.text(R.id.documentStatus));
    }

    @Test
    public void noteIsAddedEditedSharedAndDeleted() {
        // The fragment is kept so the overlay check can search its own view tree.
        EventDetailsFragment details = app.openFromSchedule(201);
        app.click(app.view(R.id.noticeLayout));
        ((EditText) app.view(R.id.noteText)).setText("Bring the slides");
        app.click(app.view(R.id.noteSave));
        // Saving shows the note's text in noteContent. editNote reopens the editor with that text
        // filled in, and a second save replaces it.
        assertEquals("Bring the slides", app.text(R.id.noteContent));

        app.click(app.view(R.id.editNote));
        assertEquals("Bring the slides", ((EditText) app.view(R.id.noteText)).getText().toString());
        ((EditText) app.view(R.id.noteText)).setText("Bring the slides and the notes");
        app.click(app.view(R.id.noteSave));
        assertEquals("Bring the slides and the notes", app.text(R.id.noteContent));

        app.click(app.view(R.id.shareNote));
        // Sharing starts a chooser. The actual share intent sits in its EXTRA_INTENT extra and
        // carries the note at the end of its text.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Bring the slides and the notes"));
        // the chooser pauses the screen without stopping it; the editor opened after it still undims the screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.idle();
        app.click(app.view(R.id.editNote));
        app.click(app.view(R.id.noteSave));
        // Opening the editor and saving again must leave no view tagged EventDetailOverlay in the
        // details.
        assertNull(details.getView().findViewWithTag("EventDetailOverlay"));

        app.click(app.view(R.id.deleteNote));
        // Deletion asks for confirmation first. After it the notes section is gone, while the note
        // row 101 remains in the database with its deleted flag set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(View.GONE, app.view(R.id.noticesLabel).getVisibility());
        assertTrue(app.session.getNoteDao().load(101L).getDeleted());
    }

    @Test
    public void questionIsSentToTheServer() throws Exception {
        app.login();
        app.openFromSchedule(201);
        app.tap(app.view(R.id.askQuestionButton));
        ((EditText) app.view(R.id.questionText)).setText("Will the slides be shared?");
        app.click(app.view(R.id.questionSend));
        // The question goes out asynchronously. MeaServer records each request body under sent, so
        // exactly one question request carrying the typed text is expected.
        app.waitFor(() -> app.server.received("question").size() == 1);
        assertEquals("Will the slides be shared?", app.server.received("question").get(0).getAsJsonObject()
                .getAsJsonObject("sent").get("question").getAsString());
        // After sending, the app must end up on the details screen again.
        app.waitFor(() -> ViewController.getCurrentFragment() instanceof EventDetailsFragment);
        assertTrue(ViewController.getCurrentFragment() instanceof EventDetailsFragment);
    }

    @Test
    public void surveyOpensWhenAvailableAndSaysWhyWhenNot() {
        app.openFromSchedule(201);
        app.tap(app.view(R.id.votingButton));
        // Unchanged, survey 31 has not started, so the tap only shows a toast.
        assertEquals(L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE), ShadowToast.getTextOfLatestToast());

        Survey survey = app.session.getSurveyDao().load(31L);
        // Survey starts are stored as millisecond strings; this puts the start one minute (60000
        // ms) before now.
        survey.setStart(String.valueOf(System.currentTimeMillis() - 60000));
        app.session.getSurveyDao().update(survey);
        app.tap(app.view(R.id.votingButton));
        assertTrue(ViewController.getCurrentFragment() instanceof SurveyFragment);
        assertEquals("Opening feedback", app.text(R.id.surveyName));
    }

    @Test
    public void wallOpensTheWall() {
        app.openFromSchedule(203);
        app.tap(app.view(R.id.woiButton));
        assertTrue(ViewController.getCurrentFragment() instanceof WOIFragment);
        // withText throws when no post row shows the text, so this call is itself the check.
        EventDetailsTestSupport.withText(app.view(R.id.woiPosts), "More time for questions.");
    }

    @Test
    public void severalWallsSlideTheBarAwayAndAreListed() {
        // A second EventsHaveWalls row is added before block 203 is opened. The tap then lists two
        // entries in detailItemContainer and hides the interaction bar.
        app.session.getEventsHaveWallsDao().insert(new EventsHaveWalls(2L, 103L, 41L, "Questions", 2, 1L));
        app.openFromSchedule(203);
        app.tap(app.view(R.id.woiButton));
        assertEquals(2, ((ViewGroup) app.view(R.id.detailItemContainer)).getChildCount());
        assertEquals(View.INVISIBLE, app.view(R.id.interactionBar).getVisibility());
    }

    @Test
    public void quizRetryReachesOnlyTheShownDetails() throws Exception {
        app.login();
        Quiz quiz = app.session.getQuizDao().load(5L);
        // Quiz times are Unix seconds, unlike the survey's milliseconds; this starts quiz 5 one
        // minute ago.
        quiz.setStarttime(System.currentTimeMillis() / 1000L - 60);
        app.session.getQuizDao().update(quiz);
        app.openFromSchedule(201);
        // Opening the block twice creates two details screens for it before the tap.
        app.openFromSchedule(201);
        // With no active network the tap shows a notification dialog. Confirming it must bring up
        // a new dialog that is showing, not leave the old one as the latest.
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.tap(app.view(R.id.quizButton));
        android.app.Dialog notification = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) notification).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(ShadowDialog.getLatestDialog() != notification && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void quizOpensBetweenStartAndEndShowsResultsWhenFinishedAndRetriesOffline() throws Exception {
        app.login();
        app.openFromSchedule(201);
        app.tap(app.view(R.id.quizButton));
        // With the quiz's original start time, the tap only reports that the quiz lies in the
        // future.
        assertEquals(L.get(LKey.ED_LBL_QUIZ_IN_FUTURE), ShadowToast.getTextOfLatestToast());

        Quiz quiz = app.session.getQuizDao().load(5L);
        long now = System.currentTimeMillis() / 1000L;
        quiz.setStarttime(now - 60);
        app.session.getQuizDao().update(quiz);
        app.openFromSchedule(201);
        app.tap(app.view(R.id.quizButton));
        app.waitFor(() -> ViewController.getCurrentFragment() instanceof QuizFragment);
        ViewGroup questions = app.view(R.id.quizQuestions);
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(0)).performClick();
        app.click(app.view(R.id.quizSend));
        app.waitFor(() -> ViewController.getCurrentFragment() instanceof QuizResultsFragment);
        app.click(app.view(R.id.quizClose));

        // Once answered, tapping the quiz again goes straight to its results.
        app.tap(app.view(R.id.quizButton));
        app.waitFor(() -> ViewController.getCurrentFragment() instanceof QuizResultsFragment);
        app.click(app.view(R.id.quizClose));

        // An end 30 seconds ago closes the window, so the tap reports the quiz as past.
        quiz.setEndtime(now - 30);
        app.session.getQuizDao().update(quiz);
        app.openFromSchedule(201);
        app.tap(app.view(R.id.quizButton));
        assertEquals(L.get(LKey.ED_LBL_QUIZ_IN_PAST), ShadowToast.getTextOfLatestToast());

        // With the end an hour ahead the quiz is open again, but with no network the tap shows the
        // internet-error dialog instead.
        quiz.setEndtime(now + 3600);
        app.session.getQuizDao().update(quiz);
        app.openFromSchedule(201);
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.tap(app.view(R.id.quizButton));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(L.get(LKey.ALERT_MSG_INTERNET_ERROR), message.getText().toString());
    }

    @Test
    public void ratingIsRefusedBeforeTheStartElseSentStoredAndShown() throws Exception {
        app.login();
        app.openFromSchedule(201);
        CustomRatingBar bar = app.view(R.id.eventRatingBar);
        // Block 201 has not started yet, so the four-star touch is refused with a toast and the
        // bar goes back to 0.
        rate(bar, 4);
        assertEquals(L.get(LKey.ED_LBL_FEEDBACK_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());
        assertEquals(0, bar.getRating());

        app.runToday(201);
        app.openFromSchedule(201);
        bar = app.view(R.id.eventRatingBar);
        rate(bar, 4);
        // After runToday the same touch sends the rating. The server receives 4, the first
        // EventRating row stores 4, and the label shows 4 in its placeholder.
        app.waitFor(() -> app.server.received("rating").size() == 1);
        assertEquals(4, app.server.received("rating").get(0).getAsJsonObject().getAsJsonObject("sent").get("rating").getAsInt());
        assertEquals(4f, app.session.getEventRatingDao().loadAll().get(0).getRate(), 0f);
        assertEquals(L.get(LKey.ED_LBL_FEEDBACK_RATING).replace("%@", "4"), app.text(R.id.ratingBarText));
    }

    /**
     * Touches the bar at the middle of the chosen star, taking the width as five equal cells. For
     * 4 stars on a 500-pixel bar, x is 500 × 3.5 / 5 = 350. Down and up come 50 ms apart at y 5,
     * and idle lets the listener's work run.
     */
    private void rate(CustomRatingBar bar, int stars) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = bar.getWidth() * (stars - 0.5f) / 5f;
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, 5, 0));
        app.idle();
    }

    @Test
    public void exportSendsTheEventToTheCalendarOnlyWhenEnabled() throws Exception {
        app.openFromSchedule(201);
        // Export starts an ACTION_INSERT intent on the calendar's events URI, with the event's
        // title and room as extras.
        app.click(app.view(R.id.titlebar_export_button));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Opening", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall A", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // Turning agendaExportEnabled off in convention 1's configuration hides the export button
        // once the details are opened again.
        GlobalPreferences.getInstance().setConfiguration(new JSONObject().put("agendaExportEnabled", false), "1");
        app.openFromSchedule(201);
        assertEquals(View.GONE, app.view(R.id.titlebar_export_button).getVisibility());
    }
}
