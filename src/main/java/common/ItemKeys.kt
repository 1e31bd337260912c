package common

import app.purchase.BaseScreen
import app.purchase.ScreenManager
import app.purchase.SectionIndexer

/** The app list's sort key of [label], led by its section letter (a row's scrollbar entry). */
internal fun SectionIndexer.makeKey(label: CharSequence): String = computeIndexKey(label)

/** Opens [page], a list of items (one app's widgets), over the page shown. */
fun ScreenManager.showItems(page: BaseScreen) = show(page)
