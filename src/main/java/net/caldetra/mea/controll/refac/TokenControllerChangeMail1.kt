package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.general.register.MailResponse

/**
 * The status code i is unused; only data reaches successHandler.
 */
internal inline fun tokenControllerChangeMail1(successHandler: (MailResponse) -> Unit,
        i: Int, data: MailResponse) {
    successHandler(data)

}
