/*
 * Builds and runs the detail screen for one event block. The constructor, or onActivityCreated
 * after a restore, loads the event, its block, the event's other blocks, votings, walls, quizzes
 * and an optional parent block, and sorts the block into past, running or upcoming. onCreateView
 * only inflates the layout and registers for notification buttons. onStart then fills the sections
 * in a fixed order and installs a scroll listener that swaps the title. On tablets each optional
 * section is moved into the shorter of two columns, using the shared mLeftHeight and mRightHeight
 * counters, and note changes rebuild parts of the screen through updateNoteViews.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.blogc.android.views.ExpandableTextView;

import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.Main;
import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NotificationController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.EventRatingController;
import net.caldetra.mea.controll.refac.QuizController;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.database.customQueries.DocumentQueries;
import net.caldetra.mea.database.customQueries.EventRatingQueries;
import net.caldetra.mea.database.customQueries.MetaQueries;
import net.caldetra.mea.database.customQueries.QuizQueries;
import net.caldetra.mea.database.customQueries.ReminderQueries;
import net.caldetra.mea.helper.SurveyHelper;
import net.caldetra.mea.interfaces.INotification;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.EventsHaveQuiz;
import net.caldetra.mea.model.greenDao.EventsHaveQuizDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.EventsHaveVotingsDao;
import net.caldetra.mea.model.greenDao.EventsHaveWalls;
import net.caldetra.mea.model.greenDao.EventsHaveWallsDao;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonListConfiguration;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.Reminder;
import net.caldetra.mea.model.refac.event.EventRatingRequest;
import net.caldetra.mea.model.refac.quiz.QuizResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.BookingDialogHelper;
import net.caldetra.mea.util.LinkToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaGlide;
import net.caldetra.mea.util.NoteExporter;
import net.caldetra.mea.util.ReminderDialogHelper;
import net.caldetra.mea.util.SubSessionHelper;
import net.caldetra.mea.util.TypeFaces;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.SpeakerComparator;
import net.caldetra.mea.util.exporter.EventExporter;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.CustomRatingBar;
import net.caldetra.mea.view.customViews.FlowLayout;
import net.caldetra.mea.view.customViews.MeaDivider;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;
import net.caldetra.mea.view.customViews.text.MeaIcoMoonTextView;
import net.caldetra.mea.view.customViews.text.MeaRegularExpandableTextView;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

public class EventDetailsFragment extends MeaFragment implements INotification.INotificationButton {

    private final static String TAG = "EventDetailsFragment";

    /**
     * Root view inflated in onCreateView. Every add* method finds its children through it, so none
     * of them can run before onCreateView has returned. addOverlay and removeOverlay cast it to
     * LinearLayout.
     */
    private View mLayout;
    /**
     * Set only when the block's parent id is not the literal string "null". In that case both the
     * parent block and its event are loaded; otherwise both stay null and onStart hides the
     * parent-session link.
     */
    private Block mParentBlock = null;
    private Event mParentEvent = null;
    /**
     * Every block of this event, ordered by start time ascending. The rating listener uses its
     * first entry as the event's earliest showing when there is more than one block.
     */
    private List<Block> mBlocksWithSameEvent = new ArrayList<>();
    /**
     * These three lists decide the interaction buttons. An empty list hides its button, a single
     * entry opens that target directly, and two or more entries fade the bar out and show a
     * scrollable list built by addInteractionDetail.
     */
    private List<EventsHaveVotings> mListEventsHaveVotings = new ArrayList<>();
    private List<EventsHaveWalls> mListEventsHaveWalls = new ArrayList<>();
    /**
     * Quiz rows resolved from the event-to-quiz link rows. It stays an empty list when the event
     * has no link rows.
     */
    private List<Quiz> mListEventsHaveQuiz = new ArrayList<>();
    /**
     * Quiz whose fetch failed, kept so the notification's retry button can resend it. The negative
     * button clears it back to null.
     */
    private Quiz mQuiz = null;

    /**
     * Holds only the layer most recently created by addOverlay; removeOverlay removes whatever
     * this field points to.
     */
    private RelativeLayout overlay;
    /**
     * Label text of the phone tab the user last selected, or "" when none is recorded.
     * addTabNavigation compares it with the current label texts to restore the selection after a
     * rebuild; note dismissal and note deletion reset it to "".
     */
    private String mActiveTab = "";

    private final int mAskQuestionId = R.id.askQuestionButton;
    private final int mVotingButtonId = R.id.votingButton;
    private final int mWoiButtonId = R.id.woiButton;
    private final int mQuizButtonId = R.id.quizButton;
    /**
     * Id of the last interaction button tapped. It is set before the fade-out starts, so the first
     * button's end callback can call addInteractionDetail, which switches on this id to decide
     * which list to build.
     */
    private int mClickedDetail = 0;
    /**
     * Start offset of the last button createInteractionFadeOutAnimation started. An animation
     * whose own start offset equals it hides the interaction bar when it ends.
     */
    private int mMaxOffset = 0;
    /**
     * Height of the title view, captured once it is laid out; it stays 0 until then. The scroll
     * listener switches the toolbar title when the scroll passes half of it, so a 120 px title
     * switches past 60 px.
     */
    private int mTitleHeight = 0;
    /**
     * Running sums of the heights placed in the left and right tablet columns by addLeftOrRight.
     * They must be reset to 0 before every tablet rebuild, or new sections are balanced against
     * views that were already removed.
     */
    private int mLeftHeight = 0, mRightHeight = 0;
    /**
     * Set only by the isInTime switch, so at most one of these becomes true. All three stay false
     * when parsing fails or isInTime returns -1, which hides the reminder and the not-yet-booked
     * booking button.
     */
    private boolean isUpcoming = false, isPast = false, isRunning = false;
    /** Flag to prevent a unintended update of the rating bar */
    private boolean validStateForRatingListenerToWork = true;
    /**
     * Passed to the quiz and quiz-result fragments. While a quiz modal is shown, this fragment
     * stops receiving notification button callbacks and the slide-out menu is disabled. Both are
     * restored when the modal closes, and the status bar gets the dark corporate color in both
     * cases on API 21 and up.
     */
    private ModalListener mQuizModalListener = new ModalListener() {

        @Override
        public void onModalIsReady() {
            // Unregistering here means a retry prompt raised while the modal is open does not
            // reach onPositiveButtonPressed of this fragment.
            mNotificationController.removeNotificationButtonListener(EventDetailsFragment.this);
            if (Build.VERSION.SDK_INT >= 21) {
                mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
            }
            ViewController.getInstance().setSlideOutMenuEnabled(false);
            ViewController.getInstance().onModalIsReady();
        }

        @Override
        public void onModalIsClosed() {

            mNotificationController.addNotificationButtonListener(EventDetailsFragment.this);
            if (Build.VERSION.SDK_INT >= 21) {
                mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
            }
            ViewController.getInstance().setSlideOutMenuEnabled(true);
            ViewController.getInstance().setMenuClickEnabled(true);
            ViewController.getInstance().onModalIsClosed();
        }
    };

    /**
     * Ids and entities shared by every section builder. They are loaded in the constructor, or
     * again from saved state in onActivityCreated, and onStart checks that mEvent and mBlock are
     * non-null before using them.
     */
    private long mEventID;
    private Event mEvent;
    private Block mBlock;

    /**
     * Big-mode notification instance obtained in onCreateView. It stays null until then, and
     * sendQuizRequest and onDestroyView rely on it having been set.
     */
    private NotificationController mNotificationController;
    /**
     * Both are created in onStart. onStop and onDestroyView set noteDismissListener back to null,
     * so it exists only between onStart and onStop.
     */
    private DialogInterface.OnDismissListener onDismissListener, noteDismissListener;
    /** The title switch that onStart adds to the scroll view and onStop removes. */
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    /**
     * Does all database loading at construction time through the inherited mDaoSession, so that
     * session must already be usable when the fragment object is created. The block id must load a
     * block, because its parent id, day and times are dereferenced immediately.
     */
    public EventDetailsFragment(long eventID, long blockID) {
        mEventID = eventID;

        mEvent = mDaoSession.getEventDao().load(mEventID);
        mBlock = mDaoSession.getBlockDao().load(blockID);
        // The list of blocks, votings and walls is each filtered by this event id and ordered by
        // its position or start column, so list index 0 is always the first entry.
        mBlocksWithSameEvent = mDaoSession.getBlockDao().queryBuilder().where(BlockDao.Properties.Event_id.eq(mEventID)).orderAsc(BlockDao.Properties.StartUnix).list();
        mListEventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().queryBuilder().where(EventsHaveVotingsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveVotingsDao.Properties.Voting_position).list();
        mListEventsHaveWalls = mDaoSession.getEventsHaveWallsDao().queryBuilder().where(EventsHaveWallsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveWallsDao.Properties.Position).list();

        // The parent reference is stored as a string, and the literal "null" marks a top-level
        // block. Any other value is parsed with Long.valueOf, which throws NumberFormatException
        // if it is not numeric.
        if (!mBlock.getParent_id().equals("null")) {
            mParentBlock = mDaoSession.getBlockDao().load(Long.valueOf(mBlock.getParent_id()));
            mParentEvent = mDaoSession.getEventDao().load(mParentBlock.getEvent_id());
        }

        // The quiz lookup takes two steps: the link rows are read in Position order, their quiz
        // ids are collected into a list, and QuizQueries resolves the ids to Quiz rows. When there
        // are no link rows the query is skipped and the field keeps its empty list.
        List<EventsHaveQuiz> quizListDb = mDaoSession.getEventsHaveQuizDao().queryBuilder().where(EventsHaveQuizDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveQuizDao.Properties.Position).list();
        if (quizListDb.size() > 0) {
            List<Long> quizIds = new ArrayList<>();
            for (EventsHaveQuiz ehq : quizListDb) {
                quizIds.add(ehq.getQuiz_id());
            }
            mListEventsHaveQuiz = QuizQueries.getInstance().getQuizList(quizIds);
        }

        try {
            // Builds the block's start and end instants from the day date plus the time strings.
            // When the block has no end, the window is closed at "24:00:00" of the same day, so an
            // open-ended block counts as running for the rest of its day. The result maps 0 to
            // past, 1 to running and 2 to upcoming.
            switch (Utils.isInTime(Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + mBlock.getStart()), (!Utils.hasContent(mBlock.getEnd())) ? Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + "24:00:00") : Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + mBlock.getEnd()))) {
                case -1:
                    Log.e(TAG, "error while isInTime from Utils");
                    break;
                case 0:
                    isPast = true;
                    break;
                case 1:
                    isRunning = true;
                    break;
                case 2:
                    isUpcoming = true;
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument constructor loads nothing. A restored fragment gets its ids from the saved
     * Bundle in onActivityCreated, which runs before onStart; without saved state mBlock stays
     * null and onStart falls through to errorHandling.
     */
    public EventDetailsFragment() {
    }

    public void setComingFromListTrue() {
    }

    public void setComingFromMySchedule() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // Each new view registers this fragment as a notification-button listener, and
        // onDestroyView removes it again, so registrations stay paired with views.
        mLayout = inflater.inflate(R.layout.event_detail_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getLighterBackgroundColor());

        mNotificationController = NotificationController.getBigModeInstance();
        mNotificationController.addNotificationButtonListener(this);

        return mLayout;
    }

    @Override
    public void onResume() {
        // onStart runs before onResume and turns this flag off while it builds the rating bar.
        // Re-enabling it here lets only user touches made after the screen is visible send a
        // rating.
        validStateForRatingListenerToWork = true;

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both entities must have loaded; a missing event or block skips the whole build and goes
        // to the inherited errorHandling instead.
        if (mBlock != null && mEvent != null) {
            validStateForRatingListenerToWork = false;
            /** Callback used to close overlay and dismiss listener */
            onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeOverlay();
                }
            };

            // A note can change while the note editor is open, so on dismissal the tab selection
            // is cleared and the action bar and note views are rebuilt from fresh database state.
            noteDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    removeOverlay();
                    mActiveTab = "";
                    updateNoteViews();
                }
            };

            final TextView parentSessionLabel = (TextView) mLayout.findViewById(R.id.parentSessionLabel);
            MeaDivider parentSessionDivider = (MeaDivider) mLayout.findViewById(R.id.parentSessionDivider);

            // The label takes the form "<parent start> - <parent end> | <parent event name>", and
            // tapping it opens a new detail fragment for the parent block. mParentEvent is
            // dereferenced here, so the parent block must point at an existing event.
            if (mParentBlock != null) {
                String parentTitle = Format.convert(mParentBlock.getStart(), Format.eDateTimeFormats.time) + " - " + Format.convert(mParentBlock.getEnd(), Format.eDateTimeFormats.time) + " | " + mParentEvent.getName();
                parentSessionLabel.setText(parentTitle);
                parentSessionLabel.setTextColor(mColors.getCorporateLinkColor());
                parentSessionLabel.setVisibility(View.VISIBLE);
                parentSessionDivider.setVisibility(View.VISIBLE);

                parentSessionLabel.setOnClickListener(view -> {
                    EventDetailsFragment parentDetailsFragment = new EventDetailsFragment(mParentEvent.getId(), mParentBlock.getId());
                        ViewController.getInstance().changeFragment(parentDetailsFragment, true, true);
                    });
            } else {
                parentSessionLabel.setVisibility(View.GONE);
                parentSessionDivider.setVisibility(View.GONE);
            }

            setTitle(L.get(LKey.ED_NAV_ITEM_TITLE));
            enableBackButton();
            enableRightMultiPurposeButton("", null);

            // Export is offered only when the agenda-export preference is on. It wraps the current
            // day, block, event and planner flag in an EventData whose initSearchTerm returns
            // null.
            if(mGlobalPreferences.isAgendaExportEnabled()){
                enableExport(new Runnable() {
                    @Override
                    public void run() {
                        EventExporter.export(
                                mActivity,
                                new EventData(mBlock.getDay(), mBlock, mEvent, mBlock.getInPlaner()) {
                                    @Override
                                    public String initSearchTerm() {
                                        return null;
                                    }
                                }
                        );
                    }
                });
            }

            // Tablet sections are balanced by the height counters, so they start from zero before
            // any section is placed into the columns.
            if (Utils.isTablet(mActivity)) {
                mLeftHeight = 0;
                mRightHeight = 0;
            }

            // Order matters here. addInteractionBar must run before addTabNavigation, which reads
            // the interaction background's visibility to decide on the no-interaction divider.
            // addFeedback, addSpeaker and addSubsessions follow the tablet description, files and
            // notes, so on tablets they are placed into the columns after those sections.
            addGeneralInformation();
            addActionBar();
            addInteractionBar();
            if (!Utils.isTablet(mActivity)) {
                addTabNavigation();
            } else {
                mLayout.findViewById(R.id.columnLayout).setBackgroundColor(mColors.getBackgroundColor());
                addViewFromTabNavigationOnTablet();
            }

            addFeedback();
            addSpeaker();
            addSubsessions();

            mLayout.findViewById(R.id.scrollBottomPlaceholder).setBackgroundColor(mColors.getBackgroundColor());
            ScheduleFragment.setBackFromEventDetailsTrue(mBlock.getDay());

            final ScrollView sv = (ScrollView) mLayout.findViewById(R.id.eventDetailScrollView);

            ViewTreeObserver vto = sv.getViewTreeObserver();
            // The listener is kept in a field so onStop can remove it, and each onStart adds a new
            // one. isEventName makes setTitle run only when the scroll crosses half the title
            // height: with a 120 px title, scrolling to 70 shows the event name, and going back to
            // 50 restores the generic title.
            vto.addOnScrollChangedListener(mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                private boolean isEventName = false;

                @Override
                public void onScrollChanged() {
                    int scrollY = sv.getScrollY();
                    if (scrollY > mTitleHeight / 2 && !isEventName) {
                        setTitle(mEvent.getName());
                        isEventName = !isEventName;
                    } else {
                        if (scrollY < mTitleHeight / 2 && isEventName) {
                            setTitle(L.get(LKey.ED_NAV_ITEM_TITLE));
                            isEventName = !isEventName;
                        }
                    }
                }
            });
        } else {
            errorHandling();
        }
    }

    /**
     * Fills the static header: title, date, time with an optional live badge, room, and category
     * chips. Each optional row and its divider are hidden when the block has no data for it.
     */
    private void addGeneralInformation() {
        MeaRegularTextView eventTitle = (MeaRegularTextView) mLayout.findViewById(R.id.eventTitle);
        eventTitle.setText(mBlock.getEvent().getName());

        // Blocks in the planner get a 15% alpha corporate tint behind the title; the planner and
        // booking handlers set and clear the same tint later.
        if (mBlock.getInPlaner()) {
            eventTitle.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
        }

        // The title's height is only known after layout, so it is captured in a callback for the
        // scroll listener's halfway threshold.
        eventTitle.setOnLayoutListener(new MeaRegularTextView.OnLayoutListener() {
            @Override
            public void onLayouted(TextView view) {
                mTitleHeight = view.getHeight();
            }
        });

        MeaIcoMoonTextView dateIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.dateIcon);
        MeaRegularTextView dateLabel = (MeaRegularTextView) mLayout.findViewById(R.id.dateLabel);
        MeaRegularTextView dateText = (MeaRegularTextView) mLayout.findViewById(R.id.dateText);

        dateIcon.setTextColor(mColors.getFontColor());
        dateLabel.setText(L.get(LKey.ED_LBL_DATE));
        dateLabel.setTextColor(mColors.getFontColor());
        dateText.setTextColor(mColors.getFontColor());

        String dateFormat = mGlobalPreferences.getDateFormat();
        Locale locale = new Locale(GlobalPreferences.getInstance().getCurrentLanguage());
        SimpleDateFormat sdfInput;
        SimpleDateFormat sdfOutput;
        // The "DMY" preference picks the German-style input format and a single-digit day pattern;
        // any other value uses the English input format and a two-digit day. Both outputs use the
        // current language's locale. If parsing fails, the date text keeps whatever the layout
        // provides.
        if (dateFormat.equals("DMY")) {
            sdfInput = Format.DAY_FORMAT_DE;
            sdfOutput = Format.createSimpleDateFormat("EEEE, d.MMMM yyyy", locale);
        } else {
            sdfInput = Format.DAY_FORMAT_EN;
            sdfOutput = Format.createSimpleDateFormat("EEEE, dd.MMMM yyyy", locale);
        }

        try {
            dateText.setText(sdfOutput.format(sdfInput.parse(mBlock.getDay().getDay_date())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        MeaIcoMoonTextView timeIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.timeIcon);
        MeaRegularTextView timeLabel = (MeaRegularTextView) mLayout.findViewById(R.id.timeLabel);
        MeaRegularTextView timeText = (MeaRegularTextView) mLayout.findViewById(R.id.timeText);

        timeIcon.setTextColor(mColors.getFontColor());
        timeLabel.setText(L.get(LKey.ED_LBL_TIME));
        timeLabel.setTextColor(mColors.getFontColor());
        timeText.setTextColor(mColors.getFontColor());

        String timePeriod = "";

        // With an end time the text is "<start> - <end>". Without one, the EVENTS_LBL_TIME_FROM
        // text is used with "%@" replaced by the formatted start.
        if (Utils.hasContent(mBlock.getEnd())) {
            String start = Format.convert(mBlock.getStart(), Format.eDateTimeFormats.time);
            String end = Format.convert(mBlock.getEnd(), Format.eDateTimeFormats.time);

            timePeriod += start;
            timePeriod += " - ";
            timePeriod += end;

            // The live badge is considered only when the block's day string equals today's date
            // formatted with DAY_FORMAT, and it is shown only when isRunning was set. Any
            // exception thrown inside this block leaves the badge hidden.
            String day = mBlock.getDay().getDay_date();
            String today = Format.DAY_FORMAT.format(new Date());
            if (day.equals(today)) {
                try {
                    SimpleDateFormat inputFormat = Format.createSimpleDateFormat("HH:mm");
                    Date dStart = inputFormat.parse(mBlock.getStart());
                    Date dCurrent = inputFormat.parse(Format.createSimpleDateFormat("HH:mm").format(new Date()));
                    Date dEnd = inputFormat.parse(mBlock.getEnd());

                    if (isRunning) {
                        MeaRegularTextView cr = (MeaRegularTextView) mLayout.findViewById(R.id.currentlyRunning);
                        cr.setText(L.get(LKey.SCHEDULE_LBL_LIVE));
                        cr.setTypeface(TypeFaces.mBold);
                        cr.setTextColor(mColors.getCorporateContrastColor());
                        cr.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        cr.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {

                }
                //set mCurrentlyRunning visible if block is runing
            }
        } else {
            timePeriod += L.get(LKey.EVENTS_LBL_TIME_FROM).replace("%@", Format.convert(mBlock.getStart(), Format.eDateTimeFormats.time));
        }

        timeText.setText(timePeriod);

        // getRoom() must be non-null because isEmpty is called on it. A room with a link becomes a
        // tappable row in link color that deep-links to it; without a link the arrow is hidden and
        // the text uses the normal font color.
        if (!mBlock.getRoom().isEmpty()) {
            MeaIcoMoonTextView roomIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.roomIcon);
            MeaRegularTextView roomLabel = (MeaRegularTextView) mLayout.findViewById(R.id.roomLabel);
            MeaRegularTextView roomText = (MeaRegularTextView) mLayout.findViewById(R.id.roomText);
            MeaIcoMoonTextView roomArrow = (MeaIcoMoonTextView) mLayout.findViewById(R.id.roomArrow);

            roomIcon.setTextColor(mColors.getFontColor());
            roomLabel.setText(L.get(LKey.ED_LBL_ROOM));
            roomLabel.setTextColor(mColors.getFontColor());
            roomText.setTextColor(mColors.getCorporateLinkColor());
            roomText.setText(mBlock.getRoom());

            roomArrow.setTextColor(mColors.getCorporateLinkColor());

            if (Utils.hasContent(mBlock.getRoomLink())) {
                mLayout.findViewById(R.id.roomLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewController.getInstance().deepLinkNavigation(mBlock.getRoomLink());
                    }
                });
            } else {
                roomArrow.setVisibility(View.GONE);
                roomText.setTextColor(mColors.getFontColor());
            }
        } else {
            mLayout.findViewById(R.id.roomLayout).setVisibility(View.GONE);

            // On phones the room divider goes away with the room row. On tablets dividers are
            // handled together at the end of the method.
            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.roomDivider).setVisibility(View.GONE);
            }
        }

        // Each category row is colored from its stored color string with Color.parseColor, which
        // throws IllegalArgumentException for a string it cannot parse. Tapping a row opens a
        // schedule fragment filtered to that single category id.
        int categoryCount = mBlock.getHaveBlockCategory().size();

        if (categoryCount > 0) {
            MeaIcoMoonTextView categoryIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.categoryIcon);
            MeaRegularTextView categoryLabel = (MeaRegularTextView) mLayout.findViewById(R.id.categoryLabel);
            FlowLayout categoryContainer = (FlowLayout) mLayout.findViewById(R.id.categoryContainer);

            categoryContainer.removeAllViews();

            categoryIcon.setTextColor(mColors.getFontColor());
            categoryLabel.setText(L.get(LKey.ED_LBL_CATEGORY));
            categoryLabel.setTextColor(mColors.getFontColor());

            for (int i = 0; i < categoryCount; i++) {
                final BlockHaveBlockCategory cat = mBlock.getHaveBlockCategory().get(i);

                View view = mActivity.getLayoutInflater().inflate(R.layout.item_event_detail_category, categoryContainer, false);
                View circle = view.findViewById(R.id.circle);
                MeaRegularTextView categoryName = (MeaRegularTextView) view.findViewById(R.id.categoryName);
                MeaIcoMoonTextView categoryArrow = (MeaIcoMoonTextView) view.findViewById(R.id.categoryArrow);

                circle.getBackground().setColorFilter(Color.parseColor(cat.getBlockCategory().getColor()), PorterDuff.Mode.SRC_ATOP);
                categoryName.setText(cat.getBlockCategory().getName());
                categoryName.setTextColor(mColors.getCorporateLinkColor());

                categoryArrow.setTextColor(mColors.getCorporateLinkColor());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Long> category = new ArrayList<>();
                        category.add(cat.getBlockCategory_id());
                        Bundle args = new Bundle();
                        args.putBoolean(ScheduleFragment.ARGS, true);
                        ScheduleFragment scheduleFragment = new ScheduleFragment();
                        scheduleFragment.setArguments(args);
                        scheduleFragment.setScheduleContext(new ScheduleContext(true, true, true, false, false, true, null, category, null));
                        mViewController.changeFragment(scheduleFragment, true, true, false);
                    }
                });

                categoryContainer.addView(view);
            }

        } else if (categoryCount == 0) {
            mLayout.findViewById(R.id.categoryLayout).setVisibility(View.GONE);

            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.categoryDivider).setVisibility(View.GONE);
            }
        }


        // On tablets the shared divider is hidden only when both the room and the category rows
        // are absent.
        if (Utils.isTablet(mActivity) && mBlock.getRoom().isEmpty() && categoryCount == 0) {
            // hide divider if no room and no category is specified
            mLayout.findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the reminder, planner, booking and note buttons, and hides the whole action bar and
     * its top divider when all four are gone. updateNoteViews calls it again, so every label, icon
     * and listener is set here rather than only once.
     */
    private void addActionBar() {

        // True when at least two of these are on: the planner, notes, and a booking value other
        // than "disabled". It selects the shorter button labels. For example, planner on, notes
        // off and booking "contingent" gives true; only the planner on gives false.
        boolean manyActiveButtons = mEvent.getPlanner() && mEvent.getNotes()
                || mEvent.getPlanner() && !mBlock.getBooking().equals("disabled")
                || mEvent.getNotes() && !mBlock.getBooking().equals("disabled");

        RelativeLayout reminderLayout = (RelativeLayout) mLayout.findViewById(R.id.reminderLayout);
        ImageView reminderIcon = (ImageView) reminderLayout.findViewById(R.id.reminderIcon);
        MeaRegularTextView reminderLabel = (MeaRegularTextView) reminderLayout.findViewById(R.id.reminderLabel);
        // The reminder row is shown only for upcoming blocks and only to logged-in users. The
        // stored reminder for this block, possibly null, sets its first state.
        Reminder reminder = ReminderQueries.getInstance().getReminderForBlock(mBlock.getId());

        reminderLabel.setTextColor(mColors.getCorporateLinkColor());

        // Only show reminder if applicable
        if (isUpcoming && UserManager.INSTANCE.isLoggedIn()) {
            reminderLayout.setVisibility(View.VISIBLE);

            // Shared by the first render and the reminder dialog's result. A null reminder shows
            // the empty icon and the plain label. A reminder shows the filled icon and the active
            // label with "%@" replaced by the remind span, so a span of 15 puts "15" into the
            // text. Tablets always get the long label.
            final ReminderDialogHelper.ReminderHelperCb reminderHelperCb = new ReminderDialogHelper.ReminderHelperCb() {
                @Override
                public void onReminderUpdate(@Nullable Reminder newReminder) {
                    String labelText;

                    if (newReminder == null) {
                        if (manyActiveButtons && !Utils.isTablet(mActivity)) {
                            labelText = L.get(LKey.ED_BTN_REMINDER);
                        } else {
                            labelText = L.get(LKey.ED_BTN_REMINDER_LONG);
                        }

                        reminderLabel.setText(labelText);
                        reminderLabel.setContentDescription(L.get(LKey.ED_BTN_REMINDER_LONG));
                        reminderIcon.setImageDrawable(getResources().getDrawable(R.drawable.reminder));
                    } else {
                        if (manyActiveButtons && !Utils.isTablet(mActivity)) {
                            labelText = L.get(LKey.ED_BTN_REMINDER_ACTIVE).replace("%@", String.valueOf(newReminder.getRemindSpan()));
                        } else {
                            labelText = L.get(LKey.ED_BTN_REMINDER_ACTIVE_LONG).replace("%@", String.valueOf(newReminder.getRemindSpan()));
                        }

                        reminderLabel.setText(labelText);
                        reminderLabel.setContentDescription(L.get(LKey.ED_BTN_REMINDER) + ": " + labelText);
                        reminderIcon.setImageDrawable(getResources().getDrawable(R.drawable.reminder_filled));
                    }

                    reminderIcon.setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                }
            };

            // Called once here so the row shows the current reminder state before the user opens
            // the dialog.
            reminderHelperCb.onReminderUpdate(reminder);

            reminderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReminderDialogHelper.createReminderDialog(mBlock.getId(), false, reminderHelperCb).show();
                }
            });
        } else {
            reminderLayout.setVisibility(View.GONE);
        }

        RelativeLayout myPlanerLayout = (RelativeLayout) mLayout.findViewById(R.id.myPlanerLayout);
        // The planner button exists only when the event allows the planner; its icon and content
        // description start from the block's stored planner flag.
        if (mEvent.getPlanner()) {
            ImageView myPlanerIcon = (ImageView) mLayout.findViewById(R.id.myPlanerIcon);
            MeaRegularTextView myPlanerLabel = (MeaRegularTextView) mLayout.findViewById(R.id.myPlanerLabel);

            // Apply resources
            myPlanerIcon.setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);

            if (mBlock.getInPlaner()) {
                myPlanerIcon.setImageResource(R.drawable.my_planner_filled);
                myPlanerLabel.setContentDescription(L.get(LKey.ED_BTN_REMOVE_MY_PLANER));
            } else {
                myPlanerIcon.setImageResource(R.drawable.my_planner);
                myPlanerLabel.setContentDescription(L.get(LKey.ED_BTN_ADD_MY_PLANER));
            }

            myPlanerLabel.setText(L.get(LKey.ED_BTN_TO_PLANNER));
            myPlanerLabel.setTextColor(mColors.getCorporateLinkColor());

            // Each tap asks UserDataHelper for the stored planner state instead of looking at the
            // icon, then adds or removes the block, shows a toast, and swaps the title tint and
            // icon to match.
            final MeaRegularTextView eventTitle = (MeaRegularTextView) mLayout.findViewById(R.id.eventTitle);

            // Set the on click listener
            myPlanerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isInSchedule = UserDataHelper.isInPlaner(mBlock);

                    if (!isInSchedule) {
                        UserDataHelper.addToSchedule(mBlock);

                        Toast.makeText(mActivity, L.get(LKey.PLANNER_MSG_ADDED), Toast.LENGTH_SHORT).show();
                        eventTitle.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
                        myPlanerIcon.setImageResource(R.drawable.my_planner_filled);
                    } else {
                        UserDataHelper.removeFromSchedule(mBlock);

                        Toast.makeText(mActivity, L.get(LKey.PLANNER_MSG_REMOVED), Toast.LENGTH_SHORT).show();
                        eventTitle.setBackgroundColor(mColors.getLighterBackgroundColor());
                        myPlanerIcon.setImageResource(R.drawable.my_planner);
                    }
                }
            });
        } else {
            myPlanerLayout.setVisibility(View.GONE);
        }

        // The booking button needs all of the following: a logged-in user, booking enabled
        // globally, and a non-empty booking value other than "disabled". On top of that, either
        // the value is "contingent" or "unlimited" and the block is upcoming, or the block is
        // already booked. A booked block therefore keeps its button after it has started, while an
        // unbooked past block with "unlimited" has none.
        RelativeLayout bookingLayout = (RelativeLayout) mLayout.findViewById(R.id.bookingLayout);

        // Only show booking button if applicable
        if (
            UserManager.INSTANCE.isLoggedIn() &&
            mGlobalPreferences.getBooking() &&
            Utils.hasContent(mBlock.getBooking()) &&
            !mBlock.getBooking().equals("disabled") &&
            (
                (
                    (
                        mBlock.getBooking().equals("contingent") ||
                        mBlock.getBooking().equals("unlimited")
                    ) &&
                    isUpcoming
                ) ||
                mBlock.getIsBooked()
            )
        ) {
          final ImageView bookingIcon = (ImageView) mLayout.findViewById(R.id.bookingIcon);
          final MeaRegularTextView bookingLabel = (MeaRegularTextView) mLayout.findViewById(R.id.bookingLabel);

          // Apply resources
          bookingIcon.setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
          if (mBlock.getIsBooked()) {
            bookingIcon.setImageResource(R.drawable.booking_filled);
            bookingLabel.setText(L.get(LKey.ED_BTN_BOOKED));
          } else {
            bookingIcon.setImageResource(R.drawable.booking);
            bookingLabel.setText(L.get(LKey.ED_BTN_BOOKING));
          }
          bookingLabel.setTextColor(mColors.getCorporateLinkColor());

          // Copies the dialog's booked flag into mBlock. When the event allows the planner it also
          // sets mBlock's planner flag to match, switching the title tint and planner icon with
          // it: booking adds the block to the planner and unbooking removes it.
          final BookingDialogHelper.BookingHelperCb callback = new BookingDialogHelper.BookingHelperCb() {
              /**
               * onBookingUpdate handles the change of the booking state.
               * @param block The Block that has been updated
               */
              @Override
              public void onBookingUpdate(@Nullable Block block) {
                  mBlock.setIsBooked(block.getIsBooked());
                  MeaRegularTextView eventTitle = (MeaRegularTextView) mLayout.findViewById(R.id.eventTitle);
                  ImageView myPlanerIcon = (ImageView) mLayout.findViewById(R.id.myPlanerIcon);

                  if (block.getIsBooked()) {
                      bookingIcon.setImageResource(R.drawable.booking_filled);
                      bookingLabel.setText(L.get(LKey.ED_BTN_BOOKED));

                      // update UI
                      if (mEvent.getPlanner()) {
                          eventTitle.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
                          myPlanerIcon.setImageResource(R.drawable.my_planner_filled);
                          mBlock.setInPlaner(true);
                      }
                  } else {
                      bookingIcon.setImageResource(R.drawable.booking);
                      bookingLabel.setText(L.get(LKey.ED_BTN_BOOKING));

                      // update UI
                      if (mEvent.getPlanner()) {
                          eventTitle.setBackgroundColor(mColors.getLighterBackgroundColor());
                          myPlanerIcon.setImageResource(R.drawable.my_planner);
                          mBlock.setInPlaner(false);
                      }
                  }
              }
          };

          bookingLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  BookingDialogHelper.createBookingDialog(mBlock.getId(), callback).show();
              }
          });
        } else {
          bookingLayout.setVisibility(View.GONE);
        }

        // The note button's label is first chosen by manyActiveButtons and then overwritten when a
        // live note exists, meaning a note that is non-null and not marked deleted. In that case
        // the edit icon replaces the add icon.
        LinearLayout noteLayout = (LinearLayout) mLayout.findViewById(R.id.noticeLayout);
        ImageView noteIcon = (ImageView) mLayout.findViewById(R.id.noticeIcon);
        ImageView editNoteIcon = (ImageView) mLayout.findViewById(R.id.editNoticeIcon);
        MeaRegularTextView noteLabel = (MeaRegularTextView) mLayout.findViewById(R.id.noticeLabel);

        // Choose correct text to display
        if (manyActiveButtons) {
            noteLabel.setText(L.get(LKey.ED_BTN_NOTE));
        } else {
            noteLabel.setText(L.get(LKey.ED_BTN_ADD_NOTE));
        }

        // Apply colors
        noteIcon.setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        editNoteIcon.setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        noteLabel.setTextColor(mColors.getCorporateLinkColor());

        if (mEvent.getNote() != null && !mEvent.getNote().getDeleted()) {
            if (manyActiveButtons) {
                noteLabel.setText(L.get(LKey.ED_BTN_NOTE));
            } else {
                noteLabel.setText(L.get(LKey.ED_BTN_EDIT_NOTE));
            }

            editNoteIcon.setVisibility(View.VISIBLE);
            noteIcon.setVisibility(View.GONE);
        } else {
            editNoteIcon.setVisibility(View.GONE);
            noteIcon.setVisibility(View.VISIBLE);
        }

        // The note editor opens on top of a dimming overlay; noteDismissListener removes the
        // overlay and rebuilds the note views when the editor closes.
        noteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOverlay();
                NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                noteFragment.setOnDismissListener(noteDismissListener);
                mViewController.addFragment(noteFragment, true, true, true);
            }
        });

        if (!mEvent.getNotes()) {
            noteLayout.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.VISIBLE);
        }

        // The action bar and its top divider are hidden only when all four buttons ended up GONE.
        if (noteLayout.getVisibility() == View.GONE && myPlanerLayout.getVisibility() == View.GONE && reminderLayout.getVisibility() == View.GONE && bookingLayout.getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.eventActionBarLayout).setVisibility(View.GONE);
            mLayout.findViewById(R.id.actionBarTopDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Sets up up to four round buttons: ask question, driven by the event flag, and voting, wall
     * and quiz, each driven by its list size. The question button gets a counter value of 0, so it
     * never shows a badge.
     */
    private void addInteractionBar() {
        mLayout.findViewById(R.id.interactionBackground).setBackgroundColor(mColors.getBackgroundColor());
        RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
        if (mBlock.getEvent().getQuestion()) {
            MeaIcoMoonTextView askQuestionIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.askQuestionIcon);
            MeaRegularTextView askQuestionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.askQuestionLabel);

            colorRoundActionButton(askQuestionButton, askQuestionIcon, askQuestionLabel, null, L.get(LKey.ED_BTN_ASK_QUESTION), 0);
        } else {
            askQuestionButton.setVisibility(View.GONE);
        }


        RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
        if (mListEventsHaveVotings.size() > 0) {
            MeaIcoMoonTextView votingIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.votingIcon);
            MeaRegularTextView votingLabel = (MeaRegularTextView) mLayout.findViewById(R.id.votingLabel);
            MeaRegularTextView votingCounter = (MeaRegularTextView) mLayout.findViewById(R.id.votingCounter);

            colorRoundActionButton(votingButton, votingIcon, votingLabel, votingCounter, L.get(LKey.ED_BTN_SURVEY), mListEventsHaveVotings.size());
        } else {
            votingButton.setVisibility(View.GONE);
        }

        RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
        if (mListEventsHaveWalls.size() > 0) {
            MeaIcoMoonTextView woiIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.woiIcon);
            MeaRegularTextView woiLabel = (MeaRegularTextView) mLayout.findViewById(R.id.woiLabel);
            MeaRegularTextView woiCounter = (MeaRegularTextView) mLayout.findViewById(R.id.woiCounter);

            colorRoundActionButton(woiButton, woiIcon, woiLabel, woiCounter, L.get(LKey.ED_BTN_WOI), mListEventsHaveWalls.size());
        } else {
            woiButton.setVisibility(View.GONE);
        }

        RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);
        if (mListEventsHaveQuiz.size() > 0) {
            MeaIcoMoonTextView quizIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.quizIcon);
            MeaRegularTextView quizLabel = (MeaRegularTextView) mLayout.findViewById(R.id.quizLabel);
            MeaRegularTextView quizCounter = (MeaRegularTextView) mLayout.findViewById(R.id.quizCounter);

            colorRoundActionButton(quizButton, quizIcon, quizLabel, quizCounter, L.get(LKey.ED_BTN_QUIZ), mListEventsHaveQuiz.size());
        } else {
            quizButton.setVisibility(View.GONE);
        }


        // When every button is hidden the interaction background goes too, and addTabNavigation
        // shows a separate divider in that case.
        if (askQuestionButton.getVisibility() == View.GONE && votingButton.getVisibility() == View.GONE && woiButton.getVisibility() == View.GONE && quizButton.getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.interactionBackground).setVisibility(View.GONE);
        }
    }

    /**
     * The icon's background must be a LayerDrawable containing the cooperateBackground, background
     * and innerCooperateBackground layers, otherwise the casts or setColor calls fail. The method
     * also attaches the touch handling that animates the button and opens its targets.
     */
    private void colorRoundActionButton(final RelativeLayout parent, final MeaIcoMoonTextView icon, final MeaRegularTextView label, final MeaRegularTextView counter, String labelString, int counterInt) {
        final LayerDrawable drawableIcon = (LayerDrawable) icon.getBackground();
        final GradientDrawable iconCircle = (GradientDrawable) drawableIcon.findDrawableByLayerId(R.id.cooperateBackground);
        final GradientDrawable iconBackground = (GradientDrawable) drawableIcon.findDrawableByLayerId(R.id.background);
        final GradientDrawable iconActive = (GradientDrawable) drawableIcon.findDrawableByLayerId(R.id.innerCooperateBackground);

        iconCircle.setColor(mColors.getCorporateBackgroundColor());
        iconActive.setColor(mColors.getCorporateBackgroundColor());
        iconBackground.setColor(mColors.getBackgroundColor());

        icon.setTextColor(mColors.getCorporateContrastColor());

        label.setTextColor(mColors.getLighterFontColor());
        label.setText(labelString);

        // A badge appears only for two or more items: three votings show "3". A single item has no
        // badge because tapping it opens that item directly.
        if (counterInt > 1 && counter != null) { // don't show number when there is only one item
            counter.setVisibility(View.VISIBLE);
            counter.setText(String.valueOf(counterInt));
            counter.setTextColor(mColors.getCorporateContrastColor());
            final LayerDrawable drawableNumber = (LayerDrawable) counter.getBackground();
            final GradientDrawable numberCircle = (GradientDrawable) drawableNumber.findDrawableByLayerId(R.id.cooperateBackground);
            final GradientDrawable numberBackground = (GradientDrawable) drawableNumber.findDrawableByLayerId(R.id.contrastBackground);
            numberCircle.setColor(mColors.getBackgroundColor());
            numberBackground.setColor(mColors.getCorporateBackgroundColor());
        }

        // Press feedback shrinks the button to 80% around its center in 100 ms and holds that
        // state; scaleUp returns it to full size.
        final ScaleAnimation scaleDown = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(100);
        scaleDown.setFillAfter(true);

        final ScaleAnimation scaleUp = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(100);
        scaleUp.setFillAfter(true);

        // SingleTapConfirm returns true from onSingleTapUp, so the GestureDetector reports true
        // for the up event that finishes a single tap. Down, move and cancel events take the else
        // branch that only scales the button.
        final GestureDetector gd = new GestureDetector(mActivity, new SingleTapConfirm());

        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gd.onTouchEvent(event)) {

                    // The tapped id is saved first because the fade-out's end callback reads it to
                    // decide which list addInteractionDetail builds.
                    mClickedDetail = v.getId();
                    v.startAnimation(scaleUp);

                    switch (v.getId()) {
                        case R.id.askQuestionButton:
                            AskQuestionFragment askQuestionFragment = new AskQuestionFragment(mEventID);
                            askQuestionFragment.setOnDismissListener(onDismissListener);
                            mViewController.addFragment(askQuestionFragment, true, true, false);
                            break;
                        case R.id.votingButton:
                            // A single voting is checked for availability first. When it is
                            // available the survey opens; when it is not, a toast shows the
                            // reason; aborting the retry does nothing.
                            if (mListEventsHaveVotings.size() == 1) {
                                SurveyHelper.checkSurveyAvailable(mListEventsHaveVotings.get(0).getSurveyId(), mListEventsHaveVotings.get(0).getEvent_id(), new SurveyHelper.AvailableCb() {
                                    @Override
                                    public void onSurveyAvailable() {
                                        SurveyFragment surveyFragment = new SurveyFragment(mListEventsHaveVotings.get(0).getSurveyId(), "");
                                        mViewController.changeFragment(surveyFragment, true, true);
                                    }

                                    @Override
                                    public void onSurveyUnavailable(String reason) {
                                        Toast.makeText(Controller.getInstance().getCurrentApplication(), reason, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onRetryAbort() {

                                    }
                                });
                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;
                        case R.id.woiButton:
                            // A single wall opens directly, with its wall id under "woi_id" and 1
                            // under "woi_nav" in the fragment arguments.
                            if (mListEventsHaveWalls.size() == 1) {
                                Bundle args = new Bundle();
                                args.putLong("woi_id", mListEventsHaveWalls.get(0).getWallOfIdea_id());
                                args.putInt("woi_nav", 1);
                                WOIFragment woiDetailsFragment = new WOIFragment();
                                woiDetailsFragment.setArguments(args);
                                mViewController.changeFragment(woiDetailsFragment, true, true, false);
                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;
                        case R.id.quizButton:
                            // A single quiz goes through the same start and end time checks as a
                            // quiz picked from the list.
                            if (mListEventsHaveQuiz.size() == 1) {
                                handleQuizClick(mListEventsHaveQuiz.get(0));
                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;
                    }
                } else {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            v.startAnimation(scaleUp);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.startAnimation(scaleUp);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            v.startAnimation(scaleDown);
                            break;

                    }
                }
                // Every touch is consumed, so the button's own click handling never sees these
                // events.
                return true;
            }
        });
    }

    /**
     * Starts the slide-out on each visible button, 100 ms apart, in fixed order: question, voting,
     * wall, quiz. With the question hidden and the other three visible, the offsets are 0, 100 and
     * 200, the loop ends at 300, and mMaxOffset becomes 200. With one visible button both values
     * are 0, so a single animation both opens the list and hides the bar.
     */
    private void createInteractionFadeOutAnimation() {
        final RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
        final RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
        final RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
        final RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);

        int offset = 0;

        if (askQuestionButton.getVisibility() == View.VISIBLE) {
            askQuestionButton.startAnimation(getAnimationWithOffset(offset));
            offset = offset + 100;
        }

        if (votingButton.getVisibility() == View.VISIBLE) {
            votingButton.startAnimation(getAnimationWithOffset(offset));
            offset = offset + 100;
        }

        if (woiButton.getVisibility() == View.VISIBLE) {
            woiButton.startAnimation(getAnimationWithOffset(offset));
            offset = offset + 100;
        }

        if (quizButton.getVisibility() == View.VISIBLE) {
            quizButton.startAnimation(getAnimationWithOffset(offset));
            offset = offset + 100;
        }

        // Read by the animation listeners, which compare their own offset against it: the offset
        // of the last button started.
        mMaxOffset = offset - 100;
    }

    /**
     * Each animation slides the button up 150 px and fades it out over 100 ms after the given
     * delay, and keeps the end state afterwards. The listener reacts only when the animation ends.
     */
    private AnimationSet getAnimationWithOffset(final int offset) {
        AnimationSet slideUpOutWithOffset = new AnimationSet(true);

        TranslateAnimation slideUpOut = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -150);
        slideUpOut.setDuration(100);
        slideUpOut.setFillAfter(true);
        slideUpOut.setStartOffset(offset);

        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(100);
        fadeOut.setFillAfter(true);
        fadeOut.setStartOffset(offset);

        slideUpOutWithOffset.addAnimation(slideUpOut);
        slideUpOutWithOffset.addAnimation(fadeOut);
        slideUpOutWithOffset.setFillAfter(true);

        slideUpOutWithOffset.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A forward run that ends at offset 0, the first button, builds the detail list. A
                // forward run at mMaxOffset, the last button, sets the bar to INVISIBLE so it
                // keeps its space. Runs restarted by the close icon carry a ReverseInterpolator;
                // they are recognised by it and instead hide the detail list.
                if (!(animation.getInterpolator() instanceof Utils.ReverseInterpolator) && offset == 0) {
                    addInteractionDetail();
                }

                if (!(animation.getInterpolator() instanceof Utils.ReverseInterpolator) && offset == mMaxOffset) {
                    mLayout.findViewById(R.id.interactionBar).setVisibility(View.INVISIBLE);
                }

                if (animation.getInterpolator() instanceof Utils.ReverseInterpolator) {
                    mLayout.findViewById(R.id.interactionDetail).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return slideUpOutWithOffset;
    }

    /**
     * Rebuilds the horizontal list for the button in mClickedDetail. The container is cleared
     * first so reopening does not stack old rows. The question case adds no rows, and the close
     * icon is wired the same way for every case.
     */
    private void addInteractionDetail() {
        final MeaIcoMoonTextView closeIcon = (MeaIcoMoonTextView) mLayout.findViewById(R.id.closeIcon);
        final HorizontalScrollView interactionDetail = (HorizontalScrollView) mLayout.findViewById(R.id.interactionDetail);
        final LinearLayout detailItemContainer = (LinearLayout) mLayout.findViewById(R.id.detailItemContainer);

        detailItemContainer.removeAllViews();
        interactionDetail.setVisibility(View.VISIBLE);

        switch (mClickedDetail) {
            case R.id.askQuestionButton:
                break;
            case R.id.woiButton:
                for (final EventsHaveWalls current : mListEventsHaveWalls) {
                    View view = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, detailItemContainer, false);
                    final MeaIcoMoonTextView detailIcon = (MeaIcoMoonTextView) view.findViewById(R.id.detailIcon);
                    final MeaRegularTextView detailName = (MeaRegularTextView) view.findViewById(R.id.detailName);
                    final MeaRegularTextView openLabel = (MeaRegularTextView) view.findViewById(R.id.openLabel);

                    view.setBackgroundColor(mColors.getLighterBackgroundColor());

                    detailIcon.setText("\uea3e");
                    detailIcon.setTextColor(mColors.getCorporateLinkColor());

                    // Rows with a null or empty name hide the name view rather than show an empty
                    // bold line; the same rule applies to the action label's text below.
                    String name = current.getName();
                    if (name != null && !name.isEmpty()) {
                        detailName.setTypeface(TypeFaces.mBold);
                        detailName.setText(name);
                        detailName.setTextColor(mColors.getFontColor());
                        detailName.setVisibility(View.VISIBLE);
                    } else {
                        detailName.setVisibility(View.GONE);
                    }


                    String open = L.get(LKey.ED_LBL_OPEN);
                    if (!open.isEmpty()) {
                        openLabel.setTypeface(TypeFaces.mBold);
                        openLabel.setText(open);
                        openLabel.setTextColor(mColors.getCorporateLinkColor());
                        openLabel.setVisibility(View.VISIBLE);
                    } else {
                        openLabel.setVisibility(View.GONE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putLong("woi_id", current.getWallOfIdea_id());
                            args.putInt("woi_nav", 1);
                            WOIFragment woiDetailsFragment = new WOIFragment();
                            woiDetailsFragment.setArguments(args);
                            mViewController.changeFragment(woiDetailsFragment, true, true, false);
                        }
                    });

                    detailItemContainer.addView(view);
                }
                break;
            case R.id.votingButton:
                for (final EventsHaveVotings votings : mListEventsHaveVotings) {
                    View view = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, detailItemContainer, false);
                    final MeaIcoMoonTextView detailIcon = (MeaIcoMoonTextView) view.findViewById(R.id.detailIcon);
                    final MeaRegularTextView detailName = (MeaRegularTextView) view.findViewById(R.id.detailName);
                    final MeaRegularTextView participateLabel = (MeaRegularTextView) view.findViewById(R.id.openLabel);

                    view.setBackgroundColor(mColors.getLighterBackgroundColor());

                    detailIcon.setText("\uea7a");
                    detailIcon.setTextColor(mColors.getCorporateLinkColor());

                    String name = votings.getEvent_voting_name();
                    if (name != null && !name.isEmpty()) {
                        detailName.setTypeface(TypeFaces.mBold);
                        detailName.setText(name);
                        detailName.setTextColor(mColors.getFontColor());
                        detailName.setVisibility(View.VISIBLE);
                    } else {
                        detailName.setVisibility(View.GONE);
                    }


                    String participate = L.get(LKey.ED_LBL_PARTICIPATE);
                    if (!participate.isEmpty()) {
                        participateLabel.setTypeface(TypeFaces.mBold);
                        participateLabel.setText(participate);
                        participateLabel.setTextColor(mColors.getCorporateLinkColor());
                        participateLabel.setVisibility(View.VISIBLE);
                    } else {
                        participateLabel.setVisibility(View.GONE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each voting row checks availability again when tapped, so a survey
                            // that closed while the list was open shows the reason as a long toast
                            // instead of opening.
                            SurveyHelper.checkSurveyAvailable(votings.getSurveyId(), votings.getEvent_id(), new SurveyHelper.AvailableCb() {
                                @Override
                                public void onSurveyAvailable() {
                                    SurveyFragment surveyFragment = new SurveyFragment(votings.getSurveyId(), "");
                                    mViewController.changeFragment(surveyFragment, true, true);
                                }

                                @Override
                                public void onSurveyUnavailable(String reason) {
                                    Toast.makeText(mActivity, reason, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRetryAbort() {

                                }
                            });
                        }
                    });

                    detailItemContainer.addView(view);
                }
                break;
            case R.id.quizButton:
                for (final Quiz current : mListEventsHaveQuiz) {
                    View view = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, detailItemContainer, false);
                    final MeaIcoMoonTextView detailIcon = (MeaIcoMoonTextView) view.findViewById(R.id.detailIcon);
                    final MeaRegularTextView detailName = (MeaRegularTextView) view.findViewById(R.id.detailName);
                    final MeaRegularTextView participateLabel = (MeaRegularTextView) view.findViewById(R.id.openLabel);

                    view.setBackgroundColor(mColors.getLighterBackgroundColor());

                    detailIcon.setText("\ueb88");
                    detailIcon.setTextColor(mColors.getCorporateLinkColor());

                    String name = current.getName();
                    if (name != null && !name.isEmpty()) {
                        detailName.setTypeface(TypeFaces.mBold);
                        detailName.setText(name);
                        detailName.setTextColor(mColors.getFontColor());
                        detailName.setVisibility(View.VISIBLE);
                    } else {
                        detailName.setVisibility(View.GONE);
                    }


                    String participate = L.get(LKey.ED_LBL_PARTICIPATE);
                    if (!participate.isEmpty()) {
                        participateLabel.setTypeface(TypeFaces.mBold);
                        participateLabel.setText(participate);
                        participateLabel.setTextColor(mColors.getCorporateLinkColor());
                        participateLabel.setVisibility(View.VISIBLE);
                    } else {
                        participateLabel.setVisibility(View.GONE);
                    }

                    // Quiz rows use handleQuizClick, the same path as the single-quiz button.
                    view.setOnClickListener(v -> handleQuizClick(current));

                    detailItemContainer.addView(view);
                }
                break;
        }

        // The close icon plays each button's stored animation again with a ReverseInterpolator. It
        // makes the bar visible at once and empties the list; the reversed runs' end callbacks
        // then hide the detail view.
        closeIcon.setTextColor(mColors.getCorporateLinkColor());
        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
                final RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
                final RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
                final RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);

                // Only buttons that took part in the fade-out still hold an animation; hidden
                // buttons return null here and are skipped.
                if (askQuestionButton.getAnimation() != null) {
                    Animation anim = askQuestionButton.getAnimation();
                    anim.setInterpolator(new Utils.ReverseInterpolator());
                    askQuestionButton.clearAnimation();
                    askQuestionButton.startAnimation(anim);
                }

                if (votingButton.getAnimation() != null) {
                    Animation anim = votingButton.getAnimation();
                    anim.setInterpolator(new Utils.ReverseInterpolator());
                    votingButton.clearAnimation();
                    votingButton.startAnimation(anim);
                }

                if (woiButton.getAnimation() != null) {
                    Animation anim = woiButton.getAnimation();
                    anim.setInterpolator(new Utils.ReverseInterpolator());
                    woiButton.clearAnimation();
                    woiButton.startAnimation(anim);
                }


                if (quizButton.getAnimation() != null) {
                    Animation anim = quizButton.getAnimation();
                    anim.setInterpolator(new Utils.ReverseInterpolator());
                    quizButton.clearAnimation();
                    quizButton.startAnimation(anim);
                }

                v.setVisibility(View.GONE);
                mLayout.findViewById(R.id.interactionBar).setVisibility(View.VISIBLE);
                detailItemContainer.removeAllViews();
            }
        });
    }

    /**
     * A quiz that has not started shows the "in future" toast. A started quiz is requested when it
     * is finished or its end has not passed; a started, unfinished quiz past its end shows the "in
     * past" toast. For example, with start 1000, end 2000 and now 2500 in Unix seconds, an
     * unfinished quiz gives the past toast and a finished one is requested for its results.
     */
    private void handleQuizClick(Quiz quiz) {
        if (hasQuizStarted(quiz)) {
            if (quiz.getFinished() || !isQuizInPast(quiz)) {
                sendQuizRequest(quiz);
            } else {
                Utils.showToastMessage(L.get(LKey.ED_LBL_QUIZ_IN_PAST), mActivity);
            }
        } else {
            Utils.showToastMessage(L.get(LKey.ED_LBL_QUIZ_IN_FUTURE), mActivity);
        }
    }

    /**
     * Both checks compare Unix seconds with a strict greater-than, so at exactly the end time a
     * quiz is not yet past, and at exactly the start time it has not yet started.
     */
    private boolean isQuizInPast(Quiz quiz) {
        long unixTimeStamp = System.currentTimeMillis() / 1000L;
        return unixTimeStamp > quiz.getEndtime();
    }

    private boolean hasQuizStarted(Quiz quiz) {
        long unixTimeStamp = System.currentTimeMillis() / 1000L;
        return unixTimeStamp > quiz.getStarttime();
    }

    /**
     * Checks for an active or connecting network before fetching. Being offline and a failed fetch
     * are handled the same way: the quiz is stored in mQuiz and a system notification with a retry
     * button is shown, which leads back here through onPositiveButtonPressed.
     */
    private void sendQuizRequest(Quiz quiz) {
        long quizId = quiz.getId();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            // On success the response's own finished flag decides between the result view and the
            // quiz itself.
            QuizController.INSTANCE.fetchQuiz(mGlobalPreferences.getCurrentConventionString(), quizId, (QuizResponse response) -> {
                startQuiz(response, response.getFinished());
                return null;
            }, (Integer code) -> {
                mQuiz = quiz;
                mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM).setTitle(L.get(LKey.ALERT_TITLE_ADVICE)).setMessage(L.get(LKey.ALERT_MSG_INTERNET_ERROR)).setPositiveButtonText(L.get(LKey.GENERAL_BTN_RETRY));
                mNotificationController.show();
                return null;
            });
        } else {
            mQuiz = quiz;
            mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM).setTitle(L.get(LKey.ALERT_TITLE_ADVICE)).setMessage(L.get(LKey.ALERT_MSG_INTERNET_ERROR)).setPositiveButtonText(L.get(LKey.GENERAL_BTN_RETRY));
            mNotificationController.show();
        }
    }

    /**
     * Both fragments get mQuizModalListener, so notification callbacks and the slide-out menu are
     * suspended while either one is open.
     */
    private void startQuiz(QuizResponse response, boolean isDone) {
        MeaFragment fragment;
        if (isDone) {
            fragment = new QuizResultsFragment(response, mQuizModalListener);
        } else {
            fragment = new QuizFragment(response, mQuizModalListener);
        }
        ViewController.getInstance().addFragment(fragment,true, true, true);
    }

    /**
     * Builds the phone tab strip for description, files and notes. Each tab's click shows its own
     * container, hides the other two, swaps the active and inactive backgrounds and text colors,
     * and records its label text in mActiveTab. It then picks an initial tab and restores a
     * recorded one.
     */
    private void addTabNavigation() {
        final MeaRegularTextView descriptionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.descriptionLabel);
        final MeaRegularExpandableTextView descriptionValue = (MeaRegularExpandableTextView) mLayout.findViewById(R.id.descriptionValue);
        final RelativeLayout descriptionDetail = (RelativeLayout) mLayout.findViewById(R.id.descriptionDetail);

        final List<Document> documents = DocumentQueries.getInstance().getDocumentsListByEventId(mEvent.getId());
        final MeaRegularTextView filesLabel = (MeaRegularTextView) mLayout.findViewById(R.id.filesLabel);
        final LinearLayout fileContainer = (LinearLayout) mLayout.findViewById(R.id.filesContainer);

        final MeaRegularTextView noticesLabel = (MeaRegularTextView) mLayout.findViewById(R.id.noticesLabel);
        final LinearLayout notesContainer = (LinearLayout) mLayout.findViewById(R.id.notesContainer);

        // getDesc() must be non-null because isEmpty is called on it; an empty description removes
        // both the tab and its content.
        boolean hasDescription = !mBlock.getEvent().getDesc().isEmpty();
        boolean hasDocuments = documents.size() > 0;

        // The shared tab drawables are recolored: the active one gets a separator-colored outer
        // shape with a lighter inner fill, and the inactive one keeps the same outline with the
        // plain background fill.
        final LayerDrawable activeTab = (LayerDrawable) getResources().getDrawable(R.drawable.tab_active);
        final GradientDrawable outerShapeActive = (GradientDrawable) activeTab.findDrawableByLayerId(R.id.mm_tab_active_1);
        outerShapeActive.setColor(mColors.getSeparatorColor());
        final GradientDrawable innerShapeActive = (GradientDrawable) activeTab.findDrawableByLayerId(R.id.mm_tab_active_2);
        innerShapeActive.setColor(mColors.getLighterBackgroundColor());

        final LayerDrawable inactiveTab = (LayerDrawable) getResources().getDrawable(R.drawable.tab_inactive);
        final GradientDrawable outerShapeInactive = (GradientDrawable) inactiveTab.findDrawableByLayerId(R.id.mm_tab_inactive_1);
        outerShapeInactive.setColor(mColors.getSeparatorColor());
        final GradientDrawable innerShapeInactive = (GradientDrawable) inactiveTab.findDrawableByLayerId(R.id.mm_tab_inactive_2);
        innerShapeInactive.setColor(mColors.getBackgroundColor());

        if (hasDescription) {
            descriptionDetail.setVisibility(View.VISIBLE);
            descriptionLabel.setText(L.get(LKey.ED_LBL_DESCRIPTION));
            descriptionLabel.setTextColor(mColors.getFontColor());
            descriptionLabel.disableColorChange();
            descriptionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionDetail.setVisibility(View.VISIBLE);
                    fileContainer.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.GONE);
                    descriptionLabel.setTextColor(mColors.getFontColor());
                    filesLabel.setTextColor(mColors.getLighterFontColor());
                    noticesLabel.setTextColor(mColors.getLighterFontColor());

                    // setBackground exists from API 16 (Jelly Bean); older devices use the
                    // deprecated setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(activeTab);
                        filesLabel.setBackground(inactiveTab);
                        noticesLabel.setBackground(inactiveTab);
                    } else {
                        descriptionLabel.setBackgroundDrawable(activeTab);
                        filesLabel.setBackgroundDrawable(inactiveTab);
                        noticesLabel.setBackgroundDrawable(inactiveTab);
                    }

                    mActiveTab = descriptionLabel.getText().toString();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                descriptionLabel.setBackground(activeTab);
            } else {
                descriptionLabel.setBackgroundDrawable(activeTab);
            }

            final ImageView moreArrow = (ImageView) mLayout.findViewById(R.id.moreArrow);
            final MeaRegularTextView moreTextView = (MeaRegularTextView) mLayout.findViewById(R.id.moreTV);
            CharSequence descriptionText = Utils.prepareContent(mBlock.getEvent().getDesc());
            descriptionValue.setText(descriptionText);
            descriptionValue.setLinkTextColor(mColors.getCorporateLinkColor());

            descriptionValue.setMovementMethod(new LinkToWebView(getFragmentManager(), "Event: " + mEvent.getId(), "ConventionId: " + mGlobalPreferences.getCurrentConventionString()));

            // Runs once, after the first layout, when the line count is known. A description
            // shorter than 8 lines, say 5, loses the "more" row and gets a 16 dp bottom margin
            // instead; 8 or more lines keep the expand control.
            descriptionValue.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if (descriptionValue.getLineCount() < 8) { // short description needs no "more" button
                        mLayout.findViewById(R.id.moreLayout).setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionValue.getLayoutParams();
                        params.bottomMargin = (int) Utils.convertDpToPixel(16);
                    }
                    v.removeOnLayoutChangeListener(this);
                }
            });


            moreArrow.getDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            moreTextView.setTextColor(mColors.getCorporateLinkColor());
            moreTextView.setText(L.get(LKey.PERSON_DETAIL_BTN_MORE));

            createDropdownAnimation();

        } else {
            descriptionLabel.setVisibility(View.GONE);
            descriptionDetail.setVisibility(View.GONE);
        }

        // Cleared on every call, because updateNoteViews rebuilds this tab and the file rows would
        // otherwise be added twice.
        fileContainer.removeAllViews();
        if (hasDocuments) {
            // The files label replaces "%@" with the document count, so three documents put "3"
            // into the tab title.
            String filesText = L.get(LKey.ED_LBL_FILES).replace("%@", String.valueOf(documents.size()));

            filesLabel.setText(filesText);
            filesLabel.setTextColor(mColors.getLighterFontColor());
            filesLabel.setBackgroundColor(mColors.getBackgroundColor());
            filesLabel.disableColorChange();
            filesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionDetail.setVisibility(View.GONE);
                    fileContainer.setVisibility(View.VISIBLE);
                    notesContainer.setVisibility(View.GONE);
                    descriptionLabel.setTextColor(mColors.getLighterFontColor());
                    filesLabel.setTextColor(mColors.getFontColor());
                    noticesLabel.setTextColor(mColors.getLighterFontColor());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(inactiveTab);
                        filesLabel.setBackground(activeTab);
                        noticesLabel.setBackground(inactiveTab);
                    } else {
                        descriptionLabel.setBackgroundDrawable(inactiveTab);
                        filesLabel.setBackgroundDrawable(activeTab);
                        noticesLabel.setBackgroundDrawable(inactiveTab);
                    }

                    mActiveTab = filesLabel.getText().toString();
                }
            });

            for (int i = 0; i < documents.size(); i++) {
                final Document current = documents.get(i);

                View view = mActivity.getLayoutInflater().inflate(R.layout.event_detail_file, fileContainer, false);
                MeaIcoMoonTextView fileIcon = (MeaIcoMoonTextView) view.findViewById(R.id.fileIcon);
                MeaRegularTextView fileName = (MeaRegularTextView) view.findViewById(R.id.fileName);
                MeaRegularTextView fileDetails = (MeaRegularTextView) view.findViewById(R.id.fileDetails);

                fileIcon.setText("\ue99d");

                fileIcon.setTextColor(mColors.getCorporateLinkColor());

                fileName.setTextColor(mColors.getFontColor());
                fileName.setTypeface(TypeFaces.mBold);
                fileName.setText(current.getDocument_name());

                fileDetails.setTextColor(mColors.getFontColor());

                // Sizes are divided by 1000 twice, giving decimal megabytes. 250000 bytes gives
                // 0.25, shown as "250 KB"; 3400000 gives 3.4, shown as "3.4 MB". The one-decimal
                // format uses the default locale's separator. The timestamp is in seconds and is
                // multiplied by 1000 for Date.
                float fileSize = (current.getDocument_size() / 1000f) / 1000f;

                if (fileSize < 1f) {
                    fileDetails.setText(Math.round(current.getDocument_size() / 1000f) + " KB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000L)), Format.eDateTimeFormats.date));
                } else {
                    fileDetails.setText(String.format("%.1f", fileSize) + " MB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000L)), Format.eDateTimeFormats.date));
                }

                // The last file row hides its divider so the list does not end with a line.
                if (i == documents.size() - 1) {
                    // last item
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewController.changeFragment(CachedPdfFragment.newInstance(current.getId(), ""), true, true, false);
                    }
                });

                fileContainer.addView(view);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                filesLabel.setBackground(inactiveTab);
            } else {
                filesLabel.setBackgroundDrawable(inactiveTab);
            }
        } else {
            filesLabel.setVisibility(View.GONE);
            fileContainer.setVisibility(View.GONE);
        }

        // The notes tab appears only when the event allows notes and a live note exists, meaning a
        // note that is non-null and not marked deleted.
        if (mEvent.getNotes() && mEvent.getNote() != null && !mEvent.getNote().getDeleted()) {
            noticesLabel.setVisibility(View.VISIBLE);
            noticesLabel.setText(L.get(LKey.ED_LBL_NOTES));
            noticesLabel.setTextColor(mColors.getLighterFontColor());
            noticesLabel.setBackgroundColor(mColors.getBackgroundColor());
            noticesLabel.disableColorChange();
            noticesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionDetail.setVisibility(View.GONE);
                    fileContainer.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.VISIBLE);
                    descriptionLabel.setTextColor(mColors.getLighterFontColor());
                    filesLabel.setTextColor(mColors.getLighterFontColor());
                    noticesLabel.setTextColor(mColors.getFontColor());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(inactiveTab);
                        filesLabel.setBackground(inactiveTab);
                        noticesLabel.setBackground(activeTab);
                    } else {
                        descriptionLabel.setBackgroundDrawable(inactiveTab);
                        filesLabel.setBackgroundDrawable(inactiveTab);
                        noticesLabel.setBackgroundDrawable(activeTab);
                    }

                    mActiveTab = noticesLabel.getText().toString();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noticesLabel.setBackground(inactiveTab);
            } else {
                noticesLabel.setBackgroundDrawable(inactiveTab);
            }

            Note currentNote = mEvent.getNote();
            mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.VISIBLE);
            TextView eventName = (TextView) notesContainer.findViewById(R.id.eventName);

            eventName.setText(mEvent.getName());
            eventName.setTextColor(mColors.getLighterFontColor());
            eventName.setTypeface(TypeFaces.mBold);

            TextView date = (TextView) notesContainer.findViewById(R.id.noteDate);

            // The DMY preference gives a 24-hour pattern; any other value gives a 12-hour pattern
            // with AM or PM in the current language. When the stored time cannot be parsed, the
            // exception message is shown as the date text.
            String finalDate = null;
            try {
                Locale locale = new Locale(GlobalPreferences.getInstance().getCurrentLanguage());
                if (GlobalPreferences.getInstance().getDateFormat().equals("DMY")) {
                    finalDate = Format.createSimpleDateFormat("EEEE, d. MMMM yyyy, HH:mm", locale).format(Format.ORIGIN_DATE_TIME_FORMAT.parse(currentNote.getTime()));
                } else {
                    finalDate = Format.createSimpleDateFormat("EEEE, MMMM d. yyyy, h:mm a", locale).format(Format.ORIGIN_DATE_TIME_FORMAT.parse(currentNote.getTime()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                finalDate = e.getMessage();
            }

            date.setText(finalDate);
            date.setTextColor(mColors.getLighterFontColor());

            final MeaIcoMoonTextView editNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.editNote);
            final MeaIcoMoonTextView shareNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.shareNote);
            final MeaIcoMoonTextView deleteNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.deleteNote);

            shareNote.setTextColor(mColors.getCorporateLinkColor());
            shareNote.setVisibility(View.VISIBLE);

            deleteNote.setTextColor(mColors.getCorporateLinkColor());
            deleteNote.setVisibility(View.VISIBLE);

            editNote.setTextColor(mColors.getCorporateLinkColor());
            editNote.setVisibility(View.VISIBLE);
            editNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addOverlay();
                    NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                    noteFragment.setOnDismissListener(noteDismissListener);
                    mViewController.addFragment(noteFragment, true, true, true);
                }
            });
            shareNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteExporter.INSTANCE.sendNote(currentNote);
                }
            });
            deleteNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming deletes the note through NoteFragment, triggers a user-data sync,
                    // clears the recorded tab and rebuilds the views. Cancel does nothing.
                    AlertDialog.Builder ad = new AlertDialog.Builder(Controller.getInstance().getCurrentActivity());
                    ad.setTitle(L.get(LKey.ALERT_TITLE_ADVICE));
                    ad.setMessage(L.get(LKey.ALERT_MSG_CONFIRM_DELETE)).setPositiveButton(
                            L.get(LKey.GENERAL_BTN_CONTINUE),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NoteFragment.deleteNote(mEvent);
                                    UserDataController.INSTANCE.syncUserData();
                                    mActiveTab = "";
                                    updateNoteViews();
                                }
                            }).setNegativeButton(
                            L.get(LKey.GENERAL_BTN_CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert = ad.create();
                    alert.show();
                }
            });

            MeaRegularTextView content = (MeaRegularTextView) mLayout.findViewById(R.id.noteContent);
            content.setText(Utils.prepareContent(currentNote.getText()));
            content.setTextColor(mColors.getFontColor());
            content.setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.VISIBLE);
        } else {
            noticesLabel.setVisibility(View.GONE);
            notesContainer.setVisibility(View.GONE);
        }

        // The description tab was drawn active above, so it is the default. Without a description,
        // notes are selected when only a note exists, and files are selected whenever there are
        // documents, which also wins over notes.
        if (!hasDescription && !hasDocuments && mEvent.getNotes() && mEvent.getNote() != null && !mEvent.getNote().getDeleted()) {
            noticesLabel.callOnClick();
        }

        // Both halves come down to the same test: no description and at least one document.
        if (!hasDescription && !mEvent.getNotes() && hasDocuments || !hasDescription && hasDocuments) {
            filesLabel.callOnClick();
        }

        // This relies on addInteractionBar having already run, because that method hides the
        // interaction background when it has no buttons.
        if (mLayout.findViewById(R.id.interactionBackground).getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.noInteractionDivider).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.noInteractionDivider).setBackgroundColor(mColors.getBackgroundColor());
        }

        // The divider under the tab area goes only when none of the three tabs has content.
        if (!hasDescription && (!mEvent.getNotes() || mEvent.getNote() == null || mEvent.getNote().getDeleted()) && !hasDocuments) {
            mLayout.findViewById(R.id.desciptionDivider).setVisibility(View.GONE);
        }

        // A recorded selection is matched against the current label texts. Text that matches
        // neither the description nor the notes label selects the files tab, so a changed files
        // count still resolves to files.
        if (!mActiveTab.isEmpty()) {
            if (mActiveTab.equals(descriptionLabel.getText())) {
                descriptionLabel.callOnClick();
            } else if (mActiveTab.equals(noticesLabel.getText())) {
                noticesLabel.callOnClick();
            } else {
                filesLabel.callOnClick();
            }
        }
    }

    /**
     * Wires the "more/less" control to expand or collapse the description. Opening toggles the
     * text at the start, then scrolls to the tab strip and changes the label to "less" when the
     * arrow finishes. Closing toggles, scrolls and restores "more" all at the start.
     */
    private void createDropdownAnimation() {
        final ScrollView scrollView = (ScrollView) mLayout.findViewById(R.id.eventDetailScrollView);
        scrollView.setSmoothScrollingEnabled(true);

        final ExpandableTextView descTv = (ExpandableTextView) mLayout.findViewById(R.id.descriptionValue);
        descTv.setInterpolator(new OvershootInterpolator());

        AlphaAnimation mTextViewAppearing = new AlphaAnimation(0f, 1f);
        mTextViewAppearing.setDuration(300);
        mTextViewAppearing.setFillAfter(true);

        AlphaAnimation mTextViewDisappearing = new AlphaAnimation(1f, 0f);
        mTextViewDisappearing.setDuration(300);
        mTextViewDisappearing.setFillAfter(true);

        // The arrow turns 180 degrees around its center in 300 ms and keeps that angle, so its
        // direction shows whether the text is expanded.
        final RotateAnimation arrowOpening = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        final RotateAnimation arrowClosing = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowOpening.setFillAfter(true);
        arrowClosing.setFillAfter(true);
        arrowOpening.setDuration(300);
        arrowClosing.setDuration(300);

        arrowOpening.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                descTv.toggle();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollView.smoothScrollTo(0, (int) mLayout.findViewById(R.id.tabNavigationLayout).getY());
                ((MeaRegularTextView) mLayout.findViewById(R.id.moreTV)).setText(L.get(LKey.PERSON_DETAIL_BTN_LESS));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        arrowClosing.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                descTv.toggle();
                scrollView.smoothScrollTo(0, (int) mLayout.findViewById(R.id.tabNavigationLayout).getY());
                ((MeaRegularTextView) mLayout.findViewById(R.id.moreTV)).setText(L.get(LKey.PERSON_DETAIL_BTN_MORE));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mLayout.findViewById(R.id.moreLayout).setOnClickListener(new View.OnClickListener() {
            // The expanded state lives in this listener instance, so it starts collapsed every
            // time addTabNavigation wires a new one.
            boolean descExpanded = false;

            @Override
            public void onClick(View v) {
                if (descExpanded) {
                    descExpanded = false;
                    mLayout.findViewById(R.id.moreArrow).startAnimation(arrowClosing);
                } else {
                    descExpanded = true;
                    mLayout.findViewById(R.id.moreArrow).startAnimation(arrowOpening);
                }
            }
        });

    }

    /**
     * Resends the quiz stored when the last request failed, through the same connectivity check.
     */
    @Override
    public void onPositiveButtonPressed() {
        // Retry quiz
        sendQuizRequest(mQuiz);
    }

    @Override
    public void onNegativeButtonPressed() {
        // no retry
        mQuiz = null;
    }

    /**
     * Only for events that allow rating. A logged-in user's stored value comes from the user's
     * EventRating row, or 0 when there is none; otherwise it comes from the event's own
     * user-rating field.
     */
    private void addFeedback() {
        if (mBlock.getEvent().getEventrating()) {
            final float storedRating;

            if (UserManager.INSTANCE.isLoggedIn()) {
                EventRating rating = new EventRatingQueries().getUserEventRating(mBlock.getEvent_id());
                storedRating = rating == null ? 0 : rating.getRate();
            } else {
                storedRating = mBlock.getEvent().getUserRating();
            }


            final MeaRegularTextView feedbackLabel = (MeaRegularTextView) mLayout.findViewById(R.id.feedbackLabel);
            final CustomRatingBar ratingBar = (CustomRatingBar) mLayout.findViewById(R.id.eventRatingBar);
            final MeaRegularTextView ratingBarText = (MeaRegularTextView) mLayout.findViewById(R.id.ratingBarText);

            feedbackLabel.setText(L.get(LKey.ED_LBL_FEEDBACK));
            feedbackLabel.setTextColor(mColors.getLighterFontColor());
            feedbackLabel.setBackgroundColor(mColors.getBackgroundColor());

            ratingBar.setFilterColor(mColors.getCorporateLinkColor());
            // The bar first shows the event's user rating and is overwritten by a non-zero stored
            // rating. On a tablet rebuild the previous listener is still attached, which is why
            // updateNoteViews disables sending during this call.
            ratingBar.setRating(mBlock.getEvent().getUserRating().intValue());
            ratingBarText.setTextColor(mColors.getLighterFontColor());
            if (storedRating == 0) {
                ratingBarText.setText(L.get(LKey.ED_LBL_FEEDBACK_TEXT));
            } else {
                ratingBarText.setText(L.get(LKey.ED_LBL_FEEDBACK_RATING).replace("%@", String.valueOf((int) storedRating)));
                ratingBar.setRating((int) storedRating);
            }

            ratingBar.setOnBarChangeListener(new CustomRatingBar.OnBarChangeListener() {

                // Starts at the stored value, so touching the star that is already selected sends
                // nothing.
                float mOldRating = storedRating;

                @Override
                public void onRatingChanged(CustomRatingBar ratingBar, int rating, boolean isTouched) {

                    if (isTouched) {
                        // Rating waits until the event's earliest block has started. With blocks
                        // starting at 5000 and 9000 and the time now at 6000 (Unix seconds),
                        // rating is allowed even while viewing the later block. Before then the
                        // bar resets to 0 and a toast explains why.
                        Block block = mBlocksWithSameEvent.size() > 1 ? mBlocksWithSameEvent.get(0) : mBlock;
                        if (block.getStartUnix() > System.currentTimeMillis() / 1000L) {
                            ratingBar.setRating(0);
                            Toast
                                .makeText(
                                    Main.getContext(),
                                    L.get(LKey.ED_LBL_FEEDBACK_NOT_AVAILABLE),
                                    Toast.LENGTH_SHORT
                                )
                                .show();
                        } else if (mOldRating != rating && validStateForRatingListenerToWork) {
                            mOldRating = rating;
                            // The server call and the local save are independent. On server
                            // success the event entity is written back; errors are ignored.
                            // Locally a guest's rating is set on the event field, and a logged-in
                            // user's rating is stored as an EventRating row, before any response
                            // arrives.
                            EventRatingRequest eventRatingRequest = new EventRatingRequest();
                            eventRatingRequest.setEventId(mEvent.getId());
                            eventRatingRequest.setRating((int) mOldRating);

                            // Send data to server
                            EventRatingController.INSTANCE.sendEventRating(
                                    mGlobalPreferences.getCurrentConventionString(),
                                    eventRatingRequest,
                                    (response) -> {
                                        mBlock.getEvent().update();
                                        return null;
                                    },
                                    (code) -> null
                            );


                            if (!UserManager.INSTANCE.isLoggedIn()) {
                                mBlock.getEvent().setUserRating(mOldRating);
                            } else {
                                new EventRatingQueries().createUserEventRating(mEventID, (int) mOldRating);
                            }

                            ratingBarText.setText(L.get(LKey.ED_LBL_FEEDBACK_RATING).replace("%@", String.valueOf((int) mOldRating)));
                            Toast.makeText(mActivity, L.get(LKey.ED_LBL_RATE_SUCCESS), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // On tablets the feedback block is shown and placed into the shorter column.
            if (Utils.isTablet(mActivity)) {
                RelativeLayout feedbackDetail = (RelativeLayout) mLayout.findViewById(R.id.feedbackDetail);
                mLayout.findViewById(R.id.feedbackDetail).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.feedbackLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(feedbackDetail);
            }
        } else {
            mLayout.findViewById(R.id.feedbackLabel).setVisibility(View.GONE);
            mLayout.findViewById(R.id.feedbackLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Sorts the speaker list in place with SpeakerComparator and picks the singular or plural
     * label by the full list size. Speakers without both a first and a last name are skipped. Each
     * row's two extra lines come from person meta fields chosen by the person list configuration,
     * and tapping a row opens the person's details.
     */
    private void addSpeaker() {
        LinearLayout speakerLayout = (LinearLayout) mLayout.findViewById(R.id.speakerLayout);

        MeaRegularTextView speakerLabel = (MeaRegularTextView) mLayout.findViewById(R.id.speakerLabel);
        speakerLabel.setTextColor(mColors.getLighterFontColor());
        speakerLabel.setBackgroundColor(mColors.getBackgroundColor());

        final List<EventsHaveSpeakers> speakers = mBlock.getEvent().getEventsHaveSpeakersList();
        Collections.sort(speakers, new SpeakerComparator());

        speakerLayout.removeAllViews();

        if (speakers.size() > 0) {

            if (speakers.size() == 1) {
                speakerLabel.setText(L.get(LKey.ED_LBL_SPEAKER));
            } else {
                speakerLabel.setText(L.get(LKey.ED_LBL_SPEAKERS));
            }



            for (int i = 0; i < speakers.size(); i++) {

                final Person speaker = speakers.get(i).getPerson();

                if (Utils.hasContent(speaker.getFirstname()) && Utils.hasContent(speaker.getLastname())) {

                    View view = mActivity.getLayoutInflater().inflate(R.layout.item_speaker_event, speakerLayout, false);

                    RoundedImageViewGlide profileImage = (RoundedImageViewGlide) view.findViewById(R.id.image);
                    MeaRegularTextView name = (MeaRegularTextView) view.findViewById(R.id.name);
                    MeaRegularTextView organisation = (MeaRegularTextView) view.findViewById(R.id.organization);
                    MeaRegularTextView position = (MeaRegularTextView) view.findViewById(R.id.position);

                    MeaGlide
                        .with(mActivity)
                        .load(speaker.getThumbnailPath())
                        .apply(new RequestOptions()
                            .placeholder(R.drawable.profile_placeholder)
                            .dontAnimate())
                        .into(profileImage);
                    // The name reads "<title> <first> <last>" when a title is set; getTitle() must
                    // be non-null because isEmpty is called on it.
                    String nameText = "";
                    if (!speaker.getTitle().isEmpty()) {
                        nameText = speaker.getTitle() + " ";
                    }
                    nameText += speaker.getFirstname() + " " + speaker.getLastname();
                    name.setText(nameText);
                    name.setTextColor(mColors.getFontColor());
                    name.setTypeface(TypeFaces.mBold);

                    //using the PersonListConfiguration to get configured PersonMetaFields for this Person
                    PersonListConfiguration listConfiguration = MetaQueries.getInstance().getPersonListConfiguration(mGlobalPreferences.getCurrentConventionString());
                    PersonMetaFields primary = null;
                    PersonMetaFields second = null;

                    // A missing configuration, or a missing primary or second id, leaves that
                    // field null, so its line is hidden below.
                    if (listConfiguration != null) {
                        if (listConfiguration.getPrimaryId() != null) {
                            primary = MetaQueries.getInstance().getPersonMetaField(speaker.getID(), listConfiguration.getPrimaryId());
                        }
                        if (listConfiguration.getSecondId() != null) {
                            second = MetaQueries.getInstance().getPersonMetaField(speaker.getID(), listConfiguration.getSecondId());
                        }
                    }

                    if (primary != null && Utils.hasContent(primary.getDataValue())) {
                        organisation.setText(primary.getDataValue());
                        organisation.setTextColor(mColors.getFontColor());
                    } else {
                        view.findViewById(R.id.organization).setVisibility(View.GONE);
                    }

                    if (second != null && Utils.hasContent(second.getDataValue())) {
                        position.setText(second.getDataValue());
                        position.setTextColor(mColors.getFontColor());
                    } else {
                        view.findViewById(R.id.position).setVisibility(View.GONE);
                    }

                    if (i == mBlock.getEvent().getEventsHaveSpeakersList().size()-1) {
                        // last item
                        view.findViewById(R.id.divider).setVisibility(View.GONE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PersonsDetailsFragment personsDetailFragment = new PersonsDetailsFragment(speaker.getID());
                            mViewController.changeFragment(personsDetailFragment, true, true, false);
                        }
                    });

                    speakerLayout.addView(view);
                }
            }

            // On tablets the speaker block is shown and placed into the shorter column after
            // feedback.
            if (Utils.isTablet(mActivity)) {
                RelativeLayout speakerDetail = (RelativeLayout) mLayout.findViewById(R.id.speakerDetail);
                speakerDetail.setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.speakerLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(speakerDetail);
            }
        } else {
            speakerLayout.setVisibility(View.GONE);
            mLayout.findViewById(R.id.speakerLabel).setVisibility(View.GONE);

            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.speakerDivider).setVisibility(View.GONE);
            }
        }


    }

    /**
     * Wraps each child block of this block as EventData and lets SubSessionHelper fill the layout.
     * The section stays visible only when the helper added at least one child view.
     */
    private void addSubsessions() {
        LinearLayout subsessionLayout = (LinearLayout) mLayout.findViewById(R.id.subsessionLayout);
        MeaRegularTextView subsessionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.subsessionLabel);

        subsessionLabel.setText(L.get(LKey.ED_LBL_SUBSESSION));
        subsessionLabel.setTextColor(mColors.getLighterFontColor());
        subsessionLabel.setBackgroundColor(mColors.getBackgroundColor());

        subsessionLayout.removeAllViews();

        List<Block> blocks = BlockQueries.getInstance().getAllChildsForBlockId(mBlock.getId());
        List<EventData> events = new ArrayList<>();

        for (Block block : blocks) {

            events.add(new EventData(block.getDay(), block, block.getEvent(), block.getInPlaner()) {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            });
        }

        SubSessionHelper.generateSubSessionViewList(events, subsessionLayout, mBlock.getId());

        if (subsessionLayout.getChildCount() > 0) {

            if (Utils.isTablet(mActivity)) {
                RelativeLayout subsessionDetail = (RelativeLayout) mLayout.findViewById(R.id.subsessionDetail);
                subsessionDetail.setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.subsessionLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(subsessionDetail);
            }
        } else {
            subsessionLayout.setVisibility(View.GONE);
            mLayout.findViewById(R.id.subsessionLabel).setVisibility(View.GONE);

            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.subsessionDivider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tablet counterpart of addTabNavigation: there are no tabs, and description, files and notes
     * each become a section placed into a column. The description is placed only when it has
     * content.
     */
    private void addViewFromTabNavigationOnTablet() {
        final MeaRegularTextView descriptionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.descriptionLabel);
        RelativeLayout descriptionDetail = (RelativeLayout) mLayout.findViewById(R.id.descriptionDetail);
        final MeaRegularTextView descriptionValue = (MeaRegularTextView) mLayout.findViewById(R.id.descriptionValue);

        final List<Document> documents = DocumentQueries.getInstance().getDocumentsListByEventId(mEvent.getId());
        final MeaRegularTextView filesLabel = (MeaRegularTextView) mLayout.findViewById(R.id.filesLabel);
        final LinearLayout fileContainer = (LinearLayout) mLayout.findViewById(R.id.filesContainer);
        final RelativeLayout filesDetail = (RelativeLayout) mLayout.findViewById(R.id.filesDetail);

        final LinearLayout notesContainer = (LinearLayout) mLayout.findViewById(R.id.notesContainer);

        boolean hasDescription = !mBlock.getEvent().getDesc().isEmpty();
        boolean hasDocuments = documents.size() > 0;

        if (hasDescription) {

            descriptionLabel.setText(L.get(LKey.ED_LBL_DESCRIPTION));
            descriptionLabel.setTextColor(mColors.getLighterFontColor());

            CharSequence descriptionText = Utils.prepareContent(mBlock.getEvent().getDesc());
            descriptionValue.setText(descriptionText);
            descriptionValue.setBackgroundColor(mColors.getLighterBackgroundColor());
            descriptionValue.setLinkTextColor(mColors.getCorporateLinkColor());
            descriptionValue.setMovementMethod(new LinkToWebView(getFragmentManager(), "Event: " + mEvent.getId(), "ConventionId: " + mGlobalPreferences.getCurrentConventionString()));

            descriptionDetail.setVisibility(View.VISIBLE);
            addLeftOrRight(descriptionDetail);
        }

        // DOCUMENTS

        if (hasDocuments) {
            String filesText = L.get(LKey.ED_LBL_FILES).replace("%@", String.valueOf(documents.size()));

            filesLabel.setText(filesText);
            filesLabel.setTextColor(mColors.getLighterFontColor());
            filesLabel.setBackgroundColor(mColors.getBackgroundColor());

            // Cleared before rebuilding because updateNoteViews calls this method again on
            // tablets.
            fileContainer.setBackgroundColor(mColors.getLighterBackgroundColor());

            fileContainer.removeAllViews();

            for (int i = 0; i < documents.size(); i++) {
                final Document current = documents.get(i);

                View view = mActivity.getLayoutInflater().inflate(R.layout.event_detail_file, fileContainer, false);
                MeaIcoMoonTextView fileIcon = (MeaIcoMoonTextView) view.findViewById(R.id.fileIcon);
                MeaRegularTextView fileName = (MeaRegularTextView) view.findViewById(R.id.fileName);
                MeaRegularTextView fileDetails = (MeaRegularTextView) view.findViewById(R.id.fileDetails);

                fileIcon.setText("\ue99d");
                fileIcon.setTextColor(mColors.getCorporateLinkColor());

                fileName.setTextColor(mColors.getFontColor());
                fileName.setTypeface(TypeFaces.mBold);
                fileName.setText(current.getDocument_name());

                fileDetails.setTextColor(mColors.getFontColor());

                float fileSize = (current.getDocument_size() / 1000f) / 1000f;

                if (fileSize < 1f) {
                    fileDetails.setText(Math.round(current.getDocument_size() / 1000f) + " KB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000L)), Format.eDateTimeFormats.date));
                } else {
                    fileDetails.setText(String.format("%.1f", fileSize) + " MB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000L)), Format.eDateTimeFormats.date));
                }

                if (i == documents.size() - 1) {
                    // last item
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewController.changeFragment(CachedPdfFragment.newInstance(current.getId(), ""), true, true, false);
                    }
                });

                fileContainer.addView(view);
            }

            filesDetail.setVisibility(View.VISIBLE);
            addLeftOrRight(filesDetail);
        }

        // NOTES

        if (mEvent.getNotes() && mEvent.getNote() != null && !mEvent.getNote().getDeleted()) {
            // On tablets the notes container's visibility follows the notes flag and note state;
            // the note content and its column placement are set up further below.
            notesContainer.setVisibility(View.VISIBLE);
        } else {
            notesContainer.setVisibility(View.GONE);
        }

        notesContainer.setBackgroundColor(mColors.getLighterBackgroundColor());

        if (Utils.isTablet(mActivity)) {
            MeaRegularTextView noteLabel = (MeaRegularTextView) mLayout.findViewById(R.id.noteLabel);

            noteLabel.setText(L.get(LKey.ED_LBL_NOTES));
            noteLabel.setTextColor(mColors.getLighterFontColor());
            noteLabel.setBackgroundColor(mColors.getBackgroundColor());
        }

        // Fills the note header, date, action icons and text the same way as the phone notes tab.
        // Sharing reads mEvent's note at tap time, and deleting rebuilds without touching
        // mActiveTab, which only the phone tabs use.
        if (mEvent.getNote() != null && !mEvent.getNote().getDeleted()) {

            mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.VISIBLE);

            Note currentNote = mEvent.getNote();

            TextView eventName = (TextView) notesContainer.findViewById(R.id.eventName);

            eventName.setText(mEvent.getName());
            eventName.setTextColor(mColors.getLighterFontColor());
            eventName.setTypeface(TypeFaces.mBold);

            TextView date = (TextView) notesContainer.findViewById(R.id.noteDate);
            String finalDate = null;
            try {
                Locale locale = new Locale(GlobalPreferences.getInstance().getCurrentLanguage());
                if (GlobalPreferences.getInstance().getDateFormat().equals("DMY")) {
                    finalDate = Format.createSimpleDateFormat("EEEE, d. MMMM yyyy, HH:mm", locale).format(Format.ORIGIN_DATE_TIME_FORMAT.parse(currentNote.getTime()));
                } else {
                    finalDate = Format.createSimpleDateFormat("EEEE, MMMM d. yyyy, h:mm a", locale).format(Format.ORIGIN_DATE_TIME_FORMAT.parse(currentNote.getTime()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                finalDate = e.getMessage();
            }

            date.setText(finalDate);
            date.setTextColor(mColors.getLighterFontColor());

            MeaIcoMoonTextView editNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.editNote);
            final MeaIcoMoonTextView shareNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.shareNote);
            final MeaIcoMoonTextView deleteNote = (MeaIcoMoonTextView) notesContainer.findViewById(R.id.deleteNote);

            shareNote.setTextColor(mColors.getCorporateLinkColor());
            shareNote.setVisibility(View.VISIBLE);
            deleteNote.setTextColor(mColors.getCorporateLinkColor());
            deleteNote.setVisibility(View.VISIBLE);
            editNote.setTextColor(mColors.getCorporateLinkColor());
            editNote.setVisibility(View.VISIBLE);
            editNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addOverlay();
                    NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                    noteFragment.setOnDismissListener(noteDismissListener);
                    mViewController.addFragment(noteFragment, true, true, true);
                }
            });
            shareNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteExporter.INSTANCE.sendNote(mEvent.getNote());
                }
            });
            deleteNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(Controller.getInstance().getCurrentActivity());
                    ad.setTitle(L.get(LKey.ALERT_TITLE_ADVICE));
                    ad.setMessage(L.get(LKey.ALERT_MSG_CONFIRM_DELETE)).setPositiveButton(
                            L.get(LKey.GENERAL_BTN_CONTINUE),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NoteFragment.deleteNote(mEvent);
                                    UserDataController.INSTANCE.syncUserData();
                                    updateNoteViews();
                                }
                            }).setNegativeButton(
                            L.get(LKey.GENERAL_BTN_CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert = ad.create();
                    alert.show();
                }
            });

            MeaRegularTextView content = (MeaRegularTextView) mLayout.findViewById(R.id.noteContent);
            content.setText(Utils.prepareContent(currentNote.getText()));
            content.setTextColor(mColors.getFontColor());
            content.setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.VISIBLE);

            notesContainer.setVisibility(View.VISIBLE);
            addLeftOrRight(notesContainer);
        }
    }

    /**
     * Placement waits for a global layout so the view has a real height. A view goes to the left
     * when the left column is empty or shorter than the right. For heights 300, 200 and 150: 300
     * goes left, 200 goes right, and 150 also goes right because 300 is not shorter than 200. The
     * listener is removed only once the height is positive; until then each layout pass places the
     * view again.
     */
    private void addLeftOrRight(final View view) {
        final ViewTreeObserver observer = view.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (view.getViewTreeObserver().isAlive() && view.getHeight() > 0) {
                    // stop listening once the view has a height
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }


                LinearLayout leftColumn = (LinearLayout) mLayout.findViewById(R.id.leftContainer);
                LinearLayout rightColumn = (LinearLayout) mLayout.findViewById(R.id.rightContainer);

                if (mLeftHeight == 0 || mLeftHeight < mRightHeight) {
                    mLeftHeight = mLeftHeight + view.getHeight();
                    ((ViewGroup) view.getParent()).removeView(view);
                    leftColumn.addView(view);
                } else {
                    mRightHeight = mRightHeight + view.getHeight();
                    ((ViewGroup) view.getParent()).removeView(view);
                    rightColumn.addView(view);
                }
            }
        });

    }

    @Override
    public void onStop() {
        // Removes the scroll listener added by the matching onStart, since each onStart adds a new
        // one; the note dismiss callback is dropped as well.
        noteDismissListener = null;
        if (mScrollChangedListener != null) {
            mLayout.findViewById(R.id.eventDetailScrollView).getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        noteDismissListener = null;
        // registered again when onCreateView builds the next view
        mNotificationController.removeNotificationButtonListener(this);
        super.onDestroyView();
    }

    private void addOverlay() {
        // A full-size tinted layer appended to the root LinearLayout. Its empty click listener
        // consumes taps so the views beneath cannot be pressed while a dialog-style fragment is
        // open.
        overlay = new RelativeLayout(mLayout.getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setTag("EventDetailOverlay");
        overlay.setLayoutParams(layoutParams);
        overlay.setBackgroundColor(Color.parseColor("#40000000"));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ((LinearLayout) mLayout).addView(overlay);
    }


    private void removeOverlay() {
        ((LinearLayout) mLayout).removeView(overlay);
        // Besides removing the layer, it restores the back button and the status bar color, which
        // the fragment opened above may have changed.
        enableBackButton();
        coloringStatusBar();
    }

    /**
     * Reloads the event and its note from the database so a change made elsewhere shows up. It
     * stops when the inherited isValidViewState is false. Phones rebuild only the action bar and
     * tabs, because feedback, speakers and sub-sessions sit outside them. Tablets reset both
     * column heights and rebuild every column section, with rating sends disabled during the
     * rebuild.
     */
    private void updateNoteViews() {
        Log.e(TAG, "### updateNoteViews");
        // refresh the data objects otherwise old data is shown
        mEvent.refresh();
        if (mEvent.getNote() != null) {
            mEvent.getNote().refresh();
        }

        if (!isValidViewState) {
            return;
        }

        validStateForRatingListenerToWork = false;

        // getExportView must return an ImageView; its icon is recolored again on each rebuild.
        ImageView exportImage = (ImageView) getExportView();

        exportImage.getDrawable().setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
        addActionBar();
        if (!Utils.isTablet(mActivity)) {
            addTabNavigation();
        } else {
            mLeftHeight = 0;
            mRightHeight = 0;
            mLayout.findViewById(R.id.columnLayout).setBackgroundColor(mColors.getBackgroundColor());
            addViewFromTabNavigationOnTablet();
            addFeedback();
            addSpeaker();
            addSubsessions();
        }

        validStateForRatingListenerToWork = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two ids are saved; onActivityCreated reloads everything else from the database.
        outState.putLong("eventID", mEvent.getId());
        outState.putLong("blockID", mBlock.getId());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Repeats the constructor's loading and time classification for a restored fragment. Any
        // change to what the constructor loads has to be made here too, or restored screens show
        // different data.
        if (savedInstanceState != null) {
            mEventID = savedInstanceState.getLong("eventID");
            mEvent = mDaoSession.getEventDao().load(savedInstanceState.getLong("eventID"));
            mBlock = mDaoSession.getBlockDao().load(savedInstanceState.getLong("blockID"));
            mBlocksWithSameEvent = mDaoSession.getBlockDao().queryBuilder().where(BlockDao.Properties.Event_id.eq(mEventID)).orderAsc(BlockDao.Properties.StartUnix).list();
            mListEventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().queryBuilder().where(EventsHaveVotingsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveVotingsDao.Properties.Voting_position).list();
            mListEventsHaveWalls = mDaoSession.getEventsHaveWallsDao().queryBuilder().where(EventsHaveWallsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveWallsDao.Properties.Position).list();
            if (!mBlock.getParent_id().equals("null")) {
                mParentBlock = mDaoSession.getBlockDao().load(Long.valueOf(mBlock.getParent_id()));
                mParentEvent = mDaoSession.getEventDao().load(mParentBlock.getEvent_id());
            }

            List<EventsHaveQuiz> quizListDb = mDaoSession.getEventsHaveQuizDao().queryBuilder().where(EventsHaveQuizDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveQuizDao.Properties.Position).list();
            if (quizListDb.size() > 0) {
                List<Long> quizIds = new ArrayList<>();
                for (EventsHaveQuiz ehq : quizListDb) {
                    quizIds.add(ehq.getQuiz_id());
                }
                mListEventsHaveQuiz = QuizQueries.getInstance().getQuizList(quizIds);
            }

            try {
                switch (Utils.isInTime(Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + mBlock.getStart()), (!Utils.hasContent(mBlock.getEnd())) ? Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + "24:00:00") : Format.ORIGIN_DATE_TIME_FORMAT.parse(mBlock.getDay().getDay_date() + " " + mBlock.getEnd()))) {
                    case -1:
                        Log.e(TAG, "error while isInTime from Utils");
                        break;
                    case 0:
                        isPast = true;
                        break;
                    case 1:
                        isRunning = true;
                        break;
                    case 2:
                        isUpcoming = true;
                        break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    /**
     * Returning true from onSingleTapUp is what makes GestureDetector.onTouchEvent report a
     * completed single tap to the touch listener in colorRoundActionButton.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
