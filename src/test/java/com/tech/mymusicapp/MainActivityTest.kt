/*
 * Robolectric tests of MainActivity against a stub backend. Each test signs in through AppHost,
 * launches the screen, and waits with idleUntil or idleUntilAnswered for asynchronous results
 * before asserting on views, toasts, started intents or the requests the backend recorded. Editing
 * the backend's JSON between launches changes what later requests return. The cases cover the
 * advertisement dialog, the header's initial and avatar, token expiry, the notification bell,
 * album links, connectivity broadcasts, failed refreshes, recreation, and late profile failures.
 */
package com.tech.mymusicapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tech.mymusicapp.activity.LoginActivity
import com.tech.mymusicapp.activity.NotificationActivity
import com.tech.mymusicapp.fragment.AlbumDetailFragment
import com.tech.mymusicapp.fragment.AlbumFragment
import com.tech.mymusicapp.fragment.MainFragment
import com.tech.mymusicapp.fragment.MvAlbumDetailFragment
import com.tech.mymusicapp.fragment.MvAlbumsFragment
import com.tech.mymusicapp.utils.AdsFragmentDialog
import host.AppHost
import host.fragments
import host.shown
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Starts the host, sets a tall screen, and signs in with a fixed test account. The value
     * AppHost.start returns is what the tests use as their backend.
     */
    private fun signedIn() = AppHost.start().also {
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
    }

    /** The ad showing once the app's n-th ad request has been answered, if any. */
    private fun shownAd(backend: StubBackend, n: Int): AdsFragmentDialog? {
        // Waits until exactly n advertisement requests have been answered, so the check belongs to
        // that launch. Returns null when the latest dialog is not an AdsFragmentDialog or has been
        // closed.
        assertTrue(AppHost.idleUntilAnswered { backend.requests().count { it.endsWith("/api/advertisement") } == n })
        return (ShadowDialog.getLatestDialog() as? AdsFragmentDialog)?.takeIf { it.isShowing }
    }

    /**
     * Once closed, the ad stays hidden on later launches while image_name is unchanged; a new
     * image_name shows it again with the new URL.
     */
    @Test
    fun theAdShowsOncePerImageName() {
        val backend = signedIn()
        AppHost.launch(MainActivity::class.java)
        val ad = shownAd(backend, 1)!!
        assertEquals(backend.baseUrl() + "media/ad.png", ad.img_url)
        ad.findViewById<View>(R.id.ad_dialog_close).performClick()
        assertFalse(ad.isShowing)

        AppHost.launch(MainActivity::class.java)
        // The second advertisement request is answered, yet no dialog shows for the same image.
        assertNull(shownAd(backend, 2))

        backend.data().getAsJsonObject("advertisement").addProperty("image_name", "news.png")
        AppHost.launch(MainActivity::class.java)
        assertEquals(backend.baseUrl() + "media/news.png", shownAd(backend, 3)!!.img_url)
    }

    @Test
    fun theHeaderShowsTheInitialOrTheAvatarAndAnExpiredTokenGoesToLogin() {
        val backend = signedIn()
        val main = AppHost.launch(MainActivity::class.java)
        // Without an avatar, the header shows a letter and hides the profile image button.
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(R.id.txt_profileName).run { isShown && text == "A" } })
        assertFalse(main.findViewById<View>(R.id.profileButton).isShown)

        backend.data().getAsJsonArray("users")[0].asJsonObject.addProperty("avator", "artist.png")
        val withAvatar = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { withAvatar.findViewById<View>(R.id.profileButton).isShown && !withAvatar.findViewById<View>(R.id.txt_profileName).isShown })

        // Tokens issued from here on live one second. Sleeping 1.1 s after signing in makes the
        // new token expired before the launch.
        backend.data().addProperty("token_ttl_seconds", 1)
        AppHost.signIn("09420000001", "secret123")
        Thread.sleep(1_100)
        val expired = AppHost.launch(MainActivity::class.java)
        // An expired token starts LoginActivity, finishes MainActivity, shows a toast, and removes
        // the stored token from preferences.
        assertEquals(LoginActivity::class.java.name, AppHost.startedBy(expired)?.component?.className)
        assertTrue(expired.isFinishing)
        assertEquals("Login Again", ShadowToast.getTextOfLatestToast())
        assertNull(expired.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getString("TokenKey", null))
    }

    @Test
    fun theBellShowsUnreadNotificationsAndReadingThemClearsIt() {
        val backend = signedIn()
        val main = AppHost.launch(MainActivity::class.java)
        val bell = main.findViewById<ImageView>(R.id.btnNotification)
        // noti_on marks unread notifications.
        assertTrue(AppHost.idleUntil { shadowOf(bell.drawable).createdFromResId == R.drawable.noti_on })

        bell.performClick()
        val list = AppHost.follow(main) as NotificationActivity
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(list).containsAll(listOf("Welcome", "New album", "Purchase complete")) })
        // Opening the list makes the client mark notification 3 as seen on the backend.
        assertTrue(AppHost.idleUntil { 1 in backend.marked("seen:noti:3") })

        // Counting before returning lets the wait below detect the new check_noti request made on
        // return.
        val checks = backend.requests().count { it.endsWith("/api/check_noti") }
        AppHost.returnTo(main)
        assertTrue(AppHost.idleUntilAnswered { backend.requests().count { it.endsWith("/api/check_noti") } > checks })
        assertEquals(R.drawable.noti_off, shadowOf(bell.drawable).createdFromResId)
    }

    @Test
    fun anAlbumLinkOpensThatAlbum() {
        signedIn()
        val audio = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/album/audio/4"))
        val app = RuntimeEnvironment.getApplication()
        // The manifest routes the view intent to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(audio, 0)!!.activityInfo.name)
        val main = AppHost.launch(MainActivity::class.java, audio)
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Quiet Hours", "Rain Window")) })

        // A video link opens MvAlbumDetailFragment with that album's songs.
        val video = AppHost.launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/video/7")))
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(video).containsAll(listOf("Monsoon Tales", "First Rain")) })
        assertTrue(video.supportFragmentManager.fragments.any { it is MvAlbumDetailFragment && it.isVisible })

        // A link without an album id opens the app as it is.
        for (link in listOf("https://shop.example/albums", "https://shop.example/audio/new")) {
            val plain = AppHost.launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            // idleUntil with a 1 s limit must run out, which shows that no detail fragment
            // appears.
            assertFalse(AppHost.idleUntil(1_000) { plain.supportFragmentManager.fragments.any { it is MvAlbumDetailFragment || it is AlbumDetailFragment } })
        }
    }

    @Test
    fun connectivityChangesReloadTheAlbumTabs() {
        val backend = signedIn()
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        // Holds the views of the two album fragments, captured once both have loaded.
        lateinit var tabs: List<View>
        assertTrue(AppHost.idleUntil {
            tabs = main.fragments().filter { it is AlbumFragment || it is MvAlbumsFragment }.mapNotNull { it.view }
            tabs.size == 2 && AppHost.visibleTexts(tabs[0]).contains("River Songs") && AppHost.visibleTexts(tabs[1]).contains("Monsoon Tales")
        })

        AppHost.network(false)
        // AppHost.network changes the reported state, and this broadcast tells the screens about
        // it.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        // A condition that is never true just lets the main loop run for 500 ms.
        AppHost.idleUntil(500) { false }
        assertTrue(tabs[0].findViewById<View>(R.id.no_connection_linear_layout_album).isShown)
        assertTrue(tabs[1].findViewById<View>(R.id.noConnectionAlbum).isShown)
        for (tab in tabs) assertFalse(tab.findViewById<View>(R.id.album_recyclerView).isShown)

        // Renaming two albums gives the reload visible titles to find, showing the data came from
        // the server again.
        backend.data().getAsJsonArray("albums")[2].asJsonObject.addProperty("album_title", "River Songs II")
        backend.data().getAsJsonArray("albums")[6].asJsonObject.addProperty("album_title", "Monsoon Tales II")
        AppHost.network(true)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(tabs[0]).contains("River Songs II") && AppHost.visibleTexts(tabs[1]).contains("Monsoon Tales II") })
    }

    @Test
    fun failedRefreshesOfTheAlbumTabsStopTheirSpinners() {
        val backend = signedIn()
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        val swipes = listOf(main.shown<AlbumFragment>().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum),
            main.shown<MvAlbumsFragment>().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshMvAlbum))
        // Sets each layout refreshing and calls its listener, read from the private field by
        // reflection, as a swipe would. It then waits until the spinner stops.
        fun stop() = swipes.forEach { swipe ->
            swipe.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            assertTrue(AppHost.idleUntil { !swipe.isRefreshing })
        }
        // The server refuses the token (it no longer knows its user), then there is no server.
        backend.data().getAsJsonArray("users")[0].asJsonObject.addProperty("id", 999)
        stop()
        // The first round ends with the server's refusal shown in a toast.
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast())
        backend.stop()
        stop()
    }

    @Test
    fun aRecreatedMainActivityShowsItsTabsAndItsClosedScreensStopListening() {
        signedIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.tap(screen.get(), "Album")
        AppHost.tap(screen.get().shown<AlbumFragment>(), "River Songs")
        screen.get().shown<AlbumDetailFragment>()
        // The old instance's fragments that listen for connectivity are kept, so they can be
        // checked after recreation.
        val closed = screen.get().fragments().filterIsInstance<MainActivity.ConnectivityReceiverListener>()
        assertEquals(3, closed.size)
        screen.recreate()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(screen.get()).contains("All songs") })
        // After recreate, none of the old fragments is left in the static list or held as the
        // single static listener.
        assertTrue(closed.none { it in MainActivity.connectivityListenerList || it === MainActivity.connectivityReceiverListener })
    }

    @Test
    fun theHeaderSaysWhenItIsOfflineAndAProfileFailureAfterLeavingIsIgnored() {
        val backend = signedIn()
        val main = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(R.id.txt_profileName).text == "A" })
        AppHost.network(false)
        AppHost.launch(MainActivity::class.java)
        // Launching while offline shows the connection toast.
        assertTrue(AppHost.idleUntil { ShadowToast.showedToast("Check Your Internet Connection.") })

        AppHost.network(true)
        val port = java.net.URI(backend.baseUrl()).port
        backend.stop()
        val silent = java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress())   // takes requests, never answers
        val left = AppHost.launch(MainActivity::class.java)
        Thread.sleep(300)   // the profile request is sent
        // MainFragment is removed while its profile request is still pending. Closing the socket
        // then makes that request fail, and the test passes if nothing fails during the following
        // second.
        left.supportFragmentManager.run { beginTransaction().remove(fragments.first { it is MainFragment }).commitNow() }
        silent.close()   // now it fails, after the header has gone
        AppHost.idleUntil(1_000) { false }
    }
}
