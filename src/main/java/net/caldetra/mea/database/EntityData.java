package net.caldetra.mea.database;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.interfaces.Id;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the importers that sync a JSON list into a greenDAO table whose entity fields are named
 * like the JSON keys. A nested object or list is stored as its JSON text, a row gets the
 * convention id, and fields the JSON does not name (local state such as favourites or ratings)
 * keep their stored values. Once an import is cancelled, the following lists are skipped.
 */
public abstract class EntityData extends DatabaseController {
    protected static volatile boolean sCancelImport = false;
    private static final Gson sGson = new Gson();

    protected <T extends Id> DatabaseResult insertEntities(JSONArray jsonArray, final AbstractDao<T, Long> dao, final Class<T> type, final Long conventionId) {
        if (jsonArray == null || sCancelImport) {
            return null;
        }
        return insertJSONArray(jsonArray, dao, new ObjectInsert<T>() {
            @Override
            public T insert(List<Long> insertedId, JSONObject jsonObject) throws JSONException {
                T stored = dao.load(jsonObject.getLong("id"));
                JsonObject merged = stored == null ? new JsonObject() : sGson.toJsonTree(stored).getAsJsonObject();
                for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = jsonObject.get(key);
                    merged.add(key, value instanceof JSONObject || value instanceof JSONArray
                            ? new JsonPrimitive(value.toString())
                            : JsonParser.parseString(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value)));
                }
                if (conventionId != null) {
                    merged.addProperty("convention_id", conventionId);
                }
                T entity = sGson.fromJson(merged, type);
                insertedId.add(entity.getId());
                return entity;
            }
        }, new Comparable<T>() {
            @Override
            public boolean equals(T pObject1, T pObject2) {
                return sGson.toJson(pObject1).equals(sGson.toJson(pObject2));
            }
        }, conventionId);
    }

}
