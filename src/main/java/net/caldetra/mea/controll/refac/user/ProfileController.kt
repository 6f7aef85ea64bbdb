/*
 * Sends profile fetch and update requests through PCall and stores the returned profile locally.
 * Each public request method builds a call, registers success, HTTP-error and execution-error
 * callbacks, then enqueues it. Success goes to onFetchSuccess or onSaveSuccess, which write to the
 * database and UserManager. In convention context the convention id is read from GlobalPreferences
 * as a string and parsed to Long. A missing connection is reported as code 0, a null error and
 * connectionError true; HTTP errors always pass connectionError false.
 */
package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.database.customQueries.ConventionQueries
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.profile.Profile
import net.caldetra.mea.model.refac.profile.ProfileResponse
import net.caldetra.mea.model.refac.profile.ProfileUpdate
import net.caldetra.mea.model.refac.profile.getDummy
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.network.core.eExecutionError
import net.caldetra.mea.network.core.eLoadingType
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.Utils
import net.caldetra.mea.view.fragments.MainMenuFragment

object ProfileController {
    /**
     * Passes a null conventionId to onFetchSuccess, so convention settings and the main menu stay
     * untouched; errorHandler may be null, in which case failures are silently dropped.
     */
    fun fetchGlobalProfile(successHandler: () -> Unit, errorHandler: ((code: Int, error: PError?, connectionError: Boolean) -> Unit)?) {
        val call = PCall(NetworkController.api.fetchGlobalProfile())

        call.onSuccess { _, data ->
            onFetchSuccess(data, null)
            successHandler()
        }

        call.onError { code, error, _ ->
            errorHandler?.invoke(code, error, false)
        }

        call.onExecutionError { error ->
            when (error) {
                eExecutionError.NO_INTERNET -> {
                    // Code 0 with a null PError marks a connectivity failure rather than a server
                    // answer.
                    errorHandler?.invoke(0, null, true)
                }
                eExecutionError.UNEXPECTED -> {
                }
            }
        }

        call.enqueue()
    }

    /**
     * Always builds the global request first; in convention context that same object is extended
     * with convention fields and sent to the convention endpoint instead of the global one.
     */
    fun saveProfile(isConventionContext: Boolean, profile: Profile, successHandler: () -> Unit, errorHandler: (code: Int, error: PError?, connectionError: Boolean) -> Unit) {
        val global = generateGlobalRequest(profile)
        val call = if (isConventionContext) {
            // toLong throws NumberFormatException if the stored convention string is not numeric,
            // before any request is made.
            val convention = GlobalPreferences.getInstance().getCurrentConventionString().toLong()
            val request = generateConventionRequest(profile, global)
            PCall(NetworkController.api.updateConventionProfile(request, convention))
        } else {
            PCall(NetworkController.api.updateGlobalProfile(global))
        }

        call.onSuccess { _, data ->
            onSaveSuccess(data, isConventionContext)
            successHandler()
        }

        call.onError { code, error, _ ->
            errorHandler(code, error, false)
        }

        call.onExecutionError { error ->
            when (error) {
                eExecutionError.NO_INTERNET -> {
                    errorHandler(0, null, true)
                }
                eExecutionError.UNEXPECTED -> {
                }
            }
        }

        call.enqueue()
    }

    /**
     * Mutates and returns the passed request, so the convention request also carries every global
     * field; feature-gated fields stay at ProfileUpdate's defaults when their flag is off.
     */
    private fun generateConventionRequest(profile: Profile, request: ProfileUpdate): ProfileUpdate {
        if (GlobalPreferences.getInstance().getUserProfileEmailEnabled()) {
            request.emailFlag = profile.getEmailFlag()
        }

        if (GlobalPreferences.getInstance().getChatEnabled()) {
            request.chat = profile.chat
        }

        if (GlobalPreferences.getInstance().getMatchmakingEnabled()) {
            request.hasTags = profile.getHasTags(true)
            request.searchTags = profile.searchTags
        }

        request.visible = profile.visible
        request.conventionSetupCompleteUnixTS = profile.conventionSetupCompleteUnixTS

        return request
    }

    private fun generateGlobalRequest(profile: Profile): ProfileUpdate {
        val request = ProfileUpdate()

        if (profile.personEmail != null) {
            if (profile.personEmail!!.contains(";")) {
                val values = profile.personEmail!!.split(";")
                request.email = values[0]
                request.token = values[1]
            } else {
                request.email = profile.personEmail
            }
        }

        request.username = profile.username
        request.title = profile.personTitle
        request.lastName = profile.lastName
        request.firstName = profile.firstName
        request.password = profile.password
        request.passwordConfirm = profile.passwordConfirm
        request.photo = profile.photo
        request.mobile = profile.mobile

        request.meta = profile.meta.map {
            it.getDummy()
        }

        return request
    }

