// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_splash_screen
// (kotlinx.android.synthetic.main.activity_splash_screen.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_splash_screen

import android.app.Activity
import android.view.View
import com.tech.mymusicapp.R

val Activity.splash_text: View get() = findViewById(R.id.splash_text)
