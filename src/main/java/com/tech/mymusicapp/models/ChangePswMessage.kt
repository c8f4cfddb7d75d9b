/*
 * Holds a list of strings for each of three password fields.
 */
package com.tech.mymusicapp.models

data class ChangePswMessage(
    val confirm_password: List<String>,
    val current_password: List<String>,
    val new_password: List<String>
)
