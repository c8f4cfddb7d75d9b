/*
 * Carries a message string and a status string, both declared non-null.
 */
package com.tech.mymusicapp.models

data class NotiUpdateResponse(
    val message: String,
    val status: String
)
