/*
 * Reads the dashboard tiles of the convention that the inherited global preferences mark as
 * current, sorted by position ascending. The query runs anew on each call, so switching the
 * current convention changes the result at once.
 */
package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.DashboardItemsDao;

/**
 * Queries on the dashboard tiles.
 */
public class DashboardQueries extends BaseQueries {

    private static DashboardQueries sInstance;

    /**
     * Synchronized, so threads asking at the same time still share one lazily created instance.
     */
    public static synchronized DashboardQueries getInstance() {
        if (sInstance == null) {
            sInstance = new DashboardQueries();
        }
        return sInstance;
    }

    /** The current convention's tiles in their order. */
    public List<DashboardItems> getDashboardItems() {
        return DatabaseController.getDaoSession().getDashboardItemsDao().queryBuilder()
                .where(DashboardItemsDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionLong()))
                .orderAsc(DashboardItemsDao.Properties.Position)
                .list();
    }
}
