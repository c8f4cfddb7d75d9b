package com.tech.mymusicapp.models

/**
 * messages is a MessagesXXX object, not a String as in SuccessResponse.
 */
data class SetNewPasswordSuccess(
    val messages: MessagesXXX,
    val status: String

)
