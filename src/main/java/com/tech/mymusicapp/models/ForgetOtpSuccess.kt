/*
 * Pairs a status string with one plain messages string, the same shape as ForgetOtpFail.
 */
package com.tech.mymusicapp.models

data class ForgetOtpSuccess(
    val messages: String,
    val status: String
)
