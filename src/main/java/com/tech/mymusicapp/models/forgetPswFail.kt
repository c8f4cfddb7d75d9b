/*
 * Holds two non-null strings, messages and status, compared by value.
 */
package com.tech.mymusicapp.models

data class forgetPswFail(
    val messages: String,
    val status: String
)
