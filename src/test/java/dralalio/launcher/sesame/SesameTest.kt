/*
 * Checks how the launcher treats the Sesame library when the user has not bought Pro, and how
 * buying Pro lets Sesame's sheet turn the integration on. Each test builds the home activity under
 * Robolectric and waits through TestApps for the app list and home screen to load off the main
 * thread. It then installs Sesame by registering its package and announcing it through
 * TestApps.launcherApps. State lives in the shared SesameFrontend object (shortcuts, access flag,
 * connection), which tests set and tearDown resets. Cards are found as Fingerprint items of one
 * channel in the home list and tapped through a laid-out RecyclerView.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ChannelKind
import app.purchase.Fingerprint
import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.R
import dralalio.launcher.purchase.buyPro
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.search.SearchHintItem
import dralalio.launcher.search.SearchScreen
import dralalio.launcher.ui.HomeActivity
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sesame installed but the launcher unpaid: the Pro promotion card and its sheet, no Sesame results; then Pro turning the integration on. */
@RunWith(RobolectricTestRunner::class)
class SesameTest : LauncherTest() {
    /**
     * Runs after each test, so SesameFrontend, a shared object, starts the next test empty and
     * disconnected.
     */
    @After
    fun tearDown() {
        // Drops shortcuts a test added, such as the Mail one, so a later search cannot match them.
        SesameFrontend.shortcuts.clear()
        // Sesame forgets the launcher: the integration off, no access, no connection.
        SesameFrontend.setIntegrationState(app, false, object : IntegrationOnComplete { override fun onComplete(isAccessGranted: Boolean) {} })
        // Undoes the grant set before the permission prompt card is tapped in the second test.
        SesameFrontend.accessGranted = false
        SesameFrontend.disconnect(app)
    }

    /**
     * Promotion cards are the home list's Fingerprint items on the SESAME_PRO_PROMOTION channel.
     * Their count is 0 before Sesame is installed, 1 after, and 0 again once Sesame is removed or
     * the card is dismissed.
     */
    private fun promoCards() = launcher.homeScreen.hsiList()
        .filter { it is Fingerprint && it.channel() == ChannelKind.SESAME_PRO_PROMOTION }

