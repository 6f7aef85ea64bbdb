/*
 * Checks DatabaseController.insertJSONArray against a real Tag table. AppProcess.start gives the
 * test a fresh database, four tags are seeded, and three JSON rows are then imported for the value
 * 5L. The result lists and each stored row are checked: what was inserted, updated, left alone and
 * deleted.
 */
package net.caldetra.mea.controll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.TagDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {

    @Test
    public void insertJSONArrayReconcilesOnlyTheGivenConvention() throws Exception {
        // AppProcess.start resets the static database handles and runs MainActivity, so
        // getDaoSession below opens a session on this test's database rather than one left from an
        // earlier test.
        AppProcess.start();
        DatabaseController controller = new DatabaseController();
        TagDao dao = DatabaseController.getDaoSession().getTagDao();
        // Tags 3 and 4 differ only in the last argument, 5 against 6. The asserts show that 3 is
        // removed while 4 survives, so only rows carrying the 5L passed to insertJSONArray are
        // reconciled.
        dao.insertInTx(Arrays.asList(new Tag(1L, "old", 5L), new Tag(2L, "same", 5L),
                new Tag(3L, "gone", 5L), new Tag(4L, "other convention", 6L)));

        DatabaseController.DatabaseResult result = controller.insertJSONArray(
                new JSONArray("[{\"id\":1,\"name\":\"new\"},{\"id\":2,\"name\":\"same\"},{\"id\":10,\"name\":\"added\"}]"),
                dao,
                new DatabaseController.ObjectInsert<Tag>() {
                    @Override
                    public Tag insert(List<Long> insertedId, JSONObject json) throws org.json.JSONException {
                        // Besides building the entity, the callback records each JSON id in
                        // insertedId.
                        insertedId.add(json.getLong("id"));
                        return new Tag(json.getLong("id"), json.getString("name"), 5L);
                    }
                },
                new DatabaseController.Comparable<Tag>() {
                    @Override
                    public boolean equals(Tag a, Tag b) {
                        // Rows compare by name only. Id 2 is "same" on both sides, so it counts as
                        // neither inserted nor updated, while id 1 goes from "old" to "new" and
                        // counts as updated.
                        return a.getName().equals(b.getName());
                    }
                },
                5L);

        // Expected trace: id 10 is new, id 1 is renamed, id 2 is unchanged, id 3 is absent from
        // the JSON and so deleted, and id 4 is kept.
        assertEquals(Arrays.asList(10L), result.getInsertedEntitiesList());
        assertEquals(Arrays.asList(1L), result.getUpdatedEntitiesList());
        assertEquals("new", dao.load(1L).getName());
        assertEquals("added", dao.load(10L).getName());
        assertNull(dao.load(3L));
        assertEquals("other convention", dao.load(4L).getName());
        assertTrue(!result.isErrorOccurred());
    }
}
