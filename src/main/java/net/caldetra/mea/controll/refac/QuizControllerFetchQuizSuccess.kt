/*
 * Stamps the requested quiz id onto the fetched response, then passes that same response object to
 * successHandler.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.quiz.QuizResponse

fun fetchQuizSuccess(scope: CoroutineScope, code: Int, response: QuizResponse, quizId: Long, successHandler: (QuizResponse) -> Unit) {
    // Overwrites any quizId the response already carried.
    response.quizId = quizId

    successHandler(response)
}
