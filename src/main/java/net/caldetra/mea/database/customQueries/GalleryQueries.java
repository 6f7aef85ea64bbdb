/*
 * Turns a comma-separated text of gallery ids into the image addresses of those galleries for the
 * current convention. It parses the ids, queries the images by gallery and convention ordered by
 * position, and makes relative addresses absolute against the endpoints' base URL. If the sort is
 * random, it then shuffles the list. The sort lives in the single shared instance, so setSort
 * changes the order for every later caller.
 */
package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.GalleryImage;
import net.caldetra.mea.model.greenDao.GalleryImageDao;
import net.caldetra.mea.network.core.Endpoints;

/**
 * Queries on the galleries' images. The sort (set by the dashboard's gallery tile) decides their
 * order: by position or random.
 */
public class GalleryQueries extends BaseQueries {

    public enum eGallerySort {
        random,
        position
    }

    private static GalleryQueries sInstance;

    /**
     * Stays position until setSort is called; a random sort then holds for all later calls.
     */
    private eGallerySort mSort = eGallerySort.position;

    public static synchronized GalleryQueries getInstance() {
        if (sInstance == null) {
            sInstance = new GalleryQueries();
        }
        return sInstance;
    }

    public void setSort(eGallerySort sort) {
        mSort = sort;
    }

    /**
     * The image addresses of the current convention's galleries named in ids ("5" or "5,6"), in the
     * sort's order.
     */
    public List<String> getImageUrls(String ids) {
        List<Long> galleryIds = new ArrayList<>();
        for (String id : ids.split(",")) {
            // Pieces that are not all digits, such as an empty piece or "a", are skipped; "5, 6"
            // gives 5 and 6 after trimming.
            if (id.trim().matches("\\d+")) {
                galleryIds.add(Long.valueOf(id.trim()));
            }
        }
        List<String> urls = new ArrayList<>();
        for (GalleryImage image : DatabaseController.getDaoSession().getGalleryImageDao().queryBuilder()
                .where(GalleryImageDao.Properties.Gallery_id.in(galleryIds),
                        GalleryImageDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionLong()))
                .orderAsc(GalleryImageDao.Properties.Position)
                .list()) {
            String url = image.getUrl();
            // Any address starting with "http", so https too, is kept as it is; others, such as
            // "/img/1.jpg", get the base URL put in front.
            urls.add(url.startsWith("http") ? url : Endpoints.INSTANCE.getC_BASE_URL() + url);
        }
        // The shuffle runs after the position sort, so a random sort discards that order.
        if (mSort == eGallerySort.random) {
            Collections.shuffle(urls);
        }
        return urls;
    }
}
