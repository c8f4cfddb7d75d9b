/*
 * Holds four string lists, and both RegisterFail and RegisterSuccess reuse it for their messages
 * field.
 */
package com.tech.mymusicapp.models

data class RegisterErrorMessage(
    val nick_name: List<String>,
    val mobile_no: List<String>,
    val password: List<String>,
    val password_confirm: List<String>
)
