package net.caldetra.mea.model.refac.market

/**
 * An instance (an organiser's community) of the market: its code and name.
 */
class Instance(var code: String? = null, var name: String? = null)
