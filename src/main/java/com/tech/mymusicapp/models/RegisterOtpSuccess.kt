/*
 * Holds three strings, and here messages is a single string rather than a nested object.
 */
package com.tech.mymusicapp.models

data class RegisterOtpSuccess(
    val status: String,
    val token: String,
    val messages: String
)
