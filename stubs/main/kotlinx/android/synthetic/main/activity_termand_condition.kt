// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_termand_condition
// (kotlinx.android.synthetic.main.activity_termand_condition.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_termand_condition

import android.app.Activity
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.tech.mymusicapp.R

val Activity.term_toolbar: Toolbar get() = findViewById(R.id.term_toolbar)
val Activity.webView: WebView get() = findViewById(R.id.webView)
