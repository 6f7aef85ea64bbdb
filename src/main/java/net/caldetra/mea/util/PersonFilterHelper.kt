package net.caldetra.mea.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import net.caldetra.mea.R

/**
 * Filters of the person list: general ones (favourites, chat, mail, checked in) and tags, and the
 * filter rows shown for them.
 */
object PersonFilterHelper {

    enum class eType { GENERAL, TAG }

    /**
     * A filter; equal filters (same icon, name, id and type) are the same filter. CMS filters are
     * set by the CMS and get no removable chip.
     */
    data class FilterData(val icon: String, val name: String, val id: Long?, val type: eType) {
        var isCmsFilter: Boolean = false
    }

    interface FilterCallback {
        fun updateFilter(filter: List<FilterData>)
    }

    /**
     * A filter row for the container: the filter's icon and name, its checkmark shown while the
     * filter is active and a divider below unless it is the last row.
     */
    @JvmStatic
    fun generateFilterItem(container: ViewGroup, data: FilterData, isActive: Boolean, isLast: Boolean): View {
        val colors = MeaColor.getInstance()
        val item = LayoutInflater.from(container.context).inflate(R.layout.item_filter, container, false)

        val icon = item.findViewById<TextView>(R.id.filterIcon)!!
        icon.text = data.icon
        icon.setTextColor(colors.fontColor)

        val name = item.findViewById<TextView>(R.id.filterName)!!
        name.text = data.name
        name.setTextColor(colors.fontColor)

        val checkmark = item.findViewById<ImageView>(R.id.checkmark)!!
        checkmark.setColorFilter(colors.corporateLinkColor)
        checkmark.visibility = if (isActive) View.VISIBLE else View.GONE

        item.findViewById<View>(R.id.filterDivider)!!.visibility = if (isLast) View.GONE else View.VISIBLE
        return item
    }
}
