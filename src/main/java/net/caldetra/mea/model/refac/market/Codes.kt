package net.caldetra.mea.model.refac.market

import java.util.ArrayList

/**
 * The instance codes the app knows, sent to the market server.
 */
class Codes(val codes: ArrayList<String>)
