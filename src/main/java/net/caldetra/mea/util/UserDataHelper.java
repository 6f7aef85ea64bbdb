package net.caldetra.mea.util;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.model.greenDao.Block;

/**
 * The user's planner: blocks marked as planned, kept with the user's data.
 */
public class UserDataHelper {

    /** The stored state, which may differ from the block object the caller holds. */
    public static boolean isInPlaner(Block block) {
        Block stored = DatabaseController.getDaoSession().getBlockDao().load(block.getId());
        return stored != null && stored.getInPlaner();
    }

    public static void addToSchedule(Block block) {
        setInPlaner(block, true);
    }

    public static void removeFromSchedule(Block block) {
        setInPlaner(block, false);
    }

    /** Writes only the planner flag, onto the stored block: the caller's copy may be stale. */
    private static void setInPlaner(Block block, boolean inPlaner) {
        block.setInPlaner(inPlaner);
        Block stored = DatabaseController.getDaoSession().getBlockDao().load(block.getId());
        stored.setInPlaner(inPlaner);
        DatabaseController.getDaoSession().getBlockDao().update(stored);
        UserDataController.INSTANCE.syncUserData();
    }
}
