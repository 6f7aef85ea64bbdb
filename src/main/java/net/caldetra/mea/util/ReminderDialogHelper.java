package net.caldetra.mea.util;

import android.app.AlertDialog;
import android.app.Dialog;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.database.customQueries.ReminderQueries;
import net.caldetra.mea.model.greenDao.Reminder;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

/**
 * The dialog that sets a block's reminder: how many minutes before the start, or none.
 */
public class ReminderDialogHelper {

    /** The minutes before a block's start a reminder can be set to. */
    static final int[] REMIND_SPANS = {5, 15, 30, 60};

    public interface ReminderHelperCb {
        void onReminderUpdate(Reminder reminder);
    }

    /**
     * The choices are the spans, then "no reminder" when one is set; the callback gets the
     * stored reminder, or null after removing it. The event details pass false for fromList,
     * the only caller; nothing else changes with it.
     */
    public static Dialog createReminderDialog(final long blockId, boolean fromList, final ReminderHelperCb callback) {
        final Reminder current = ReminderQueries.getInstance().getReminderForBlock(blockId);
        final String[] items = new String[REMIND_SPANS.length + (current != null ? 1 : 0)];
        for (int i = 0; i < REMIND_SPANS.length; i++) {
            items[i] = L.get(LKey.ED_BTN_REMINDER_ACTIVE_LONG).replace("%@", String.valueOf(REMIND_SPANS[i]));
        }
        if (current != null) {
            items[REMIND_SPANS.length] = L.get(LKey.GENERAL_BTN_CANCEL) + ": " + L.get(LKey.ED_BTN_REMINDER);
        }
        return new AlertDialog.Builder(Controller.getInstance().getCurrentActivity())
                .setTitle(L.get(LKey.ED_BTN_REMINDER_LONG))
                .setItems(items, (dialog, which) -> {
                    if (which < REMIND_SPANS.length) {
                        callback.onReminderUpdate(ReminderQueries.getInstance().setReminderForBlock(blockId, REMIND_SPANS[which]));
                    } else {
                        ReminderQueries.getInstance().deleteReminderForBlock(blockId);
                        callback.onReminderUpdate(null);
                    }
                })
                .setNegativeButton(L.get(LKey.GENERAL_BTN_CANCEL), null)
                .create();
    }
}
