// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_register_otp_check_acitivty
// (kotlinx.android.synthetic.main.activity_register_otp_check_acitivty.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_register_otp_check_acitivty

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tech.mymusicapp.R

val Activity.retister_otp_text: TextView get() = findViewById(R.id.retister_otp_text)
val Activity.register_txt_code_resend: TextView get() = findViewById(R.id.register_txt_code_resend)
val Activity.register_otp_confirm_btn_continue: View get() = findViewById(R.id.register_otp_confirm_btn_continue)
val Activity.register_otp_ed_code: EditText get() = findViewById(R.id.register_otp_ed_code)
val Activity.register_otp_txt_error: TextView get() = findViewById(R.id.register_otp_txt_error)
val Activity.register_otp_txt_counter: TextView get() = findViewById(R.id.register_otp_txt_counter)
