package net.caldetra.mea.model.refac.scanner

/**
 * The user's ranking, sent along with answers that earn points.
 */
class RankingProfile(var rank: Int = 0, var score: Int = 0)
