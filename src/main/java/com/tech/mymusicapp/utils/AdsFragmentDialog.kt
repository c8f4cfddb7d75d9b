/*
 * Shows an advertisement image, loaded from a URL, in a title-less dialog that closes through its
 * own close button.
 */
package com.tech.mymusicapp.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.tech.mymusicapp.R

class AdsFragmentDialog(context: Context,val img_url: String) : Dialog(context), View.OnClickListener {
    var d: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, otherwise Android throws when
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_ads_dialog)
        // Glide fetches img_url asynchronously and cross-fades it into the image view once loaded.
        Glide.with(context)
            .load(img_url)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(findViewById<ImageView>(R.id.image_ad))
        val closeButton = findViewById<ImageButton>(R.id.ad_dialog_close)
        closeButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Only the close button is registered with this listener, so this id check is the single
        // path to dismissal here.
        if (v.id == R.id.ad_dialog_close) {
            dismiss()
        }
    }
}
