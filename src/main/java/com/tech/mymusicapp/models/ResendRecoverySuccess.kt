/*
 * Holds a mobile number, its numeric OTP code, a status and message text.
 */
package com.tech.mymusicapp.models

data class ResendRecoverySuccess(
    val mobile_no: String,
    val otp_code: Int,
    val status: String,
    val messages: String
)
