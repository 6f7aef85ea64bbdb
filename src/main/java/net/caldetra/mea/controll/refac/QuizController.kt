/*
 * Fetches a quiz and sends answers to it for a given convention, each as an enqueued PCall.
 * Success and HTTP error go to the result functions, and the quiz id is passed along with a
 * fetched quiz. Failed executions have no handler attached.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.quiz.QuizRequest
import net.caldetra.mea.model.refac.quiz.QuizResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall

object QuizController {

    fun fetchQuiz(conventionId: String, quizId: Long, successHandler: (QuizResponse) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.fetchQuiz(conventionId, quizId))
        call.onSuccess { code, data -> fetchQuizSuccess(this, code, data, quizId, successHandler) }
        call.onError { code, error, handled -> fetchQuizError(this, code, error, handled, errorHandler) }
        call.enqueue()
    }

    fun sendQuizAnswer(conventionId: String, quizId: Long, request: QuizRequest, successHandler: (QuizRequest) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.sendQuizAnswer(conventionId, quizId, request))
        // The answer's body is ignored; the success function gets back the request that was sent.
        call.onSuccess { code, _ -> sendQuizAnswerSuccess(this, code, request, successHandler) }
        call.onError { code, error, handled -> sendQuizAnswerError(this, code, error, handled, errorHandler) }
        call.enqueue()
    }
}
