// The start: launches App and SplashScreenActivity under Robolectric with the backend stand-in,
// follows the splash's routing and prints the activity that shows and its visible texts.
// Run it with the README's start command (it is not one of the tests).
package host

import com.tech.mymusicapp.activity.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = AppHost.start()
        println("Backend stand-in at ${backend.baseUrl()}")
        val splash = AppHost.launch(SplashScreenActivity::class.java)
        println("Showing: SplashScreenActivity ${AppHost.visibleTexts(splash)}")
        val next = AppHost.follow(splash)
        if (next == null) {
            println("Still showing: SplashScreenActivity ${AppHost.visibleTexts(splash)}")
        } else {
            AppHost.idleUntil(3_000) { false }
            println("Showing: ${next.javaClass.simpleName} ${AppHost.visibleTexts(next)}")
        }
    }
}
