/*
 * Holds mobile_no, an integer otp_code, a Messages value and status, all non-null.
 */
package com.tech.mymusicapp.models

data class forgetPswSuccess(
    val mobile_no: String,
    val otp_code: Int,
    val messages: Messages,
    val status: String
)
