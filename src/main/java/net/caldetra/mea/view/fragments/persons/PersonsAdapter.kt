/*
 * Shows the persons of the current convention in a RecyclerView, in one of two modes picked by the
 * constructor: a group list loaded and searched through PersonQueries, or a fixed like list that
 * ends with a row counting anonymous likes. personList is replaced as a whole by the Filter or by
 * notifyDataSetChanged(filterData), and each replacement also toggles the optional empty view.
 * onBindViewHolder builds every person row from that list, the meta fields named by the list
 * configuration, the person's thumbnail and the convention profile that controls the chat icon.
 * The last search term is kept in filterString, so the next bind marks where it appears in each
 * row.
 */
package net.caldetra.mea.view.fragments.persons

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import com.bumptech.glide.request.RequestOptions
import com.l4digital.fastscroll.FastScroller

import net.caldetra.mea.R
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.ViewController
import net.caldetra.mea.database.customQueries.MetaQueries
import net.caldetra.mea.database.customQueries.PersonQueries
import net.caldetra.mea.model.greenDao.ConventionProfileDao
import net.caldetra.mea.model.greenDao.Person
import net.caldetra.mea.model.greenDao.PersonListConfiguration
import net.caldetra.mea.model.greenDao.PersonMetaFields
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.util.MeaColor
import net.caldetra.mea.util.MeaGlide
import net.caldetra.mea.util.PersonFilterHelper
import net.caldetra.mea.util.TypeFaces
import net.caldetra.mea.util.Utils
import net.caldetra.mea.util.localization.L
import net.caldetra.mea.util.localization.LKey
import net.caldetra.mea.view.customViews.MeaDivider
import net.caldetra.mea.view.customViews.RoundedImageViewGlide
import net.caldetra.mea.view.customViews.text.MeaIcoMoonTextView
import net.caldetra.mea.view.customViews.text.MeaRegularTextView
import net.caldetra.mea.view.fragments.PersonsDetailsFragment

/**
 * Besides the adapter role, it gives the fast scroller a letter for each position and gives the
 * search box a Filter that replaces personList.
 */
class PersonsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScroller.SectionIndexer, Filterable {
    private val personQueries = PersonQueries()
    /**
     * Starts empty, so a group-list adapter shows no rows until the Filter or
     * notifyDataSetChanged(filterData) loads the persons.
     */
    private var personList: List<Person>? = ArrayList()
    private val colors: MeaColor = MeaColor.getInstance()
    /**
     * getItemViewType returns these two values and onCreateViewHolder checks them to choose the
     * layout and holder.
     */
    val ANONYMOUS_TYPE = 1
    val PERSON_TYPE = 0
    var anonymousPersons: Int = 0
    /**
     * True only when built from the like-list constructor; it adds the anonymous row, hides the
     * chat icon and makes a click notify personListener.
     */
    private var fromLikeList: Boolean = false
    private var anonymousLikes: Int = 0
    private var groupId: Long = 0
    /**
     * Set by publishResults; while it is empty, no row gets a highlight.
     */
    private var filterString = ""
    /**
     * The same criteria are passed to both PersonQueries calls, so a search only finds persons
     * that also pass the filter.
     */
    private var filter: ArrayList<PersonFilterHelper.FilterData> = ArrayList()
    private var emptyView: ViewGroup? = null
    /**
     * Read once when the adapter is created; if it is null or has no ids, both meta-field lines
     * stay hidden.
     */
    private var personListConfiguration: PersonListConfiguration? = MetaQueries.getInstance()
        .getPersonListConfiguration(GlobalPreferences.getInstance().getCurrentConventionString())

    interface OnPersonClickedListener {
        fun onPersonClicked(person: Person)
    }

    /**
     * Called only in like-list mode, before the details fragment opens.
     */
    var personListener: OnPersonClickedListener? = null


    /**
     * Sets the group on personQueries so that later filtered and search queries return only this
     * group; the list itself stays empty here.
     */
    constructor(withGroupId: Long) : this() {
        groupId = withGroupId
        personQueries.setGroupId(groupId)
        fromLikeList = false
    }

