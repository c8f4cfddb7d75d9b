/*
 * Groups small nested data classes used as event payloads, each carrying a Boolean flag or
 * position values and compared by value.
 */
package com.tech.mymusicapp.RxBus.model

class RxBusEvent {

    data class showDownload(var status: Boolean)

    data class downloadPosition(var pos: Int?)

    data class OnRefresh(var status: Boolean)

    data class OnDownloadRefresh(var status: Boolean)

    // Saved Favourite...
    data class OnSaveFavourite(var status: Boolean)

    // Update the played song position...
    data class OnUpdateSongPosition(var position: Int, var id: Int)

}
