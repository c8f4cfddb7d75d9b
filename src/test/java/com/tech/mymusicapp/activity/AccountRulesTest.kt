/*
 * Checks the rules under the account screens: the OTP countdown and resend, each form's field
 * errors, what happens when the backend answers with errors, and a few lifecycle cases. Most tests
 * launch a single screen directly with AppHost.launch rather than walking from the splash screen,
 * and pass extras where a screen needs them. Forms are filled from id-to-text pairs. Results are
 * read as visible texts, toasts, view states or the backend's stored data. Time-based behaviour is
 * driven by advancing the main looper's clock.
 */
package com.tech.mymusicapp.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.forgetPassword.CodeConfirmActivity
import com.tech.mymusicapp.activity.forgetPassword.NewPasswordActivity
import com.tech.mymusicapp.activity.forgetPassword.SearchAccountActivity
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import host.everyCallAnswersNotFound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The rules the account flows rest on: the code countdown and resend, and the field errors each form shows. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Each pair is a view id and the text to put in that EditText, set in the order given.
     */
    private fun type(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { activity.findViewById<EditText>(it.first).setText(it.second) }

    /**
     * Unlike the click helper in AccountFlowsTest, this one does not require the view to be
     * enabled, only that a listener handled the click.
     */
    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    /**
     * All texts must be visible at the same moment, so one call checks that a form shows several
     * field errors together.
     */
    private fun shows(activity: Activity, vararg texts: String) = AppHost.idleUntil { AppHost.visibleTexts(activity).containsAll(texts.toList()) }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Runs the action and waits for a new toast with the text. */
    private fun toasts(text: String, action: () -> Unit): Boolean {
        // The toast count is taken before the action, so only a toast raised by it counts, even if
        // an earlier toast had the same text.
        val shown = ShadowToast.shownToastCount()
        action()
        return AppHost.idleUntil { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == text }
    }

    private fun register(mobile: String): RegisterOtpCheckAcitivty {
        val register = AppHost.launch(RegisterActivity::class.java)
        // All four fields are valid, so the tap always reaches the backend and opens the OTP
        // screen for that number.
        type(register, R.id.register_nick_name to "Kyaw Kyaw", R.id.register_mobile_no to mobile, R.id.register_psw to "kyaw1234", R.id.register_retype_psw to "kyaw1234")
        click(register, R.id.register_btn)
        return AppHost.follow(register) as RegisterOtpCheckAcitivty
    }

    @Test
    fun theCodeCanBeResentOnlyAfterTheCountdownAndTheResentCodeReplacesTheOldOne() {
        val backend = AppHost.start()
        val otp = register("09420000009")
        val first = backend.lastCode("09420000009")
        val resend = otp.findViewById<View>(R.id.register_txt_code_resend)
        // At 58 s the countdown has not ended, so the resend link stays disabled; 2 s more brings
        // the counter to "0s".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("0s", text(otp, R.id.register_otp_txt_counter))
        assertTrue(AppHost.tap(otp, "Resend code"))
        // A resend disables the link again and restarts the counter, so it no longer reads "0s".
        assertFalse(resend.isEnabled)
        assertTrue(AppHost.idleUntil { backend.lastCode("09420000009") != first })
        assertTrue(text(otp, R.id.register_otp_txt_counter) != "0s")

        type(otp, R.id.register_otp_ed_code to "")
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(shows(otp, "The otp code field is required."))
        // The first code is now refused, showing that the resent code replaced it rather than
        // being added alongside it.
        type(otp, R.id.register_otp_ed_code to first)
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(shows(otp, "The OTP code is invalid."))
        type(otp, R.id.register_otp_ed_code to backend.lastCode("09420000009"))
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(AppHost.follow(otp) is MainActivity)
    }

    @Test
    fun theRegisterFormShowsEachFieldsErrorAndClearsThemOnTheNextTry() {
        AppHost.start()
        val register = AppHost.launch(RegisterActivity::class.java)
        // The nick name is left empty, "12" is not a valid mobile number, "abc" is 3 characters
        // against a minimum of 6, and "abd" does not match it, so four errors show at once.
        type(register, R.id.register_mobile_no to "12", R.id.register_psw to "abc", R.id.register_retype_psw to "abd")
        click(register, R.id.register_btn)
        assertTrue(shows(register, "The nick name field is required.", "The mobile no format is invalid.",
            "The password must be at least 6 characters.", "The password confirm and password must match."))

        // Every field is now valid, but 09420000001 already belongs to an account, so only the
        // server's mobile error shows.
        type(register, R.id.register_nick_name to "Kyaw Kyaw", R.id.register_mobile_no to "09420000001", R.id.register_psw to "kyaw1234", R.id.register_retype_psw to "kyaw1234")
        click(register, R.id.register_btn)
        assertTrue(shows(register, "The mobile no has already been taken."))
        // The name, password and retype errors from the first try must be hidden again.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.rg_txt_name_error, R.id.rg_txt_psw_error, R.id.rg_txt_re_psw_error).map { register.findViewById<View>(it).visibility })
    }

    @Test
    fun aPasswordRecoveryShowsTheErrorsOfEachStep() {
        val backend = AppHost.start()
        val search = AppHost.launch(SearchAccountActivity::class.java)
        // An empty search field gives the required error; 09499999999 matches no account.
        click(search, R.id.search_acc_btn_search)
        assertTrue(shows(search, "The mobile no field is required."))
        type(search, R.id.search_acc_ed_mbno_email to "09499999999")
        click(search, R.id.search_acc_btn_search)
        assertTrue(shows(search, "No account was found with this mobile number."))

        type(search, R.id.search_acc_ed_mbno_email to "09420000002")
        click(search, R.id.search_acc_btn_search)
        val confirm = AppHost.follow(search) as CodeConfirmActivity
        click(confirm, R.id.code_confirm_btn_continue)
        assertTrue(shows(confirm, "The otp code field is required."))
        type(confirm, R.id.code_confirm_ed_code to "000000")
        click(confirm, R.id.code_confirm_btn_continue)
        assertTrue(shows(confirm, "The OTP code is invalid."))

        type(confirm, R.id.code_confirm_ed_code to backend.lastCode("09420000002"))
        click(confirm, R.id.code_confirm_btn_continue)
        val newPassword = AppHost.follow(confirm) as NewPasswordActivity
        // "abc" is too short and "abd" does not match, so the reset is refused before anything
        // changes.
        type(newPassword, R.id.ed_new_psw to "abc", R.id.ed_new_con_psw to "abd")
        click(newPassword, R.id.psw_reset_btn_save)
        assertTrue(shows(newPassword, "The new password must be at least 6 characters.", "The confirm password and new password must match."))
        // users[1] is the 09420000002 account, whose password is still "secret456".
        assertEquals("secret456", backend.data().getAsJsonArray("users")[1].asJsonObject["password"].asString)
    }

    @Test
    fun theProfileAndChangePasswordFormsShowTheirFieldErrors() {
        val backend = AppHost.start()
        AppHost.signIn("09420000002", "secret456")
        val profile = AppHost.launch(ProfileActivity::class.java)
        assertTrue(shows(profile, "Su Su"))
        // An empty name and a day/month/year date are both rejected; the profile shows dates as
        // year-month-day, as in "1995-4-12".
        type(profile, R.id.profile_ed_name to "", R.id.profile_ed_bd to "12/04/1995")
        click(profile, R.id.profile_btn_save)
        assertTrue(shows(profile, "The nick name field is required.", "The dob is not a valid date."))
        // A rejected save leaves the stored nick name unchanged.
        assertEquals("Su Su", backend.data().getAsJsonArray("users")[1].asJsonObject["nick_name"].asString)

        val change = AppHost.launch(ChangePasswordActivity::class.java)
        // Only the new password is filled, with 3 characters, so three different errors are
        // expected.
        type(change, R.id.ed_new_psw to "abc")
        click(change, R.id.change_psw_btn_save)
        assertTrue(shows(change, "The current password field is required.", "The new password must be at least 6 characters.",
            "The confirm password field is required."))
    }

    @Test
    fun aFacebookSignInWithAnEmailTakenByAnotherAccountReturnsToLoginWithTheError() {
        AppHost.start()
        val login = AppHost.launch(LoginActivity::class.java)
        login.loginWithFacebook("10200000000000002", "Aung", "aung@example.com")
        assertTrue(shows(login, "This email is already used by another account."))
        // The wait screen then sends the user back to login, which shows its own wording of the
        // same refusal.
        val again = AppHost.follow(AppHost.launch(FbLoginWaitActivity::class.java)) as LoginActivity
        assertTrue(shows(again, "Email has already been taken in this system"))
        assertFalse(login.getSharedPreferences(PrefUtil.PREFS_NAME, 0).contains("TokenKey"))
    }

    @Test
    fun theServerKeepsItsCodesAndTheCodeScreensGetOnlyTheNumber() {
        AppHost.start()
        // Each code screen's intent carries only the phone number under its key, and no code.
        assertEquals(setOf("rg_mobile_no"), register("09420000009").intent.extras!!.keySet())
        val search = AppHost.launch(SearchAccountActivity::class.java)
        type(search, R.id.search_acc_ed_mbno_email to "09420000002")
        click(search, R.id.search_acc_btn_search)
        assertEquals(setOf("forget_psw_phno"), AppHost.follow(search)!!.intent.extras!!.keySet())
    }

    @Test
    fun errorAnswersOnTheProfileAndTheRegisterCodeShowAMessage() {
        AppHost.start()
        // Without a token the profile request is refused (401).
        assertTrue(toasts("fail error") { AppHost.launch(ProfileActivity::class.java) })

        // From here on, every backend call gets a not-found answer; the OTP screen shows it as
        // "failure".
        everyCallAnswersNotFound()
        val otp = AppHost.launch(RegisterOtpCheckAcitivty::class.java, Intent().putExtra("rg_mobile_no", "09420000009"))
        type(otp, R.id.register_otp_ed_code to "123456")
        assertTrue(toasts("failure") { click(otp, R.id.register_otp_confirm_btn_continue) })
        // The resend link only works after the 60 s countdown, so the clock is advanced before
        // tapping it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(toasts("failure") { assertTrue(AppHost.tap(otp, "Resend code")) })
    }

    @Test
    fun errorAnswersOnAPasswordRecoveryShowAMessage() {
        AppHost.start()
        everyCallAnswersNotFound()
        val search = AppHost.launch(SearchAccountActivity::class.java)
        type(search, R.id.search_acc_ed_mbno_email to "09420000002")
        // The recovery screens show the HTTP status line itself, unlike the registration code
        // screen.
        assertTrue(toasts("HTTP 404 Not Found") { click(search, R.id.search_acc_btn_search) })
        val confirm = AppHost.launch(CodeConfirmActivity::class.java, Intent().putExtra("forget_psw_phno", "09420000002"))
        type(confirm, R.id.code_confirm_ed_code to "123456")
        assertTrue(toasts("HTTP 404 Not Found") { click(confirm, R.id.code_confirm_btn_continue) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(toasts("HTTP 404 Not Found") { assertTrue(AppHost.tap(confirm, "Resend code")) })
    }

    @Test
    fun aPhotoPickedOnlineIsUploadedThoughTheProfileOpenedOffline() {
        val backend = AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        // The network is off while the profile opens and back on before the photo is chosen, so
        // the upload must not depend on the network state at launch.
        AppHost.network(false)
        val profile = AppHost.launch(ProfileActivity::class.java)
        AppHost.network(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(profile, R.id.profile_btn_edit)
        val pick = shadowOf(profile).nextStartedActivityForResult
        // The picker's answer: the picture's file.
        val photo = File(profile.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The result is handed straight to the profile, with the file path extra set alongside the
        // Uri, without running the picker activity.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)).putExtra("imagepicker.file_path", photo.path))
        val user = backend.data().getAsJsonArray("users")[0].asJsonObject
        assertTrue(AppHost.idleUntil { !user["avator"].isJsonNull })
    }

    @Test
    fun leavingTheSignInWaitScreenEarlyOpensNothingLater() {
        AppHost.start()
        // setup takes the wait screen through create, start and resume before back is pressed.
        val wait = Robolectric.buildActivity(FbLoginWaitActivity::class.java).setup()
        wait.get().onBackPressed()
        wait.pause().stop().destroy()
        // Four seconds of looper time let any navigation the screen had posted with a delay run;
        // none must start an activity after it was destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(wait.get()).nextStartedActivity)
    }
}
