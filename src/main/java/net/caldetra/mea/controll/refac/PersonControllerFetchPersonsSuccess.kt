/*
 * Forwards the fetched data string unchanged to successHandler; scope and code go unused.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

fun fetchPersonsSuccess(scope: CoroutineScope, code: Int, data: String, successHandler: (String) -> Unit) {
    successHandler(data)
}
