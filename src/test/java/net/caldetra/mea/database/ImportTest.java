package net.caldetra.mea.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.settings.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Rules of the importers that the sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    static String data(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/data/" + name).toPath()), "UTF-8");
    }

    @Test
    public void programmeImportKeepsLocalStateAndReplacesTheConventionsRows() throws Exception {
        AppProcess.start();
        new ProgramData().insertProgramData(data("program/1.json"), 1L);
        DaoSession session = DatabaseController.getDaoSession();
        Block block = session.getBlockDao().load(201L);
        block.setInPlaner(true);
        session.getBlockDao().update(block);
        Event other = new Event(999L, "other", "", false, false, false, false, null, 1L, null);
        session.getEventDao().insert(other);

        new ProgramData().insertProgramData(data("program/1.json").replace("Hall A", "Hall C"), 1L);

        block = session.getBlockDao().load(201L);
        assertEquals("Hall C", block.getRoom());
        assertTrue(block.getInPlaner());
        assertEquals("Opening", block.getEvent().getName());
        assertEquals(null, session.getEventDao().load(999L));
        assertEquals(2, session.getEventDao().load(103L).getEventsHaveSpeakersList().size());
    }

    @Test
    public void menuIsStoredOnlyWhenItsTimestampChangesAndCancelStopsTheImport() throws Exception {
        AppProcess.start();
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        ConfigurationData configurationData = new ConfigurationData();
        configurationData.insertMenuFromConfiguration(data("config/1.json"), 1L);
        prefs.setMenu("[]", "1");
        configurationData.insertMenuFromConfiguration(data("config/1.json"), 1L);
        assertEquals("[]", prefs.getMenu("1"));

        ConfigurationData.setCancelImport(true);
        configurationData.insertDaysFromConfiguration(data("config/1.json"), 1L);
        ConfigurationData.setCancelImport(false);
        assertEquals(0, DatabaseController.getDaoSession().getDayDao().count());
    }
}
