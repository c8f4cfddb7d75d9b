package com.tech.mymusicapp.activity

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R

/**
 * Shown after TranslationUploadActivity has uploaded a payment slip; Back returns to the screen
 * the payment started from.
 */
class SlipUploadSuccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slip_upload_success)
        findViewById<Button>(R.id.slip_upload_success_btn_back).setOnClickListener {
            finish()
        }
    }
}
