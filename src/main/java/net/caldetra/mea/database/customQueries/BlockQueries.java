package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;

/**
 * Queries on the programme's blocks (time slots of events).
 */
public class BlockQueries {

    private static BlockQueries sInstance;

    public static synchronized BlockQueries getInstance() {
        if (sInstance == null) {
            sInstance = new BlockQueries();
        }
        return sInstance;
    }

    /** The subsessions of a block: the blocks whose parent is it, earliest first. */
    public List<Block> getAllChildsForBlockId(long blockId) {
        return DatabaseController.getDaoSession().getBlockDao().queryBuilder()
                .where(BlockDao.Properties.Parent_id.eq(String.valueOf(blockId)))
                .orderAsc(BlockDao.Properties.StartUnix).list();
    }

    /**
     * The blocks of a day, earliest first; with category ids only those in one of the categories.
     */
    public List<Block> getBlocksForDay(long dayId, List<Long> categoryIds) {
        List<Block> blocks = DatabaseController.getDaoSession().getBlockDao().queryBuilder()
                .where(BlockDao.Properties.Day_id.eq(dayId))
                .orderAsc(BlockDao.Properties.StartUnix, BlockDao.Properties.Start).list();
        if (categoryIds == null || categoryIds.isEmpty()) {
            return blocks;
        }
        List<Block> filtered = new ArrayList<>();
        for (Block block : blocks) {
            for (BlockHaveBlockCategory category : block.getHaveBlockCategory()) {
                if (categoryIds.contains(category.getBlockCategory_id())) {
                    filtered.add(block);
                    break;
                }
            }
        }
        return filtered;
    }
}
