/*
 * Pairs a status string with the nested RegisterErrorMessage lists.
 */
package com.tech.mymusicapp.models

data class RegisterFail(
    val messages: RegisterErrorMessage,
    val status: String
)
