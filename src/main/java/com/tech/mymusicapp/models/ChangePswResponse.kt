/*
 * Combines one message string, per-field ChangePswMessage lists and a status string.
 */
package com.tech.mymusicapp.models

data class ChangePswResponse(
    val message: String,
    val messages: ChangePswMessage,
    val status: String
)
