package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.EventRatingDao;
import net.caldetra.mea.settings.GlobalPreferences;

/**
 * The logged-in user's ratings of events, one row per event of the current convention.
 */
public class EventRatingQueries {

    /** The user's rating of the event, or null if it has none. */
    public EventRating getUserEventRating(long eventId) {
        List<EventRating> ratings = DatabaseController.getDaoSession().getEventRatingDao().queryBuilder()
                .where(EventRatingDao.Properties.Event_id.eq(eventId)).limit(1).list();
        return ratings.isEmpty() ? null : ratings.get(0);
    }

    /** Stores the user's rating of the event, replacing an earlier one. */
    public EventRating createUserEventRating(long eventId, int rating) {
        EventRating eventRating = getUserEventRating(eventId);
        if (eventRating == null) {
            eventRating = new EventRating();
            eventRating.setEvent_id(eventId);
            eventRating.setConvention_id(GlobalPreferences.getInstance().getCurrentConventionLong());
        }
        eventRating.setRate((float) rating);
        DatabaseController.getDaoSession().getEventRatingDao().insertOrReplace(eventRating);
        return eventRating;
    }
}
