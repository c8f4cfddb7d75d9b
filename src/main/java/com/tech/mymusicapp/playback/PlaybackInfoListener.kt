/*
 * Defines a callback base class whose three hooks all default to doing nothing, so a subclass
 * overrides only the events it needs, plus an annotation that lets Android lint check integer
 * state arguments.
 */
package com.tech.mymusicapp.playback

import androidx.annotation.IntDef

/**
 * Classes should implement this to know when the playback completed
 */
abstract class PlaybackInfoListener {
    /**
     * SOURCE retention keeps this annotation for lint checks only, so it is absent from compiled
     * classes.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(State.PLAYING
        , State.PAUSED
        , State.COMPLETED
        , State.RESUMED
        , State.REPEAT_MODE_NONE
        , State.REPEAT_MODE_ALL
        , State.REPEAT_MODE_THIS
        , State.SHUFFLE_MODE_ON
        , State.SHUFFLE_MODE_OFF
        , State.INVALID)
    annotation class State {
        companion object {
            const val PLAYING = 0
            const val PAUSED = 1
            const val COMPLETED = 2
            const val RESUMED = 3
            const val REPEAT_MODE_NONE = 4
            const val REPEAT_MODE_ALL = 5
            const val REPEAT_MODE_THIS = 6
            const val SHUFFLE_MODE_ON = 7
            const val SHUFFLE_MODE_OFF = 8
            const val INVALID = -1
        }
    }

    /**
     * Playback, repeat and shuffle codes all arrive through this single callback as State
     * constants.
     */
    open fun onStateChanged(@State state: Int) {}

    open fun onPlaybackCompleted() {}

    open fun onPositionChanged(position: Int) {}

}
