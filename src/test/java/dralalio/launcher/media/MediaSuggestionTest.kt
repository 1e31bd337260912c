/*
 * Checks that, with nothing purchased, a headset plug and a home scroll leave the media suggestion
 * out. After the home screen shows with its one registered app active, the test pins that app to
 * the media feed, broadcasts a headset plug with state 1 and reports scroll position 0. It then
 * idles the main looper and checks the home item list, the suggestion preference and the
 * registered receivers.
 */
package dralalio.launcher.media

import android.content.Intent
import app.purchase.ChannelKind
import app.purchase.Fingerprint
import app.purchase.MusicSuggestionItem
import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The home page's media suggestion card: a Pro feature, so it stays off while nothing is purchased. */
@RunWith(RobolectricTestRunner::class)
class MediaSuggestionTest : LauncherTest() {
    @Test
    fun unpaidUserGetsNoSuggestionWhenAHeadsetIsPlugged() {
        TestApps.register(app, "com.example.music", "Music")
        Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible().get()
        // Requiring exactly one active item lets single() below find the app.
        TestApps.waitFor { launcher.screenManager.currentScreen() === launcher.homeScreen && launcher.lifecycleHelper.getActiveItems().size == 1 }

        // The app is in the media feed (the details popup's media action puts it there).
        launcher.dataRepository.pinnedSection.insert(launcher.lifecycleHelper.getActiveItems().single())
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        launcher.platform.resultHolder.notifyScrollPosition(0)
        ShadowLooper.idleMainLooper()

        // Confirms the run used the default, unpurchased status, so the assertions below describe
        // an unpaid user.
        assertFalse(launcher.storage.proStatus.isPro)
        val rows = launcher.homeScreen.hsiList()
        assertTrue(rows.none { it is MusicSuggestionItem })
        assertTrue(rows.none { it is Fingerprint && it.channel() == ChannelKind.MEDIA_EXPLANATION })
        // No media app is picked for an unpaid user, and the card does not listen to audio outputs.
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false))
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG) })
    }
}
