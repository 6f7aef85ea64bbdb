/*
 * Builds a deep link from the validation request and hands the filled response to the success
 * handler.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.general.register.MailResponse
import net.caldetra.mea.model.refac.general.register.TokenValidationRequest

internal inline fun validateTokenSuccess(request: TokenValidationRequest,
        successHandler: (MailResponse) -> Unit, code: Int,
        data: MailResponse) {
    // Joins type, token and mail with slashes, e.g. reset, abc and a@b give reset/abc/a@b.
    data.generatedDeepLink = request.type + "/" + request.token + "/" + data.mail
    successHandler(data)

}
