/*
 * Declares the CMS's Retrofit calls, grouped by area; NetworkController.api builds the
 * implementation and adds the session query parameter while a user is logged in, checked as each
 * request runs. Methods returning Call<String> get the raw body, because the scalars converter is
 * registered before Gson and claims String; every other type is parsed by Gson. All paths are
 * relative, so they append to the base URL's "/conference/api/", and a leading slash would replace
 * that path. The Map bodies are marked @JvmSuppressWildcards so Kotlin does not declare them with
 * wildcard types, which Retrofit rejects.
 */
package net.caldetra.mea.network.core

import net.caldetra.mea.model.refac.StatusResponse
import net.caldetra.mea.model.refac.chat.ChatMessageResponse
import net.caldetra.mea.model.refac.chat.ChatResponse
import net.caldetra.mea.model.refac.chat.ChatSyncResult
import net.caldetra.mea.model.refac.event.EventRatingRequest
import net.caldetra.mea.model.refac.general.VersionResponse
import net.caldetra.mea.model.refac.general.register.MailResponse
import net.caldetra.mea.model.refac.general.register.TokenValidationRequest
import net.caldetra.mea.model.refac.general.user.AccountChangeData
import net.caldetra.mea.model.refac.profile.Profile
import net.caldetra.mea.model.refac.profile.ProfileResponse
import net.caldetra.mea.model.refac.profile.ProfileUpdate
import net.caldetra.mea.model.refac.quiz.QuizRequest
import net.caldetra.mea.model.refac.quiz.QuizResponse
import net.caldetra.mea.model.refac.scanner.ScannerResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import java.util.ArrayList

/**
 * The CMS's API, under Endpoints.C_BASE_URL + "/conference/api/". Calls with a logged-in user
 * carry the session (see NetworkController).
 */
interface MeaApi {

    // conventions, configuration, versions

    @GET("conventions")
    fun fetchConvention(): Call<String>

    @GET("config")
    fun fetchGlobalConfig(): Call<String>

    @GET("conventions/{convention}/config")
    fun fetchConventionConfig(@Path("convention") conventionId: String): Call<String>

    @GET("versions")
    fun fetchGlobalVersions(): Call<VersionResponse>

    @GET("conventions/{convention}/versions")
    fun fetchConventionVersions(@Path("convention") conventionId: String): Call<VersionResponse>

    @GET("conventions/{convention}/persons")
    fun fetchPersons(@Path("convention") conventionId: String): Call<String>

    @GET("conventions/{convention}/program")
    fun fetchProgramData(@Path("convention") conventionId: String): Call<String>

    // account

    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<String>

    /**
     * The session parameter is added only while UserManager.isLoggedIn() is true, so logout and
     * deleteAccount must run while the user still counts as logged in, or the request goes out
     * without a session.
     */
    @POST("logout")
    fun logout(): Call<StatusResponse>

    @FormUrlEncoded
    @POST("register")
    fun register(@Field("email") email: String, @Field("password") password: String,
                 @Field("passwordConfirm") passwordConfirm: String): Call<StatusResponse>

    @FormUrlEncoded
    @POST("password/forgot")
    fun triggerForgotPassword(@Field("email") email: String): Call<StatusResponse>

    @FormUrlEncoded
    @POST("password/new")
    fun sendNewPassword(@Field("token") token: String, @Field("password") password: String,
                        @Field("passwordConfirm") passwordConfirm: String): Call<StatusResponse>

    @PUT("account")
    fun changeAccountData(@Body request: AccountChangeData): Call<StatusResponse>

    @DELETE("account")
    fun deleteAccount(): Call<StatusResponse>

    @FormUrlEncoded
    @POST("mail/change")
    fun changeMail(@Field("email") email: String): Call<MailResponse>

    @POST("token/validate")
    fun validateToken(@Body request: TokenValidationRequest): Call<MailResponse>

    // profile

    @GET("profile")
    fun fetchGlobalProfile(): Call<Profile>

