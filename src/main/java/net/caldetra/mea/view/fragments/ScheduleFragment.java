/*
 * onStart sets the title and the menu or back button and then calls build. build loads the current
 * convention's days by date, settles which day is selected and redraws the day tabs and the reset
 * link. It then calls showBlocks, which lists that day's blocks. Tab and reset clicks change
 * mSelectedDayId or mScheduleContext and call build again, so the whole screen is always redrawn
 * from these fields.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.util.TypeFaces;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * The convention's programme: one tab per day and the day's blocks, earliest first, filtered by
 * the schedule context's categories. A tap on a block opens its details; coming back from them
 * reopens the block's day. With ARGS set the screen was opened from a link (a category of the
 * event details) and has a back button instead of the menu button.
 */
public class ScheduleFragment extends MeaFragment {

    /** Bundle key: true when the schedule was opened from another screen's link. */
    public static final String ARGS = "schedule_opened_from_link";

    /**
     * Static, so every ScheduleFragment instance shares one name.
     */
    private static String mName;
    /** The day of the event details shown last, reopened when the schedule comes back. */
    private static Day sBackFromEventDetailsDay;

    /**
     * Supplied through setScheduleContext; null means no category filter, and the reset link sets
     * it back to null.
     */
    private ScheduleContext mScheduleContext;
    /**
     * Null until build picks a day; tab clicks replace it and it survives later build calls.
     */
    private Long mSelectedDayId;
    private View mLayout;

    /**
     * The day is stored statically, so it reaches whichever ScheduleFragment builds next and is
     * used only once there.
     */
    public static void setBackFromEventDetailsTrue(Day day) {
        sBackFromEventDetailsDay = day;
    }

    public void setScheduleContext(ScheduleContext scheduleContext) {
        mScheduleContext = scheduleContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.schedule_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getLighterBackgroundColor());
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get(LKey.SCHEDULE_NAV_ITEM_TITLE));
        // Without arguments or with ARGS false, the screen shows the menu button.
        if (getArguments() != null && getArguments().getBoolean(ARGS)) {
            enableBackButton();
        } else {
            enableMenuButton();
        }
        build();
    }

    /** The day tabs, the filter reset and the selected day's blocks. */
    private void build() {
        List<Day> days = mDaoSession.getDayDao().queryBuilder()
                .where(DayDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()))
                .orderAsc(DayDao.Properties.Day_date).list();
        // Consumed and cleared at once, so later starts keep the user's own tab choice instead of
        // jumping back.
        if (sBackFromEventDetailsDay != null) {
            mSelectedDayId = sBackFromEventDetailsDay.getId();
            sBackFromEventDetailsDay = null;
        }
        // The default is the first day, replaced by a day whose date string equals today's in
        // Format.DAY_FORMAT; if several match, the last one wins. With days for the 3rd, 4th and
        // 5th and today the 4th, the 4th opens; on any other date the 3rd does.
        if (mSelectedDayId == null && !days.isEmpty()) {
            mSelectedDayId = days.get(0).getId();
            String today = Format.DAY_FORMAT.format(new Date());
            for (Day day : days) {
                if (today.equals(day.getDay_date())) {
                    mSelectedDayId = day.getId();
                }
            }
        }

        LinearLayout dayContainer = (LinearLayout) mLayout.findViewById(R.id.dayContainer);
        // build runs on every start and every tab click, so old tabs are removed first or they
        // would pile up.
        dayContainer.removeAllViews();
        for (final Day day : days) {
            MeaRegularTextView tab = (MeaRegularTextView) getLayoutInflater().inflate(R.layout.item_schedule_day, dayContainer, false);
            tab.setText(Format.convert(day.getDay_date(), null, true, false, false));
            // A null mSelectedDayId (no days) leaves every tab unselected.
            boolean selected = day.getId().equals(mSelectedDayId);
            tab.setTextColor(selected ? mColors.getCorporateContrastColor() : mColors.getFontColor());
            tab.setBackgroundColor(selected ? mColors.getCorporateBackgroundColor() : mColors.getBackgroundColor());
            tab.setOnClickListener(v -> {
                mSelectedDayId = day.getId();
                build();
            });
            dayContainer.addView(tab);
        }

        MeaRegularTextView resetFilter = (MeaRegularTextView) mLayout.findViewById(R.id.resetFilter);
        // The reset link appears only while a context exists and its filter is on, since
        // getCategoryIds returns null when unfiltered.
        if (mScheduleContext != null && mScheduleContext.getCategoryIds() != null) {
            resetFilter.setText(L.get(LKey.SCHEDULE_LBL_RESET_FILTER));
            resetFilter.setTextColor(mColors.getCorporateLinkColor());
            resetFilter.setVisibility(View.VISIBLE);
            resetFilter.setOnClickListener(v -> {
                // Dropping the whole context, not just its ids, makes showBlocks ask for blocks
                // with no category list.
                mScheduleContext = null;
                build();
            });
        } else {
            resetFilter.setVisibility(View.GONE);
        }

        showBlocks();
    }

    private void showBlocks() {
        LinearLayout blockContainer = (LinearLayout) mLayout.findViewById(R.id.blockContainer);
        MeaRegularTextView noMatch = (MeaRegularTextView) mLayout.findViewById(R.id.noMatch);
        blockContainer.removeAllViews();
        // With no selected day, which happens only when the convention has no days, the list is
        // empty and the no-match label shows.
        List<Block> blocks = mSelectedDayId == null ? Collections.<Block>emptyList()
                : BlockQueries.getInstance().getBlocksForDay(mSelectedDayId, mScheduleContext == null ? null : mScheduleContext.getCategoryIds());
        noMatch.setText(L.get(LKey.SCHEDULE_LBL_NO_MATCH));
        noMatch.setVisibility(blocks.isEmpty() ? View.VISIBLE : View.GONE);
        for (final Block block : blocks) {
            View row = getLayoutInflater().inflate(R.layout.item_schedule_block, blockContainer, false);
            MeaRegularTextView time = (MeaRegularTextView) row.findViewById(R.id.blockTime);
            MeaRegularTextView name = (MeaRegularTextView) row.findViewById(R.id.blockName);
            MeaRegularTextView room = (MeaRegularTextView) row.findViewById(R.id.blockRoom);
            // A block with an end shows "start - end", and one without an end shows only its start
            // time.
            String period = Format.convert(block.getStart(), Format.eDateTimeFormats.time);
            if (Utils.hasContent(block.getEnd())) {
                period += " - " + Format.convert(block.getEnd(), Format.eDateTimeFormats.time);
            }
            time.setText(period);
            time.setTextColor(mColors.getLighterFontColor());
            name.setText(block.getEvent().getName());
            name.setTypeface(TypeFaces.mBold);
            name.setTextColor(mColors.getFontColor());
            room.setText(block.getRoom());
            room.setTextColor(mColors.getLighterFontColor());
            // Blocks in the user's planner get the corporate background at 15% alpha; other rows
            // keep the layout's background.
            if (block.getInPlaner()) {
                row.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
            }
            row.setOnClickListener(v -> mViewController.changeFragment(new EventDetailsFragment(block.getEvent_id(), block.getId()), true, true));
            blockContainer.addView(row);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
