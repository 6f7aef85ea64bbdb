/*
 * Shows the persons of a group in a fast-scroll list, narrowed by the title-bar search text and by
 * a list of active filters. mFilterList is the shared state. Tablet check rows, the phone filter
 * screen's callback, chip close buttons and a tag passed at construction all add or remove entries
 * in it. Each change ends by handing the list to the adapter's notifyDataSetChanged. onCreateView
 * must run before onStart, because onStart reads every view from mLayout and rebuilds the adapter
 * and filter UI on each start. Group and tag ids are kept across recreation under the bundle keys
 * "groupId" and "tagId".
 */
package net.caldetra.mea.view.fragments

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.TextView

import com.l4digital.fastscroll.FastScrollRecyclerView

import net.caldetra.mea.R
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.interfaces.SearchNotifier
import net.caldetra.mea.model.greenDao.Tag
import net.caldetra.mea.model.greenDao.TagDao
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.Log
import net.caldetra.mea.util.PersonFilterHelper
import net.caldetra.mea.util.TypeFaces
import net.caldetra.mea.util.Utils
import net.caldetra.mea.util.localization.L
import net.caldetra.mea.util.localization.LKey
import net.caldetra.mea.view.customViews.MeaButton
import net.caldetra.mea.view.customViews.MeaDivider
import net.caldetra.mea.view.customViews.MeaFilterButton
import net.caldetra.mea.view.customViews.text.MeaIcoMoonTextView
import net.caldetra.mea.view.customViews.text.MeaMediumTextView
import net.caldetra.mea.view.customViews.text.MeaRegularTextView
import net.caldetra.mea.view.fragments.persons.PersonsAdapter

/**
 * Implements OnQueryTextListener because onStart registers this instance with the title-bar
 * search, so typed text arrives in onQueryTextChange.
 */
class PersonListFragment : MeaFragment, SearchView.OnQueryTextListener {

    private lateinit var mLayout: View
    private val TAG = PersonListFragment::class.java.simpleName
    /**
     * -1L means no group or no tag. Any other mTagId switches the title bar to a back button and
     * preloads that tag as a filter in onStart.
     */
    private var mGroupId = -1L
    private var mTagId = -1L
    /**
     * Set through setName and used as the title on every onStart.
     */
    private var mName = ""

    private lateinit var mPersonList: FastScrollRecyclerView
    private lateinit var mAdapter: PersonsAdapter
    private lateinit var mFilterButton: MeaFilterButton

    /**
     * updateFilter clears and refills this same list instead of assigning a new one. The listeners
     * built here therefore keep reading the current contents.
     */
    private var mFilterList: ArrayList<PersonFilterHelper.FilterData> = arrayListOf()
    /**
     * When false, the filter UI is hidden whatever the preferences say. Only the (groupId,
     * showFilter) constructor sets it.
     */
    private var mShowFilter = true

    /**
     * Assigned only in the phone branch of setFilterLogic. It is assigned after the filter
     * button's click listener is set up but before any click can run, and on tablets it stays
     * uninitialised.
     */
    private lateinit var mCallback: PersonFilterHelper.FilterCallback
    private lateinit var mOnFilterDismissListener: DialogInterface.OnDismissListener

    /**
     * Assigned in initTabletFilter. Its alpha is the only sign of whether any filter is active:
     * 0.5 when the list is empty, 1 otherwise.
     */
    private lateinit var mResetFilterButton: MeaButton


    constructor() : super() {
    }

    /**
     * Opens the list already filtered by one tag. onStart turns mTagId into a TAG filter entry.
     */
    constructor(groupId: Long, tagId: Long) : this() {
        mGroupId = groupId
        mTagId = tagId
    }

    constructor(groupId: Long) : this() {
        mGroupId = groupId
    }

    constructor(groupId: Long, showFilter: Boolean) : this() {
        mGroupId = groupId
        mShowFilter = showFilter
    }

