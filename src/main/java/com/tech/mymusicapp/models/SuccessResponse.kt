/*
 * Pairs a status with a token string and a plain-text messages field.
 */
package com.tech.mymusicapp.models

data class SuccessResponse(
    val status: String,
    val token :String,
    val messages :String
)
