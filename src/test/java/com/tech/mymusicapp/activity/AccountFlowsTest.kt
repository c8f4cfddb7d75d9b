/*
 * Drives whole account journeys through the app's real screens, from splash or main screen onward,
 * with each test starting the backend through AppHost.start and reading the codes, users and files
 * it keeps. Each step is the same: fill fields by view id, click, then ask AppHost.follow for the
 * screen that the click opened and cast it to the expected activity. The cast doubles as a check,
 * since the wrong screen throws. Waits go through AppHost.idleUntil, which returns a Boolean that
 * the tests assert. The app's shared preferences hold state between steps, with "TokenKey" marking
 * a signed-in user.
 */
package com.tech.mymusicapp.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.forgetPassword.CodeConfirmActivity
import com.tech.mymusicapp.activity.forgetPassword.NewPasswordActivity
import com.tech.mymusicapp.activity.forgetPassword.SearchAccountActivity
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/** Register, password recovery, terms, Facebook and Google sign-in, profile and change password, through the screens as the app opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowsTest {
    /**
     * A getter rather than a stored value, so each use asks the current application for the
     * preferences file the app writes its token to; mode 0 is private mode.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, 0)

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Asserts the view is enabled and that performClick returned true, meaning a click listener
     * actually ran; a disabled button or a view with no listener fails the test here rather than
     * later.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).let { assertTrue(it.isEnabled && it.performClick()) }

    /**
     * Returns idleUntil's Boolean instead of asserting, so callers wrap it in assertTrue; the text
     * must be among the texts AppHost reports as visible, not just set on some view.
     */
    private fun shows(activity: Activity, text: String) = AppHost.idleUntil { AppHost.visibleTexts(activity).contains(text) }

    /**
     * The splash screen decides where to go; the cast fails if it opens anything other than
     * LoginActivity, so this also checks that the prefs start with no signed-in user.
     */
    private fun loginScreen() = AppHost.follow(AppHost.launch(SplashScreenActivity::class.java)) as LoginActivity

    private fun logIn(login: Activity, mobile: String, password: String): Activity? {
        type(login, R.id.login_ed_moblie_number, mobile)
        type(login, R.id.login_ed_password, password)
        click(login, R.id.btnLogin)
        // Waits up to the 5_000 given to follow for the next screen; the result is nullable, and
        // callers test it with `is`, which is false when no screen opened.
        return AppHost.follow(login, 5_000)
    }

    /** MainActivity with the user signed in, and the profile screen its header opens. */
    private fun profileOf(mobile: String, password: String, initial: String): Pair<MainActivity, ProfileActivity> {
        // Signing in before launch makes MainActivity start with a user, so its header shows the
        // user's initial, which is the text tapped next.
        AppHost.signIn(mobile, password)
        val main = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.tap(main, initial))
        return main to AppHost.follow(main) as ProfileActivity
    }

    @Test
    fun registerConfirmTheCodeAndLogInLater() {
        val backend = AppHost.start()
        val login = loginScreen()
        click(login, R.id.txtCreateAcc)
        val register = AppHost.follow(login) as RegisterActivity
        type(register, R.id.register_nick_name, "Kyaw Kyaw")
        type(register, R.id.register_mobile_no, "09420000009")
        type(register, R.id.register_psw, "kyaw1234")
        type(register, R.id.register_retype_psw, "kyaw1234")
        click(register, R.id.register_btn)
        val otp = AppHost.follow(register) as RegisterOtpCheckAcitivty
        // The OTP screen only opens after the backend accepts the form, and its message echoes the
        // number that was typed.
        assertTrue(shows(otp, "The codes has been send to 09420000009 Enter that code here."))

        // A wrong code first shows that the screen stays put and reports the error before the real
        // code, read from the backend, is accepted.
        type(otp, R.id.register_otp_ed_code, "000000")
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(shows(otp, "The OTP code is invalid."))
        type(otp, R.id.register_otp_ed_code, backend.lastCode("09420000009"))
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(AppHost.follow(otp) is MainActivity)
        assertTrue(prefs.contains("TokenKey"))

        // commit writes synchronously, so the freshly launched login screen sees no token and the
        // login must succeed on the registered credentials alone.
        prefs.edit().clear().commit()
        assertTrue(logIn(AppHost.launch(LoginActivity::class.java), "09420000009", "kyaw1234") is MainActivity)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheResentCode() {
        val backend = AppHost.start()
        val login = loginScreen()
        click(login, R.id.login_txt_forget_psw)
        val search = AppHost.follow(login) as SearchAccountActivity
        type(search, R.id.search_acc_ed_mbno_email, "09420000001")
        click(search, R.id.search_acc_btn_search)
        val confirm = AppHost.follow(search) as CodeConfirmActivity
        val first = backend.lastCode("09420000001")

        // Advancing the main looper's clock by 60 s lets the resend countdown run out;
        // AccountRulesTest shows the link is still disabled at 58 s and the counter reads "0s" at
        // 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(AppHost.tap(confirm, "Resend code"))
        // The resent code must differ from the first one before it is typed, so the test proves
        // that the resent code is the one that works.
        assertTrue(AppHost.idleUntil { backend.lastCode("09420000001") != first })
        type(confirm, R.id.code_confirm_ed_code, backend.lastCode("09420000001"))
        click(confirm, R.id.code_confirm_btn_continue)
        val newPassword = AppHost.follow(confirm) as NewPasswordActivity
        type(newPassword, R.id.ed_new_psw, "newsecret1")
        type(newPassword, R.id.ed_new_con_psw, "newsecret1")
        click(newPassword, R.id.psw_reset_btn_save)
        val loginAgain = AppHost.follow(newPassword) as LoginActivity

        // The old password "secret123" must now be refused, and the new one accepted, on the same
        // login screen.
        type(loginAgain, R.id.login_ed_moblie_number, "09420000001")
        type(loginAgain, R.id.login_ed_password, "secret123")
        click(loginAgain, R.id.btnLogin)
        assertTrue(shows(loginAgain, "The mobile number or password is incorrect."))
        assertTrue(logIn(loginAgain, "09420000001", "newsecret1") is MainActivity)
    }

    @Test
    fun theTermsPageShowsTheBackendsTerms() {
        val backend = AppHost.start()
        val login = loginScreen()
        click(login, R.id.login_txt_privacy_policy)
        val terms = AppHost.follow(login) as TermandConditionActivity
        // The WebView's shadow records the last URL it was asked to load; the app builds it from
        // the backend's base URL.
        val url = shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals(backend.baseUrl() + "api/termsandconditions", url)
        // Fetching the same URL directly checks that the backend really serves the terms page
        // there.
        assertTrue(URL(url).readText().contains("<h3>Terms and conditions</h3>"))
    }

    @Test
    fun facebookSignInFromTheSdksResultOn() {
        val backend = AppHost.start()
        val login = loginScreen()
        // The SDK's application id must match the app's string resource, so the SDK was set up
        // from it before the login screen opened.
        assertEquals(login.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId())
        click(login, R.id.login_signwithfb)
        // The Facebook button only starts the SDK's own activity; its result is then supplied by
        // calling loginWithFacebook directly below.
        assertEquals(FacebookActivity::class.java.name, AppHost.startedBy(login)!!.component!!.className)

        // What the SDK hands on after a sign-in: the user's id, name and email.
        login.loginWithFacebook("10200000000000001", "Kyaw Kyaw", "kyaw@example.com")
        // The token is saved asynchronously after the backend answers, so the test waits for it
        // before opening the wait screen.
        assertTrue(AppHost.idleUntil { prefs.contains("TokenKey") })
        // FbLoginWaitActivity is launched by hand and must forward to MainActivity now that a
        // token exists.
        val wait = AppHost.launch(FbLoginWaitActivity::class.java)
        assertEquals(MainActivity::class.java, AppHost.follow(wait)?.javaClass)
        assertEquals("LoginWithFbGoogle", prefs.getString("LoginWithFbGoogle", null))
        // The backend must have created or linked a user whose provider_key is the Facebook id
        // passed above.
        assertTrue(backend.data().getAsJsonArray("users").any { it.asJsonObject["provider_key"]?.asString == "10200000000000001" })
    }

    @Test
    fun googleSignInFromTheSdksResultOnHidesChangePassword() {
        AppHost.start()
        val login = loginScreen()
        click(login, R.id.login_signWithgoogle)
        // Kept because the result below must be delivered against the same intent the login screen
        // started.
        val request = AppHost.startedBy(login)!!
        assertEquals(SignInHubActivity::class.java.name, request.component!!.className)

        // The sign-in screen's answer for Min Min, the backend's Google user.
        val account = GoogleSignInAccount.zaa("""{"id":"110000000000000000001","email":"minmin@example.com","displayName":"Min Min",
            "expirationTime":"${Long.MAX_VALUE / 1000}","grantedScopes":[],"obfuscatedIdentifier":"minmin"}""")
        // The account travels under the "googleSignInAccount" extra with RESULT_OK, as the sign-in
        // hub activity would return it.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val main = AppHost.follow(login) as MainActivity
        assertEquals("LoginWithFbGoogle", prefs.getString("LoginWithFbGoogle", null))
        // "M" is the initial of Min Min in MainActivity's header.
        assertTrue(AppHost.tap(main, "M"))
        val profile = AppHost.follow(main) as ProfileActivity
        // A user signed in through Google or Facebook has no app password, and the profile hides
        // the change-password button for them.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.profile_btn_change_psw).visibility)
    }

    @Test
    fun profileShowsSavesTakesANewPhotoAndLogsOut() {
        val backend = AppHost.start()
        // Aung Aung is the user at 09420000001, so the header shows "A".
        val (main, profile) = profileOf("09420000001", "secret123", "A")
        assertTrue(shows(profile, "Aung Aung"))
        assertTrue(AppHost.visibleTexts(profile).containsAll(listOf("aung@example.com", "09420000001", "1995-4-12", "Yangon")))

        // Only the city changes; the backend's first user record must then hold "Mandalay", and
        // "Ok" closes the success dialog.
        type(profile, R.id.profile_ed_city, "Mandalay")
        click(profile, R.id.profile_btn_save)
        assertTrue(shows(profile, "Your profile has been updated."))
        val user = backend.data().getAsJsonArray("users")[0].asJsonObject
        assertEquals("Mandalay", user["city"].asString)
        assertTrue(AppHost.tap(profile, "Ok"))

        // The gallery's answer: an 800 x 600 photo, which the picker crops square and scales to 512.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The edit button starts the image picker for a result; Robolectric does not run it, so
        // the picker is launched by hand with that intent.
        click(profile, R.id.profile_btn_edit)
        val pick = shadowOf(profile).nextStartedActivityForResult
        val picker = AppHost.launch(ImagePickerActivity::class.java, pick.intent)
        // The picker in turn asks for content with ACTION_GET_CONTENT; its result is fed back with
        // the PNG file's Uri.
        val gallery = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        val photo = File(profile.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The picker's own result code and intent are passed on to the profile, as the framework
        // would when the picker finishes.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The upload is done once the backend user's "avator" field is no longer JSON null; it
        // holds the file name under "media/".
        assertTrue(AppHost.idleUntil { !user["avator"].isJsonNull })
        val uploaded = ImageIO.read(URL(backend.baseUrl() + "media/" + user["avator"].asString))
        // Worked check: 800 x 600 cropped square gives 600 x 600, then scaled to 512 x 512.
        assertEquals(512 to 512, uploaded.width to uploaded.height)

        // Back on the main screen, the header must show the profile image button and hide the name
        // text.
        AppHost.returnTo(main)
        assertTrue(AppHost.idleUntil { main.findViewById<View>(R.id.profileButton).isShown && !main.findViewById<View>(R.id.txt_profileName).isShown })

        click(profile, R.id.profile_btn_logout)
        // Logout asks for confirmation; after "Yes" the login screen opens and the token key is
        // removed.
        assertTrue(AppHost.tap(profile, "Yes"))
        assertTrue(AppHost.follow(profile) is LoginActivity)
        assertFalse(prefs.contains("TokenKey"))
    }

    @Test
    fun changePasswordFromTheProfile() {
        val backend = AppHost.start()
        // The first tap in profileOf opens the profile; only the profile screen is needed here.
        val (_, profile) = profileOf("09420000001", "secret123", "A")
        click(profile, R.id.profile_btn_change_psw)
        val change = AppHost.follow(profile) as ChangePasswordActivity
        type(change, R.id.ed_current_psw, "wrong-one")
        type(change, R.id.ed_new_psw, "changed99")
        // The confirmation differs by one character, so one click produces both the
        // wrong-current-password error and the mismatch error.
        type(change, R.id.ed_confirm_psw, "changed98")
        click(change, R.id.change_psw_btn_save)
        assertTrue(shows(change, "The current password is incorrect."))
        assertTrue(AppHost.visibleTexts(change).contains("The confirm password and new password must match."))

        // The new password field still holds "changed99"; only the current password and its
        // confirmation are retyped.
        type(change, R.id.ed_current_psw, "secret123")
        type(change, R.id.ed_confirm_psw, "changed99")
        click(change, R.id.change_psw_btn_save)
        // A cleared current-password field is the sign of success, because no new screen opens.
        assertTrue(AppHost.idleUntil { change.findViewById<EditText>(R.id.ed_current_psw).text.isEmpty() })
        assertFalse(AppHost.visibleTexts(change).contains("The current password is incorrect."))
        // users[0] is the 09420000001 account, the one signed in above.
        assertEquals("changed99", backend.data().getAsJsonArray("users")[0].asJsonObject["password"].asString)
    }
}