    /**
     * Keeps the inflated root in mLayout. onStart and the filter helpers look up all their views
     * from it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mLayout = inflater.inflate(R.layout.person_list_fragment, container, false)
        mLayout.setBackgroundColor(mColors.backgroundColor)
        return mLayout
    }


    /**
     * Runs on every start, including a return from another screen. The adapter, chips and tablet
     * rows are rebuilt from mFilterList each time, and the list keeps its entries.
     */
    override fun onStart() {
        Log.d(TAG, "onStart")
        super.onStart()
        setTitle(mName)

        if (mTagId != -1L) {
            enableBackButton()
        } else {
            enableMenuButton()
        }

        mPersonList = mLayout.findViewById(R.id.personListRecyclerView)
        mPersonList.layoutManager = LinearLayoutManager(mActivity)
        if (mTagId != -1L) {
            // load is keyed by the tag id. Only the tag's name is used, for the chip and row
            // label.
            var daoSession = DatabaseController.getDaoSession()
            var tag = daoSession.tagDao.load(mTagId)
            // Uses the same icon and id as the entries in initTagList, so isFilterActive matches
            // this filter and the tablet panel shows that tag as checked. A later start (e.g. back
            // from another screen) finds it in place and does not add it again.
            var tagFilter = PersonFilterHelper.FilterData("\ue9c2", tag.name, mTagId, PersonFilterHelper.eType.TAG)
            if (!isFilterActive(tagFilter, mFilterList)) {
                mFilterList.add(tagFilter)
            }
            // A new adapter is made on each start, so it must receive mFilterList and any pending
            // search text again below.
            mAdapter = PersonsAdapter(mGroupId)
        } else {
            mAdapter = PersonsAdapter(mGroupId)
        }
        // Filters must be applied before the adapter is attached, so the first drawn list is
        // already narrowed.
        mAdapter.notifyDataSetChanged(mFilterList)

        mPersonList.adapter = mAdapter

        mPersonList.setBubbleColor(mColors.corporateLinkColor)
        mPersonList.setBubbleTextColor(mColors.corporateContrastColor)
        mPersonList.setHideScrollbar(true)
        mPersonList.setHandleColor(mColors.corporateLinkColor)

        mPersonList.setHasFixedSize(true)


        //Enable the search button in the title bar
        var searchNotifier: SearchNotifier = SearchNotifier { }
        // Passing this routes the title-bar search text to onQueryTextChange.
        enableSearchButtonTitlebar(this, null, searchNotifier)


        //Apply the current search text
        val searchView : SearchView = mLayout.findViewById(R.id.search_view)

        // Finds the SearchView's inner text field by its platform resource name. Text typed before
        // a restart can then be reapplied to the new adapter.
        val searchPlate = searchView.findViewById(searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)) as TextView

        // Only non-empty text is reapplied. An empty field leaves the fresh adapter unfiltered.
        if(Utils.hasContent(searchPlate.text.toString())) {
            mAdapter.filter.filter(searchPlate.text)
        }



        enableSaveRecyclerViewPosition(mPersonList)

        var errorLayout = mLayout.findViewById<RelativeLayout>(R.id.errorLayout)
        var errorIcon : MeaIcoMoonTextView = errorLayout.findViewById(R.id.searchIcon)
        errorIcon.setTextColor(mColors.lighterFontColor)

        var errorMessage = mLayout.findViewById<TextView>(R.id.noEvent)
        errorMessage.text = Utils.prepareContent(L.get(LKey.SCHEDULE_LBL_NO_MATCH))
        errorMessage.setTextColor(mColors.lighterFontColor)
        errorMessage.typeface = TypeFaces.mBold

        // The adapter shows errorLayout, with the no-match message above, in place of the list
        // when nothing matches.
        mAdapter.setEmptyView(errorLayout)

        // Must come after mAdapter is assigned, because every filter listener created there calls
        // mAdapter.
        setFilterLogic()

