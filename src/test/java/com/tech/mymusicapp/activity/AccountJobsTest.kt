package com.tech.mymusicapp.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, 0)

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun loginScreen(): Activity = AppHost.follow(AppHost.launch(SplashScreenActivity::class.java))!!

    private fun logIn(login: Activity, mobile: String, password: String): Activity? {
        type(login, R.id.login_ed_moblie_number, mobile)
        type(login, R.id.login_ed_password, password)
        click(login, R.id.btnLogin)
        return AppHost.follow(login, 5_000)
    }

    @Test
    fun job3_registerConfirmTheCodeAndLogInLater() {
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
        assertTrue(AppHost.visibleTexts(otp).contains("The codes has been send to 09420000009 Enter that code here."))

        type(otp, R.id.register_otp_ed_code, "000000")
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(otp).contains("The OTP code is invalid.") })

        type(otp, R.id.register_otp_ed_code, backend.lastCode("09420000009"))
        click(otp, R.id.register_otp_confirm_btn_continue)
        assertTrue(AppHost.follow(otp) is MainActivity)
        assertTrue(prefs.contains("TokenKey"))

        prefs.edit().clear().commit()
        assertTrue(logIn(AppHost.launch(LoginActivity::class.java), "09420000009", "kyaw1234") is MainActivity)
    }
}
