package net.caldetra.mea.model.refac.quiz

/**
 * A user's answers to a quiz: question id to the chosen answer.
 */
class QuizRequest(var answers: HashMap<String, String> = HashMap())
