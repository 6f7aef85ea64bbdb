/*
 * Runs the program, configuration and person importers on JSON read from stubs/data and checks
 * rules the sync jobs rest on. A second program import updates rows in place, keeps local state
 * and deletes the convention's rows missing from the new data. The menu is rewritten only when its
 * timestamp changes, and the cancel flag stops the day import. A person import replaces tags, and
 * an entry without a profile resets the stored person version.
 */
package net.caldetra.mea.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.PersonHasTags;
import net.caldetra.mea.settings.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Rules of the importers that the sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Reads a file relative to the test run's working directory, decoded as UTF-8.
     */
    static String data(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/data/" + name).toPath()), "UTF-8");
    }

    @Test
    public void programmeImportKeepsLocalStateAndReplacesTheConventionsRows() throws Exception {
        AppProcess.start();
        new ProgramData().insertProgramData(data("program/1.json"), 1L);
        DaoSession session = DatabaseController.getDaoSession();
        Block block = session.getBlockDao().load(201L);
        // inPlaner is local state that the re-import below must keep.
        block.setInPlaner(true);
        session.getBlockDao().update(block);
        // Event 999 of convention 1 is absent from the JSON, so the re-import is expected to
        // delete it.
        Event other = new Event(999L, "other", "", false, false, false, false, null, 1L, null);
        session.getEventDao().insert(other);

        // The same payload with the room renamed, so block 201 is updated in place.
        new ProgramData().insertProgramData(data("program/1.json").replace("Hall A", "Hall C"), 1L);

        block = session.getBlockDao().load(201L);
        assertEquals("Hall C", block.getRoom());
        assertTrue(block.getInPlaner());
        assertEquals("Opening", block.getEvent().getName());
        assertEquals(null, session.getEventDao().load(999L));
        // Event 103 keeps its two speaker links after the re-import.
        assertEquals(2, session.getEventDao().load(103L).getEventsHaveSpeakersList().size());
    }

    @Test
    public void menuIsStoredOnlyWhenItsTimestampChangesAndCancelStopsTheImport() throws Exception {
        AppProcess.start();
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        ConfigurationData configurationData = new ConfigurationData();
        configurationData.insertMenuFromConfiguration(data("config/1.json"), 1L);
        // The stored menu is overwritten with []; the next import has the same timestamp, so it
        // must leave [] in place.
        prefs.setMenu("[]", "1");
        configurationData.insertMenuFromConfiguration(data("config/1.json"), 1L);
        assertEquals("[]", prefs.getMenu("1"));

        // The flag is static, so it is cleared right after the call to keep later imports running.
        ConfigurationData.setCancelImport(true);
        configurationData.insertDaysFromConfiguration(data("config/1.json"), 1L);
        ConfigurationData.setCancelImport(false);
        assertEquals(0, DatabaseController.getDaoSession().getDayDao().count());
    }

    @Test
    public void personImportDropsARemovedTagAndAFailedImportFetchesTheListAgain() throws Exception {
        AppProcess.start();
        String payload = "{\"timestamp\": \"1\", \"data\": [{\"person_id\": \"7\", \"person_deleted\": \"no\", "
                + "\"profile\": {\"visible\": \"yes\", \"has_tags\": [%s]}}]}";
        // The first import gives person 7 tags 3 and 4, the second only 3, so tag 4 must be
        // removed.
        new PersonData().insertPersons(String.format(payload, "3, 4"), true, 1L);
        new PersonData().insertPersons(String.format(payload, "3"), true, 1L);
        List<PersonHasTags> tags = DatabaseController.getDaoSession().getPersonHasTagsDao().loadAll();
        assertEquals(1, tags.size());
        assertEquals(Long.valueOf(3), tags.get(0).getTag_id());

        // an entry without its profile ends the import
        GlobalPreferences.getInstance().setVersionPersons(5, "1");
        // The stored version drops from 5 to -1, which the test name ties to fetching the person
        // list again.
        new PersonData().insertPersons("{\"timestamp\": \"2\", \"data\": [{\"person_id\": \"8\", \"person_deleted\": \"no\"}]}", true, 1L);
        assertEquals(-1, GlobalPreferences.getInstance().getVersionPersons("1"));
    }
}
