package net.caldetra.mea.util;

import android.app.AlertDialog;
import android.app.Dialog;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

/**
 * The dialog that books a block or cancels its booking. A booking is part of the user's data:
 * for events with a planner, booking puts the block into it and cancelling takes it out; the user
 * data is marked for the next sync.
 */
public class BookingDialogHelper {

    public interface BookingHelperCb {
        void onBookingUpdate(Block block);
    }

    public static Dialog createBookingDialog(final long blockId, final BookingHelperCb callback) {
        final Block block = DatabaseController.getDaoSession().getBlockDao().load(blockId);
        final boolean booked = block.getIsBooked();
        return new AlertDialog.Builder(Controller.getInstance().getCurrentActivity())
                .setTitle(block.getEvent().getName())
                .setMessage(booked ? L.get(LKey.ED_BTN_BOOKED) : L.get(LKey.ED_BTN_BOOKING))
                .setPositiveButton(booked ? L.get(LKey.GENERAL_BTN_CANCEL) + ": " + L.get(LKey.ED_BTN_BOOKING) : L.get(LKey.ED_BTN_BOOKING), (dialog, which) -> {
                    block.setIsBooked(!booked);
                    if (block.getEvent().getPlanner()) {
                        block.setInPlaner(!booked);
                    }
                    DatabaseController.getDaoSession().getBlockDao().update(block);
                    UserDataController.INSTANCE.syncUserData();
                    callback.onBookingUpdate(block);
                })
                .setNegativeButton(L.get(LKey.GENERAL_BTN_CANCEL), null)
                .create();
    }
}
