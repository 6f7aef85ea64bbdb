package net.caldetra.mea.util

import android.widget.LinearLayout
import android.widget.TextView
import com.ogaclejapan.smarttablayout.SmartTabLayout

/**
 * Gives the tab titles of a SmartTabLayout the app's bold typeface.
 */
object SmartTabUtil {

    fun setTypeface(tabLayout: SmartTabLayout) {
        val strip = tabLayout.getChildAt(0) as LinearLayout
        for (i in 0 until strip.childCount) {
            (strip.getChildAt(i) as? TextView)?.typeface = TypeFaces.mBold
        }
    }
}
