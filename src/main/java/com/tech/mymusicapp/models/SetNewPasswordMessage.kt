/*
 * Holds four string lists, and copy() can replace any one of them while keeping the others.
 */
package com.tech.mymusicapp.models

data class SetNewPasswordMessage(
    val confirm_password: List<String>,
    val mobile_no: List<String>,
    val new_password: List<String>,
    val otp_code: List<String>
)
