/*
 * Holds an Int otp_code beside two strings and the nested RegisterErrorMessage lists.
 */
package com.tech.mymusicapp.models

data class RegisterSuccess(
    val mobile_no: String,
    val otp_code: Int,
    val status: String,
    val messages: RegisterErrorMessage
)
