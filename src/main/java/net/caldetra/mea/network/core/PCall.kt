/*
 * PCall wraps one Retrofit call, runs it synchronously through execute() and turns the outcome
 * into an eExecutionResult, passing results to registered callbacks on coroutines. A thrown
 * exception is classified and reported to the execution-error callback. A successful response goes
 * through the optional pre-success transform on the calling thread, then to the success callback.
 * A non-successful response is parsed into a PError with the shared Gson and stored in
 * errorResult, and the error callback is notified only for selected status codes. Because a
 * Retrofit call runs only once, initForReUse() must be called before running the same PCall again.
 */
package net.caldetra.mea.network.core

import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import net.caldetra.mea.model.refac.PError
import retrofit2.Call
import retrofit2.Response

class PCall<T: Any>(var apiCall: Call<T>) {
    companion object {
        /**
         * One Gson instance is shared by every PCall and is used only to parse HTTP error bodies.
         */
        val gson = Gson()
    }

    var preSuccessCallback: PreSuccessCallback<T>? = null
    var successCallback: SuccessCallback<T>? = null
    var errorCallback: ErrorCallback? = null
    var executionErrorCallback: ExecutionErrorCallback? = null
    /**
     * setLoadingType writes this field, but getLoadingType reads loadingOptions.type, so this
     * field only mirrors that value.
     */
    private var loadingType: eLoadingType = eLoadingType.VIEW
    var loadingOptions: LoadingOptions = LoadingOptions.default()

    var canTriggerSessionRecovery = true
    var addTime: Long = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var errorResult: ErrorResult? = null

    /**
     * Whether execute() has been called since creation or the last initForReUse().
     */
    var alreadyExecuted = false
        private set

    /**
     * force only chooses between NetworkController.forceEnqueue and NetworkController.enqueue; how
     * they differ is decided there.
     */
    fun enqueue(force: Boolean = false) {
        if (force) {
            NetworkController.forceEnqueue(this)
        } else {
            NetworkController.enqueue(this)
        }
    }

    @Throws(IOException::class)
    fun execute(): eExecutionResult {
        val response: Response<T>?
        try {
            // The flag is set before the request runs, so it stays true even when execute throws.
            this.alreadyExecuted = true
            response = this.apiCall.execute()
        } catch (e: Throwable) {
            e.printStackTrace()

            // Branch order decides the result: a timeout reports TIMEOUT even if the call was also
            // canceled, and the internet check only separates SERVER_ERROR from NO_INTERNET when
            // neither earlier case matched.
            when {
                e is SocketTimeoutException -> {
                    // The callback launches its handler in its own coroutine context, so execute
                    // returns the result without waiting for the handler.
                    this.executionErrorCallback?.onError(eExecutionError.TIMEOUT)
                    return eExecutionResult.TIMEOUT
                }
                apiCall.isCanceled -> {
                    this.executionErrorCallback?.onError(eExecutionError.CANCELED)
                    return eExecutionResult.CANCELED
                }
                RestClient.hasInternetAccess() -> {
                    this.executionErrorCallback?.onError(eExecutionError.SERVER_ERROR)
                    return eExecutionResult.SERVER_ERROR
                }
                else -> {
                    this.executionErrorCallback?.onError(eExecutionError.NO_INTERNET)
                    return eExecutionResult.NO_INTERNET
                }
            }
        }

        if (response != null) {
            if (response.isSuccessful) {
                // Check whether data entity is present or not
                val dataResult = response.body()
                if (dataResult != null) {
                    // A null result of the pre-success handler keeps the original body
                    val dataToUse: T = this.preSuccessCallback?.onPreSuccess(response.code(), dataResult) ?: dataResult

                    // The success callback starts a second coroutine in its registered context, so
                    // the handler runs there even though this launch targets UI.
                    launch (UI) {
                        successCallback?.onSuccess(response.code(), dataToUse)
                    }
                }
                // OK is returned for any successful status, even with a null body, in which case
                // no success callback runs.
                return eExecutionResult.OK
            } else {
                handleHttpError(response)
                return eExecutionResult.HTTP_ERROR
            }
        }
        // UNKNOWN is reached only when no response object was returned and nothing was thrown.
        return eExecutionResult.UNKNOWN
    }

    fun initForReUse() {
        // Cloning gives a fresh call for the same request so execute can run again; the callbacks,
        // timing fields and errorResult are kept as they are.
        this.apiCall = this.apiCall.clone()
        this.alreadyExecuted = false
    }

    fun getLoadingType(): eLoadingType {
        return this.loadingOptions.type
    }

    fun setLoadingType(type:eLoadingType) {
        this.loadingType = type
        this.loadingOptions.type = type
    }

