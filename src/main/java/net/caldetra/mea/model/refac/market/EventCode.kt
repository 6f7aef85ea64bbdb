package net.caldetra.mea.model.refac.market

/**
 * An event code the user entered.
 */
class EventCode(val code: String)
