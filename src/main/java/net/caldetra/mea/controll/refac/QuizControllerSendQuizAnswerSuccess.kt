/*
 * Forwards the given QuizRequest unchanged to successHandler; scope and the response code go
 * unused.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.quiz.QuizRequest

fun sendQuizAnswerSuccess(scope: CoroutineScope, code: Int, request: QuizRequest, successHandler: (QuizRequest) -> Unit) {
    successHandler(request)
}
