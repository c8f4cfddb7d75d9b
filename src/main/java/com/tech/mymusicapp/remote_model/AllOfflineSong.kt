/*
 * Provides a mutable list of Song entries; each override here only forwards to ArrayList, so it
 * behaves like a plain ArrayList<Song>.
 */
package com.tech.mymusicapp.remote_model

import java.util.ArrayList

class AllOfflineSong : ArrayList<Song>() {
    override val size: Int
        get() = super.size

    override fun contains(element: Song): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: Song): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Song): Int {
        return super.lastIndexOf(element)
    }

    /**
     * Removes only the first element equal to the argument, as judged by Song's equals.
     */
    override fun remove(element: Song): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): Song {
        return super.removeAt(index)
    }
}
