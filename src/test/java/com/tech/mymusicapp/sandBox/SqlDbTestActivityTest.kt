/*
 * Drives the sandbox screen under Robolectric through AppHost. One test taps its Select, Favourite
 * songs and Update buttons and checks the text the screen builds from the bundled database. The
 * other runs the screen's image download task against the backend AppHost starts, with a path that
 * answers 404, and waits for the progress dialog to close.
 */
package com.tech.mymusicapp.sandBox

import android.view.View
import android.widget.TextView
import com.tech.mymusicapp.R
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SqlDbTestActivityTest {
    @Test
    fun selectUpdateAndFavouriteButtonsShowTheAssetDatabasesSongs() {
        // A sandbox screen nothing opens: launched directly.
        val screen = AppHost.launch(SqlDbTestActivity::class.java)
        val text = screen.findViewById<TextView>(R.id.select_text)
        AppHost.tap(screen, "Select")
        // Select also makes the test image visible, which the next line checks.
        assertEquals("Song two0fav", text.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.testImage).visibility)
        AppHost.tap(screen, "Favourite songs")
        // Before Update, the favourite query answers with the same row Select showed.
        assertEquals("Song two0fav", text.text.toString())
        AppHost.tap(screen, "Update")
        AppHost.tap(screen, "Favourite songs")
        // After Update, the favourite query answers with the other song, so Update changed which
        // row is favourite.
        assertEquals("Song one1fav", text.text.toString())
    }

    @Test
    fun aFailedImageDownloadClosesItsDialogWithoutAFall() {
        val backend = AppHost.start()
        val screen = AppHost.launch(SqlDbTestActivity::class.java)
        // An image the server doesn't have (404) gives no bitmap.
        SqlDbTestActivity.DownloadImage(screen).execute(backend.baseUrl() + "media/none.png")
        // The safe call gives null while no dialog has shown yet, and null is not equal to false,
        // so the wait only ends once a dialog has shown and then closed.
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false })
    }
}
