package com.tech.mymusicapp.models

/**
 * Identical fields to SetNewPasswordMessage, yet equality between the two classes is always false.
 */
data class PswResetMessage(
    val confirm_password: List<String>,
    val mobile_no: List<String>,
    val new_password: List<String>,
    val otp_code: List<String>
)