    fun fetchConventionProfile(
            successHandler: () -> Unit,
            errorHandler: ((code: Int, error: PError?, connectionError: Boolean) -> Unit)?,
            loadingType: eLoadingType = eLoadingType.VIEW
    ) {
        // Parsed on every call, so a non-numeric convention string throws here just as in
        // saveProfile.
        val convention = GlobalPreferences.getInstance().getCurrentConventionString().toLong()
        val call = PCall(NetworkController.api.fetchConventionProfile(convention))
        call.setLoadingType(loadingType)

        // store the fetched profile before the success handler runs
        call.onPreSuccess { _, data ->
            onFetchSuccess(data, convention)
            // The lambda returns the same data object it received, unchanged.
            data
        }

        // Data is ignored here because onPreSuccess has already stored it.
        call.onSuccess { _, _ ->
            successHandler()
        }

        call.onError { code, error, _ ->
            errorHandler?.invoke(code, error, false)
        }

        call.onExecutionError { error ->
            when (error) {
                eExecutionError.NO_INTERNET -> {
                    errorHandler?.invoke(0, null, true)
                }
                eExecutionError.UNEXPECTED -> {
                }
            }
        }

        call.enqueue()
    }

    /**
     * Stores the profile, then re-logs in with the current session identifier, so the logged-in
     * user's data is replaced by the fetched profile; conventionId is only tested for null.
     */
    fun onFetchSuccess(response: Profile, conventionId: Long?) {
        // save to db
        response.mapToDb()

        UserManager.login(UserPreferences.getSessionIdentifier(), response)

        // convention settings and menu are only updated for a convention profile
        if (conventionId != null) {
            ConventionQueries.getInstance().updateConventionProfileOptionalSettings(response)

            // Both checks guard against updating a menu fragment that does not exist yet or has
            // not built its menu.
            if (MainMenuFragment.isMainMenuFragmentInitialized() && MainMenuFragment.checkMenuCreated()) {
                MainMenuFragment.getInstance().updateProfileInformation()
            }
        }
    }

    /**
     * Persists the response, updates the matching cached person, stores the convention profile
     * when in convention context, saves meta fields, and finally logs in or refreshes the session.
     */
    fun onSaveSuccess(response: ProfileResponse, isConventionContext: Boolean) {
        val daoSession = DatabaseController.getDaoSession()

        response.mapToDb()

        // update in person table
        val profile = response.profile
        val person = DatabaseController.mDaoSession.getPersonDao().load(profile?.personId)

        // update local person object
        if (person != null) {
            if (profile != null) {
                person.email = profile.personEmail
                person.title = profile.personTitle
                person.fotoPath = profile.photo
                person.thumbnailPath = profile.thumbnail
                person.firstname = profile.firstName
                person.lastname = profile.lastName
                // Comparator names are derived through replaceNameForSorting and used for name
                // ordering.
                person.comperatorFirstname = Utils.replaceNameForSorting(profile.firstName)
                person.comperatorLastname = Utils.replaceNameForSorting(profile.lastName)
            }

            // Runs whenever a person was found, even if profile is null, writing the person back
            // unchanged.
            daoSession.getPersonDao().update(person)
        }

        if (isConventionContext) {
            // save to db
            response.profile!!.userProfile!!.setId(GlobalPreferences.getInstance().getCurrentConventionString() + profile!!.personId)
            response.profile!!.userProfile!!.setPerson_id(profile.personId)
            response.profile!!.userProfile!!.setConvention_id(GlobalPreferences.getInstance().getCurrentConventionLong())

            daoSession.getConventionProfileDao().insertOrReplace(response.profile!!.userProfile)
        }

        // Throws NullPointerException if the response has no profile, even outside convention
        // context.
        daoSession.getPersonMetaFieldsDao().insertOrReplaceInTx(ArrayList(response.profile!!.meta))

        // With no session, the response starts one: its identifier and refresh token are stored
        // and stay-logged is set; refreshToken must be present. Otherwise the existing session
        // identifier is kept and copied into the response.
        if (!UserManager.isLoggedIn()) {
            UserManager.login(response.identifier, response.profile!!)
            UserPreferences.setStayLogged(true)
            UserPreferences.setRefreshToken(response.refreshToken!!)
        } else {
            response.identifier = UserPreferences.getSessionIdentifier()
            UserManager.updateProfileData(response.profile!!)
        }
    }
}
