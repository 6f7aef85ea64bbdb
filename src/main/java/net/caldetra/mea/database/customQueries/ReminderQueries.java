/*
 * Reads a block's existing reminder before each write. setReminderForBlock updates the row it
 * finds, or creates one tagged with the block and the current convention, and
 * deleteReminderForBlock removes the row it finds. Writing through these methods keeps a block to
 * one reminder row.
 */
package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Reminder;
import net.caldetra.mea.model.greenDao.ReminderDao;
import net.caldetra.mea.settings.GlobalPreferences;

/**
 * The user's reminders, at most one per block.
 */
public class ReminderQueries {

    private static ReminderQueries sInstance;

    public static synchronized ReminderQueries getInstance() {
        if (sInstance == null) {
            sInstance = new ReminderQueries();
        }
        return sInstance;
    }

    /** The reminder of the block, or null. */
    public Reminder getReminderForBlock(long blockId) {
        List<Reminder> reminders = DatabaseController.getDaoSession().getReminderDao().queryBuilder()
                .where(ReminderDao.Properties.Block_id.eq(blockId)).limit(1).list();
        // With limit(1), if several rows exist for a block, only one is returned and then changed
        // or deleted.
        return reminders.isEmpty() ? null : reminders.get(0);
    }

    /** Sets the block's reminder to the given minutes before its start. */
    public Reminder setReminderForBlock(long blockId, int remindSpan) {
        Reminder reminder = getReminderForBlock(blockId);
        if (reminder == null) {
            reminder = new Reminder();
            reminder.setBlock_id(blockId);
            // A new reminder takes the convention that is current when it is set; an updated one
            // keeps its convention.
            reminder.setConvention_id(GlobalPreferences.getInstance().getCurrentConventionLong());
        }
        reminder.setRemindSpan(remindSpan);
        // insertOrReplace writes a new row, or overwrites the found one by its key.
        DatabaseController.getDaoSession().getReminderDao().insertOrReplace(reminder);
        return reminder;
    }

    public void deleteReminderForBlock(long blockId) {
        Reminder reminder = getReminderForBlock(blockId);
        // A block without a reminder is left as it is.
        if (reminder != null) {
            DatabaseController.getDaoSession().getReminderDao().delete(reminder);
        }
    }
}
