package com.tech.mymusicapp.models

/**
 * messages uses PswResetMessage, which is separate from the plain message string.
 */
data class PswResetSuccess(
    val message: String,
    val status: String,
    val messages: PswResetMessage
)
