package com.tech.mymusicapp.InterfaceClass

import android.view.View

/**
 * view is the clicked view; position is the index of its item.
 */
interface RecyclerItemClick {

    //Handle Recycler item click.
    fun onItemClick(view: View, position: Int)

}
