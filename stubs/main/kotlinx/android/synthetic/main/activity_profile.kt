// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_profile
// (kotlinx.android.synthetic.main.activity_profile.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.tech.mymusicapp.R

/**
 * Calls findViewById on every access, whereas the plugin caches each found view; only Activity
 * receivers exist here, though the plugin also generates them for Fragment and View.
 */
val Activity.profile_toolbar: Toolbar get() = findViewById(R.id.profile_toolbar)
val Activity.profile_btn_logout: View get() = findViewById(R.id.profile_btn_logout)
val Activity.profile_btn_change_psw: View get() = findViewById(R.id.profile_btn_change_psw)
val Activity.view1: View get() = findViewById(R.id.view1)
val Activity.profile_btn_edit: View get() = findViewById(R.id.profile_btn_edit)
val Activity.profile_ed_bd: EditText get() = findViewById(R.id.profile_ed_bd)
val Activity.profile_btn_save: View get() = findViewById(R.id.profile_btn_save)
val Activity.profile_ed_name: EditText get() = findViewById(R.id.profile_ed_name)
val Activity.profile_ed_email: EditText get() = findViewById(R.id.profile_ed_email)
val Activity.profile_ed_address: EditText get() = findViewById(R.id.profile_ed_address)
val Activity.profile_ed_city: EditText get() = findViewById(R.id.profile_ed_city)
val Activity.profile_ed_country: EditText get() = findViewById(R.id.profile_ed_country)
val Activity.profile_ed_mobile_no: EditText get() = findViewById(R.id.profile_ed_mobile_no)
val Activity.profile_sp_gender: Spinner get() = findViewById(R.id.profile_sp_gender)
val Activity.view: View get() = findViewById(R.id.view)
val Activity.profile_logo: ImageView get() = findViewById(R.id.profile_logo)
val Activity.profile_txt_name_error: TextView get() = findViewById(R.id.profile_txt_name_error)
val Activity.profile_txt_dob_error: TextView get() = findViewById(R.id.profile_txt_dob_error)
val Activity.profile_txt_gender_error: TextView get() = findViewById(R.id.profile_txt_gender_error)
val Activity.progress_bar: View get() = findViewById(R.id.progress_bar)