    @Test
    fun unpaidLauncherShowsThePromotionInsteadOfSesameResults() {
        // Mail is listed before the home activity starts, so it is part of the first app-list
        // load.
        TestApps.register(app, "com.example.mail", "Mail")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible().get()
        // The home page comes once the app list (here: Mail) is loaded.
        // Reading launcher.homeScreen here made the home page before the app list had loaded, on the main
        // thread, where the database refuses queries (a race with the load): the shown screen's type is checked.
        TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        // Also waits for Mail to be an active item, so the promotion count below is read with the
        // list fully in.
        TestApps.waitFor { launcher.lifecycleHelper.getActiveItems().any { it.componentName().packageName == "com.example.mail" } }
        // No Sesame package is listed yet, so there is no promotion.
        assertEquals(0, promoCards().size)

        // The user installs Sesame, which holds a shortcut matching "mail".
        SesameFrontend.shortcuts += SesameShortcut("1", "contact", "Mail Alice", "com.example.mail", null, null as Uri?,
            listOf(ShortcutAction("1.email", "email", "Email", Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:alice@example.com")))))
        // Registering alone does not update the home page; the added-package notice below makes
        // the launcher look again and add the card.
        TestApps.register(app, SesameFrontend.SESAME_PACKAGE, "Sesame")
        TestApps.launcherApps(app).notifyPackageAdded(SesameFrontend.SESAME_PACKAGE)
        TestApps.waitFor { promoCards().size == 1 }

        // Without Pro the launcher never connects, so search gets nothing from Sesame.
        assertFalse(launcher.storage.proStatus.isPro)
        // The launcher here starts unpaid, so the Sesame manager reports itself unavailable.
        assertFalse(launcher.sesameManager.isAvailable)
        // With no connection, a search for "mail" yields null rather than a list, while recent
        // shortcuts come back as an empty list.
        assertNull(launcher.sesameManager.search("mail", null))
        assertEquals(emptyList<SesameShortcut>(), launcher.sesameManager.getRecentAppShortcuts())
        // Searching "mail" lists the Mail app, and nothing of Sesame's.
        val search = home.findViewById<SearchView>(R.id.toolbar_search_view)
        // The field gets focus before the query is set, as when a user types into it.
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("mail", false)
        // Rows count only once the toolbar's shown screen is a SearchScreen for exactly "mail".
        // Until then, including while an earlier screen is shown, the list is empty and the wait
        // goes on.
        fun rows() = (launcher.toolbarPresenter.currentScreen() as? SearchScreen)?.takeIf { it.query == "mail" }?.hsiList().orEmpty()
        TestApps.waitFor { rows().any { it is SearchHintItem && it.item.getSettings().packageName == "com.example.mail" } }
        // Rows backed by SesameShortcutItem would be Sesame's results; none may appear, though the
        // stored shortcut matches the query.
        assertEquals(emptyList<Any>(), rows().filter { it is SearchHintItem && it.item is SesameShortcutItem })
        // Searching leaves the promotion card in place.
        assertEquals(1, promoCards().size)

        // Sesame removed: the promotion goes too.
        TestApps.unlist(SesameFrontend.SESAME_PACKAGE)
        // The package is unlisted first and only then announced as removed, so the launcher finds
        // it gone when it reacts.
        TestApps.launcherApps(app).notifyPackageRemoved(SesameFrontend.SESAME_PACKAGE)
        TestApps.waitFor { promoCards().isEmpty() }
    }

    /** Taps the home card of [kind], which opens Sesame's sheet. */
    private fun tapCard(home: HomeActivity, kind: ChannelKind) {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        var card: View? = null
        TestApps.waitFor {
            // The index is looked up again on each try, since it is -1 until the card is added.
            // maxOf keeps the scroll target at 0 meanwhile, and card stays null, so the wait
            // continues.
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is Fingerprint && it.channel() == kind }
            list.scrollToPosition(maxOf(index, 0))
            // Measuring and laying out at 1080 by 1920 binds the holders near the scrolled
            // position; without this pass, findViewHolderForAdapterPosition finds nothing.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            card = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            card != null
        }
        card!!.performClick()
        // Runs what the click posted to the main looper, such as showing the sheet, before the
        // caller reads its buttons.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sesameSheetOffersAFreeUserProAndLetsAProUserTurnTheIntegrationOn() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible().get()
        // Sesame is installed after the home page exists, so its card comes from the package
        // notice rather than from the first load.
        TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        TestApps.register(app, SesameFrontend.SESAME_PACKAGE, "Sesame")
        TestApps.launcherApps(app).notifyPackageAdded(SesameFrontend.SESAME_PACKAGE)
        fun button(id: Int) = home.findViewById<TextView>(id)
        // A sheet counts as closed when the dialog manager has no current dialog.
        fun closed() = TestApps.waitFor { launcher.dialogManager.currentDialog == null }

        // The free user's sheet offers Pro, which opens the Pro screen, beside "Keep disabled".
        tapCard(home, ChannelKind.SESAME_PRO_PROMOTION)
        // On the free user's sheet, the positive button offers Pro.
        assertTrue(button(R.id.button_positive).text.startsWith("Get Program Pro"))
        assertEquals(app.getString(R.string.button_keep_disabled), button(R.id.button_negative).text.toString())
        button(R.id.button_positive).performClick()
        // The purchase screen is read from the application's shadow, where the start is recorded.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        closed()
        // "Keep disabled" dismisses the promotion; the launcher never connects to Sesame.
        tapCard(home, ChannelKind.SESAME_PRO_PROMOTION)
        button(R.id.button_negative).performClick()
        TestApps.waitFor { promoCards().isEmpty() }
        // Dismissing the card does not connect the launcher to Sesame.
        assertFalse(launcher.sesameManager.isAvailable)
        closed()

        // With Pro, the permission prompt's sheet turns the integration on: the launcher connects.
        buyPro(launcher)
        // Pro and Sesame's access grant are both set before the permission prompt card is tapped.
        SesameFrontend.accessGranted = true
        tapCard(home, ChannelKind.SESAME_PERMISSION_PROMPT)
        // This sheet's buttons are the other way round from the Pro sheet's: positive keeps the
        // integration off, and negative, Enable, turns it on, which the click below uses.
        assertEquals(app.getString(R.string.button_keep_disabled), button(R.id.button_positive).text.toString())
        assertEquals(app.getString(R.string.button_enable), button(R.id.button_negative).text.toString())
        button(R.id.button_negative).performClick()
        // Connecting completes after the click, so availability is waited for rather than asserted
        // at once.
        TestApps.waitFor { launcher.sesameManager.isAvailable }
    }
}
