/*
 * Declares an empty Fragment subclass and two private argument-key constants.
 */
package com.tech.mymusicapp.sandBox

import androidx.fragment.app.Fragment

private const val POSITION = "param1"
private const val SONG_LIST = "param2"
class PlayNowFragment : Fragment()
