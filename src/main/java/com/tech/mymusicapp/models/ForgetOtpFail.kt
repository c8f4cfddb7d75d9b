/*
 * Pairs a status string with one plain messages string, the same shape as ForgetOtpSuccess.
 */
package com.tech.mymusicapp.models

data class ForgetOtpFail(
    val messages: String,
    val status: String
)
