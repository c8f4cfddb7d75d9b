/*
 * Carries only two strings, message and status, with no nested object.
 */
package com.tech.mymusicapp.models

data class PswResetFail(
    val message: String,
    val status: String
)
