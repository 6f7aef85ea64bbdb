/*
 * Builds a dashboard tile that shows the votings (surveys) open to the user and opens the chosen
 * one when the tile is tapped. generateVotingTile parses the item's JSON into the shared
 * DashboardData singleton and runs a raw SQL join over surveys, event links, events, blocks and
 * block user groups. It filters the rows by time window and block presence into a list of
 * EventsHaveVotings entries. With no entries a placeholder is shown and with one the first entry
 * is bound statically. With two or more, rotate-out and rotate-in animations, delayed Handler
 * posts and a swipe listener move a shared index through the list. Subclasses supply
 * inflateLayout, which every constructor calls and which must provide the views looked up by id.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.DashboardData;
import net.caldetra.mea.database.customQueries.DashboardQueries;
import net.caldetra.mea.database.customQueries.UserQueries;
import net.caldetra.mea.helper.SurveyHelper;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.EventsHaveVotingsDao;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.greenDao.SurveyDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.MeaGlide;
import net.caldetra.mea.util.TypeFaces;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaCardView;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;
import net.caldetra.mea.view.fragments.SurveyFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract so that a subclass decides the layout through inflateLayout, while querying, binding
 * and animation stay here. The swipe coordinates, the two carousel indices and the stop flag are
 * instance fields rather than locals because the anonymous listeners created in generateVotingTile
 * share them and read them long after the method has returned.
 */
public abstract class VotingTile extends RelativeLayout {

    /**
     * Log tag for the swipe-direction debug messages written by the touch listeners.
     */
    private static final String TAG = "VotingTile";
    private Context mContext;
    private Activity mActivity;

    /**
     * Plain stored value exposed through setCounter and getCounter; generateVotingTile neither
     * reads nor changes it.
     */
    private int mCounter;

    /**
     * Process-wide singleton. generateVotingTile overwrites its data with each item's JSON and
     * reads every setting back at once, so those reads must stay directly after setData and before
     * any other tile loads its own item.
     */
    private DashboardData mDashboardData;

    /**
     * Protected so subclasses can reach the preferences too. Here it supplies the current
     * convention id, which is spliced into both SQL queries and into the question-count query.
     */
    protected GlobalPreferences mGlobalPreferences;
    /**
     * Used only by goToSurvey to swap in the survey fragment once the survey is confirmed
     * available.
     */
    private ViewController mViewController;
    private DashboardQueries mDashboardQueries;
    /**
     * Supplies the font color for the title and body text of whichever entry is shown.
     */
    private MeaColor mColors;

    /**
     * Horizontal touch positions in view pixels, shared by the touch listeners of both modes. An
     * upX of 0 doubles as "finger not lifted yet", which the swipe test depends on.
     */
    float downX = 0;
    float upX = 0;
    /**
     * Index of the entry shown in multiselect mode. updateCounter and the wrap-around decrement
     * keep it within 0 to size minus 1, and every click listener reads it at tap time to choose
     * the survey to open.
     */
    int votingCounterMultiselect = 0;
    /**
     * Index of the entry shown in current mode. It follows the same range rule as the multiselect
     * index and is reset to 0 each time generateVotingTile builds a current-mode list.
     */
    int votingCounterCurrent = 0;
    /**
     * Set true by any ACTION_MOVE on the tile. While true, the automatic advance scheduled at the
     * end of rotateIn is skipped. Only the delayed restart queued after a swipe sets it back to
     * false.
     */
    boolean stopAnimation = false;

    /**
     * Each of the four constructors assigns the same singletons and then calls inflateLayout last,
     * so the abstract hook can already use them. This call runs inside the superclass constructor,
     * so a subclass's inflateLayout executes before that subclass's own field initializers have
     * run.
     */
    public VotingTile(Context context) {
        super(context);
        mDashboardData = DashboardData.getInstance();
        mViewController = ViewController.getInstance();
        mDashboardQueries = DashboardQueries.getInstance();
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mContext = context;
        // The activity is captured once, at construction. Animation loading, resource lookups,
        // tablet detection and image loading all use this captured activity, not whichever
        // activity is current later.
        mActivity = Controller.getInstance().getCurrentActivity();
        inflateLayout();
    }

