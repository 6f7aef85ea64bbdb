package net.caldetra.mea.network.core

/**
 * How a running call is shown: the loading overlay on the view, a notification, or not at all.
 */
enum class eLoadingType {
    VIEW,
    NOTIFICATION,
    NONE
}
