package com.tech.mymusicapp.fragment

import com.tech.mymusicapp.MainActivity
import host.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeProbeTest {
    @Test
    fun probe() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.idleUntil(4000) { false }
        println("PROBE texts: " + AppHost.visibleTexts(main))
        println("PROBE dialog: " + ShadowDialog.getLatestDialog())
        println("PROBE fragments: " + main.supportFragmentManager.fragments.map { it.javaClass.simpleName + " " + it.childFragmentManager.fragments })
        println("PROBE all: " + main.supportFragmentManager.fragments)
    }
}
