package net.caldetra.mea.network.core

/**
 * Loading display options of a PCall.
 */
class LoadingOptions(var type: eLoadingType) {
    companion object {
        fun default() = LoadingOptions(eLoadingType.VIEW)
    }
}
