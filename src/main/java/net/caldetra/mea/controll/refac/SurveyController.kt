/*
 * Posts a survey's answers for the current convention. The answer's body goes straight to
 * successHandler, an HTTP error passes its code, and a failed execution is reported as code 0.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

object SurveyController {

    /** Sends the answers to a survey of the current convention (question id -> answer). */
    fun sendSurveyAnswers(surveyId: Long, answers: Map<String, String>, successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.sendSurveyAnswers(GlobalPreferences.getInstance().currentConventionString, surveyId, answers))
        call.onSuccess { _, data -> successHandler(data) }
        call.onError { code, _, _ -> errorHandler(code) }
        call.onExecutionError { errorHandler(0) }
        call.enqueue()
    }
}
