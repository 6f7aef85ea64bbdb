/*
 * Runs under Robolectric qualifiers for an 800dp-wide, 1280dp-high screen, where the details place
 * their panels in leftContainer and rightContainer. It opens block 201 as on the phone and counts
 * the panels on both sides.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The event details on a tablet: description, files, feedback, speakers and subsessions as panels in two columns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
public class EventDetailsTabletTest {

    private EventDetailsTestSupport app;

    @Before
    public void start() throws Exception {
        app = new EventDetailsTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.server.stop();
    }

    @Test
    public void panelsAreSharedOutBetweenBothColumns() {
        app.openFromSchedule(201);
        assertTrue(ViewController.getCurrentFragment() instanceof EventDetailsFragment);
        ViewGroup left = app.view(R.id.leftContainer);
        ViewGroup right = app.view(R.id.rightContainer);
        // The two columns together hold five panels and neither column is empty, so the panels are
        // split rather than stacked in one column.
        assertEquals(5, left.getChildCount() + right.getChildCount());
        assertTrue(left.getChildCount() > 0 && right.getChildCount() > 0);
        assertEquals("Welcome and overview of the meeting.", app.text(R.id.descriptionValue));
    }
}
