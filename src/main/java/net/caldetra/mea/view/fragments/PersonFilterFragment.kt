/*
 * Builds two lists of checkable filter rows in onStart: general filters chosen by preferences and
 * login state, and the current convention's tags read from the database. The rows, the reset
 * button and close all work on one shared list, mSelected. Rows are checked or unchecked in that
 * list only, and nothing reaches the caller until close. Close hands a copy of the list to the
 * callback, closes the fragment through ViewController and calls the dismiss listener with a null
 * dialog.
 */
package net.caldetra.mea.view.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import net.caldetra.mea.R
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.greenDao.TagDao
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.PersonFilterHelper
import net.caldetra.mea.util.localization.L
import net.caldetra.mea.util.localization.LKey
import net.caldetra.mea.view.customViews.MeaButton
import net.caldetra.mea.view.customViews.text.MeaRegularTextView

/**
 * The person list's filters on phones, shown over the list: the general filters and, for a
 * logged-in user, the current convention's tags, each with a checkmark while active. Closing it
 * hands a new list of the chosen filters to the callback, then tells the dismiss listener.
 */
class PersonFilterFragment() : MeaFragment() {

    /**
     * Set in onCreateView; onStart reads it, which the fragment lifecycle always runs later.
     */
    private lateinit var mLayout: View
    /**
     * Null when the no-argument constructor was used; close then only closes the fragment.
     */
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null
    private var mCallback: PersonFilterHelper.FilterCallback? = null
    /**
     * The working selection. contains and remove match entries through FilterData's equals.
     */
    private var mSelected: ArrayList<PersonFilterHelper.FilterData> = arrayListOf()
    private var mName = ""

    /**
     * Copies the given filters, so toggling rows leaves the caller's list unchanged until close
     * delivers a new one.
     */
    constructor(listener: DialogInterface.OnDismissListener, callback: PersonFilterHelper.FilterCallback,
                filters: ArrayList<PersonFilterHelper.FilterData>) : this() {
        mOnDismissListener = listener
        mCallback = callback
        mSelected = ArrayList(filters)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mLayout = inflater.inflate(R.layout.person_filter_fragment, container, false)
        mLayout.setBackgroundColor(mColors.lighterBackgroundColor)
        return mLayout
    }

    /**
     * Everything is rebuilt on each start. The containers are emptied first so a restarted screen
     * does not show each row twice, and checkmarks are restored from mSelected.
     */
    override fun onStart() {
        super.onStart()
        val label = mLayout.findViewById<MeaRegularTextView>(R.id.filterLabel)!!
        label.text = L.get(LKey.SCHEDULE_LBL_FILTER_OPTIONS)
        label.setTextColor(mColors.lighterFontColor)
        mLayout.findViewById<View>(R.id.closeIcon)!!.setOnClickListener { close() }

        val general = mLayout.findViewById<LinearLayout>(R.id.generalContainer)!!
        general.removeAllViews()
        val generalFilters = arrayListOf<PersonFilterHelper.FilterData>()
        // The favourites filter does not depend on login. The chat and mail filters below need a
        // logged-in user, and chat also needs the profile's chat value to be "yes".
        if (mGlobalPreferences.isMemberFavEnabled) {
            generalFilters.add(PersonFilterHelper.FilterData("\ueb3c", L.get(LKey.PERSONS_LBL_FAVORITES), null, PersonFilterHelper.eType.GENERAL))
        }
        if (UserManager.isLoggedIn()) {
            if (mGlobalPreferences.chatEnabled && UserPreferences.getProfile()!!.chat == "yes") {
                generalFilters.add(PersonFilterHelper.FilterData("\uea41", L.get(LKey.PERSONS_LBL_CHAT), null, PersonFilterHelper.eType.GENERAL))
            }
            if (mGlobalPreferences.userProfileEmailEnabled) {
                generalFilters.add(PersonFilterHelper.FilterData("\ue9f1", L.get(LKey.PERSONS_LBL_MAIL), null, PersonFilterHelper.eType.GENERAL))
            }
        }
        // The checked-in filter depends on the daily check-in setting of the current convention.
        if (mGlobalPreferences.getDailyCheckin(mGlobalPreferences.getCurrentConventionString())) {
            generalFilters.add(PersonFilterHelper.FilterData("\uea47", L.get(LKey.PERSONS_LBL_CHECKED_IN), null, PersonFilterHelper.eType.GENERAL))
        }
        addRows(general, generalFilters)

        val tags = mLayout.findViewById<LinearLayout>(R.id.tagContainer)!!
        tags.removeAllViews()
        val tagLabel = mLayout.findViewById<MeaRegularTextView>(R.id.tagFilterLabel)!!
        if (UserManager.isLoggedIn()) {
            tagLabel.text = L.get(LKey.PERSONS_LBL_TAGS)
            tagLabel.setTextColor(mColors.lighterFontColor)
            // The current convention's tags, sorted by name. Tag rows carry the tag's id and type
            // TAG, while general rows carry null and type GENERAL.
            val tagList = DatabaseController.getDaoSession().tagDao.queryBuilder()
                    .where(TagDao.Properties.Convention_id.eq(mGlobalPreferences.currentConventionString))
                    .orderAsc(TagDao.Properties.Name).list()
            addRows(tags, tagList.map { PersonFilterHelper.FilterData("\ue9c2", it.name, it.id, PersonFilterHelper.eType.TAG) })
        } else {
            // A logged-out user gets no tag heading, and the tag container stays empty.
            tagLabel.visibility = View.GONE
        }

        val reset = mLayout.findViewById<MeaButton>(R.id.resetFilterButton)!!
        reset.text = L.get(LKey.SCHEDULE_LBL_RESET_FILTER)
        // Reset clears the selection and hides the checkmark of every row in both containers. The
        // callback hears of it only when the screen is closed.
        reset.setOnClickListener {
            mSelected.clear()
            for (container in arrayOf(general, tags)) {
                for (index in 0 until container.childCount) {
                    container.getChildAt(index).findViewById<ImageView>(R.id.checkmark)!!.visibility = View.GONE
                }
            }
        }
    }

    /** One row per filter; a tap toggles its checkmark and whether it is chosen. */
    private fun addRows(container: LinearLayout, filters: List<PersonFilterHelper.FilterData>) {
        for ((index, data) in filters.withIndex()) {
            // Each row starts checked if mSelected already holds its filter. The last flag is true
            // only for the final index: with 3 filters, only index 2 gets it.
            val item = PersonFilterHelper.generateFilterItem(container, data, mSelected.contains(data), index == filters.size - 1)
            item.setOnClickListener { v ->
                val checkMark = v.findViewById<View>(R.id.checkmark)!!
                // The checkmark's visibility holds the row's state. A filter is added only when
                // its mark was hidden, so one tap adds it once and the next tap removes it.
                if (checkMark.visibility == View.GONE) {
                    checkMark.visibility = View.VISIBLE
                    mSelected.add(data)
                } else {
                    checkMark.visibility = View.GONE
                    mSelected.remove(data)
                }
            }
            container.addView(item)
        }
    }

    private fun close() {
        // A new list, so later changes to mSelected cannot reach what the callback keeps.
        mCallback?.updateFilter(ArrayList(mSelected))
        mViewController.closeFragment(this)
        // There is no dialog here, so the listener gets null.
        mOnDismissListener?.onDismiss(null)
    }

    /**
     * Returns whatever setName stored, or "" by default.
     */
    override fun getName(): String {
        return mName
    }

    override fun setName(name: String) {
        this.mName = name
    }
}
