package net.caldetra.mea.model.refac.quiz

/**
 * A quiz of the CMS.
 */
class QuizResponse(var quizId: Long = 0, var finished: Boolean = false, var name: String? = null,
                   var questions: List<QuizQuestion>? = null)
