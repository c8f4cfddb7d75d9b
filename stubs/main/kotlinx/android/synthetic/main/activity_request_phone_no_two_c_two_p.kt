// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_request_phone_no_two_c_two_p
// (kotlinx.android.synthetic.main.activity_request_phone_no_two_c_two_p.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_request_phone_no_two_c_two_p

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.tech.mymusicapp.R

val Activity.confirm_acc_toolbar: Toolbar get() = findViewById(R.id.confirm_acc_toolbar)
val Activity.btnPhnoUpdate: View get() = findViewById(R.id.btnPhnoUpdate)
val Activity.update_ed_mobile_no: EditText get() = findViewById(R.id.update_ed_mobile_no)
val Activity.update_txt_error: TextView get() = findViewById(R.id.update_txt_error)
