package net.caldetra.mea.model.refac.quiz

/**
 * A user's answers to a quiz.
 */
class QuizRequest
