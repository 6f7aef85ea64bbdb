package net.caldetra.mea.network.core

/**
 * Why a call could not be executed (no HTTP response). PCall reports TIMEOUT, CANCELED, SERVER_ERROR
 * and NO_INTERNET; UNEXPECTED is matched by callers.
 */
enum class eExecutionError {
    TIMEOUT,
    CANCELED,
    SERVER_ERROR,
    NO_INTERNET,
    UNEXPECTED
}
