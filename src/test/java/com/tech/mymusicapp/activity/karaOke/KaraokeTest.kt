package com.tech.mymusicapp.activity.karaOke

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KaraokeTest {
    @Test
    fun karaokeFromTheMeTab() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        var entry: View? = null
        assertTrue(AppHost.idleUntil { main.findViewById<View>(R.id.karaokeLayout)?.takeIf { it.isShown }?.also { entry = it } != null })
        entry!!.performClick()
        val mood = AppHost.follow(main) as KaraokeMoodActivity
        val list = mood.findViewById<RecyclerView>(R.id.karaokeRecyclerView)
        AppHost.idleUntil(5000) { false }
        println("ITEMS " + list.adapter!!.itemCount + " " + AppHost.visibleTexts(mood))
    }
}
