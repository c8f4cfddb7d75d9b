/*
 * Shows the terms and conditions page in a WebView, or a toast when offline.
 */
package com.tech.mymusicapp.activity

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.NetworkConnection

import kotlinx.android.synthetic.main.activity_termand_condition.*

class TermandConditionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_termand_condition)
        term_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val isNetConnect = NetworkConnection.isOnline(applicationContext)
        if (isNetConnect) { // we are connected to a network
            // JavaScript is enabled before loadUrl, so scripts run on this first load.
            webView.settings.javaScriptEnabled=true
            // resolve treats the path as relative, replacing whatever follows the base URL's last
            // slash.
            webView.loadUrl(APIInitiate.client.baseUrl().resolve("api/termsandconditions").toString())
        }
        else
            Toast.makeText(this,"Check Your Network Connection.",Toast.LENGTH_SHORT).show()
    }
}
