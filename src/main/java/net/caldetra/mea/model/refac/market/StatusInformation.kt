package net.caldetra.mea.model.refac.market

/**
 * The market server's verdict on the app's version.
 */
class StatusInformation(val status: eStatusInformation? = null)