    /**
     * The given persons are shown in their given order, and the anonymous row is added only when
     * amountAnonymousLikes is above zero.
     */
    constructor(persons: List<Person>, amountAnonymousLikes: Int) : this() {
        personList = persons
        anonymousLikes = amountAnonymousLikes
        fromLikeList = true
    }


    /**
     * Example: 3 persons and 2 anonymous likes give itemCount 4, so position 3 is the anonymous
     * row and positions 0 to 2 are persons.
     */
    override fun getItemViewType(position: Int): Int {
        // the last row of a like list shows the number of anonymous likes
        if (fromLikeList && anonymousLikes > 0 && position == itemCount - 1) {
            return ANONYMOUS_TYPE
        }

        return PERSON_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ANONYMOUS_TYPE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_anonymous_likes, parent, false)
            return AnonymousViewHolder(v)
        }

        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_person, parent, false)
        return PersonViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PersonViewHolder) {
            // The anonymous row is always last, so a PersonViewHolder position is always inside
            // personList.
            val current = personList!![position]

            // The title is optional; for example title "Dr.", first name "A" and last name "Berg"
            // give "Dr. A Berg".
            val nameBuilder = StringBuilder()
            if (Utils.hasContent(current.getTitle())) {
                nameBuilder.append(current.getTitle()).append(" ")
            }
            nameBuilder.append(current.getFirstname()).append(" ").append(current.getLastname())

            // Holders are recycled, so the colour, text and visibility of each view are set again
            // on every bind.
            holder.name.setTextColor(colors.fontColor)


            holder.name.setText(nameBuilder.toString())
            holder.name.setTypeface(TypeFaces.mBold)

            // fill primary / second field by configurations
            var primaryField: PersonMetaFields? = null
            var secondaryField: PersonMetaFields? = null
            // Each bind runs one meta-field lookup for each configured id.
            if (personListConfiguration != null) {
                if (personListConfiguration!!.getPrimaryId() != null) {
                    primaryField = MetaQueries.getInstance()
                        .getPersonMetaField(current.getID(), personListConfiguration!!.getPrimaryId()!!)
                }
                if (personListConfiguration!!.getSecondId() != null) {
                    secondaryField = MetaQueries.getInstance()
                        .getPersonMetaField(current.getID(), personListConfiguration!!.getSecondId()!!)
                }
            }


            // A field with no record or no content is set to GONE so the row closes up instead of
            // leaving an empty line.
            val hasPrimaryField = primaryField != null && Utils.hasContent(primaryField.getDataValue())
            if (hasPrimaryField) {
                holder.primaryField.setVisibility(View.VISIBLE)
                holder.primaryField.setText(primaryField!!.getDataValue())
                holder.primaryField.setTextColor(colors.fontColor)
            } else {
                holder.primaryField.setVisibility(View.GONE)
            }

            val hasSecondField = secondaryField != null && Utils.hasContent(secondaryField.getDataValue())
            if (hasSecondField) {
                holder.secondaryField.setVisibility(View.VISIBLE)
                holder.secondaryField.setText(secondaryField!!.getDataValue())
                holder.secondaryField.setTextColor(colors.fontColor)
            } else {
                holder.secondaryField.setVisibility(View.GONE)
            }

            // The placeholder stays in the image view until the thumbnail has loaded;
            // dontTransform stops Glide from scaling or cropping the image to the view.
            MeaGlide.with(Controller.getInstance().getCurrentActivity())
                .load(current.thumbnailPath)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.profile_placeholder)
                        .dontAnimate()
                        .dontTransform()
                )
                .into(holder.icon)

            // The chat icon is changed only for a logged-in user; the profile is found by the
            // current convention and the person's id.
            if (UserManager.isLoggedIn()) {
                val profile = DatabaseController.getDaoSession().getConventionProfileDao().queryBuilder()
                    .where(
                        ConventionProfileDao.Properties.Convention_id.eq(
                            GlobalPreferences.getInstance()
                                .getCurrentConventionString()
                        ),
                        ConventionProfileDao.Properties.Person_id.eq(current.getID())
                    ).unique()
                if (profile != null && profile.getChat_allowed() == "yes" && !fromLikeList) {
                    holder.chatIcon.setVisibility(View.VISIBLE)
                    holder.chatIcon.setTextColor(colors.fontColor)

                    // Requires the chat icon's background to be a layer list whose R.id.background
                    // layer is a GradientDrawable, because only that layer gets the tint.
                    val shape = holder.chatIcon.background as LayerDrawable
                    val background = shape.findDrawableByLayerId(R.id.background)
                    (background as GradientDrawable).setColor(colors.lighterBackgroundColor)
                } else {
                    holder.chatIcon.setVisibility(View.GONE)
                }
            }
            // getFavorite can be null, and null counts as not a favourite; favourites get the
            // corporate colour at 15 percent alpha.
            if (current.getFavorite() != null && current.getFavorite()) {
                holder.item.setBackgroundColor(colors.changeAlpha(colors.corporateBackgroundColor, 0.15f))
            } else {
                holder.item.setBackgroundColor(colors.lighterBackgroundColor)
            }

            // In like-list mode the listener is notified first; in both modes the person's details
            // fragment then opens.
            holder.item.setOnClickListener {
                if (fromLikeList && personListener != null) {
                    personListener!!.onPersonClicked(current)
                }
                ViewController.getInstance().changeFragment(
                    PersonsDetailsFragment(current.getID()),
                    true, true
                )
            }

            // highlight the search term in the name and the meta fields
            if (Utils.hasContent(filterString) && Utils.hasContent(nameBuilder.toString())) {
                // The match ignores case and only its first occurrence is marked. The span indexes
                // come from the lowercased text, so for "Dr. A Berg" and the term "ber" the span
                // runs from 6 to 9. This replaces the plain name set above.
                if (nameBuilder.toString().toLowerCase().contains(filterString.toLowerCase())) {
                    val spanText = SpannableString(nameBuilder.toString())
                    val colorSpan =
                        BackgroundColorSpan(colors.changeAlpha(colors.corporateBackgroundColor, 0.15f))
                    spanText.setSpan(
                        colorSpan, nameBuilder.toString().toLowerCase().indexOf(filterString.toLowerCase()),
                        nameBuilder.toString().toLowerCase().indexOf(filterString.toLowerCase()) + filterString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    holder.name.setText(spanText)
                }
                // Only a field that is being shown is checked, so hidden fields never get a span.
                if (hasPrimaryField) {
                    if (primaryField!!.getDataValue().toLowerCase().contains(filterString.toLowerCase())) {
                        val spanText = SpannableString(primaryField.getDataValue())
                        val colorSpan =
                            BackgroundColorSpan(colors.changeAlpha(colors.corporateBackgroundColor, 0.15f))
                        spanText.setSpan(
                            colorSpan, primaryField.getDataValue().toLowerCase().indexOf(filterString.toLowerCase()),
                            primaryField.getDataValue().toLowerCase().indexOf(filterString.toLowerCase()) + filterString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        holder.primaryField.setText(spanText)
                    }
                }
                if (hasSecondField) {
                    if (secondaryField!!.getDataValue().toLowerCase().contains(filterString.toLowerCase())) {
                        val spanText = SpannableString(secondaryField.getDataValue())
                        val colorSpan =
                            BackgroundColorSpan(colors.changeAlpha(colors.corporateBackgroundColor, 0.15f))
                        spanText.setSpan(
                            colorSpan, secondaryField.getDataValue().toLowerCase().indexOf(filterString.toLowerCase()),
                            secondaryField.getDataValue().toLowerCase().indexOf(filterString.toLowerCase()) + filterString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        holder.secondaryField.setText(spanText)
                    }
                }
            }

            // The check uses personList.size, not itemCount, so in a like list the last person
            // also has no divider above the anonymous row.
            holder.divider.setVisibility(if (position != personList!!.size - 1) View.VISIBLE else View.GONE )
        } else if (holder is AnonymousViewHolder) {
            holder.text.setTextColor(colors.fontColor)

            // Exactly one anonymous like uses the singular label, and any other count uses the
            // plural label.
            if (anonymousLikes == 1) {
                holder.text.setText(anonymousLikes.toString() + " " + (L.get(LKey.WOI_LBL_ADDITIONAL_LIKE)))
            } else {
                holder.text.setText(anonymousLikes.toString() + " " + (L.get(LKey.WOI_LBL_ADDITIONAL_LIKES)))
            }

            holder.item.setBackgroundColor(colors.lighterBackgroundColor)
        }
    }

    /**
     * In like-list mode the anonymous row adds one item when anonymousLikes is above zero; a null
     * list counts as zero persons in both modes.
     */
    override fun getItemCount(): Int {
        return if (fromLikeList) {
            (if (anonymousLikes > 0) 1 else 0) + if (personList == null) 0 else personList!!.size
        } else {
            if (personList == null) 0 else personList!!.size
        }
    }

    /**
     * The fast-scroll bubble shows the uppercase first letter of the last name; an empty last name
     * and the anonymous-likes row after the persons show none.
     */
    override fun getSectionText(position: Int): String {
        if (position >= personList!!.size) {
            return ""
        }
        return personList!![position].getLastname().take(1).toUpperCase()
    }


    /**
     * The child views are looked up once per holder and then reused on every bind.
     */
    inner class PersonViewHolder(var item: View) :
        RecyclerView.ViewHolder(item) {
        var name : MeaRegularTextView
        var primaryField : MeaRegularTextView
        var secondaryField : MeaRegularTextView
        var icon : RoundedImageViewGlide
        var chatIcon: MeaIcoMoonTextView
        var divider: MeaDivider

        init {
            name = item.findViewById(R.id.name)
            primaryField = item.findViewById(R.id.primaryField)
            secondaryField = item.findViewById(R.id.secondaryField)
            icon = item.findViewById(R.id.image)
            chatIcon = item.findViewById(R.id.chatIcon)
            divider = item.findViewById(R.id.personDivider)
        }
    }

    inner class AnonymousViewHolder(var item: View) :
            RecyclerView.ViewHolder(item) {

        var text: MeaRegularTextView = item.findViewById(R.id.amountOfAnonymousLikes)
    }

    /**
     * Each call builds a new Filter that reads and writes this adapter's personList, filterString
     * and filter.
     */
    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Runs on the UI thread after performFiltering. The constraint is kept so
             * onBindViewHolder can highlight it; the empty view shows when nothing matches.
             */
            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // The new result replaces the list as a whole; the old list is not changed.
                personList = results.values as List<Person>
                filterString = constraint.toString()
                emptyView?.setVisibility(if (personList!!.isEmpty()) View.VISIBLE else View.GONE)
                notifyDataSetChanged()
            }

            /**
             * An empty constraint reloads the list with only the filter applied, and any other
             * constraint runs the search with the filter as well.
             */
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                val results = Filter.FilterResults()
                val filteredList: List<Person>
                if (constraint.isEmpty()) {
                    filteredList = personQueries.getFilteredPersonList(filter)
                } else {
                    filteredList = personQueries.getPersonListSearch(constraint, filter)
                }
                results.values = filteredList
                return results
            }

        }
    }

    /**
     * Replaces the filter data and reloads without a search term, but filterString keeps its last
     * value. The data is copied into a new list of this adapter, so a search still running on the
     * worker thread keeps reading the list it started with.
     */
    fun notifyDataSetChanged(filterData: List<PersonFilterHelper.FilterData>){
        filter = ArrayList(filterData)
        personList = personQueries.getFilteredPersonList(filter)
        // The empty view is optional; before setEmptyView is called only the list is refreshed.
        if(emptyView!= null){
            if(personList!!.isEmpty()){
                emptyView!!.setVisibility(View.VISIBLE)
            } else {
                emptyView!!.setVisibility(View.GONE)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Both the search result and notifyDataSetChanged(filterData) show this view when the new list
     * is empty and hide it otherwise.
     */
    fun setEmptyView(view: ViewGroup){
        emptyView = view
    }
}
