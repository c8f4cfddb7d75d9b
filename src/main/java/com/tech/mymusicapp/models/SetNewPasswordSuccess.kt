package com.tech.mymusicapp.models

/**
 * messages is a SetNewPasswordMessage object, not a String as in SuccessResponse.
 */
data class SetNewPasswordSuccess(
    val messages: SetNewPasswordMessage,
    val status: String

)
