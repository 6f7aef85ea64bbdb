package net.caldetra.mea.database;

import android.graphics.Color;

import net.caldetra.mea.network.core.Endpoints;
import net.caldetra.mea.util.MeaColor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings of one dashboard tile: setData() takes the tile's JSON (DashboardItems.data), the
 * getters read from it. Missing texts give "", missing colours the convention's colours.
 */
public class DashboardData {

    private static DashboardData sInstance;

    private JSONObject mData = new JSONObject();

    public static synchronized DashboardData getInstance() {
        if (sInstance == null) {
            sInstance = new DashboardData();
        }
        return sInstance;
    }

    public void setData(JSONObject data) {
        mData = data;
    }

    public String getTitle() {
        return mData.optString("title");
    }

    public int getTitleColor() {
        return color("title_color", MeaColor.getInstance().getCorporateContrastColor());
    }

    public int getTitleBackgroundColor() {
        return color("title_bg_color", MeaColor.getInstance().getCorporateBackgroundColor());
    }

    public int getTextColor() {
        return color("text_color", MeaColor.getInstance().getCorporateContrastColor());
    }

    public int getBackgroundColor() {
        return color("bg_color", MeaColor.getInstance().getCorporateBackgroundColor());
    }

    /** The page the tile shows; a path is one of the CMS's. */
    public String getViewUrl() {
        String url = mData.optString("view_url");
        return url.startsWith("/") ? Endpoints.INSTANCE.getC_BASE_URL() + url : url;
    }

    /** "yes": the shown page gets the session parameter. */
    public String getViewSession() {
        return mData.optString("view_session");
    }

    /** Where a tap on the tile leads. */
    public String getUrl() {
        return mData.optString("url");
    }

    /** "yes": the tap target opens outside the app. */
    public String getExtern() {
        return mData.optString("extern");
    }

    /** "yes": the tap target gets the session parameter. */
    public String getSession() {
        return mData.optString("session");
    }

    /** Milliseconds an image or survey stays before the next one. */
    public int getDuration() {
        return mData.optInt("duration", 5000);
    }

    /** "random" or "position": the order of a gallery's images. */
    public String getSort() {
        return mData.optString("sort");
    }

    public String getButtonTitle() {
        return mData.optString("button_title");
    }

    /** "multiselect": the tile shows only the surveys of getVotings(). */
    public String getMode() {
        return mData.optString("mode");
    }

    public JSONArray getVotings() {
        return mData.optJSONArray("votings");
    }

    private int color(String key, int fallback) {
        try {
            return Color.parseColor(mData.getString(key));
        } catch (Exception e) {
            return fallback;
        }
    }
}
