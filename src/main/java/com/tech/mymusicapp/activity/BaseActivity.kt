/*
 * Gives subclasses one non-cancelable loading dialog, created on first use, plus helpers for
 * hiding the keyboard. Callers pair showProgressDialog with hideProgressDialog, and onStop also
 * hides the dialog so it does not stay up after the screen stops.
 */
package com.tech.mymusicapp.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R

open class BaseActivity : AppCompatActivity() {

    var mProgressDialog: Dialog? = null

    /**
     * Creates the dialog on the first call and reuses it afterwards, so repeated calls show the
     * same instance.
     */
    fun showProgressDialog() {
        if(mProgressDialog == null){
            mProgressDialog = Dialog(this)

            mProgressDialog!!.setContentView(R.layout.loading_progress_bar)
            mProgressDialog!!.setCancelable(false)
        }
        mProgressDialog!!.show()
    }

    fun hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if(mProgressDialog!=null){
            if(mProgressDialog!!.isShowing){
                mProgressDialog!!.dismiss()
            }
        }
    }

     fun hideKeyboard() {
        val view = this.currentFocus
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
    fun hideInputKeyboard() {
        var imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }


    override fun onStop() {
        super.onStop()
        hideProgressDialog()
    }

}
