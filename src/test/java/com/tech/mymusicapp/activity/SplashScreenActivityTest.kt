/*
 * Drives SplashScreenActivity under Robolectric against the stub backend that AppHost.start brings
 * up, and checks where the splash sends the user. Without a stored token it goes to Login, and
 * with one it goes to Main. A raised server versionCode brings up an update dialog. A version
 * check that fails to connect or answers with an error signs the user out with a "Login Again"
 * toast. Each test starts the host first, then signs in or edits the backend data, and launches
 * the splash last.
 */
package com.tech.mymusicapp.activity

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import host.everyCallAnswersNotFound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    /**
     * Opened on the application context under PrefUtil.PREFS_NAME, so the assertions see the token
     * and sign-in flag keys that a sign-out must remove.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Class name of the activity the splash started, or null when it started none.
     */
    private fun routeOf(splash: SplashScreenActivity) = AppHost.startedBy(splash)?.component?.className

    @Test
    fun theSplashOpensLoginOnAFirstStartAndMainWithAStoredToken() {
        AppHost.start()
        assertEquals(LoginActivity::class.java.name, routeOf(AppHost.launch(SplashScreenActivity::class.java)))

        AppHost.signIn("09420000001", "secret123")
        assertEquals(MainActivity::class.java.name, routeOf(AppHost.launch(SplashScreenActivity::class.java)))
    }

    @Test
    fun aNewerServerVersionAsksForTheUpdateAndAForcedOneCannotBePutOff() {
        val android = AppHost.start().data().getAsJsonObject("android")
        // The stub data is changed in place, so the splash launched next reads this raised
        // versionCode.
        android.addProperty("versionCode", 15)
        val splash = AppHost.launch(SplashScreenActivity::class.java)
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        // Update opens the android link as the intent's data. Not now then carries on to Login,
        // because no token was stored in this test.
        dialog.findViewById<TextView>(R.id.updateVersionUpdate).performClick()
        assertEquals(android["link"].asString, shadowOf(splash).nextStartedActivity.data.toString())
        dialog.findViewById<TextView>(R.id.updateNotnow).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // With forceupdate set, the next dialog's Not now button must be disabled and blank, so
        // the update cannot be put off.
        android.addProperty("forceupdate", true)
        AppHost.launch(SplashScreenActivity::class.java)
        // Waits for a dialog other than the first one, which stays the latest dialog until the
        // second launch shows its own.
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog() !== dialog })
        val notNow = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.updateNotnow)
        assertFalse(notNow.isEnabled)
        assertEquals("", notNow.text.toString())
    }

    @Test
    fun offlineTheSplashRoutesAtOnceAndAFailedCheckSignsOut() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network the splash skips the version check and goes straight to Main on
        // the stored token.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = AppHost.launch(SplashScreenActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(offline).nextStartedActivity.component!!.className)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The network is back, but a freshly started backend is stopped at once, so the version
        // check fails to connect.
        AppHost.start().stop()
        // The social sign-in flag is also set, to check that the failed check clears it along with
        // the token.
        prefs.edit().putString("LoginWithFbGoogle", "1").commit()
        assertEquals(LoginActivity::class.java.name, routeOf(AppHost.launch(SplashScreenActivity::class.java)))
        assertEquals("Login Again", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("TokenKey") || prefs.contains("LoginWithFbGoogle"))
    }

    @Test
    fun anErrorAnswerToTheVersionCheckSignsOutLikeAFailedOne() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        // Here the backend is reachable and only the answer is an error. The splash must still
        // sign out and route to Login.
        everyCallAnswersNotFound()
        assertEquals(LoginActivity::class.java.name, routeOf(AppHost.launch(SplashScreenActivity::class.java)))
        assertEquals("Login Again", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("TokenKey"))
    }
}
