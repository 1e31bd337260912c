package dralalio.launcher.sesame

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import app.purchase.ChannelKind
import app.purchase.Fingerprint
import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.R
import dralalio.launcher.search.SearchHintItem
import dralalio.launcher.search.SearchScreen
import dralalio.launcher.ui.HomeActivity
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sesame installed but the launcher unpaid: the Pro promotion card, and no Sesame results. */
@RunWith(RobolectricTestRunner::class)
class SesameTest : LauncherTest() {
    @After
    fun tearDown() {
        SesameFrontend.shortcuts.clear()
    }

    private fun promoCards() = launcher.homeScreen.hsiList()
        .filter { it is Fingerprint && it.channel() == ChannelKind.SESAME_PRO_PROMOTION }

    @Test
    fun unpaidLauncherShowsThePromotionInsteadOfSesameResults() {
        TestApps.register(app, "com.example.mail", "Mail")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible().get()
        // The home page comes once the app list (here: Mail) is loaded.
        // Reading launcher.homeScreen here made the home page before the app list had loaded, on the main
        // thread, where the database refuses queries (a race with the load): the shown screen's type is checked.
        TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        TestApps.waitFor { launcher.lifecycleHelper.getActiveItems().any { it.componentName().packageName == "com.example.mail" } }
        assertEquals(0, promoCards().size)

        // The user installs Sesame, which holds a shortcut matching "mail".
        SesameFrontend.shortcuts += SesameShortcut("1", "contact", "Mail Alice", "com.example.mail", null, null as Uri?,
            listOf(ShortcutAction("1.email", "email", "Email", Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:alice@example.com")))))
        TestApps.register(app, SesameFrontend.SESAME_PACKAGE, "Sesame")
        TestApps.launcherApps(app).notifyPackageAdded(SesameFrontend.SESAME_PACKAGE)
        TestApps.waitFor { promoCards().size == 1 }

        // Without Pro the launcher never connects, so search gets nothing from Sesame.
        assertFalse(launcher.storage.proStatus.isPro)
        assertFalse(launcher.sesameManager.isAvailable)
        assertNull(launcher.sesameManager.search("mail", null))
        assertEquals(emptyList<SesameShortcut>(), launcher.sesameManager.getRecentAppShortcuts())
        // Searching "mail" lists the Mail app, and nothing of Sesame's.
        val search = home.findViewById<SearchView>(R.id.toolbar_search_view)
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("mail", false)
        fun rows() = (launcher.toolbarPresenter.currentScreen() as? SearchScreen)?.takeIf { it.query == "mail" }?.hsiList().orEmpty()
        TestApps.waitFor { rows().any { it is SearchHintItem && it.item.getSettings().packageName == "com.example.mail" } }
        assertEquals(emptyList<Any>(), rows().filter { it is SearchHintItem && it.item is SesameShortcutItem })
        assertEquals(1, promoCards().size)

        // Sesame removed: the promotion goes too.
        TestApps.unlist(SesameFrontend.SESAME_PACKAGE)
        TestApps.launcherApps(app).notifyPackageRemoved(SesameFrontend.SESAME_PACKAGE)
        TestApps.waitFor { promoCards().isEmpty() }
    }
}
