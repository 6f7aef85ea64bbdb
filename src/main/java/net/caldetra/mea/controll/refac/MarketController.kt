/*
 * Wraps three market API requests in PCall. fetchVersion checks the app version and may show an
 * update screen, fetchInstances sends the cached instance codes and imports the instances
 * returned, and redeemEventCode imports the single instance returned for a code. Each method
 * builds a call, turns off session recovery, registers handlers and then enqueues, so the handlers
 * run only when the response arrives. Imports finish before the caller's handler is invoked.
 */
package net.caldetra.mea.controll.refac

import com.google.gson.reflect.TypeToken
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.ViewController
import net.caldetra.mea.database.customQueries.InstanceQueries
import net.caldetra.mea.model.refac.market.Codes
import net.caldetra.mea.model.refac.market.EventCode
import net.caldetra.mea.model.refac.market.Instance
import net.caldetra.mea.model.refac.market.StatusInformation
import net.caldetra.mea.model.refac.market.eStatusInformation
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.network.core.eLoadingType
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.Mapper
import net.caldetra.mea.view.activities.MainActivity
import net.caldetra.mea.view.fragments.MeaUpdateFragment
import java.util.ArrayList

object MarketController {

    fun fetchVersion() {
        val call = PCall(NetworkController.marketApi.fetchVersion())
        call.canTriggerSessionRecovery = false

        call.onSuccess { _, status: StatusInformation ->
            when (status.status) {
                eStatusInformation.CAN_UPDATE -> {
                    // The optional update prompt is skipped if MainActivity reports it was already
                    // shown.
                    if (!(Controller.getInstance().currentActivity as MainActivity).wasAppUpdatePossibilityAlreadyShown()) {
                        ViewController.getInstance().addFragment(MeaUpdateFragment.newInstance(false), true, true, true)
                    }
                }
                // A forced update is shown every time; any other status does nothing.
                eStatusInformation.MUST_UPDATE -> ViewController.getInstance().addFragment(MeaUpdateFragment.newInstance(true), true, true, true)
            }
        }

        call.enqueue()
    }

    fun fetchInstances(successHandler: () -> Unit) {
        val instanceCodes = ArrayList<String>()
        val cachedCodeList: String = GlobalPreferences.getInstance().instanceCodeList
        // An empty cache skips parsing, so the request sends an empty code list.
        if (cachedCodeList.isNotEmpty()) {
            instanceCodes.addAll(Mapper.defGson.fromJson<ArrayList<String>>(cachedCodeList, object : TypeToken<ArrayList<String>>() {}.type))
        }

        val bodyCodes = Codes(instanceCodes)

        val call = PCall(NetworkController.marketApi.fetchInstances(bodyCodes))
        call.canTriggerSessionRecovery = false
        // No loading indicator is shown for this fetch.
        call.setLoadingType(eLoadingType.NONE)

        call.onSuccess { _, data: ArrayList<Instance> ->
            InstanceQueries.get().importInstances(data, false)
            successHandler.invoke()
        }

        call.enqueue()
    }

    fun redeemEventCode(code: String, loadingType: eLoadingType, successHandler: () -> Unit, errorHandler: () -> Unit) {
        val eventCode = EventCode(code)

        val call = PCall(NetworkController.marketApi.redeemEventCode(eventCode))
        call.canTriggerSessionRecovery = false
        call.setLoadingType(loadingType)

        call.onSuccess { _, instance: Instance ->
            InstanceQueries.get().importInstances(arrayListOf(instance), true)
            successHandler.invoke()
        }

        // Server error responses and execution failures both end in errorHandler.
        call.onError { _, _, _ -> errorHandler.invoke() }
        call.onExecutionError { errorHandler.invoke() }
        call.enqueue()
    }

}
