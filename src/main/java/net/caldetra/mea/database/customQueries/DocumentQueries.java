/*
 * Lists an event's documents, sorted by document name ascending, straight from the DAO session
 * through one lazily created instance that all callers share.
 */
package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;

/**
 * Queries on the programme's documents (files attached to events).
 */
public class DocumentQueries {

    private static DocumentQueries sInstance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DocumentQueries getInstance() {
        if (sInstance == null) {
            sInstance = new DocumentQueries();
        }
        return sInstance;
    }

    /** The documents of an event, by name. */
    public List<Document> getDocumentsListByEventId(long eventId) {
        // An event without documents gives an empty list, not null.
        return DatabaseController.getDaoSession().getDocumentDao().queryBuilder()
                .where(DocumentDao.Properties.Event_id.eq(eventId))
                .orderAsc(DocumentDao.Properties.Document_name).list();
    }
}
