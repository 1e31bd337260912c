/*
 * Runs the first-start dialog. On creation it starts progress tracking and the terms animation,
 * then either launches FirstStartTask or marks itself ready, and installs itself as the current
 * dialog. The progress and ready LiveData are exposed through getters for the dialog presenter.
 * applyItems passes the loaded items to the repository and saves system state. completeSetup
 * stores the item count and boot preferences unless the intro is skipped, then hides the terms and
 * shows the home screen.
 */
package app.purchase

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.FirstStartTask
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.SystemStateStore
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.ui.FirstStartDialog

class SetupWizardViewModel(
    private val host: LauncherContext,
    private val skipIntro: Boolean,
) : DialogModel() {
    private val progress = MutableLiveData(0f)
    /**
     * Ready starts true when the intro is skipped, because no loading task will set it.
     */
    private val ready = MutableLiveData(skipIntro)
    var isDismissed = false
        private set

    init {
        val loadCallback = ProgressCallback(host)
        host.firstStartDialog.updateProgress(loadCallback)
        host.firstStartDialog.animateTerms(true)

        if (!skipIntro) {
            FirstStartTask(host, this)
        } else {
            ready.value = true
        }

        // Made, the wizard shows itself as the one current dialog.
        host.dialogManager.replaceDialog(this)
    }

    override fun isAnimated(): Boolean {
        return false
    }

    fun getProgress(): MutableLiveData<Float> {
        return progress
    }

    fun getReady(): MutableLiveData<Boolean> {
        return ready
    }

    /**
     * The wizard cannot be cancelled. It leaves only through completeSetup or markDismissed.
     */
    override fun isCancelable(): Boolean {
        return false
    }

    fun markDismissed() {
        isDismissed = true
        // Items are enabled again once the wizard is dismissed.
        host.itemManager.setItemsEnabled(true)
    }

    override fun createPresenter(vp: DialogHost): FirstStartDialog {
        return FirstStartDialog(vp, this)
    }

    fun applyItems(items: List<Item>, launcherState: SystemStateStore) {
        // The items are passed as the only changed group, with empty lists in the other two
        // positions.
        host.dataRepository.onItemsChanged(emptyList(), items, emptyList())
        ready.value = true
        host.progressDialog.isVisible = true
        host.termsView.showTerms()
        launcherState.saveSystemState()
    }

    fun completeSetup() {
        // With skipIntro set, the preferences are left untouched, so only a full first run records
        // the boot state.
        if (!skipIntro) {
            // The stored count is the number of items selected in the items view.
            host.itemManager.setItemCount(host.layoutHolder.itemsView.selectedItems.size)
            host.prefs.edit {
                putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 401)
                putInt("dralalio.launcher.key.BOOT_STATE", 1)
            }
        }

        host.firstStartDialog.animateTerms(false)
        // The favorites picker gives the list back to the home page.
        host.screenManager.show(host.homeScreen)
    }
}
