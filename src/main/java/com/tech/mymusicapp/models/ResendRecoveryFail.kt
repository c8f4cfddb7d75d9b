/*
 * Carries two strings, status and smspoh_response, and keeps smspoh_response as plain text.
 */
package com.tech.mymusicapp.models

data class ResendRecoveryFail(
    val smspoh_response: String,
    val status: String
)
