/*
 * Drives the home page's media card through Robolectric. Setup registers two apps, starts the home
 * activity, waits for the home screen and connects a notification listener. Each test makes a
 * session active with startPlaying, which adds a shadow controller to the MediaSessionManager and
 * posts a MediaStyle notification naming the same token. Each token wraps a reflective proxy that
 * records every call into a command list, which is how the tests see what the card's buttons sent.
 * idle runs the main looper and lays out the list, so card() can find bound view holders.
 */
package dralalio.launcher.media

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ArtworkHolder
import app.purchase.MediaHsi
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.notification.TestNotifications
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The home page's media card: an app's active media session, shown while its media notification is posted. */
@RunWith(RobolectricTestRunner::class)
class MediaCardTest : LauncherTest() {
    /**
     * Bound in setup. card() scans its laid-out children, so idle must run before any lookup.
     */
    private lateinit var list: RecyclerView
    private lateinit var listener: NotificationListener
    /**
     * Default command log for sessions made by sessionToken. It must be declared before token,
     * because initializers run in order and the default argument is read when sessionToken is
     * called.
     */
    private val transport = mutableListOf<String>()
    private val token = sessionToken()
    private val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build()
    /**
     * Shared by every controller that startPlaying makes, so each session reports playing from
     * position 0 at normal speed.
     */
    private val playing = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build()

    @Before
    fun startHomeWithAPlayingApp() {
        TestApps.register(app, "com.example.music", "Music")
        TestApps.register(app, "org.kustom.wallpaper", "Kustom")
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible().get()
        list = activity.findViewById(R.id.recycler_view)
        // The home page is made by the start (its feeds load off the main thread), not by the test.
        TestApps.waitFor { launcher.screenManager.currentScreen()?.let { it === launcher.homeScreen } == true }

        // The listener must be connected before startPlaying posts to it; the idle that follows
        // lets the first layout settle.
        listener = TestNotifications.connectedListener()
        idle()
    }

    private fun idle() {
        // 300 ms of looper time lets delayed posts run. The fixed 1080×1920 measure and layout
        // then makes the RecyclerView create and bind its children, so childCount reflects the
        // rows on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /** The app's controller joins the active sessions and its media notification is posted (and returned). */
    private fun startPlaying(pkg: String = "com.example.music", token: MediaSession.Token = this.token,
                             metadata: MediaMetadata = this.metadata): android.service.notification.StatusBarNotification {
        // The controller wraps the given token, so commands sent through it land in that token's
        // proxy log.
        val controller = MediaController(app, token)
        shadowOf(controller).apply {
            setPackageName(pkg)
            setMetadata(metadata)
            setPlaybackState(playing)
        }
        val sessions = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // This only registers the session; the card also needs the MediaStyle notification below,
        // which names the same token.
        shadowOf(sessions).addController(controller)
        val notification = Notification.Builder(app, "media").setSmallIcon(android.R.drawable.ic_media_play)
            .setStyle(Notification.MediaStyle().setMediaSession(token)).setOngoing(true).build()
        // Posted with id 1 and empty text. The idle afterwards binds the card before the caller
        // looks it up.
        return TestNotifications.statusBarNotification(pkg, 1, "", notification).also { TestNotifications.post(listener, it); idle() }
    }

    /**
     * Returns the first bound ArtworkHolder among the children, or null when no card is on screen;
     * the hide and removal checks rely on that null.
     */
    private fun card(): ArtworkHolder? = (0 until list.childCount)
        .map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<ArtworkHolder>().firstOrNull()

    @Test
    fun activeSessionShowsThePlayerAndItsButtonsSendTransportControls() {
        startPlaying()
        val card = card()!!
        assertEquals("Song", card.title.text.toString())

        card.itemView.findViewById<View>(R.id.action_play).performClick()
        card.itemView.findViewById<View>(R.id.action_skip_next).performClick()
        idle()
        // The filter drops the other calls the proxy records. The play button sends pause because
        // the session reports STATE_PLAYING.
        assertEquals(listOf("pause", "next"), transport.filter { it == "pause" || it == "play" || it == "next" })
        // Kustom, installed, hears the shown screen (home: 0) and that the player shows.
        assertEquals(listOf("screen" to 0, "media-player" to true), kustomVars())
    }

    @Test
    fun showMediaPlayerOffHidesTheCardAndOnBringsItBack() {
        startPlaying()
        // commit writes synchronously, so the change is stored before idle runs the resulting
        // work.
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", false).commit()
        idle()
        assertNull(card())
        assertEquals("media-player" to false, kustomVars().last())
        // Checks the model as well as the view: the home screen's item list holds no MediaHsi.
        assertEquals(0, launcher.homeScreen.hsiList().count { it is MediaHsi })

        launcher.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true).commit()
        idle()
        assertEquals("Song", card()!!.title.text.toString())
    }

    @Test
    fun theCardFollowsThePlayerThatStartedLastAndGoesWhenTheLastEnds() {
        // first uses the shared token field, so its commands go to transport.
        val first = startPlaying()
        val radioCommands = mutableListOf<String>()
        TestApps.register(app, "com.example.radio", "Radio")
        // The radio session gets its own command log, so a click can be traced to exactly one
        // session.
        val second = startPlaying("com.example.radio", sessionToken(radioCommands),
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "News").build())
        assertEquals("News", card()!!.title.text.toString())
        card()!!.itemView.findViewById<View>(R.id.action_skip_next).performClick()
        idle()
        assertEquals(listOf("next"), radioCommands.filter { it == "next" })
        // transport seeing no next proves the card sends only to the session that started later.
        assertEquals(emptyList<String>(), transport.filter { it == "next" })

        // Removing the older notification keeps the newer card; removing the last one leaves no
        // card.
        TestNotifications.remove(listener, first)
        idle()
        assertEquals("News", card()!!.title.text.toString())
        TestNotifications.remove(listener, second)
        idle()
        assertNull(card())
    }

    /**
     * Name and value pairs from every SEND_VAR broadcast sent so far, in send order. extras!!
     * expects each such broadcast to carry extras.
     */
    private fun kustomVars() = shadowOf(app).broadcastIntents.filter { it.action == "org.kustom.action.SEND_VAR" }
        .map { it.getStringExtra("org.kustom.action.VAR_NAME") to it.extras!!.get("org.kustom.action.VAR_VALUE") }

    /** The token of a media app's session, whose binder notes the commands its controllers send (pause, next...). */
    private fun sessionToken(commands: MutableList<String> = transport): MediaSession.Token {
        // Handed back for any method that returns IBinder, so the token has a binder to give out.
        val binder = android.os.Binder()
        // A hidden framework interface, so it is loaded by name.
        val type = Class.forName("android.media.session.ISessionController")
        // Every call is logged by its method name and then answered with a zero-like default for
        // its return type. Returning null for a primitive return type would fail the proxied call.
        val session = java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            commands += method.name
            when (method.returnType) {
                android.os.IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        // Reaches the token's non-public (int, ISessionController) constructor by reflection and
        // passes this process's uid.
        return MediaSession.Token::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, type)
            .apply { isAccessible = true }.newInstance(Process.myUid(), session)
    }
}