    /**
     * Constructor used when the view is inflated from XML; apart from the super call, its setup is
     * the same as the one-argument form.
     */
    public VotingTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDashboardData = DashboardData.getInstance();
        mViewController = ViewController.getInstance();
        mDashboardQueries = DashboardQueries.getInstance();
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mContext = context;
        mActivity = Controller.getInstance().getCurrentActivity();
        inflateLayout();
    }

    /**
     * Adds a default style attribute; otherwise the same setup as the other constructors.
     */
    public VotingTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDashboardData = DashboardData.getInstance();
        mViewController = ViewController.getInstance();
        mDashboardQueries = DashboardQueries.getInstance();
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mContext = context;
        mActivity = Controller.getInstance().getCurrentActivity();
        inflateLayout();
    }

    /**
     * The four-argument RelativeLayout constructor with a default style resource exists only from
     * API 21 on, so this form can only be used on such devices.
     */
    public VotingTile(Context context, AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mDashboardData = DashboardData.getInstance();
        mViewController = ViewController.getInstance();
        mDashboardQueries = DashboardQueries.getInstance();
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mContext = context;
        mActivity = Controller.getInstance().getCurrentActivity();
        inflateLayout();
    }

    /**
     * Stores the value as given, with no range check.
     */
    public void setCounter(int counter){
        this.mCounter = counter;
    }

    public int getCounter(){
        return this.mCounter;
    }

    /**
     * Must inflate or attach a layout containing every id this class looks up: votingTitle,
     * votingCounter, contentContainerLayout as a MeaCardView, votingTileIcon, votingTitleText,
     * votingEventTitle, votingButtonLabel, votingTilePlaceHolderLayout, noSurvey and
     * votingTilePlaceHolderIcon. A missing id yields a null view that is then dereferenced.
     */
    public abstract void inflateLayout();

    /**
     * Builds the whole tile for one dashboard item. It loads the JSON settings, styles the title
     * and counter, and picks a query by mode. It then turns cursor rows into entries and either
     * shows the placeholder or binds the first entry, starting the carousel when there are at
     * least two. A repeated call creates new lists, listeners and handlers and resets the index to
     * 0; animations and delayed runnables posted by an earlier call are not cancelled here.
     */
    public void generateVotingTile(final DashboardItems dashboardItem) {
        // Taken once, so every row's time window is compared against the same instant, in epoch
        // milliseconds.
        final Date currentDate = new Date(System.currentTimeMillis());
        try {
            // A JSONException anywhere inside this try block jumps to the catch at the end, and
            // views styled before that point keep what they were given.
            JSONObject json = new JSONObject(dashboardItem.getData());
            // setData must run before the getters below, which read from the data just stored in
            // the shared singleton.
            mDashboardData.setData(json);

            String title = mDashboardData.getTitle();
            int titleColor = mDashboardData.getTextColor();
            int backgroundColor = mDashboardData.getBackgroundColor();
            // Delay in milliseconds passed to postDelayed between carousel steps. It is final
            // because the animation callbacks capture it.
            final int duration = mDashboardData.getDuration();

            final String buttonTitle = mDashboardData.getButtonTitle();
            String mode = mDashboardData.getMode();
            // Survey ids used only in multiselect mode. When it is null, multiselect skips the
            // query and, with an empty list, shows the placeholder.
            JSONArray votingIds = mDashboardData.getVotings();

            this.setBackgroundColor(backgroundColor);

            // Title
            MeaRegularTextView tileTitle = (MeaRegularTextView) this.findViewById(R.id.votingTitle);
            // The empty string and the literal text "null" both count as no title. The title is
            // then hidden with INVISIBLE, not GONE, so its space in the layout stays reserved.
            if (!title.isEmpty() && !title.equals("null")) {
                tileTitle.setText(title);
                tileTitle.setTextColor(titleColor);

                Drawable bgDrawable = tileTitle.getBackground();
                // SRC_ATOP paints the tile color over the title's background drawable, so the
                // label area matches the tile while the text keeps titleColor.
                bgDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

                tileTitle.setVisibility(VISIBLE);
            } else {
                tileTitle.setVisibility(INVISIBLE);
            }

            // Voting Counter
            final MeaRegularTextView votingCounterTextView = (MeaRegularTextView) this.findViewById(R.id.votingCounter);
            // Starts blank but visible. It only gets "1 of N" text later, once at least two
            // entries are found.
            votingCounterTextView.setText("");
            votingCounterTextView.setTextColor(titleColor);
            votingCounterTextView.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            votingCounterTextView.setVisibility(VISIBLE);

            // Only the exact string "multiselect" selects the id-restricted query. Every other
            // mode value, including an unknown one, falls through to current mode.
            if (mode.equals("multiselect")) {
                /**
                 * MULTISELECT MODE
                 */
                final List<EventsHaveVotings> mEventsHaveVotingsListMultiselect = new ArrayList<>();
                mEventsHaveVotingsListMultiselect.clear();
                votingCounterMultiselect = 0;

                DaoSession mDaoSession = DatabaseController.getDaoSession();

                if (votingIds != null) {
                    // The user's group ids fill the IN clause that admits blocks restricted to
                    // those groups. With no groups a single 0 is added, so the SQL never contains
                    // an empty IN list.
                    List<Long> userIds = UserQueries.getInstance().getUserGroupsLong();
                    StringBuilder userIdBuilder = new StringBuilder();
                    if (userIds.size() == 0) {
                        userIds.add(0L);
                    }
                    // Joins the ids with commas and no trailing comma: groups 4, 9 and 12 give
                    // "4,9,12".
                    for (int userIdValue = 0; userIdValue < userIds.size(); userIdValue++) {
                        userIdBuilder.append(userIds.get(userIdValue));

                        if (userIdValue < userIds.size() - 1) {
                            userIdBuilder.append(",");
                        }
                    }

                    List<Long> votingIdList = new ArrayList<>();
                    if (votingIds != null) {
                        for (int votingIdIndex = 0; votingIdIndex < votingIds.length(); votingIdIndex++) {
                            // Each JSON element is converted through its string form, so both
                            // numbers and numeric strings parse. A non-numeric element throws
                            // NumberFormatException, which is not a JSONException.
                            votingIdList.add(Long.parseLong(votingIds.get(votingIdIndex).toString()));
                        }
                    }
                    StringBuilder votingIdBuilder = new StringBuilder();
                    // An empty id array becomes the single id 0, so the IN list stays valid; the
                    // query then matches only a survey whose id is 0, if one exists.
                    if (votingIdList.size() == 0) {
                        votingIdList.add(0L);
                    }
                    for (int votingIdValue = 0; votingIdValue < votingIdList.size(); votingIdValue++) {
                        votingIdBuilder.append(votingIdList.get(votingIdValue));

                        if (votingIdValue < votingIdList.size() - 1) {
                            votingIdBuilder.append(",");
                        }
                    }

                    // The left joins go from survey to event link to event to block to block
                    // group, so a survey without links still yields one row with NULL link
                    // columns. The WHERE keeps surveys among the chosen ids and in the current
                    // convention that are unsent or have unlimited participation. A row also needs
                    // a joined block open to everyone or to one of the user's groups, or no link
                    // at all. Grouping by survey id and link id collapses each link's several
                    // block rows into one, and results are ordered by survey id.
                    String rawQuery = " SELECT * FROM " + "surveys"
                            + " LEFT OUTER JOIN " + "events_have_votings"
                            + " ON " + "surveys" + "." + SurveyDao.Properties.Id.columnName
                            + " = " + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.SurveyId.columnName + ""
                            + " LEFT OUTER JOIN " + "events"
                            + " ON " + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Event_id.columnName
                            + " = " + "events" + "." + EventDao.Properties.Id.columnName + ""
                            + " LEFT OUTER JOIN " + "blocks"
                            + " ON " + "events" + "." + EventDao.Properties.Id.columnName
                            + " = " + "blocks" + "." + BlockDao.Properties.Event_id.columnName + ""
                            + " LEFT OUTER JOIN " + "Block_have_UserGroup"
                            + " ON " + "blocks" + "." + BlockDao.Properties.Id.columnName
                            + " = " + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.Block_id.columnName + ""
                            + " WHERE (" + "surveys" + "." + SurveyDao.Properties.Id.columnName
                            + " IN (" + votingIdBuilder.toString() + ")"
                            + " AND (" + "surveys" + "." + SurveyDao.Properties.Send.columnName + " = 0 OR " + "surveys" + "." + SurveyDao.Properties.Participation.columnName + " = '" + "unlimited" + "' )"
                            + " AND (" + "surveys" + "." + SurveyDao.Properties.Convention_id.columnName + " = " + mGlobalPreferences.getCurrentConventionString() + ")"
                            + " AND ((" + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL"
                            + " OR " + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + userIdBuilder.toString() + "))"
                            + " OR (" + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Id.columnName + " IS NULL ))) GROUP BY " + "surveys" + "." + SurveyDao.Properties.Id.columnName + "," + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Id.columnName
                            + " ORDER BY " + "surveys" + "." + SurveyDao.Properties.Id.columnName + " ASC";

                    // Columns are read by position, so the code depends on the column order
                    // produced by SELECT * over the joined tables. Column 0 is used as the survey
                    // id and 1 as the voting name, 2 and 3 as start and end times, and 7 as the
                    // key for loading the link entry.
                    Cursor cursor = mDaoSession.getDatabase().rawQuery(rawQuery, null);

                    // Rows are visited only when the cursor has at least one; an empty result
                    // leaves the list empty, which leads to the placeholder branch.
                    if (cursor.moveToFirst()) {
                        mEventsHaveVotingsListMultiselect.clear();
                        do {
                            String survey_time_start = cursor.getString(2);
                            String survey_time_end = cursor.getString(3);

                            // A null bound is open-ended. With start 1000, end 5000 and now 3000
                            // the row is kept; at now 6000 it is skipped. Both bounds are parsed
                            // as Long and compared with currentDate in epoch milliseconds.
                            if ((survey_time_start == null || Long.parseLong(survey_time_start) <= currentDate.getTime()) && (survey_time_end == null || Long.parseLong(survey_time_end) >= currentDate.getTime())) {
                                // loadDeep loads the link together with its related entities,
                                // which the event and block checks and the later display code
                                // read.
                                EventsHaveVotings eventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().loadDeep(cursor.getLong(7));
                                if(eventsHaveVotings != null) {
                                    // A loaded link is kept when its event has at least one block,
                                    // or when it has no event at all. A link whose event exists
                                    // but has an empty block list is dropped.
                                    if ((eventsHaveVotings != null && eventsHaveVotings.getEvent() != null && eventsHaveVotings.getEvent().getBlockList() != null && !eventsHaveVotings.getEvent().getBlockList().isEmpty())
                                            || (eventsHaveVotings != null && eventsHaveVotings.getEvent() == null)) {
                                        mEventsHaveVotingsListMultiselect.add(eventsHaveVotings);
                                    }
                                }else{
                                    // No link entry loaded for that key, so an entry is assembled
                                    // from the survey row itself. It gets the survey, the name
                                    // from column 1 and the survey id, and event id -999 marks it
                                    // as having no event for the display code.
                                    eventsHaveVotings = new EventsHaveVotings();
                                    eventsHaveVotings.setSurvey(mDaoSession.getSurveyDao().loadDeep(cursor.getLong(0)));
                                    eventsHaveVotings.setEvent_voting_name(cursor.getString(1));
                                    eventsHaveVotings.setSurveyId(cursor.getLong(0));
                                    eventsHaveVotings.setEvent_id(-999L);
                                    mEventsHaveVotingsListMultiselect.add(eventsHaveVotings);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // The content card that every animation below runs on and that the placeholder
                // branch hides.
                final MeaCardView contentContainerLayout = (MeaCardView) findViewById(R.id.contentContainerLayout);
                // Below API 21 the card gets its elevation margins from the two pre-Lollipop
                // dimens. Any failure is only printed, so the rest of the tile still renders.
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        contentContainerLayout.setPreLollipopElevation(R.dimen.FlipLayoutVerticalMarginPreLollipop, R.dimen.FlipLayoutHorizontalMarginPreLollipop, MeaCardView.eMarginSets.all);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // From here the first entry, at index 0, is bound; that is what the tile shows
                // before any carousel step.
                if (mEventsHaveVotingsListMultiselect.size() > 0) {
                    // Icon
                    final ImageView tileIcon = (ImageView) findViewById(R.id.votingTileIcon);
                    tileIcon.setVisibility(VISIBLE);
                    // The icon takes the tile's background color as its tint.
                    tileIcon.setColorFilter(backgroundColor);

                    // The loaded model is the literal text "null", not an image address. What ends
                    // up on screen is the icon_voting placeholder drawable.
                    MeaGlide.with(mActivity)
                            .load("null")
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.icon_voting))
                            .into(tileIcon);

                    // Title
                    final MeaRegularTextView tileContentTextView = (MeaRegularTextView) findViewById(R.id.votingTitleText);
                    // Only the first entry's name is bound here. A null or empty name hides the
                    // title view with GONE.
                    String votingName = mEventsHaveVotingsListMultiselect.get(0).getEvent_voting_name();
                    if (votingName != null && !votingName.isEmpty()) {
                        tileContentTextView.setTypeface(TypeFaces.mBold);
                        tileContentTextView.setText(votingName);
                        tileContentTextView.setTextColor(mColors.getFontColor());
                        tileContentTextView.setVisibility(VISIBLE);
                    } else {
                        tileContentTextView.setVisibility(GONE);
                    }

                    // Text
                    final MeaRegularTextView tileContentTextViewText = (MeaRegularTextView) findViewById(R.id.votingEventTitle);
                    String votingEventName = null;
                    // Entries marked -999 and linked entries whose event is not stored have no
                    // event, so the body shows the survey's question count instead of an event name.
                    if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListMultiselect.get(0).getEvent_id()) && mEventsHaveVotingsListMultiselect.get(0).getEvent() != null && mEventsHaveVotingsListMultiselect.get(0).getEvent().getName() != null) {
                        votingEventName = mEventsHaveVotingsListMultiselect.get(0).getEvent().getName();
                    } else {
                        votingEventName = getQuestionString(countQuestion(mDaoSession, mEventsHaveVotingsListMultiselect.get(0).getSurvey()));
                    }
                    // A null or empty body text hides the body view with GONE instead of leaving
                    // an empty line.
                    if (votingEventName != null && !votingEventName.isEmpty()) {
                        tileContentTextViewText.setText(votingEventName);
                        tileContentTextViewText.setTextColor(mColors.getFontColor());
                        tileContentTextViewText.setVisibility(VISIBLE);

                        // Posted so it runs after layout, when the title's getLineCount reflects
                        // its wrapped text. A two-line title limits the body to two lines on
                        // tablets and one line on phones, ellipsized at the end. Any other title
                        // line count allows two body lines.
                        tileContentTextViewText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tileContentTextView.getLineCount() == 2) {
                                    if (Utils.isTablet(mActivity)) {
                                        tileContentTextViewText.setMaxLines(2);
                                        tileContentTextViewText.setEllipsize(TextUtils.TruncateAt.END);
                                    } else {
                                        tileContentTextViewText.setMaxLines(1);
                                        tileContentTextViewText.setEllipsize(TextUtils.TruncateAt.END);
                                    }
                                } else {
                                    tileContentTextViewText.setMaxLines(2);
                                }
                            }
                        });

                    } else {
                        tileContentTextViewText.setVisibility(GONE);
                    }

                    // Label
                    MeaRegularTextView tileButtonLabel = (MeaRegularTextView) findViewById(R.id.votingButtonLabel);
                    // A null or empty button title hides the label completely.
                    if (buttonTitle != null && !buttonTitle.isEmpty()) {
                        tileButtonLabel.setTypeface(TypeFaces.mBold);
                        tileButtonLabel.setText(buttonTitle);
                        // The label is drawn in the tile background color rather than titleColor.
                        tileButtonLabel.setTextColor(backgroundColor);
                        tileButtonLabel.setVisibility(VISIBLE);

                        // Below API 21 only the bottom margin is replaced with the pre-Lollipop
                        // dimen; left, top and right keep their current values. Any failure, such
                        // as params that are not margin params, is only printed.
                        if(Build.VERSION.SDK_INT < 21){
                            try {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tileButtonLabel.getLayoutParams();
                                params.setMargins(params.leftMargin,
                                        params.topMargin,
                                        params.rightMargin,
                                        (int) mActivity.getResources().getDimension(R.dimen.dashboard_voting_button_margin_bottom_pre_lollipop));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        tileButtonLabel.setVisibility(GONE);
                    }

                    // Counter
                    if (mEventsHaveVotingsListMultiselect.size() > 1) {
                        // With 3 entries the counter reads "1 of 3", where "of" is the localized
                        // DASHBOARD_LBL_OF text. A single entry shows no counter.
                        votingCounterTextView.setText("1 " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListMultiselect.size());
                    } else {
                        votingCounterTextView.setText("");
                    }

                    // The index is read at click time, not captured, so this one listener opens
                    // whichever entry the carousel shows when the tile is tapped.
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToSurvey(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurveyId());
                        }
                    });

                    // Only two or more entries start the carousel. A single entry stays static
                    // with its click listener and no touch listener.
                    if (mEventsHaveVotingsListMultiselect.size() > 1) {

                        // Handler for the restarts that follow a swipe, bound to the looper of the
                        // thread running this method. Its queue is cleared before each new restart
                        // is posted, so repeated swipes do not stack restarts.
                        final Handler handlerAnimation = new Handler();
                        // These two instances form the automatic cycle: rotateIn shows an entry
                        // and schedules rotateOut, and rotateOut advances the index and starts
                        // rotateIn again.
                        final Animation rotateIn = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);
                        final Animation rotateOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);

                        final View.OnTouchListener onTouchListener = new OnTouchListener() {
                            public boolean onTouch(View view, MotionEvent event) {
                                // Stops enclosing parents from intercepting the gesture, so
                                // horizontal swipes keep reaching this listener instead of, for
                                // example, a scrolling container.
                                view.getParent().requestDisallowInterceptTouchEvent(true);

                                switch (event.getAction()) {

                                    case MotionEvent.ACTION_DOWN:
                                        downX = event.getX();
                                        upX = 0;
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        upX = event.getX();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // Any movement cancels the automatic advance that rotateIn
                                        // schedules next. A plain tap without movement does not.
                                        stopAnimation = true;
                                        break;
                                    default:
                                        break;
                                }

                                // A swipe is a horizontal travel of more than 80 px between down
                                // and up. down 300, up 200 gives 100, which means right-to-left
                                // (next). down 100, up 250 gives -150, which means left-to-right
                                // (previous). upX == 0 is read as "not yet released", because both
                                // a touch-down and each swipe reset it to 0. A release at
                                // exactly x = 0 is therefore ignored.
                                if (downX - upX > 80 && upX != 0) {

                                    Log.d(TAG, "rightToLeft");

                                    // right to left animation in
                                    final Animation slideInFromRight = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);
                                    // The repeat mode only has an effect if the loaded animation's
                                    // repeat count is nonzero.
                                    slideInFromRight.setRepeatMode(Animation.REVERSE);

                                    // right to left animation out
                                    Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);
                                    fadeOut.setRepeatMode(Animation.REVERSE);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // The index advances when the out animation starts, so
                                            // the in animation's start callback already sees the
                                            // next entry.
                                            votingCounterMultiselect = updateCounter(mEventsHaveVotingsListMultiselect, votingCounterMultiselect);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Chains the swipe's in animation to the end of its
                                            // out animation.
                                            contentContainerLayout.startAnimation(slideInFromRight);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    slideInFromRight.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Check if this is a voting or a event
                                            if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_id()) && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent() != null && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName() != null) {
                                                tileContentTextViewText.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName());
                                            } else {
                                                int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurvey());
                                                tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                            }
                                            // The counter shows a 1-based position: index 2 of 5
                                            // entries reads "3 of 5".
                                            votingCounterTextView.setText((votingCounterMultiselect + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListMultiselect.size());
                                            tileContentTextView.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_voting_name());

                                            // Posted so the icon margin is computed from the line
                                            // counts after the new texts have been laid out.
                                            tileContentTextView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // A fresh click listener is set after the swipe
                                            // sequence, because a cycle animation may have cleared
                                            // it in the meantime. It reads the shared index at tap
                                            // time.
                                            setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    goToSurvey(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurveyId());
                                                }
                                            });
                                            // Both coordinates return to 0, the same state as
                                            // before the first touch, so the finished swipe is not
                                            // detected again.
                                            upX = 0;
                                            downX = 0;

                                            // Drops any restart still queued on this handler from
                                            // an earlier swipe, so only the latest swipe's restart
                                            // fires after duration milliseconds. That restart also
                                            // clears stopAnimation, so the automatic cycle resumes
                                            // from rotateOut.
                                            handlerAnimation.removeCallbacksAndMessages(null);
                                            handlerAnimation.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    contentContainerLayout.startAnimation(rotateOut);
                                                    stopAnimation = false;
                                                }
                                            }, duration);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    // ready for trigger the animation
                                    contentContainerLayout.startAnimation(fadeOut);
                                    // Returning true consumes the event, so the finger lift that
                                    // completed a swipe does not also produce a click.
                                    return true;
                                } else if (downX - upX < -80 && upX != 0) {

                                    Log.d(TAG, "leftToRight");

                                    // left to right animation in
                                    final Animation slideInFromLeft = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);

                                    // left to right animation out
                                    Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Going back from index 0 wraps to the last entry:
                                            // with 4 entries, repeated back swipes go 0, 3, 2, 1.
                                            if (votingCounterMultiselect == 0) {
                                                votingCounterMultiselect = mEventsHaveVotingsListMultiselect.size() - 1;
                                            } else {
                                                votingCounterMultiselect--;
                                            }
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            contentContainerLayout.startAnimation(slideInFromLeft);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    slideInFromLeft.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Check if this is a voting or a event
                                            if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_id()) && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent() != null && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName() != null) {
                                                tileContentTextViewText.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName());
                                            } else {
                                                int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurvey());
                                                tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                            }
                                            votingCounterTextView.setText((votingCounterMultiselect + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListMultiselect.size());
                                            tileContentTextView.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_voting_name());

                                            tileContentTextView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    goToSurvey(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurveyId());
                                                }
                                            });
                                            upX = 0;
                                            downX = 0;

                                            handlerAnimation.removeCallbacksAndMessages(null);
                                            handlerAnimation.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    contentContainerLayout.startAnimation(rotateOut);
                                                    stopAnimation = false;
                                                }
                                            }, duration);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    // ready for trigger the animation
                                    contentContainerLayout.startAnimation(fadeOut);
                                    return true;
                                }
                                // Returning false leaves the event to the view's own handling,
                                // which is where a tap turns into a click.
                                return false;
                            }
                        };

                        // rotate in animation
                        rotateIn.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Both listeners are removed for the whole rotation, so taps and
                                // swipes cannot open an entry mid-turn or start an overlapping
                                // animation.
                                setOnClickListener(null);
                                setOnTouchListener(null);
                                tileContentTextView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Repositions the icon for the entry that is rotating in,
                                        // once its texts have been laid out.
                                        tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                    }
                                });
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goToSurvey(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurveyId());
                                    }
                                });
                                // Taps and swipes come back only after the entry has fully rotated
                                // in.
                                setOnTouchListener(onTouchListener);

                                // Do a Handler for wait some seconds
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!stopAnimation) {
                                            contentContainerLayout.startAnimation(rotateOut);
                                        }
                                    }
                                }, duration);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // rotate out animation
                        rotateOut.setAnimationListener(new Animation.AnimationListener() {

                            // The same listener lockout as at rotateIn's start, so the card cannot
                            // be tapped or swiped while it turns away.
                            @Override
                            public void onAnimationStart(Animation animation) {
                                setOnClickListener(null);
                                setOnTouchListener(null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Advances with wrap-around, rewrites body, counter and title
                                // while the card is turned out, then starts rotateIn to show the
                                // new entry, which closes the cycle.
                                votingCounterMultiselect = updateCounter(mEventsHaveVotingsListMultiselect, votingCounterMultiselect);

                                if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_id()) && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent() != null && mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName() != null) {
                                    tileContentTextViewText.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent().getName());
                                } else {
                                    int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getSurvey());
                                    tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                }
                                votingCounterTextView.setText((votingCounterMultiselect + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListMultiselect.size());
                                tileContentTextView.setText(mEventsHaveVotingsListMultiselect.get(votingCounterMultiselect).getEvent_voting_name());

                                contentContainerLayout.startAnimation(rotateIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // ready for trigger the animation
                        contentContainerLayout.startAnimation(rotateIn);
                        setOnTouchListener(onTouchListener);
                    }
                } else {
                    // No entry passed the filters, so the placeholder layout replaces the content
                    // card.
                    this.findViewById(R.id.votingTilePlaceHolderLayout).setVisibility(VISIBLE);
                    this.findViewById(R.id.contentContainerLayout).setVisibility(GONE);

                    MeaRegularTextView noSurveyAvailableText = (MeaRegularTextView)
                            this.findViewById(R.id.noSurvey);
                    String noVotings = L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE);
                    // A missing or empty localized "no voting" text hides the message instead of
                    // showing a blank line.
                    if (noVotings != null && !noVotings.isEmpty()) {
                        noSurveyAvailableText.setText(noVotings);
                        noSurveyAvailableText.setTextColor(titleColor);
                        noSurveyAvailableText.setVisibility(VISIBLE);
                        noSurveyAvailableText.setGravity(Gravity.CENTER);
                        noSurveyAvailableText.setTypeface(TypeFaces.mItalic);
                    } else {
                        noSurveyAvailableText.setVisibility(GONE);
                    }

                    // Darkens the tile color for the placeholder background by scaling the HSV
                    // value by 0.8, with hue and saturation unchanged: pure red #FF0000 has value
                    // 1.0 and becomes value 0.8, which is #CC0000.
                    float[] hsv = new float[3];
                    Color.colorToHSV(backgroundColor, hsv);
                    hsv[2] *= 0.8f; // value component
                    int phBgColor = Color.HSVToColor(hsv);

                    this.findViewById(R.id.votingTilePlaceHolderLayout).getBackground().setColorFilter(phBgColor, PorterDuff.Mode.SRC_ATOP);

                    ImageView tileLogo = (ImageView) this.findViewById(R.id.votingTilePlaceHolderIcon);
                    tileLogo.setVisibility(VISIBLE);
                    tileLogo.setColorFilter(backgroundColor);

                    // As with the voting icon, the model is the literal text "null", so the
                    // barchart placeholder drawable is what shows.
                    MeaGlide.with(mActivity)
                            .load("null")
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.barchart))
                            .into(tileLogo);
                }
            } else {
                /**
                 * DEFAULT (CURRENT) MODE
                 */

                final List<EventsHaveVotings> mEventsHaveVotingsListCurrent = new ArrayList<>();
                // Builds the list the same way as multiselect, but over every open survey of the
                // convention, with no id restriction and no null check on the voting ids.
                mEventsHaveVotingsListCurrent.clear();
                votingCounterCurrent = 0;

                final DaoSession mDaoSession = DatabaseController.getDaoSession();

                // The user-group IN list is built with the same rule as in multiselect, a lone 0
                // when the user has no groups.
                List<Long> userIds = UserQueries.getInstance().getUserGroupsLong();
                StringBuilder userIdBuilder = new StringBuilder();
                if (userIds.size() == 0) {
                    userIds.add(0L);
                }
                for (int j = 0; j < userIds.size(); j++) {
                    userIdBuilder.append(userIds.get(j));

                    if (j < userIds.size() - 1) {
                        userIdBuilder.append(",");
                    }
                }

                // Same joins, filters, grouping and ordering as the multiselect query, minus the
                // survey id restriction, so any survey of the current convention that passes the
                // filters can appear.
                String rawQuery = " SELECT DISTINCT * FROM " + "surveys"
                        + " LEFT OUTER JOIN " + "events_have_votings"
                        + " ON " + "surveys" + "." + SurveyDao.Properties.Id.columnName
                        + " = " + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.SurveyId.columnName + ""
                        + " LEFT OUTER JOIN " + "events"
                        + " ON " + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Event_id.columnName
                        + " = " + "events" + "." + EventDao.Properties.Id.columnName + ""
                        + " LEFT OUTER JOIN " + "blocks"
                        + " ON " + "events" + "." + EventDao.Properties.Id.columnName
                        + " = " + "blocks" + "." + BlockDao.Properties.Event_id.columnName + ""
                        + " LEFT OUTER JOIN " + "Block_have_UserGroup"
                        + " ON " + "blocks" + "." + BlockDao.Properties.Id.columnName
                        + " = " + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.Block_id.columnName + ""
                        + " WHERE ((" + "surveys" + "." + SurveyDao.Properties.Send.columnName + " = 0 OR " + "surveys" + "." + SurveyDao.Properties.Participation.columnName + " = '" + "unlimited" + "')"
                        + " AND (" + "surveys" + "." + SurveyDao.Properties.Convention_id.columnName + " = " + mGlobalPreferences.getCurrentConventionString() + ")"
                        + " AND ((" + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL"
                        + " OR " + "Block_have_UserGroup" + "." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + userIdBuilder.toString() + "))"
                        + " OR (" + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Id.columnName + " IS NULL ))) GROUP BY " + "surveys" + "." + SurveyDao.Properties.Id.columnName + "," + "events_have_votings" + "." + EventsHaveVotingsDao.Properties.Id.columnName
                        + " ORDER BY " + "surveys" + "." + SurveyDao.Properties.Id.columnName + " ASC";

                // Read with the same positional columns as in multiselect: 0 survey id, 1 name, 2
                // and 3 time bounds, 7 link key.
                Cursor cursor = mDaoSession.getDatabase().rawQuery(rawQuery, null);

                if (cursor.moveToFirst()) {
                    mEventsHaveVotingsListCurrent.clear();
                    do {
                        String survey_time_start = cursor.getString(2);
                        String survey_time_end = cursor.getString(3);

                        // The same open-ended time window test against the single captured
                        // instant.
                        if ((survey_time_start == null || Long.parseLong(survey_time_start) <= currentDate.getTime()) && (survey_time_end == null || Long.parseLong(survey_time_end) >= currentDate.getTime())) {
                            EventsHaveVotings eventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().loadDeep(cursor.getLong(7));
                            if(eventsHaveVotings != null) {
                                if ((eventsHaveVotings != null && eventsHaveVotings.getEvent() != null && eventsHaveVotings.getEvent().getBlockList() != null && !eventsHaveVotings.getEvent().getBlockList().isEmpty())
                                        || (eventsHaveVotings != null && eventsHaveVotings.getEvent() == null)) {
                                    mEventsHaveVotingsListCurrent.add(eventsHaveVotings);
                                }
                            }else{
                                // The same no-link fallback entry, marked with event id -999.
                                eventsHaveVotings = new EventsHaveVotings();
                                eventsHaveVotings.setSurvey(mDaoSession.getSurveyDao().loadDeep(cursor.getLong(0)));
                                eventsHaveVotings.setEvent_voting_name(cursor.getString(1));
                                eventsHaveVotings.setSurveyId(cursor.getLong(0));
                                eventsHaveVotings.setEvent_id(-999L);
                                mEventsHaveVotingsListCurrent.add(eventsHaveVotings);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                final MeaCardView contentContainerLayout = (MeaCardView) findViewById(R.id.contentContainerLayout);
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        contentContainerLayout.setPreLollipopElevation(R.dimen.FlipLayoutVerticalMarginPreLollipop, R.dimen.FlipLayoutHorizontalMarginPreLollipop, MeaCardView.eMarginSets.all);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // From here the first entry is bound; with more than one, the carousel below
                // cycles from it.
                if (mEventsHaveVotingsListCurrent.size() > 0) {
                    // Icon
                    final ImageView tileIcon = (ImageView) findViewById(R.id.votingTileIcon);
                    tileIcon.setVisibility(VISIBLE);
                    tileIcon.setColorFilter(backgroundColor);

                    MeaGlide.with(mActivity)
                            .load("null")
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.icon_voting))
                            .into(tileIcon);

                    // Title
                    final MeaRegularTextView tileContentTextView = (MeaRegularTextView) findViewById(R.id.votingTitleText);
                    String votingName = mEventsHaveVotingsListCurrent.get(0).getEvent_voting_name();
                    if (votingName != null && !votingName.isEmpty()) {
                        tileContentTextView.setTypeface(TypeFaces.mBold);
                        tileContentTextView.setText(votingName);
                        tileContentTextView.setTextColor(mColors.getFontColor());
                        tileContentTextView.setVisibility(VISIBLE);
                    } else {
                        tileContentTextView.setVisibility(GONE);
                    }

                    // Text
                    final MeaRegularTextView tileContentTextViewText = (MeaRegularTextView) findViewById(R.id.votingEventTitle);
                    String votingEventName = null;
                    // The -999 marker, or a missing event, selects the question count over the event name.
                    if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListCurrent.get(0).getEvent_id()) && mEventsHaveVotingsListCurrent.get(0).getEvent() != null && mEventsHaveVotingsListCurrent.get(0).getEvent().getName() != null) {
                        votingEventName = mEventsHaveVotingsListCurrent.get(0).getEvent().getName();
                    } else {
                        votingEventName = getQuestionString(countQuestion(mDaoSession, mEventsHaveVotingsListCurrent.get(0).getSurvey()));
                    }
                    if (votingEventName != null && !votingEventName.isEmpty()) {
                        tileContentTextViewText.setText(votingEventName);
                        tileContentTextViewText.setTextColor(mColors.getFontColor());

                        // After layout, the body is limited to one line on phones and two on
                        // tablets when the title wraps to two lines; otherwise two lines are
                        // allowed.
                        tileContentTextViewText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tileContentTextView.getLineCount() == 2) {
                                    if (Utils.isTablet(mActivity)) {
                                        tileContentTextViewText.setMaxLines(2);
                                        tileContentTextViewText.setEllipsize(TextUtils.TruncateAt.END);
                                    } else {
                                        tileContentTextViewText.setMaxLines(1);
                                        tileContentTextViewText.setEllipsize(TextUtils.TruncateAt.END);
                                    }
                                } else {
                                    tileContentTextViewText.setMaxLines(2);
                                }
                            }
                        });

                        tileContentTextViewText.setVisibility(VISIBLE);
                    } else {
                        tileContentTextViewText.setVisibility(GONE);
                    }

                    // Places the icon for the first entry once the title and body have been laid
                    // out; getMarginTop holds the rule.
                    tileContentTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                        }
                    });

                    // Label
                    MeaRegularTextView tileButtonLabel = (MeaRegularTextView) findViewById(R.id.votingButtonLabel);
                    if (buttonTitle != null && !buttonTitle.isEmpty()) {
                        tileButtonLabel.setTypeface(TypeFaces.mBold);
                        tileButtonLabel.setText(buttonTitle);
                        tileButtonLabel.setTextColor(backgroundColor);
                        tileButtonLabel.setVisibility(VISIBLE);

                        if(Build.VERSION.SDK_INT < 21){
                            try {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tileButtonLabel.getLayoutParams();
                                params.setMargins(params.leftMargin,
                                        params.topMargin,
                                        params.rightMargin,
                                        (int) mActivity.getResources().getDimension(R.dimen.dashboard_voting_button_margin_bottom_pre_lollipop));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        tileButtonLabel.setVisibility(GONE);
                    }

                    // Counter
                    if (mEventsHaveVotingsListCurrent.size() > 1) {
                        votingCounterTextView.setText("1 " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListCurrent.size());
                    } else {
                        votingCounterTextView.setText("");
                    }

                    // Reads votingCounterCurrent at tap time, so it always opens the entry on
                    // screen.
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToSurvey(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurveyId());
                        }
                    });

                    if (mEventsHaveVotingsListCurrent.size() > 1) {

                        final Handler handlerAnimation = new Handler();
                        final Animation rotateIn = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);
                        final Animation rotateOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);

                        // Same swipe handling as the multiselect listener, acting on
                        // votingCounterCurrent and the current-mode list.
                        final View.OnTouchListener onTouchListener = new OnTouchListener() {
                            public boolean onTouch(View view, MotionEvent event) {
                                view.getParent().requestDisallowInterceptTouchEvent(true);

                                switch (event.getAction()) {

                                    case MotionEvent.ACTION_DOWN:
                                        downX = event.getX();
                                        upX = 0;
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        upX = event.getX();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        stopAnimation = true;
                                        break;
                                    default:
                                        break;
                                }

                                if (downX - upX > 80 && upX != 0) {

                                    Log.d(TAG, "rightToLeft");

                                    // right to left animation in
                                    final Animation slideInFromRight = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);
                                    slideInFromRight.setRepeatMode(Animation.REVERSE);

                                    // right to left animation out
                                    Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);
                                    fadeOut.setRepeatMode(Animation.REVERSE);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Advancing at the start of the out animation lets the
                                            // in animation's start callback bind the next entry.
                                            votingCounterCurrent = updateCounter(mEventsHaveVotingsListCurrent, votingCounterCurrent);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            contentContainerLayout.startAnimation(slideInFromRight);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    slideInFromRight.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Check if this is a voting or a event
                                            if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_id()) && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent() != null && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName() != null) {
                                                tileContentTextViewText.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName());
                                            } else {
                                                int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurvey());
                                                tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                            }
                                            votingCounterTextView.setText((votingCounterCurrent + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListCurrent.size());
                                            tileContentTextView.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_voting_name());

                                            tileContentTextView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    goToSurvey(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurveyId());
                                                }
                                            });
                                            upX = 0;
                                            downX = 0;

                                            // Only the latest swipe's restart survives; it turns
                                            // the card out after duration milliseconds and clears
                                            // stopAnimation.
                                            handlerAnimation.removeCallbacksAndMessages(null);
                                            handlerAnimation.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    contentContainerLayout.startAnimation(rotateOut);
                                                    stopAnimation = false;
                                                }
                                            }, duration);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    // ready for trigger the animation
                                    contentContainerLayout.startAnimation(fadeOut);
                                    return true;
                                } else if (downX - upX < -80 && upX != 0) {

                                    Log.d(TAG, "leftToRight");

                                    // left to right animation in
                                    final Animation slideInFromLeft = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_in);

                                    // left to right animation out
                                    Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_out);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Backward step with wrap-around: from index 0 it
                                            // jumps to the last entry.
                                            if (votingCounterCurrent == 0) {
                                                votingCounterCurrent = mEventsHaveVotingsListCurrent.size() - 1;
                                            } else {
                                                votingCounterCurrent--;
                                            }
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            contentContainerLayout.startAnimation(slideInFromLeft);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    slideInFromLeft.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Check if this is a voting or a event
                                            if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_id()) && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent() != null && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName() != null) {
                                                tileContentTextViewText.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName());
                                            } else {
                                                int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurvey());
                                                tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                            }
                                            votingCounterTextView.setText((votingCounterCurrent + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListCurrent.size());
                                            tileContentTextView.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_voting_name());

                                            tileContentTextView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    goToSurvey(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurveyId());
                                                }
                                            });
                                            upX = 0;
                                            downX = 0;

                                            handlerAnimation.removeCallbacksAndMessages(null);
                                            handlerAnimation.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    contentContainerLayout.startAnimation(rotateOut);
                                                    stopAnimation = false;
                                                }
                                            }, duration);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    // ready for trigger the animation
                                    contentContainerLayout.startAnimation(fadeOut);
                                    return true;
                                }
                                return false;
                            }
                        };

                        // rotate in animation
                        rotateIn.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Listener lockout for the duration of the rotation, as in
                                // multiselect.
                                setOnClickListener(null);
                                setOnTouchListener(null);
                                tileContentTextView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tileIcon.setLayoutParams(getMarginTop(tileContentTextView, tileContentTextViewText, tileIcon));
                                    }
                                });
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goToSurvey(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurveyId());
                                    }
                                });
                                setOnTouchListener(onTouchListener);

                                // Do a Handler for wait some seconds
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!stopAnimation) {
                                            contentContainerLayout.startAnimation(rotateOut);
                                        }
                                    }
                                }, duration);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // rotate out animation
                        rotateOut.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                setOnClickListener(null);
                                setOnTouchListener(null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Advances with wrap-around, then rebinds the texts before
                                // rotateIn shows the next entry.
                                votingCounterCurrent = updateCounter(mEventsHaveVotingsListCurrent, votingCounterCurrent);

                                if (!Long.valueOf(-999L).equals(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_id()) && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent() != null && mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName() != null) {
                                    tileContentTextViewText.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent().getName());
                                } else {
                                    int survey_question_count = countQuestion(mDaoSession, mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getSurvey());
                                    tileContentTextViewText.setText(getQuestionString(survey_question_count));
                                }
                                votingCounterTextView.setText((votingCounterCurrent + 1) + " " + L.get(LKey.DASHBOARD_LBL_OF) + " " + mEventsHaveVotingsListCurrent.size());
                                tileContentTextView.setText(mEventsHaveVotingsListCurrent.get(votingCounterCurrent).getEvent_voting_name());

                                contentContainerLayout.startAnimation(rotateIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // ready for trigger the animation
                        contentContainerLayout.startAnimation(rotateIn);
                        setOnTouchListener(onTouchListener);
                    }
                } else {
                    // Empty result in current mode: the placeholder replaces the content card, as
                    // in multiselect.
                    this.findViewById(R.id.votingTilePlaceHolderLayout).setVisibility(VISIBLE);
                    this.findViewById(R.id.contentContainerLayout).setVisibility(GONE);

                    MeaRegularTextView noSurveyAvailableText = (MeaRegularTextView)
                            this.findViewById(R.id.noSurvey);
                    String noVotings = L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE);
                    if (noVotings != null && !noVotings.isEmpty()) {
                        noSurveyAvailableText.setText(noVotings);
                        noSurveyAvailableText.setTextColor(titleColor);
                        noSurveyAvailableText.setVisibility(VISIBLE);
                        noSurveyAvailableText.setGravity(Gravity.CENTER);
                        noSurveyAvailableText.setTypeface(TypeFaces.mItalic);
                    } else {
                        noSurveyAvailableText.setVisibility(GONE);
                    }

                    // Placeholder background at 80 percent of the tile color's HSV value.
                    float[] hsv = new float[3];
                    Color.colorToHSV(backgroundColor, hsv);
                    hsv[2] *= 0.8f; // value component
                    int phBgColor = Color.HSVToColor(hsv);

                    this.findViewById(R.id.votingTilePlaceHolderLayout).getBackground().setColorFilter(phBgColor, PorterDuff.Mode.SRC_ATOP);

                    ImageView tileLogo = (ImageView) this.findViewById(R.id.votingTilePlaceHolderIcon);
                    tileLogo.setVisibility(VISIBLE);
                    tileLogo.setColorFilter(backgroundColor);

                    MeaGlide.with(mActivity)
                            .load("null")
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.barchart))
                            .into(tileLogo);
                }
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; the tile stays in whatever state it reached before
            // the error.
            e.printStackTrace();
        }
    }

    /**
     * Returns the next index with wrap-around: with 3 entries 0 becomes 1, 1 becomes 2 and 2
     * becomes 0. With one entry it stays 0. The list is read only for its size.
     */
    private int updateCounter(List<EventsHaveVotings> mEventsHaveVotingsList, int counter) {
        if (counter < mEventsHaveVotingsList.size() - 1) {
            counter++;
        } else {
            counter = 0;
        }
        return counter;
    }

    /**
     * Counts the questions stored for the survey in the current convention. Each row is wrapped in
     * the refac Question type, but only the list size is returned, so the result equals the number
     * of matching rows. The query runs on the calling thread each time an entry without an event
     * is bound.
     */
    private int countQuestion(DaoSession session, Survey survey) {
        List<net.caldetra.mea.model.refac.survey.Question> questionList = new ArrayList<>();
        for (Question oldQuestion : session.getQuestionDao().queryBuilder().where(
                QuestionDao.Properties.SurveyId.eq(survey.getId()),
                QuestionDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()))
                .list()) {
            questionList.add(new net.caldetra.mea.model.refac.survey.Question(oldQuestion));
        }
        return questionList.size();
    }

    /**
     * Only a count of exactly 1 gets the singular label; 0 and larger counts get the plural. For
     * example 1 gives "1 " plus DASHBOARD_LBL_QUESTION, while 0 and 5 use DASHBOARD_LBL_QUESTIONS.
     */
    private String getQuestionString(int questionCount) {
        String retQuestionString;
        if (questionCount <= 1 && questionCount != 0) {
            retQuestionString = questionCount + " " + L.get(LKey.DASHBOARD_LBL_QUESTION);
        } else {
            retQuestionString = questionCount + " " + L.get(LKey.DASHBOARD_LBL_QUESTIONS);
        }
        return retQuestionString;
    }

    /**
     * Chooses the icon's top margin from the combined line count after layout. A one-line title
     * and one-line body give 2 lines and the two-line margin dimen; a two-line title and two-line
     * body give 4 and the regular dimen. In the second case a two-line title also caps the body at
     * two lines on tablets or one on phones. The icon's own params object is changed and returned,
     * and callers pass it back through setLayoutParams to apply it.
     */
    private MarginLayoutParams getMarginTop(TextView titleText, TextView bodyText, ImageView icon){
        MarginLayoutParams params = (MarginLayoutParams) icon.getLayoutParams();

        if(titleText.getLineCount() + bodyText.getLineCount() < 3){
            params.setMargins(params.leftMargin,
                    (int) mActivity.getResources().getDimension(R.dimen.dashboard_voting_icon_margin_top_2_lines),
                    params.rightMargin,
                    params.bottomMargin);
        } else {
            params.setMargins(params.leftMargin,
                    (int) mActivity.getResources().getDimension(R.dimen.dashboard_voting_icon_margin_top),
                    params.rightMargin,
                    params.bottomMargin);

            if(titleText.getLineCount() == 2){
                if (Utils.isTablet(mActivity)) {
                    bodyText.setMaxLines(2);
                    bodyText.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    bodyText.setMaxLines(1);
                    bodyText.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }

        return params;
    }

    /**
     * Navigation waits for SurveyHelper's availability check. Only onSurveyAvailable opens the
     * survey, onSurveyUnavailable shows the given text, and onRetryAbort does nothing.
     */
    private void goToSurvey(final long surveyId) {
        SurveyHelper.checkSurveyAvailable(surveyId, -1, new SurveyHelper.AvailableCb() {
            @Override
            public void onSurveyAvailable() {
                // Replaces the current fragment with the survey screen for this id through
                // ViewController, with the two flags passed as given.
                mViewController.changeFragment(new SurveyFragment(surveyId), true, false);
            }

            @Override
            public void onSurveyUnavailable(String text) {
                // Shows the reason text on the activity current at tap time, not the one captured
                // at construction.
                Toast.makeText(Controller.getInstance().getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetryAbort() {
            }
        });
    }
}
