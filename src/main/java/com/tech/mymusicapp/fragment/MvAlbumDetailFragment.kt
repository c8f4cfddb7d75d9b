package com.tech.mymusicapp.fragment

/**
 * Constant key string "param2", private to this file.
 */
private const val ARG_PARAM2 = "param2"
