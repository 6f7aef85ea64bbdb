package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.general.register.MailResponse

/**
 * The status code is unused; only data reaches successHandler.
 */
internal inline fun changeMailSuccess(successHandler: (MailResponse) -> Unit,
        code: Int, data: MailResponse) {
    successHandler(data)

}
