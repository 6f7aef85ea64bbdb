package net.caldetra.mea.model.dataStructures;

import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;

/**
 * One block of an event as lists show it: the day, the block, its event and whether the block is
 * in the user's planner. Each list decides the text it is searched by.
 */
public abstract class EventData {

    private final Day mDay;
    private final Block mBlock;
    private final Event mEvent;
    private final boolean mInPlaner;
    private final String mSearchTerm;

    public EventData(Day day, Block block, Event event, boolean inPlaner) {
        mDay = day;
        mBlock = block;
        mEvent = event;
        mInPlaner = inPlaner;
        mSearchTerm = initSearchTerm();
    }

    /** The text the list's search matches against, or null when the list has no search. */
    public abstract String initSearchTerm();

    public Day getDay() {
        return mDay;
    }

    public Block getBlock() {
        return mBlock;
    }

    public Event getEvent() {
        return mEvent;
    }

    public boolean isInPlaner() {
        return mInPlaner;
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }
}
