/*
 * Hands the profile from a scanner response to GamificationController.handleRankingProfile; scope
 * and code go unused.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.controll.GamificationController
import net.caldetra.mea.model.refac.scanner.ScannerResponse

fun scanPersonSuccess(scope: CoroutineScope, code: Int, response: ScannerResponse) {
    // A null profile is skipped, so nothing happens.
    response.profile?.let { GamificationController.handleRankingProfile(it) }
}
