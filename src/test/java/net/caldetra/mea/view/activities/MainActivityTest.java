/*
 * Setting up MainActivity through Robolectric is expected to register it as Controller's current
 * activity and to inflate a layout holding fragment_container.
 */
package net.caldetra.mea.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsContainers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, Controller.getInstance().getCurrentActivity());
        assertNotNull(activity.findViewById(R.id.fragment_container));
    }
}
