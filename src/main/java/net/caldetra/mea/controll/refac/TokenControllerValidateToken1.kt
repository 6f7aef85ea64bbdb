package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.general.register.MailResponse
import net.caldetra.mea.model.refac.general.register.TokenValidationRequest

internal inline fun tokenControllerValidateToken1(token: TokenValidationRequest,
        successHandler: (MailResponse) -> Unit, i: Int,
        data: MailResponse) {
    // Sets the link on data before handing it on; e.g. "x", "7", "m" gives "x/7/m".
    data.generatedDeepLink = token.type + "/" + token.token + "/" + data.mail
    successHandler(data)

}