    /**
     * The global update answers a ProfileResponse, whose identifier and refresh token come with
     * the profile, while fetchGlobalProfile answers the bare Profile.
     */
    @PUT("profile")
    fun updateGlobalProfile(@Body request: ProfileUpdate): Call<ProfileResponse>

    /**
     * Takes the convention id as a Long, unlike the String ids elsewhere; Retrofit writes it with
     * toString, so 42L gives "conventions/42/profile".
     */
    @GET("conventions/{convention}/profile")
    fun fetchConventionProfile(@Path("convention") conventionId: Long): Call<Profile>

    /**
     * Retrofit matches parameters by their annotations, so the body may come before the path.
     */
    @PUT("conventions/{convention}/profile")
    fun updateConventionProfile(@Body request: ProfileUpdate, @Path("convention") conventionId: Long): Call<ProfileResponse>

    // programme

    @GET("conventions/{convention}/quizzes/{quiz}")
    fun fetchQuiz(@Path("convention") conventionId: String, @Path("quiz") quizId: Long): Call<QuizResponse>

    @POST("conventions/{convention}/quizzes/{quiz}")
    fun sendQuizAnswer(@Path("convention") conventionId: String, @Path("quiz") quizId: Long,
                       @Body request: QuizRequest): Call<StatusResponse>

    /** The answers to a survey: question id -> answer. */
    @POST("conventions/{convention}/surveys/{survey}")
    fun sendSurveyAnswers(@Path("convention") conventionId: String, @Path("survey") surveyId: Long,
                          @Body answers: @JvmSuppressWildcards Map<String, String>): Call<String>

    @POST("conventions/{convention}/ratings")
    fun sendEventRating(@Path("convention") conventionId: String, @Body request: EventRatingRequest): Call<String>

    @FormUrlEncoded
    @POST("conventions/{convention}/events/{event}/questions")
    fun sendEventQuestion(@Path("convention") conventionId: String, @Path("event") eventId: Long,
                          @Field("question") question: String): Call<String>

    /**
     * The visited location ids go out as a JSON array body, for example [3, 7].
     */
    @POST("conventions/{convention}/locations/visits")
    fun sendLocationVisits(@Path("convention") conventionId: String, @Body locationIds: List<Long>): Call<String>

    @FormUrlEncoded
    @POST("conventions/{convention}/scan")
    fun scanPerson(@Path("convention") conventionId: String, @Field("code") code: String): Call<ScannerResponse>

    /**
     * The person goes as a form field, so it travels in the body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("conventions/{convention}/leads")
    fun createLead(@Path("convention") conventionId: String, @Field("person") personId: String): Call<StatusResponse>

    // chat

    @GET("conventions/{convention}/chats")
    fun fetchChatOverview(@Path("convention") conventionId: String): Call<ArrayList<ChatResponse>>

    @GET("conventions/{convention}/chats/{partner}")
    fun fetchChat(@Path("convention") conventionId: String, @Path("partner") partnerId: String): Call<ArrayList<ChatResponse>>

    @FormUrlEncoded
    @POST("conventions/{convention}/chats/{partner}")
    fun sendChatMessage(@Path("convention") conventionId: String, @Path("partner") partnerId: String,
                        @Field("message") message: String): Call<ChatMessageResponse>

    /**
     * syncChat covers the whole convention and syncChatForPartner a single partner; both answer
     * ChatSyncResult.
     */
    @POST("conventions/{convention}/chats/sync")
    fun syncChat(@Path("convention") conventionId: String): Call<ChatSyncResult>

    @POST("conventions/{convention}/chats/{partner}/sync")
    fun syncChatForPartner(@Path("convention") conventionId: String, @Path("partner") partnerId: String): Call<ChatSyncResult>

    // user data

    /** The user's favourites added and removed on this device ("added", "removed"); answers all the user's favourites. */
    @POST("userdata")
    fun syncUserData(@Body changes: @JvmSuppressWildcards Map<String, List<String>>): Call<String>
}
