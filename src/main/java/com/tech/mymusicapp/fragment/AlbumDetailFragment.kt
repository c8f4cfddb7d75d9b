package com.tech.mymusicapp.fragment

/**
 * Arguments bundle key; the stored string is "param2".
 */
private const val album_id = "param2"
