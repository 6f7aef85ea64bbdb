package net.caldetra.mea.database;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Mapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stores the CMS's convention list ({"data": [convention, ...]}, each with the Convention
 * entity's fields) in the convention table: new conventions are inserted, changed ones updated,
 * and conventions the list no longer holds are deleted.
 */
public class ConventionData extends DatabaseController {

    private static final String TAG = "ConventionData";

    public void insertConventionData(String data) {
        try {
            JSONArray conventions = new JSONObject(data).getJSONArray("data");
            insertJSONArray(conventions, getDaoSession().getConventionDao(), new ObjectInsert<Convention>() {
                @Override
                public Convention insert(List<Long> insertedId, JSONObject jsonObject) {
                    Convention convention = Mapper.INSTANCE.getGson().fromJson(jsonObject.toString(), Convention.class);
                    insertedId.add(convention.getId());
                    return convention;
                }
            }, new Comparable<Convention>() {
                @Override
                public boolean equals(Convention pObject1, Convention pObject2) {
                    return Mapper.INSTANCE.getGson().toJson(pObject1).equals(Mapper.INSTANCE.getGson().toJson(pObject2));
                }
            }, null);
        } catch (JSONException e) {
            Log.e(TAG, "insertConventionData: " + e);
        }
    }
}
