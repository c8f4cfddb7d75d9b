/*
 * Walks the album purchase dialog end to end under Robolectric, against the backend AppHost
 * starts. Each test signs in, and then buyNow opens the Album tab, the album and its payment
 * dialog, storing the MainActivity in main for the other helpers to tap through. The flows then
 * follow each started activity in turn: the terms, a phone-number screen when the profile has
 * none, and then the gateway WebView or the slip upload screen. Results are read from views,
 * intent extras, the clipboard, toasts and the backend's JSON data.
 */
package com.tech.mymusicapp.utils

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.RequestPhoneNoManualoActivity
import com.tech.mymusicapp.activity.RequestPhoneNoTwoCTwoPActivity
import com.tech.mymusicapp.activity.SlipUploadSuccessActivity
import com.tech.mymusicapp.activity.TranslationUploadActivity
import com.tech.mymusicapp.activity.TwoCTwoPActivity
import host.AppHost
import host.own
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// Native graphics: the slip is a real image, which the backend checks.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PaymentPopUpDialogTest {
    /**
     * Set only by buyNow, so agreeAndContinue and every tap on main need buyNow to run first in
     * the test.
     */
    private lateinit var main: MainActivity

    /** Min Min signs in with Google and has no mobile number. */
    private fun signInWithoutMobile() =
        AppHost.signInAt("api/google/login", "provider_key" to "110000000000000000001", "provider_name" to "Google")

    /** MainActivity: Album tab, the album, Buy now: the backend's payment methods show, each with its logo. */
    private fun buyNow(album: String) {
        main = AppHost.launch(MainActivity::class.java)
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        assertTrue(AppHost.tap(main, album))
        // Waits for the album's price before tapping Buy now, so the tap meets the loaded album
        // details rather than an empty screen.
        assertTrue(AppHost.idleUntil { "1800" in AppHost.visibleTexts(main) })
        // Each tap's result is asserted, so a button that is missing fails here instead of at a
        // later wait.
        assertTrue(AppHost.tap(main, "Buy now"))
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("2C2P", "Codapay", "Bank transfer")) })
        val methods = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.payment_recyclerView)
        // childCount counts only the rows that are laid out. The wait ends when all three method
        // rows are bound and every logo ImageView has a drawable, meaning the logos have loaded.
        assertTrue(AppHost.idleUntil { methods.childCount == 3 && (0 until methods.childCount).all { methods.getChildAt(it).findViewById<ImageView>(R.id.img_payment).drawable != null } })
    }

    /**
     * Ticks the terms box and then presses Continue in the open dialog; the order matters, since
     * Continue does not act before agreeing (see the Codapay test).
     */
    private fun agreeAndContinue() {
        assertTrue(AppHost.tap(main, "I agree to the terms and conditions"))
        assertTrue(AppHost.tap(main, "Continue"))
    }

    /**
     * Types the number into the phone screen and presses its update button; an empty string
     * exercises the screen's own check.
     */
    private fun enterMobile(screen: Activity, number: String) {
        screen.findViewById<EditText>(R.id.update_ed_mobile_no).setText(number)
        screen.findViewById<View>(R.id.btnPhnoUpdate).performClick()
    }

    /**
     * Reads the four extras in a fixed order so that one assertEquals can compare them to a list;
     * an absent extra shows up as null in that list.
     */
    private fun extras(gateway: TwoCTwoPActivity) =
        listOf("price", "album_id", "option_code", "payment_method_id").map { gateway.intent.getStringExtra(it) }

    /** The page TwoCTwoPActivity shows once the gateway has answered. */
    private fun gatewayAnswer(gateway: TwoCTwoPActivity): String {
        // The gateway's answer is put into the WebView with loadDataWithBaseURL, so the shadow's
        // record of that call holds the page.
        val web = shadowOf(gateway.findViewById<WebView>(R.id.two_c_two_p_web_view))
        // The record stays null until the gateway's request has come back, so waiting for it
        // covers the round trip.
        assertTrue(AppHost.idleUntil { web.lastLoadDataWithBaseURL != null })
        return web.lastLoadDataWithBaseURL.data
    }

    @Test
    fun onlineMethodTakesTermsAndTheMissingNumberThenTheGatewayAnswersUnpaid() {
        val backend = AppHost.start()
        signInWithoutMobile()
        buyNow("Quiet Hours")
        assertTrue(AppHost.tap(main, "2C2P"))
        // The terms dialog's WebView is the latest dialog's; its loaded URL shows the page comes
        // from the running backend's address.
        val terms = shadowOf(ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.webView))
        assertEquals(backend.baseUrl() + "api/termsandconditions", terms.lastLoadedUrl)
        agreeAndContinue()
        val phone = AppHost.follow(main) as RequestPhoneNoTwoCTwoPActivity
        val error = phone.findViewById<TextView>(R.id.update_txt_error)
        // An empty number is refused on the screen itself, with no request made.
        enterMobile(phone, "")
        assertEquals("Enter Mobile Number", error.text.toString())
        enterMobile(phone, "09420000001")
        // A number another user already has is refused by the backend, and its message is shown in
        // the same error view.
        assertTrue(AppHost.idleUntil { error.text.toString() == "The mobile no has already been taken." })
        enterMobile(phone, "09420000003")
        // A free number is saved, and the phone screen then starts the gateway.
        val gateway = AppHost.follow(phone) as TwoCTwoPActivity
        // The extras are price, album id, option code and method id, all passed as strings.
        assertEquals(listOf("1800", "4", "2C2P", "1"), extras(gateway))
        val answer = gatewayAnswer(gateway)
        // The page is passed as the assertion message, so a failure prints what the gateway
        // answered.
        assertTrue(answer, answer.contains("\"status\":\"unpaid\"") && answer.contains("\"album_status\":\"Buy\""))
        // The number is stored on the third user in the backend's data, the one signed in at the
        // start of this test.
        assertEquals("09420000003", backend.data().getAsJsonArray("users")[2].asJsonObject["mobile_no"].asString)
    }

    /** The person allowed storage access before; the gallery hands back a picture. */
    private fun pickSlip(upload: TranslationUploadActivity) {
        // The permission is granted before the click, so the click goes straight to starting the
        // picker, which the next line reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        upload.findViewById<View>(R.id.tr_upload_choose_file).performClick()
        val pick = shadowOf(upload).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        val slip = File(upload.cacheDir, "slip.png")
        // A real 60 by 80 PNG is written, because the backend checks that the slip is an image.
        slip.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Hands the picker's result back as the gallery would, with the file's Uri as data.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(slip)))
    }

    @Test
    fun manualMethodUploadsASlipAndTheAlbumShowsPendingOnMe() {
        // A method with a phone number and no account number: only the phone's Copy shows.
        AppHost.start().data().getAsJsonArray("payment_methods")[2].asJsonObject.addProperty("account_no", "")
        signInWithoutMobile()
        buyNow("Quiet Hours")
        assertTrue(AppHost.tap(main, "Bank transfer"))
        assertTrue(AppHost.visibleTexts(main).contains("09420000099"))
        val copy = ShadowDialog.getLatestDialog().findViewById<View>(R.id.copy_phone_no)
        // isShown is true only when the view and all its ancestors are visible, so this checks
        // that the phone's Copy shows and the account's does not.
        assertTrue(copy.isShown && !ShadowDialog.getLatestDialog().findViewById<View>(R.id.copy_acc_no).isShown)
        copy.performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The Copy click puts the phone number in the clip's first item.
        assertEquals("09420000099", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(AppHost.tap(main, "Upload payment slip"))
        val phone = AppHost.follow(main) as RequestPhoneNoManualoActivity
        enterMobile(phone, "09420000003")
        val upload = AppHost.follow(phone) as TranslationUploadActivity
        pickSlip(upload)
        assertTrue(AppHost.tap(upload, "Upload"))
        // Once the upload is answered, the upload screen starts the success screen.
        assertTrue(AppHost.follow(upload) is SlipUploadSuccessActivity)
        // Opened again, the Me tab lists the album as pending.
        val again = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { "Quiet Hours" in AppHost.visibleTexts(again.findViewById<View>(R.id.pendingAlbumRecycler)) })
        assertTrue(again.findViewById<View>(R.id.pendingTitle).isShown)
    }

    @Test
    fun onlineExtrasReachTheGatewayOnlyAfterAgreeingAndItsAnswerLeavesTheAlbumUnbought() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        buyNow("Quiet Hours")
        assertTrue(AppHost.tap(main, "Codapay"))
        // Before the box is ticked, Continue does not act.
        assertFalse(AppHost.tap(main, "Continue"))
        agreeAndContinue()
        // A profile with a mobile number goes straight to the gateway, with the dialog's extras.
        val gateway = AppHost.follow(main) as TwoCTwoPActivity
        // The option code and method id differ from those of the first online test, so the extras
        // come from the method that was tapped.
        assertEquals(listOf("1800", "4", "MPT", "2"), extras(gateway))
        val answer = gatewayAnswer(gateway)
        // album_id is a JSON number here, unquoted, unlike the string extras.
        assertTrue(answer, answer.contains("\"status\":\"unpaid\"") && answer.contains("\"album_id\":4"))
        // Opened again, the album still offers Buy now and no download.
        val again = AppHost.launch(MainActivity::class.java)
        again.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        assertTrue(AppHost.tap(again, "Quiet Hours"))
        assertTrue(AppHost.idleUntil { "1800" in AppHost.visibleTexts(again) })
        assertTrue(again.findViewById<View>(R.id.album_buyNow).isShown)
        assertFalse(again.findViewById<View>(R.id.albumDownload).isShown)
    }

    @Test
    fun anExpiredSignInAtContinueOpensNothing() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        buyNow("Quiet Hours")
        // The sign-in expires while the person reads the terms: the profile request answers 401.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, "expired").commit()
        assertTrue(AppHost.tap(main, "Codapay"))
        agreeAndContinue()
        // The condition is always true, so this waits only until the outstanding requests are
        // answered.
        assertTrue(AppHost.idleUntilAnswered { true })
        // Neither the phone screen nor the gateway was started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun slipUploadWithoutImageOrNetworkShowsItsMessages() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        buyNow("Quiet Hours")
        assertTrue(AppHost.tap(main, "Bank transfer"))
        assertTrue(AppHost.tap(main, "Upload payment slip"))
        // A profile with a mobile number goes straight to the upload, with the method's id.
        val upload = AppHost.follow(main) as TranslationUploadActivity
        // The method id reaches the upload screen as an Int extra; the default of 0 would show it
        // missing.
        assertEquals(3, upload.intent.getIntExtra("payment_method_id", 0))
        assertTrue(AppHost.tap(upload, "Upload"))
        // Without a picked image, the screen shows its message and sends nothing.
        assertTrue(AppHost.visibleTexts(upload).contains("Choose the payment slip image first."))
        AppHost.network(false)
        assertTrue(AppHost.tap(upload, "Upload"))
        // With the network off, the screen's check shows this toast instead of sending.
        assertEquals("Network Unavailable!", ShadowToast.getTextOfLatestToast())
        // No next screen is started after the refused attempts.
        assertEquals(null, AppHost.startedBy(upload, 500))
    }

    @Test
    fun aRefusedOrFailedSlipUploadLetsThePersonTryAgain() {
        // The album was bought meanwhile: the backend refuses the slip.
        val backend = AppHost.start().own(0, 4)
        AppHost.signIn("09420000001", "secret123")
        // Started directly with the extras the purchase dialog would pass, which skips the dialog.
        val upload = AppHost.launch(TranslationUploadActivity::class.java,
            Intent().putExtra("amount", "1800").putExtra("album_id", 4).putExtra("payment_method_id", 3))
        pickSlip(upload)
        assertTrue(AppHost.tap(upload, "Upload"))
        // The refused upload closes its progress dialog.
        assertTrue(AppHost.idleUntilAnswered { !ShadowDialog.getLatestDialog().isShowing })
        // Stopping the backend makes the second upload fail on its connection rather than with an
        // answer.
        backend.stop()
        assertTrue(AppHost.tap(upload, "Upload"))
        // The progress dialog shows while the failing request runs and closes afterwards.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AppHost.idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        // Neither attempt opened the success screen, so the person stays on the upload screen and
        // can try again.
        assertEquals(null, AppHost.startedBy(upload, 500))
    }
}
