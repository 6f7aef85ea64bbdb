package net.caldetra.mea.util

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Moves the screen reader's focus to a view, e.g. an error text that has just appeared.
 */
class AccessibilityHelper {

    companion object {
        fun requestFocus(view: View) {
            view.post {
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }
    }
}
