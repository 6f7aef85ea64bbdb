package net.caldetra.mea.view.fragments;

import java.util.List;

/**
 * What a schedule screen shows. The callers name the row parts (days, time, room), the planner
 * and booking views, a search term and a day; this app's schedule reads the category filter.
 */
public class ScheduleContext {

    private final boolean mFiltered;
    private final List<Long> mCategoryIds;

    public ScheduleContext(boolean showDays, boolean showTime, boolean showRoom, boolean onlyPlanner, boolean onlyBooked,
                           boolean filtered, String searchTerm, List<Long> categoryIds, Long dayId) {
        mFiltered = filtered;
        mCategoryIds = categoryIds;
    }

    /** The category ids the schedule is filtered by; null shows every block. */
    public List<Long> getCategoryIds() {
        return mFiltered ? mCategoryIds : null;
    }
}
