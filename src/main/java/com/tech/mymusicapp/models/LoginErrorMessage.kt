/*
 * Holds separate message lists for mobile_no and for password, so each field can carry several
 * messages.
 */
package com.tech.mymusicapp.models

data class LoginErrorMessage(
    val mobile_no: List<String>,
    val password: List<String>
)
