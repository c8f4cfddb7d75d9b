/*
 * Callback for a like tap, receiving the item id plus its icon and count views.
 */
package com.tech.mymusicapp.activity.entertainment

import android.widget.ImageView
import android.widget.TextView

interface OnLikeButtonClick {
    fun onLikeBtnClick(
        etmId: Int,
        ivEtmLike: ImageView,
        tvLikeCount: TextView
    )
}
