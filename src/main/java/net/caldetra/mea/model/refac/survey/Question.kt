package net.caldetra.mea.model.refac.survey

/**
 * A question of a survey, made from its stored row.
 */
class Question(var id: Long? = null, var question: String? = null, var type: String? = null, var position: Int? = null) {

    constructor(stored: net.caldetra.mea.model.greenDao.Question) : this(stored.id, stored.question, stored.type, stored.position)
}
