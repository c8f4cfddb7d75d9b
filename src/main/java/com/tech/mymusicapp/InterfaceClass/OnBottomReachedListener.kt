package com.tech.mymusicapp.InterfaceClass

/**
 * position is the index of the last item reached in the list.
 */
interface OnBottomReachedListener {

    /**
     * Interface definition for a callback to be invoked when list reaches the last item (the bottom of the view)...
     */
    fun onBottomReached(position: Int)

}