        if(mFilterList.size > 0) {
            mAdapter.notifyDataSetChanged(mFilterList)
        }
    }

    /**
     * The filter UI is shown only if member favourites, check-in for the current convention or
     * matchmaking is enabled and mShowFilter is set; otherwise the filter views are hidden.
     * Tablets get an inline panel. Phones get a button that opens PersonFilterFragment plus a bar
     * of active filter chips.
     */
    private fun setFilterLogic() {
        // Three feature flags decide whether filtering makes sense at all; mShowFilter can still
        // turn it off.
        if(((mGlobalPreferences.isMemberFavEnabled
                || mGlobalPreferences.getCheckin(mGlobalPreferences.getCurrentConventionString()))
                || mGlobalPreferences.matchmakingEnabled) && mShowFilter) {

            if (mShowFilter) {

                if(Utils.isTablet(mActivity)) {
                    initTabletFilter()
                } else {

                    mFilterButton = mLayout.findViewById(R.id.personListFilterButton)


                    mFilterButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {

                            // Hands over the same mFilterList instance, together with the callback
                            // and dismiss listener built below.
                            mViewController.addFragment(PersonFilterFragment(mOnFilterDismissListener, mCallback, mFilterList), true, true, true)


                        }
                    })

                    // Runs when the phone filter screen closes. Chips, menu button and adapter are
                    // all refreshed from mFilterList as it stands at that moment.
                    mOnFilterDismissListener = DialogInterface.OnDismissListener {
                        // Window.statusBarColor exists only from API 21, so older devices skip the
                        // colour reset.
                        if (Build.VERSION.SDK_INT >= 21) {
                            mActivity.window.statusBarColor = mColors.corporateColorDark
                        }

                        addToActiveSlider()
                        enableMenuButton()

                        mAdapter.notifyDataSetChanged(mFilterList)
                    }

                    // Replaces the list contents in place with the selection made on the filter
                    // screen.
                    mCallback = object : PersonFilterHelper.FilterCallback {

                        override fun updateFilter(filter: List<PersonFilterHelper.FilterData>) {
                            mFilterList.clear()
                            mFilterList.addAll(filter)
                        }

                    }

                    // Shows chips for filters already present at start, such as the tag added in
                    // onStart.
                    addToActiveSlider()
                }
            }
        } else {
            // Filters are off, so the tablet panel or the phone button and chip bar are hidden.
            if(Utils.isTablet(mActivity)) {
                val filter : ScrollView = requireView().findViewById(R.id.filterScrollView)
                filter.visibility = View.GONE
            } else {
                val filterButton : MeaFilterButton = requireView().findViewById(R.id.personListFilterButton)
                filterButton.visibility = View.GONE
                val activeFilterBar : View = requireView().findViewById(R.id.active_filter_bar)
                activeFilterBar.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the phone chip bar from mFilterList and sets the button counter. It is called only
     * from the phone path, where mFilterButton is assigned.
     */
    private fun addToActiveSlider() {
        // The counter first counts every entry, CMS filters included. The check after the loop may
        // force it to 0.
        mFilterButton.setCounter(mFilterList.size)

        var label : MeaRegularTextView = requireView().findViewById(R.id.labelActiveFilter)
        label.visibility = View.GONE

        if (mFilterList.size > 0) {
            val activeBar : View = requireView().findViewById(R.id.active_filter_bar)
            activeBar.visibility = View.VISIBLE
            var bar: View = requireView().findViewById(R.id.active_filter_bar)
            bar.setBackgroundColor(mColors.lighterBackgroundColor)
            var barStroke: View = mLayout.findViewById(R.id.active_filter_shadow)
            barStroke.visibility = View.VISIBLE

            var sliderContainer = mLayout.findViewById<LinearLayout>(R.id.sliderContainer)
            // Clears old chips so repeated calls, one per dismiss, do not stack duplicates.
            sliderContainer.removeAllViews()

            var cmsFilterCount = 0

            for (current in mFilterList) {

                // CMS filters stay in the list and still filter the adapter, but get no chip.
                if(current.isCmsFilter) {
                    Log.e(TAG, "isCMS Filter skip")
                    cmsFilterCount = cmsFilterCount + 1
                    continue
                }

                var filterItem = mActivity.layoutInflater.inflate(R.layout.item_filter_active, sliderContainer, false)

                var background = filterItem.background as LayerDrawable
                var stroke = background.findDrawableByLayerId(R.id.border) as GradientDrawable
                var content = background.findDrawableByLayerId(R.id.background) as GradientDrawable

                stroke.setColor(mColors.separatorColor)
                content.setColor(mColors.lighterBackgroundColor)

                var name : MeaMediumTextView = filterItem.findViewById(R.id.filterName)
                var icon : MeaIcoMoonTextView = filterItem.findViewById(R.id.filterIcon)
                var endIcon : ImageView = filterItem.findViewById(R.id.closeIcon)

                icon.text = current.icon
                icon.setTextColor(mColors.fontColor)
                icon.visibility = View.VISIBLE
                name.setTextColor(mColors.fontColor)

                // mutate gives this chip's icon its own drawable state, so the tint does not
                // spread to other views using the same resource.
                var endIconColor = endIcon.drawable.mutate()
                endIconColor.setColorFilter(mColors.fontColor, PorterDuff.Mode.SRC_ATOP)

                name.text = current.name

                endIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Closing a chip removes its entry, updates the counter, hides the bar
                        // once the list is empty and refilters the adapter.
                        mFilterList.remove(current)
                        sliderContainer.removeView(filterItem)

                        mFilterButton.setCounter(mFilterList.size)

                        if (mFilterList.size == 0) {

                            var bottomBar : LinearLayout = mLayout.findViewById(R.id.active_filter_bar)
                            bottomBar.visibility = View.GONE

                            var barStroke: View = mLayout.findViewById(R.id.active_filter_shadow)
                            barStroke.visibility = View.GONE
                        }

                        mAdapter.notifyDataSetChanged(mFilterList)
                    }
                })

                // Each chip is inserted at position 0, so chips appear in reverse list order. For
                // example, [A, B, C] shows as C, B, A.
                sliderContainer.addView(filterItem, 0)
            }

            // Example: two active filters, both CMS, give cmsFilterCount 2 == size 2. The counter is
            // forced to 0 and the bar is hidden even though the list is not empty.
            if(cmsFilterCount == mFilterList.size) {
                mFilterButton.setCounter(0)
                var bottomBar : LinearLayout = mLayout.findViewById(R.id.active_filter_bar)
                bottomBar.visibility = View.GONE

                var barStroke: View = mLayout.findViewById(R.id.active_filter_shadow)
                barStroke.visibility = View.GONE
            }
        } else {
            // With no filters, both the bar and its shadow are hidden.
            var bottomBar : LinearLayout = mLayout.findViewById(R.id.active_filter_bar)
            bottomBar.visibility = View.GONE

            var barStroke: View = mLayout.findViewById(R.id.active_filter_shadow)
            barStroke.visibility = View.GONE
        }
    }


    /**
     * Builds the inline tablet panel: general rows, then tag rows only for a logged-in user, then
     * the reset button. Every row toggles mFilterList directly and refilters at once.
     */
    private fun initTabletFilter() {

        val icon : ImageView = mLayout.findViewById(R.id.tabletFilterIcon)
        icon.drawable.setColorFilter(mColors.lighterFontColor, PorterDuff.Mode.SRC_ATOP)

        val filterLayout = mLayout.findViewById<LinearLayout>(R.id.filterLayoutTablet)
        filterLayout.setBackgroundColor(mColors.lighterBackgroundColor)
        val filterScrollView = mLayout.findViewById<ScrollView>(R.id.filterScrollView)
        filterScrollView.setBackgroundColor(mColors.lighterBackgroundColor)

        val headline : MeaRegularTextView = mLayout.findViewById(R.id.filterLabel)
        headline.text = L.get(LKey.SCHEDULE_LBL_FILTER_OPTIONS)
        headline.setTextColor(mColors.lighterFontColor)

        initGeneralFilter()

        var tagHeadline : MeaRegularTextView = mLayout.findViewById(R.id.tagFilterLabel)

        if(UserManager.isLoggedIn()) {
            initTagList()
            tagHeadline.text = L.get(LKey.PERSONS_LBL_TAGS)
            tagHeadline.setTextColor(mColors.lighterFontColor)
        } else {
            tagHeadline.visibility = View.GONE
            val bottomDivider : MeaDivider = requireView().findViewById(R.id.tagBottomDivider)
            bottomDivider.visibility = View.GONE
        }

        mResetFilterButton = mLayout.findViewById(R.id.resetFilterButton)
        mResetFilterButton.text = L.get(LKey.SCHEDULE_LBL_RESET_FILTER)

        mResetFilterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Reset hides the checkmark in every general and tag row, then empties the list.
                // Each row view is expected to contain R.id.checkmark.
                var generalContainer : LinearLayout = mLayout.findViewById(R.id.generalContainer)

                for(index in 0..generalContainer.childCount - 1) {
                    val category = generalContainer.getChildAt(index)
                    val checkMark : ImageView = category.findViewById(R.id.checkmark)

                    checkMark.visibility = View.GONE
                }

                var tagContainer : LinearLayout = mLayout.findViewById(R.id.tagContainer)

                for(index in 0 until tagContainer.childCount) {
                    val category = tagContainer.getChildAt(index)
                    val checkMark : ImageView = category.findViewById(R.id.checkmark)

                    checkMark.visibility = View.GONE
                }

                // The button is only dimmed and stays clickable. A later row tap sets the alpha
                // back to 1.
                mResetFilterButton.alpha = 0.5f
                mFilterList.clear()
                mAdapter.notifyDataSetChanged(mFilterList)
            }
        })

        // Starts dimmed when no filter was carried over from an earlier start.
        if(mFilterList.isEmpty()) {
            mResetFilterButton.alpha = 0.5f
        }
    }

    /**
     * Adds up to four toggle rows: favourites, chat, mail and checked-in. Each depends on its own
     * preference, and chat and mail also need a logged-in user.
     */
    private fun initGeneralFilter() {

        val container : LinearLayout = mLayout.findViewById(R.id.generalContainer)
        val category = container
        category.setBackgroundColor(mColors.lighterBackgroundColor)
        // Clears rows from an earlier start so they are not added twice.
        category.removeAllViews()

        if(mGlobalPreferences.isMemberFavEnabled) {
            var data = PersonFilterHelper.FilterData("\ueb3c", L.get(LKey.PERSONS_LBL_FAVORITES), null, PersonFilterHelper.eType.GENERAL)
            // Each row's initial checkmark comes from isFilterActive, so selections kept in
            // mFilterList across restarts show as checked.
            val filterItem = PersonFilterHelper.generateFilterItem(category, data, isFilterActive(data, mFilterList), !UserManager.isLoggedIn())
            filterItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val checkMark = v.findViewById<View>(R.id.checkmark)

                    // The checkmark's visibility is the toggle state. GONE means inactive, so a
                    // tap adds the entry, and a visible checkmark means a tap removes it.
                    if (checkMark.visibility == View.GONE) {
                        checkMark.visibility = View.VISIBLE
                        mFilterList.add(data)
                    } else {
                        checkMark.visibility = View.GONE
                        mFilterList.remove(data)
                    }


                    mAdapter.notifyDataSetChanged(mFilterList)
                    mResetFilterButton.alpha = if (mFilterList.isEmpty()) 0.5f else 1f

                }

            })

            category.addView(filterItem)
        }

        if(UserManager.isLoggedIn()) {
            // Chat needs both the global chat feature and the user's profile chat value "yes".
            if(mGlobalPreferences.chatEnabled && UserPreferences.getProfile()!!.chat == "yes") {
                var data = PersonFilterHelper.FilterData("\uea41", L.get(LKey.PERSONS_LBL_CHAT), null, PersonFilterHelper.eType.GENERAL)
                val filterItem = PersonFilterHelper.generateFilterItem(category, data, isFilterActive(data, mFilterList), false)
                filterItem.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val checkMark = v.findViewById<View>(R.id.checkmark)

                        if(checkMark.visibility == View.GONE) {
                            checkMark.visibility = View.VISIBLE
                            mFilterList.add(data)
                        } else {
                            checkMark.visibility = View.GONE
                            mFilterList.remove(data)
                        }


                        mAdapter.notifyDataSetChanged(mFilterList)
                        mResetFilterButton.alpha = if (mFilterList.isEmpty()) 0.5f else 1f
                    }
                })

                category.addView(filterItem)
            }

            if(mGlobalPreferences.userProfileEmailEnabled) {
                var data = PersonFilterHelper.FilterData("\ue9f1", L.get(LKey.PERSONS_LBL_MAIL), null, PersonFilterHelper.eType.GENERAL)
                val filterItem = PersonFilterHelper.generateFilterItem(category, data, isFilterActive(data, mFilterList), false)
                filterItem.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val checkMark = v.findViewById<View>(R.id.checkmark)

                        if(checkMark.visibility == View.GONE) {
                            checkMark.visibility = View.VISIBLE
                            mFilterList.add(data)
                        } else {
                            checkMark.visibility = View.GONE
                            mFilterList.remove(data)
                        }

                        mAdapter.notifyDataSetChanged(mFilterList)
                        mResetFilterButton.alpha = if (mFilterList.isEmpty()) 0.5f else 1f

                    }
                })

                category.addView(filterItem)
            }
        }

        // The checked-in row depends only on the daily check-in setting for the current
        // convention, not on login.
        if(mGlobalPreferences.getDailyCheckin(mGlobalPreferences.getCurrentConventionString())) {
            var data = PersonFilterHelper.FilterData("\uea47", L.get(LKey.PERSONS_LBL_CHECKED_IN), null, PersonFilterHelper.eType.GENERAL)
            val filterItem = PersonFilterHelper.generateFilterItem(category, data, isFilterActive(data, mFilterList), true)
            filterItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val checkMark = v.findViewById<View>(R.id.checkmark)

                    if(checkMark.visibility == View.GONE) {
                        checkMark.visibility = View.VISIBLE
                        mFilterList.add(data)
                    } else {
                        checkMark.visibility = View.GONE
                        mFilterList.remove(data)
                    }

                    mAdapter.notifyDataSetChanged(mFilterList)
                    mResetFilterButton.alpha = if (mFilterList.isEmpty()) 0.5f else 1f
                }
            })

            category.addView(filterItem)
        }


    }

    /**
     * Lists the tags of the current convention as toggle rows, sorted by name ascending.
     */
    private fun initTagList() {
        var container : LinearLayout = mLayout.findViewById(R.id.tagContainer)
        val category = container
        category.setBackgroundColor(mColors.lighterBackgroundColor)
        category.removeAllViews()

        var daoSession = DatabaseController.getDaoSession()
        var tags : MutableList<Tag> = daoSession.tagDao.queryBuilder()
                .where(TagDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().currentConventionString)).orderAsc(TagDao.Properties.Name).list()

        // With no tags the range 0..-1 is empty and no rows are added.
        for(index in 0..tags.size-1) {
            // Uses the same icon, name and id as the tag filter built in onStart, so
            // isFilterActive marks that row checked.
            var data = PersonFilterHelper.FilterData("\ue9c2", tags.get(index).name, tags.get(index).id, PersonFilterHelper.eType.TAG)
            // The last argument is true only for the final tag row.
            val filterItem = PersonFilterHelper.generateFilterItem(category, data, isFilterActive(data, mFilterList), index == tags.size-1)
            filterItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val checkMark = v.findViewById<View>(R.id.checkmark)

                    if(checkMark.visibility == View.GONE) {
                        checkMark.visibility = View.VISIBLE
                        mFilterList.add(data)
                    } else {
                        checkMark.visibility = View.GONE
                        mFilterList.remove(data)
                    }

                    mAdapter.notifyDataSetChanged(mFilterList)
                    mResetFilterButton.alpha = if (mFilterList.isEmpty()) 0.5f else 1f

                }

            })

            category.addView(filterItem)
        }
    }

    /**
     * Matches on icon, name and id field by field instead of equals. For example, favourites (id
     * null) and a tag entry never match, because their icons differ.
     */
    private fun isFilterActive(data: PersonFilterHelper.FilterData, filterList: List<PersonFilterHelper.FilterData>): Boolean {
        for (item in filterList) {
            if(item.icon == data.icon
                    && item.name == data.name
                    && item.id == data.id) {
                return true
            }
        }

        return false
    }

    /**
     * Null or empty text becomes "", which filters with an empty query. Returning true marks the
     * change as handled.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        if (TextUtils.isEmpty(newText)) {
            mAdapter.filter.filter("")
        } else {
            mAdapter.filter.filter(newText)
        }
        return true
    }

    override fun getName(): String {
        return mName
    }

    override fun setName(name: String) {
        this.mName = name
    }

    /**
     * Returning false leaves submit to the SearchView's default handling. Filtering already
     * happens on every text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Only ids other than -1 are stored. Missing keys leave the -1 defaults in place on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mGroupId != -1L) {
            outState.putLong("groupId", mGroupId)
        }
        if (mTagId != -1L) {
            outState.putLong("tagId", mTagId)
        }
    }

    /**
     * This runs after onCreateView and before onStart, so restored ids are in place when onStart
     * builds the adapter and the tag filter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("groupId")) {
                mGroupId = savedInstanceState.getLong("groupId")
            }
            if (savedInstanceState.containsKey("tagId")) {
                mTagId = savedInstanceState.getLong("tagId")
            }
        }
    }
}
