package net.caldetra.mea.database.customQueries;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;

/**
 * Queries on the user's own data.
 */
public class UserQueries extends BaseQueries {

    private static UserQueries sInstance;

    public static synchronized UserQueries getInstance() {
        if (sInstance == null) {
            sInstance = new UserQueries();
        }
        return sInstance;
    }

    /** Deletes the user's notes, reminders and event ratings and clears the favourites. */
    public void deleteAllUserData() {
        DaoSession session = DatabaseController.getDaoSession();
        session.getNoteDao().deleteAll();
        session.getReminderDao().deleteAll();
        session.getEventRatingDao().deleteAll();
        new PersonQueries().resetMyPersonFavs();
    }
}
