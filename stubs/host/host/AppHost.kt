// The host: what a device and its launcher give the app, here under Robolectric. It runs the
// backend stand-in (stub.backend.StubBackend), installs the device keystore stand-in, gives the
// shadowed MediaPlayer media info (the device's decoder), launches activities and follows the
// ones they start. The start (StartApp) and the tests use it.
package host

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.tech.mymusicapp.playback.MyPlayMusicService
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.EncryptedPrefUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend
import java.time.Duration

object AppHost {
    private var backend: StubBackend? = null

    /**
     * Starts the backend afresh with the state of its data file (on the port of the one before:
     * the app reads its base URL once) and resets what the app caches between runs.
     */
    fun start(): StubBackend {
        val port = backend?.let { val port = java.net.URI(it.baseUrl()).port; runCatching { it.stop() }; port } ?: 0
        val server = StubBackend.start(port).also { backend = it }
        System.setProperty("api.base.url", server.baseUrl())
        // A device's VM name: Retrofit then calls back on the main thread, as the app expects.
        System.setProperty("java.vm.name", "Dalvik")
        AndroidKeyStoreStandIn.install()
        APIInitiate.retrofit = null
        controllers.clear()
        PrefUtil.sharedPref = null
        EncryptedPrefUtil.sharedPref = null
        // A device creates the manifest's providers at the app's start; Facebook's initialises its SDK.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        // A song plays for 30 s on this host's decoder.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // A device creates the service an activity binds to and hands its binder to the connection;
        // under Robolectric a bind gets the binder given here: the player service's (the only one bound).
        val player = Robolectric.buildService(MyPlayMusicService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(player, MyPlayMusicService::class.java), player.onBind(null))
        // A device grants the manifest's install-time permissions (Facebook's dialogs check INTERNET).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.FOREGROUND_SERVICE)
        return server
    }

    /** Signs a user of the backend in as LoginActivity does: the token it answers, stored as "TokenKey". */
    fun signIn(mobile: String, password: String) = signInAt("api/login", "mobile_no" to mobile, "password" to password)

    /** The same through another login endpoint, e.g. "api/google/login" with provider_key and provider_name. */
    fun signInAt(path: String, vararg fields: Pair<String, String>) {
        val body = okhttp3.FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = okhttp3.Request.Builder().url(backend!!.baseUrl() + path).post(body).build()
        val answer = okhttp3.OkHttpClient().newCall(request).execute().body()!!.string()
        val token = com.google.gson.JsonParser().parse(answer).asJsonObject["token"].asString
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, token).commit()
    }

    /** Runs the main looper, with time going on, until the condition holds or the time is up. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Runs the main looper until the condition holds and every call of the app's backend client
     * has been answered, then once more so their callbacks have run: for checks that an answer
     * changed nothing, where no view change tells that it came.
     */
    fun idleUntilAnswered(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val calls = (APIInitiate.client.callFactory() as okhttp3.OkHttpClient).dispatcher()
        return idleUntil(timeoutMs) { condition() && calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0 } && idleUntil { true }
    }

    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent()).setup().also { controllers[it.get()] = it }.get()

    /** The user comes back to a launched activity from one it opened: it stops, as when that one showed, and resumes. */
    fun returnTo(activity: Activity) {
        controllers[activity]!!.pause().stop().restart().start().resume()
    }

    /** Waits for the activity to start another one and gives its intent. */
    fun startedBy(from: Activity, timeoutMs: Long = 10_000): Intent? {
        var next: Intent? = null
        idleUntil(timeoutMs) { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        return next
    }

    /** Waits for the activity to start another one, then launches that one as the system would. */
    fun follow(from: Activity, timeoutMs: Long = 10_000): Activity? {
        val intent = startedBy(from, timeoutMs) ?: return null
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Waits for the app to start a service of the given class and gives its intent, without running it. */
    fun startedService(type: Class<out Service>, timeoutMs: Long = 10_000): Intent? {
        var found: Intent? = null
        idleUntil(timeoutMs) {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
                .firstOrNull { it.component?.className == type.name }?.also { found = it } != null
        }
        return found
    }

    /**
     * Runs the service of the given class that the app started, as the system would: creates it
     * and hands it the start intent (an IntentService then works on its own thread; wait with
     * idleUntil). Started services of other classes met on the way are passed over.
     */
    fun <T : Service> runStartedService(type: Class<T>): T? {
        var intent: Intent?
        do intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        while (intent != null && intent.component?.className != type.name)
        return intent?.let { Robolectric.buildService(type, it).create().startCommand(0, 1).get() }
    }

    /** The texts a person sees on the activity, and on a dialog shown over it. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { collect(it.decorView, texts) }
        return texts
    }

    /** The texts a person sees within one view (a fragment's). */
    fun visibleTexts(view: View): List<String> = mutableListOf<String>().also { collect(view, it) }

    /** The device's network: connected, or an active network that is disconnected. */
    fun network(connected: Boolean) {
        val state = if (connected) android.net.NetworkInfo.DetailedState.CONNECTED else android.net.NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
            .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(state, android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected))
    }

    /**
     * Waits until the text shows on the dialog over the activity or on the activity, then clicks the
     * clickable view holding it (the text itself, or the row around it), as a finger would; false
     * when the text never shows or the view is disabled.
     */
    fun tap(activity: Activity, text: String, timeoutMs: Long = 10_000): Boolean {
        var target: View? = null
        idleUntil(timeoutMs) {
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            listOfNotNull(dialog, activity.window.decorView).firstNotNullOfOrNull { holding(it, text) }?.also { target = it } != null
        }
        // A finger's tap on a disabled view does nothing.
        return target?.takeIf { it.isEnabled }?.let { it.performClick(); true } ?: false
    }

    /** The same within one view (a fragment's), where other pages or screens hold the same text too. */
    fun tap(root: View, text: String, timeoutMs: Long = 10_000): Boolean {
        var target: View? = null
        idleUntil(timeoutMs) { holding(root, text)?.also { target = it } != null }
        return target?.takeIf { it.isEnabled }?.let { it.performClick(); true } ?: false
    }

    private fun holding(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) {
            var v: View = view
            while (!v.isClickable && v.parent is View) v = v.parent as View
            return v
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) holding(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}

/** The view of the newest fragment of this type that the activity shows, once it has one. */
inline fun <reified T : androidx.fragment.app.Fragment> androidx.fragment.app.FragmentActivity.shown(): View {
    var view: View? = null
    AppHost.idleUntil { fragments().filterIsInstance<T>().lastOrNull()?.view?.also { view = it } != null }
    return view!!
}

/** The activity's fragments, each followed by those it holds (a pager's pages). */
fun androidx.fragment.app.FragmentActivity.fragments(): List<androidx.fragment.app.Fragment> {
    fun all(manager: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        manager.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    return all(supportFragmentManager)
}