    fun onPreSuccess(handler: (httpStatusCode: Int, data: T) -> T?) {
        this.preSuccessCallback = PreSuccessCallbackOf(handler)
    }

    fun onSuccess(context: CoroutineContext = UI, handler: suspend CoroutineScope.(httpStatusCode: Int, data: T) -> Unit) {
        this.successCallback = SuccessCallbackOf(context, handler)
    }

    /**
     * Registers a callback for "unsuccessful" http requests, e.g. internal server errors.
     */
    fun onError(context: CoroutineContext = UI, handler: suspend CoroutineScope.(httpStatusCode: Int, error: PError?, alreadyHandled: Boolean) -> Unit) {
        this.errorCallback = ErrorCallbackOf(context, handler)
    }

    /**
     * Registers a callback for "critical" error in network context, e.g.
     *
     * - timeout
     * - canceled call
     * - server unavailable
     * - no internet
     */
    fun onExecutionError(context: CoroutineContext = UI, handler: suspend CoroutineScope.(error: eExecutionError) -> Unit) {
        this.executionErrorCallback = ExecutionErrorCallbackOf(context, handler)
    }

    private fun setErrorResult(httpCode: Int, error: PError?) {
        this.errorResult = ErrorResult(httpCode, error)
    }

    @Throws(IOException::class)
    private fun handleHttpError(response: Response<T>) {
        val errorHttpCode = response.code()
        val errorBody = response.errorBody()!!
        // string() consumes the body, so it is read once here and the text is reused for parsing.
        val errorString = errorBody.string()

        val isStandardHttpError = NetworkController.isStandardHttpError(errorHttpCode)
        val hasDynamicError = NetworkController.hasDynamicHttpError(errorHttpCode)

        // Check if error body is standard PError
        var error: PError? = null
        try {
            // A body that is not a valid PError only prints the exception and leaves error null.
            error = gson.fromJson(errorString, PError::class.java)
        } catch (e: Exception) {
           e.printStackTrace()
        }

        // errorResult is stored for every HTTP error, whether or not a callback fires, so callers
        // can inspect it after HTTP_ERROR.
        setErrorResult(errorHttpCode, error)

        // For example, a code that is standard and has no dynamic handler reaches the error
        // callback with alreadyHandled false. Any other combination produces no callback from this
        // method.
        if (isStandardHttpError && !hasDynamicError) {
            launch (UI) {
                errorCallback?.onError(errorHttpCode, error, false)
            }
        }
    }

    /**
     * Each wrapper launches a new coroutine in its captured context, so the interface call returns
     * immediately and the handler may suspend.
     */
    private class ErrorCallbackOf(internal val context: CoroutineContext, internal val handler: suspend CoroutineScope.(httpStatusCode: Int, error: PError?, alreadyHandled: Boolean) -> Unit) : ErrorCallback {
        override fun onError(httpStatusCode: Int, error: PError?, alreadyHandled: Boolean) {
            launch(context) {
                handler.invoke(this, httpStatusCode, error, alreadyHandled)
            }
        }
    }

    private class ExecutionErrorCallbackOf(internal val context: CoroutineContext, internal val handler: suspend CoroutineScope.(error: eExecutionError) -> Unit): ExecutionErrorCallback {
        override fun onError(error: eExecutionError) {
            launch (context) {
                handler.invoke(this, error)
            }
        }
    }

    private class SuccessCallbackOf<T: Any>(internal val context:CoroutineContext, internal val handler: suspend CoroutineScope.(httpStatusCode: Int, data: T) -> Unit): SuccessCallback<T> {
        override fun onSuccess(httpStatusCode: Int, data: T) {
            launch (context) {
                handler.invoke(this, httpStatusCode, data)
            }
        }
    }

    /**
     * Unlike the other wrappers, this one has no context and runs the handler directly, because
     * execute needs its return value.
     */
    private class PreSuccessCallbackOf<T: Any>(private val handler: (httpStatusCode: Int, data: T) -> T?) : PreSuccessCallback<T> {
        override fun onPreSuccess(httpStatusCode: Int, data: T): T? {
            return handler(httpStatusCode, data)
        }
    }

    /**
     * The callback properties are public, so callers may also assign their own implementations of
     * these interfaces instead of using the lambda registration methods.
     */
    interface PreSuccessCallback <T : Any> {
        fun onPreSuccess(httpStatusCode: Int, data: T): T?
    }

    interface SuccessCallback <T : Any> {
        fun onSuccess(httpStatusCode: Int, data: T)
    }

    interface ExecutionErrorCallback {
        fun onError(error:eExecutionError)
    }

    interface ErrorCallback {
        fun onError(httpStatusCode: Int, error: PError?, alreadyHandled: Boolean)
    }
}
