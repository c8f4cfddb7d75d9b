/*
 * Checks the login screen, reached through the splash screen with a running backend, for a good
 * login, error messages and a failing server. A good login starts MainActivity and stores a
 * non-empty token. A bad one shows inline errors, and a server error page shows a toast and opens
 * nothing.
 */
package com.tech.mymusicapp.activity

import android.view.View
import android.widget.EditText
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun openLogin(): LoginActivity {
        AppHost.start()
        return AppHost.follow(AppHost.launch(SplashScreenActivity::class.java)) as LoginActivity
    }

    /**
     * Clicks without checking the click result, so the tests judge only by the screens, errors and
     * prefs that follow.
     */
    private fun LoginActivity.logIn(mobile: String, password: String) {
        findViewById<EditText>(R.id.login_ed_moblie_number).setText(mobile)
        findViewById<EditText>(R.id.login_ed_password).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    @Test
    fun aUserLogsInWithMobileNumberAndPassword() {
        val login = openLogin()
        login.logIn("09420000001", "secret123")
        assertEquals(MainActivity::class.java.name, AppHost.startedBy(login)?.component?.className)
        // The default "" makes a missing token fail the isNotEmpty check.
        assertTrue(login.getSharedPreferences(PrefUtil.PREFS_NAME, 0).getString("TokenKey", "")!!.isNotEmpty())
    }

    @Test
    fun aWrongPasswordAndEmptyFieldsShowTheirMessages() {
        val login = openLogin()
        val phoneError = login.findViewById<TextView>(R.id.login_txt_phno_error)
        val passwordError = login.findViewById<TextView>(R.id.login_txt_psw_error)

        login.logIn("09420000001", "wrong")
        assertTrue(AppHost.idleUntil { phoneError.visibility == View.VISIBLE })
        assertEquals("The mobile number or password is incorrect.", phoneError.text.toString())

        // With both fields empty, the phone error changes to a different message and the password
        // error appears, with no token stored.
        login.logIn("", "")
        assertTrue(AppHost.idleUntil { passwordError.visibility == View.VISIBLE })
        assertTrue(phoneError.text.isNotEmpty() && phoneError.text.toString() != "The mobile number or password is incorrect.")
        assertTrue(passwordError.text.isNotEmpty())
        assertFalse(login.getSharedPreferences(PrefUtil.PREFS_NAME, 0).contains("TokenKey"))
    }

    @Test
    fun aServerErrorPageOnLoginShowsTheErrorAndKeepsTheScreen() {
        val login = openLogin()
        everyCallAnswersNotFound()
        login.logIn("09420000001", "secret123")
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "HTTP 404 Not Found" })
        // No screen may be started within the 500 wait given to startedBy, so the login screen
        // stays.
        assertEquals(null, AppHost.startedBy(login, 500))
    }
}
