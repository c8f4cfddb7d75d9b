package com.tech.mymusicapp.fragment

import android.app.Dialog

import androidx.fragment.app.Fragment

import com.tech.mymusicapp.R

/**
 * Base fragment that owns one reusable, non-cancellable loading dialog.
 */
open class BaseFragment(layoutId: Int) : Fragment(layoutId) {

    var mProgressDialog: Dialog? = null
    /**
     * This method is used to show the progress dialog.
     */
    fun showProgressDialog() {
        // The dialog is built once and reused by later calls.
        if (mProgressDialog == null) {
            mProgressDialog = Dialog(context!!)
            mProgressDialog!!.setContentView(R.layout.loading_progress_bar)
            mProgressDialog!!.setCancelable(false)
        }
        mProgressDialog!!.show()
    }

    /**
     * This method is used to hide the progress dialog.
     */
    fun hideProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
    }

    /**
     * The dialog is dismissed on stop so it does not outlive the visible screen.
     */
    override fun onStop() {
        super.onStop()
        this.hideProgressDialog()
    }
}
