package net.caldetra.mea.model.refac.scanner

/**
 * The answer to a scanned code.
 */
class ScannerResponse(var profile: RankingProfile? = null)
