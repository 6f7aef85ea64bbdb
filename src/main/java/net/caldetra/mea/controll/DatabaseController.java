/*
 * Keeps two process-wide greenDAO sessions, one over AppSettings.db and one over
 * AppSettings.marketDb, which are created lazily or rebuilt on demand. It also gives subclasses
 * helpers that sync JSON payloads into one table. Each helper gathers the stored ids, limited to
 * one convention when a convention id and a matching column exist. It turns each JSON object into
 * an entity through an ObjectInsert callback and sorts it into insert or update by loading the row
 * with the same id. It then removes leftover ids, but only in tables with a convention column, and
 * writes inserts and updates in transactions. The queued ids and an error flag come back in a
 * DatabaseResult.
 */
package net.caldetra.mea.controll;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.interfaces.Id;
import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseController {
    private static final String TAG = "Database";
    /**
     * Static, so every instance and static caller shares it; it is null until initDaoSession runs
     * and is replaced outright by renewSession.
     */
    public static DaoSession mDaoSession;
    public static DaoMaster mDaoMaster;
    /**
     * The market pair follows the same rules as the main pair, but is built over
     * AppSettings.marketDb.
     */
    public static net.caldetra.mea.model.marketDao.DaoMaster marketDbMaster;
    public static net.caldetra.mea.model.marketDao.DaoSession marketDbSession;


    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();

    /**
     * Sessions are only created if none exist yet, so each further controller reuses the same
     * static sessions.
     */
    public DatabaseController() {

        initMarketDb();
        initDaoSession();
    }

    /**
     * Fills only whichever of master and session is still null; if the master already exists, the
     * session is built on it and so uses the database that master was given earlier.
     */
    public static void initDaoSession() {
        if (mDaoMaster == null) {
            mDaoMaster = new DaoMaster(AppSettings.db);
        }
        if (mDaoSession == null) {
            // With no identity scope, each load builds a fresh entity object instead of returning
            // a cached one.
            mDaoSession = mDaoMaster.newSession(IdentityScopeType.None);
        }
    }

    public static void initMarketDb() {
        if (marketDbMaster == null) {
            marketDbMaster = new net.caldetra.mea.model.marketDao.DaoMaster(AppSettings.marketDb);
        }
        if (marketDbSession == null) {
            marketDbSession = marketDbMaster.newSession(IdentityScopeType.None);
        }
    }

    /**
     * The lazy check lets callers use this before any controller has been constructed.
     */
    public static net.caldetra.mea.model.marketDao.DaoSession getMarketDbSession() {
        if (marketDbSession == null) {
            initMarketDb();
        }

        return marketDbSession;
    }

    public static DaoSession getDaoSession() {
        if (mDaoSession == null) {
            initDaoSession();
        }

        return mDaoSession;
    }

    /**
     * Unlike initMarketDb, this always builds a new master and session over the current
     * AppSettings.marketDb; references to the old session held elsewhere are not updated.
     */
    public static void renewMarketSession() {
        marketDbMaster = new net.caldetra.mea.model.marketDao.DaoMaster(AppSettings.marketDb);
        marketDbSession = marketDbMaster.newSession(IdentityScopeType.None);
    }

    /**
     * Always replaces both main objects, picking up whatever AppSettings.db holds now.
     */
    public static void renewSession() {
        mDaoMaster = new DaoMaster(AppSettings.db);
        mDaoSession = mDaoMaster.newSession(IdentityScopeType.None);
    }

    /**
     * Syncs a single JSON object into the table behind dao and returns the ids queued for insert
     * and update. Deleted rows are only counted for the log and are not reported.
     */
    protected <T extends Id> DatabaseResult insertJSONObject(JSONObject jsonObject, AbstractDao<T,Long> dao, ObjectInsert<T> q, Comparable<T> compare, Long pConventionId) {
        long tStart = System.currentTimeMillis();
        DatabaseResult databaseResult = new DatabaseResult();
        // Taken before loadAll and later used as the loop bound over oldEntities, so it must match
        // that list's size.
        long before = dao.count();
        try {
            List<T> oldEntities = dao.loadAll();
            List<Long> oldEntitiesIds = new ArrayList<Long>();
            List<Long> newEntitiesIds = new ArrayList<Long>();
            boolean useConvIdForDelete = false;

            // The stored ids come from a raw query on the convention column only when a convention
            // id is given and the table has a property named convention_id or conventionid, in any
            // letter case.
            if (pConventionId != null) {
                Property [] dbProperties = dao.getProperties();
                String convIdName = "";
                for (Property property : dbProperties) {
                    if(property.name.equalsIgnoreCase("convention_id") ||
                       property.name.equalsIgnoreCase("CONVENTIONID")) {
                        convIdName = property.name;
                        String[] params = {String.valueOf(pConventionId)};
                        // Table and column names cannot be bound, so they are concatenated into
                        // the SQL; only the convention id is passed as a parameter.
                        String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=?";
                        Cursor c = null;
                        try {
                            // A failed lookup leaves oldEntitiesIds short, possibly empty, and
                            // the loadAll fallback is skipped, so it is reported as an error.
                            c = getDaoSession().getDatabase().rawQuery(query, params);

                            // moveToFirst returns false on an empty result, so a convention with
                            // no rows adds nothing and skips the do-while.
                            if (c.moveToFirst()) {
                                do {
                                    oldEntitiesIds.add(c.getLong(0));
                                } while (c.moveToNext());
                            }
                        } catch (Exception ex) {
                            databaseResult.errorOccurred();
                        }
                        finally {
                            // c stays null if rawQuery itself threw, hence the check before close.
                            if (c != null) {
                                c.close();
                            }
                        }

                        useConvIdForDelete = true;
                    } else {
                        useConvIdForDelete = false;
                    }
                }
            }

            // Otherwise the ids of every stored row, read from the list loaded above, become the
            // old side of the diff.
            if (!useConvIdForDelete) {
                for (int i = 0; i < before; i++) {
                    oldEntitiesIds.add(oldEntities.get(i).getId());
                }
            }

            List<T> insertList = new ArrayList<T>();
            List<T> updateList = new ArrayList<T>();
            // The kept-id list starts with a 0 entry before the callback sees it; the array
            // variants start it empty.
            newEntitiesIds.add(Long.valueOf(0));
            // The callback builds the entity and receives newEntitiesIds, which is the kept side
            // of the diff below.
            T tJsonObject = q.insert(newEntitiesIds, jsonObject);
            // A null from the primary-key load means a new row; otherwise compare decides whether
            // the stored copy differs.
            T oldEntity = dao.load(tJsonObject.getId());

            if (oldEntity == null) {
                insertList.add(tJsonObject);
            } else if ((!compare.equals(tJsonObject, oldEntity))) {
                updateList.add(tJsonObject);
            }

            //fill list with differences that will be deleted
            List<Long> condIds = new ArrayList<Long>();
            condIds.addAll(Utils.getDifferencesListLong(oldEntitiesIds, newEntitiesIds, ""));
            long deletedEntities = 0;

            // The convention column is looked up again here, whether or not pConventionId is set;
            // if several properties match, the last one wins.
            Property [] dbProperties = dao.getProperties();
            String convIdName = "";
            for (Property property : dbProperties) {
                if(property.name.equalsIgnoreCase("convention_id") ||
                   property.name.equalsIgnoreCase("conventionid")) {
                    convIdName = property.name;
                }
            }

            // Each candidate is confirmed to belong to pConventionId before it is removed, so rows
            // of other conventions survive. A null pConventionId is bound as the text "null".
            for (Long value : condIds) {
                if(!convIdName.isEmpty()) {
                    String[] params = {String.valueOf(pConventionId), value.toString()};
                    String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";

                    Cursor c = null;
                    try {
                        c = getDaoSession().getDatabase().rawQuery(query, params);

                        if (c.moveToFirst()) {
                            do {
                                // value is a Long and getLong returns a primitive, so == unboxes
                                // and compares numbers, not references.
                                if (value == c.getLong(0)) {
                                    query = "DELETE FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";
                                    // The DELETE goes through rawQuery, and a raw-query cursor
                                    // only runs its statement when first stepped; moveToFirst
                                    // forces that, and without it the row would stay in place.
                                    Cursor c2 = getDaoSession().getDatabase().rawQuery(query, params);
                                    c2.moveToFirst();
                                    c2.close();
                                    // Counted per confirmed row for the log only.
                                    deletedEntities++;
                                }
                            } while (c.moveToNext());
                        }
                    }
                    catch (Exception ex) {
                        // A failed check or delete is only printed; the candidate stays in the
                        // table and the result is not flagged as an error.
                        ex.printStackTrace();
                    }
                    finally{
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                else {
                    // Logged once per candidate when the table has no convention column, and that
                    // candidate is kept.
                    Log.e(TAG, "convention property is empty");
                }
            }

            // These ids, taken from the entities the callback built, are the only record of
            // changes the caller gets.
            for(T insertObj : insertList) {
                databaseResult.addNewEntity(insertObj.getId());
            }

            for(T insertObj : updateList) {
                databaseResult.addUpdateEntity(insertObj.getId());
            }

            // Inserts and updates run after the deletes, each list in its own transaction. A
            // JSONException from the callback arises before any delete or write, so when it is
            // caught nothing has changed.
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);
            long after = dao.count();
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            Log.d(TAG, "Insert" + dao.getClass().getSimpleName() + " ElapsedTime = " + tDelta + " | Entities: " + after + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deletedEntities);
        } catch (JSONException e) {
            databaseResult.errorOccurred();
        }
        return databaseResult;
    }

    /**
     * Same sync as insertJSONObject, but for every object of an array, with the kept-id list
     * starting empty. Candidates are skipped without a log when the table lacks a convention
     * column.
     */
    protected <T extends Id> DatabaseResult insertJSONArray(JSONArray jsonArray, AbstractDao<T,Long> dao, ObjectInsert<T> q, Comparable<T> compare, Long pConventionId) {
        long tStart = System.currentTimeMillis();
        DatabaseResult databaseResult = new DatabaseResult();
        dao.count();
        try {
            List<T> oldEntities = dao.loadAll();
            List<Long> oldEntitiesIds = new ArrayList<Long>();
            ArrayList<Long> newEntitiesIds = new ArrayList<Long>();
            boolean useConvIdForDelete = false;

            if (pConventionId != null) {
                Property [] dbProperties = dao.getProperties();
                String convIdName = "";

                for (Property property : dbProperties) {
                    if(property.name.equalsIgnoreCase("convention_id") ||
                       property.name.equalsIgnoreCase("conventionid")) {
                        convIdName = property.name;
                        String[] params = {String.valueOf(pConventionId)};
                        String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=?";
                        Cursor c = null;
                        try {
                            c = getDaoSession().getDatabase().rawQuery(query, params);
                            if (c.moveToFirst()) {
                                do {
                                    oldEntitiesIds.add(c.getLong(0));
                                } while (c.moveToNext());
                            }
                        }
                        catch (Exception ex){
                            databaseResult.errorOccurred();
                        }
                        finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        useConvIdForDelete = true;
                    } else {
                        useConvIdForDelete = false;
                    }
                }
            }

            if (!useConvIdForDelete) {
                // Iterates the loaded list itself, so no separately taken count has to agree with
                // it.
                for(T tmp : oldEntities) {
                    oldEntitiesIds.add(tmp.getId());
                }
            }

            List<T> insertList = new ArrayList<T>();
            List<T> updateList = new ArrayList<T>();

            // There is one dao.load per object, and each object is judged only against the stored
            // row. An id that appears twice in the array and is not yet stored is therefore queued
            // for insert twice.
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole sync before any delete or write.
                T tJsonObject = q.insert(newEntitiesIds, jsonArray.getJSONObject(i));
                T oldEntity = dao.load(tJsonObject.getId());

                if (oldEntity == null) {
                    insertList.add(tJsonObject);
                } else if ((!compare.equals(tJsonObject, oldEntity))) {
                    updateList.add(tJsonObject);
                }
            }

            //fill list with differences that will be deleted
            List<Long> condIds = new ArrayList<Long>();
            condIds.addAll(Utils.getDifferencesListLong(oldEntitiesIds, newEntitiesIds, ""));
            long deletedEntities = 0;

            Property [] dbProperties = dao.getProperties();
            String convIdName = "";
            for (Property property : dbProperties) {
                if(property.name.equalsIgnoreCase("convention_id") ||
                   property.name.equalsIgnoreCase("conventionid")) {
                    convIdName = property.name;
                }
            }

            // For example, with candidate 9 and convention 3, the SELECT binds "3" and "9". A row
            // comes back only if id 9 is in convention 3, and the same two values are then bound
            // to the DELETE.
            for (Long value : condIds) {
                if(!convIdName.isEmpty()){
                    String[] params = {String.valueOf(pConventionId), value.toString()};
                    String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";
                    Cursor c = null;

                    try {
                        c = getDaoSession().getDatabase().rawQuery(query, params);

                        if (c.moveToFirst()) {
                            do {
                                if (value == c.getLong(0)) {
                                    query = "DELETE FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";
                                    // Stepping the cursor is what runs this DELETE, as in
                                    // insertJSONObject.
                                    Cursor c2 = getDaoSession().getDatabase().rawQuery(query, params);
                                    c2.moveToFirst();
                                    c2.close();
                                    deletedEntities++;
                                }
                            } while (c.moveToNext());
                        }
                    }
                    catch (Exception ex) {
                        // Failures are printed and the loop moves on to the next candidate.
                        ex.printStackTrace();
                    }
                    finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            for(T insertObj : insertList) {
                databaseResult.addNewEntity(insertObj.getId());
            }

            for(T insertObj : updateList) {
                databaseResult.addUpdateEntity(insertObj.getId());
            }

            // Both writes happen only after every array element has been parsed and every delete
            // tried.
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);
            long after = dao.count();
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            Log.d(TAG, "Insert" + dao.getClass().getSimpleName() + " ElapsedTime = " + tDelta + " | Entities: " + after + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deletedEntities);
        } catch (JSONException e) {
            databaseResult.errorOccurred();
        }
        return databaseResult;
    }

    /**
     * In this variant the Updater, not a Comparable, decides updates. It gets each new entity with
     * its stored copy and appends whatever should be written, so it can merge fields or leave rows
     * untouched. Every entity it appends is both written and reported.
     */
    protected <T extends Id> DatabaseResult insertJSONArray(JSONArray jsonArray, AbstractDao<T,Long> dao, ObjectInsert<T> q, Updater<T> updater, Long pConventionId) {
        long tStart = System.currentTimeMillis();

        dao.count();
        DatabaseResult databaseResult = new DatabaseResult();
        try {
            List<T> oldEntities = dao.loadAll();
            List<Long> oldEntitiesIds = new ArrayList<Long>();
            ArrayList<Long> newEntitiesIds = new ArrayList<Long>();

            boolean useConvIdForDelete = false;

            if (pConventionId != null) {
                Property [] dbProperties = dao.getProperties();
                String convIdName = "";

                for (Property property : dbProperties) {
                    if(property.name.equalsIgnoreCase("convention_id") ||
                       property.name.equalsIgnoreCase("CONVENTIONID")) {
                        convIdName = property.name;
                        String[] params = {String.valueOf(pConventionId)};
                        String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=?";
                        Cursor c = null;

                        try {
                            c = getDaoSession().getDatabase().rawQuery(query, params);
                            if (c.moveToFirst()) {
                                do {
                                    oldEntitiesIds.add(c.getLong(0));
                                } while (c.moveToNext());
                            }
                        }
                        catch (Exception ex){
                            databaseResult.errorOccurred();
                        }
                        finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        useConvIdForDelete = true;
                        // Stops at the first matching property, so only one convention lookup runs
                        // and the flag stays set.
                        break; // End for iteration
                    }
                }
            }

            if (!useConvIdForDelete) {
                for (T tmp : oldEntities) {
                    oldEntitiesIds.add(tmp.getId());
                }
            }

            List<T> insertList = new ArrayList<T>();
            List<T> updateList = new ArrayList<T>();

            for (int i = 0; i < jsonArray.length(); i++) {
                T tJsonObject = q.insert(newEntitiesIds, jsonArray.getJSONObject(i));
                T oldEntity = dao.load(tJsonObject.getId());

                if (oldEntity == null) {
                    insertList.add(tJsonObject);
                } else {
                    // Whatever the updater appends here is written by updateInTx below; if it
                    // appends nothing, the row stays as stored.
                    updater.update(tJsonObject, oldEntity, updateList);
                }
            }

            //fill list with differences that will be deleted
            List<Long> condIds = new ArrayList<Long>();
            condIds.addAll(Utils.getDifferencesListLong(oldEntitiesIds, newEntitiesIds, ""));

            Property [] dbProperties = dao.getProperties();
            String convIdName = "";

            for (Property property : dbProperties) {
                if(property.name.equalsIgnoreCase("convention_id") ||
                   property.name.equalsIgnoreCase("conventionid")) {
                    convIdName = property.name;
                }
            }

            long deletedEntities = 0;
            for (Long value : condIds) {
                // Candidates are only removed when the table has a convention column, after the
                // same per-row check as the other variants.
                if(!convIdName.isEmpty()){
                    String[] params = {String.valueOf(pConventionId), value.toString()};
                    String query = "SELECT " + dao.getPkProperty().columnName + " FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";
                    Cursor c = null;

                    try {
                        c = getDaoSession().getDatabase().rawQuery(query, params);

                        if (c.moveToFirst()) {
                            do {
                                if (value == c.getLong(0)) {
                                    query = "DELETE FROM " + dao.getTablename() + " WHERE " + convIdName + "=? AND " + dao.getPkProperty().columnName + "=?";
                                    Cursor c2 = getDaoSession().getDatabase().rawQuery(query, params);
                                    c2.moveToFirst();
                                    c2.close();
                                    deletedEntities++;
                                }
                            } while (c.moveToNext());
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                else {
                    // As in insertJSONObject, a table without a convention column logs once per
                    // candidate and keeps every row.
                    Log.e(TAG, "convention property is empty");
                }
            }

            for(T insertObj : insertList) {
                databaseResult.addNewEntity(insertObj.getId());
            }

            for(T insertObj : updateList) {
                databaseResult.addUpdateEntity(insertObj.getId());
            }

            // The update list may hold entities the updater built itself, and they are written as
            // given.
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);

            long after = dao.count();
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;

            Log.d(TAG, "Insert" + dao.getClass().getSimpleName() + " ElapsedTime = " + tDelta + " | Entities: " + after + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deletedEntities);
        } catch (JSONException e) {
            databaseResult.errorOccurred();
        }
        return databaseResult;
    }

    /**
     * Named like java.lang.Comparable, so inside this class the name refers to this interface. Its
     * two-argument equals overloads rather than overrides Object.equals, and a true result leaves
     * the stored row untouched.
     */
    public interface Comparable<T> {
        public boolean equals(T pObject1, T pObject2);
    }

    /**
     * Builds an entity from one JSON object. The list it receives is the kept-id side of the
     * delete diff, and a JSONException it throws makes the sync return an error result.
     */
    public interface ObjectInsert<T> {
        public T insert(List<Long> insertedId, JSONObject jsonObject) throws JSONException;
    }

    /**
     * Receives the freshly built entity, its stored copy and the update list; only entities it
     * adds to that list are written and reported.
     */
    public interface Updater<T> {
        public void update(T pInsertObject, T pOldObject, List<T> outUpdatedList);
    }

    /**
     * An inner class, not a static one, so it can only be created with an enclosing controller
     * instance, as the sync helpers do.
     */
    public final class DatabaseResult {
        private final String TAG = DatabaseResult.class.getSimpleName();
        private List<Long> insertedEntitiesList = new ArrayList<Long>();
        private List<Long> updatedEntitiesList = new ArrayList<Long>();
        private boolean errorOccurred = false;

        public DatabaseResult() {
        }

        /**
         * Called once per queued entity, so an entity queued twice appears twice.
         */
        public void addNewEntity(Long pEntityId){
            insertedEntitiesList.add(pEntityId);
        }

        public void addUpdateEntity(Long pEntityId){
            updatedEntitiesList.add(pEntityId);
        }

        /**
         * Private, but still reachable from the enclosing class. It is set when a JSONException
         * aborts a sync or an id lookup fails.
         */
        private void errorOccurred(){
            errorOccurred = true;
        }

        /**
         * After a failed id lookup the sync still runs on, so the lists can be filled while this
         * is true; after a JSONException they stay empty.
         */
        public boolean isErrorOccurred(){
            return errorOccurred;
        }

        /**
         * Returns the internal list itself, so changes a caller makes to it show up in this
         * result.
         */
        public List<Long> getInsertedEntitiesList() {
            return insertedEntitiesList;
        }

        public List<Long> getUpdatedEntitiesList() {
            return updatedEntitiesList;
        }
    }

    /**
     * Returns 0 when the key is missing or its value cannot be read as a long, so a missing value
     * and a real 0 look the same; a null jsonObject throws a NullPointerException.
     */
    protected long getLongValue(JSONObject jsonObject, String name) {
        long result = 0;
        try {
            result = jsonObject.getLong(name);
        } catch (JSONException e) {
        }
        return result;
    }
}
