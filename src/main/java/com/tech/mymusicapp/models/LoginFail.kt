/*
 * Pairs a status with a LoginErrorMessage, so messages are split by field rather than plain text.
 */
package com.tech.mymusicapp.models

data class LoginFail(
    val messages: LoginErrorMessage,
    val status: String
)
