package net.caldetra.mea.model.refac.event

/**
 * A user's rating of an event.
 */
class EventRatingRequest(var eventId: Long? = null, var rating: Int = 0)
