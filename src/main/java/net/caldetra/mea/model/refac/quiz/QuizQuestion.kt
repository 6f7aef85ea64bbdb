package net.caldetra.mea.model.refac.quiz

/**
 * A question of a quiz and the answers to choose from.
 */
class QuizQuestion(var id: Long = 0, var question: String? = null, var answers: List<String> = ArrayList())
