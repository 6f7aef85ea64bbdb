/*
 * insertConventionData reads the top-level "data" array and syncs it through insertJSONArray,
 * mapping each element to a Convention with the shared Gson. It then syncs each convention's
 * languages through the same insertJSONArray, with the convention id set on every row. A
 * JSONException ends the import, so conventions already synced stay stored and later conventions'
 * languages are skipped.
 */
package net.caldetra.mea.database;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.Languages;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Mapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stores the CMS's convention list ({"data": [convention, ...]}, each with the Convention
 * entity's fields) in the convention table: new conventions are inserted, changed ones updated,
 * and conventions the list no longer holds are deleted. Each convention's languages are kept in
 * the languages table the same way.
 */
public class ConventionData extends DatabaseController {

    private static final String TAG = "ConventionData";

    public void insertConventionData(String data) {
        try {
            JSONArray conventions = new JSONObject(data).getJSONArray("data");
            // The trailing null gives the convention list no convention scope, unlike the language
            // lists, which pass their convention id.
            insertJSONArray(conventions, getDaoSession().getConventionDao(), new ObjectInsert<Convention>() {
                @Override
                public Convention insert(List<Long> insertedId, JSONObject jsonObject) {
                    Convention convention = Mapper.INSTANCE.getGson().fromJson(jsonObject.toString(), Convention.class);
                    // insertedId is the list that insertJSONArray passes in, and each mapped
                    // convention adds its id to it.
                    insertedId.add(convention.getId());
                    return convention;
                }
            }, new Comparable<Convention>() {
                @Override
                public boolean equals(Convention pObject1, Convention pObject2) {
                    // Two conventions are equal when Gson writes both to identical JSON, so a
                    // change in any serialized field counts as a change.
                    return Mapper.INSTANCE.getGson().toJson(pObject1).equals(Mapper.INSTANCE.getGson().toJson(pObject2));
                }
            }, null);
            for (int i = 0; i < conventions.length(); i++) {
                insertLanguages(conventions.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "insertConventionData: " + e);
        }
    }

    /** The languages a convention offers ("languages": [{"id", "language", "isDefault"}, ...]). */
    private void insertLanguages(JSONObject convention) throws JSONException {
        final long conventionId = convention.getLong("id");
        // A convention without a "languages" key is synced with an empty list instead of being
        // skipped.
        JSONArray languages = convention.has("languages") ? convention.getJSONArray("languages") : new JSONArray();
        insertJSONArray(languages, getDaoSession().getLanguagesDao(), new ObjectInsert<Languages>() {
            @Override
            public Languages insert(List<Long> insertedId, JSONObject jsonObject) {
                Languages language = Mapper.INSTANCE.getGson().fromJson(jsonObject.toString(), Languages.class);
                // The row takes the enclosing convention's id, overriding any convention_id mapped
                // from the language JSON.
                language.setConvention_id(conventionId);
                insertedId.add(language.getId());
                return language;
            }
        }, new Comparable<Languages>() {
            @Override
            public boolean equals(Languages pObject1, Languages pObject2) {
                return Mapper.INSTANCE.getGson().toJson(pObject1).equals(Mapper.INSTANCE.getGson().toJson(pObject2));
            }
        }, conventionId);
    }
}
