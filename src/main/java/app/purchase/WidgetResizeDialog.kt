/*
 * A bottom sheet that edits the selected home widget tile live. On open, the presenter copies the
 * tile's width percent, height and flags into two sliders and a checkbox. Every user change writes
 * to the tile in memory and sends CREATE_OR_UPDATE_WIDGET, so home redraws at once. Saving waits
 * until the sheet is destroyed, when size and flags are written on the IO dispatcher.
 */
package app.purchase

import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseSheetDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Resizes and moves the home widget: its width in percent, its height and whether it sits at the
 * start edge. Home shows each change at once; the sheet keeps the size when it closes.
 */
class WidgetResizeDialog : DialogModel() {
    override fun isCancelable() = true

    override fun createPresenter(host: DialogHost) = Presenter(host, this)

    class Presenter(host: DialogHost, model: WidgetResizeDialog) :
        BaseSheetDialog<WidgetResizeDialog>(host, model, R.layout.widget_resize_dialog) {
        private val launcher = host.launcherContext
        // The tile is read once, when the sheet is built. If no tile is selected, the controls
        // stay unwired and closing the sheet saves nothing.
        private val tile = launcher.widgets.current().selectedItem

        init {
            val width = sheetContainer.findViewById<SeekBar>(R.id.widget_width)
            val height = sheetContainer.findViewById<SeekBar>(R.id.widget_height)
            val start = sheetContainer.findViewById<CheckBox>(R.id.widget_align_start)
            sheetContainer.findViewById<View>(R.id.button_positive).setOnClickListener { dismiss() }
            if (tile != null) {
                width.progress = tile.widthPercentValue
                // The maximum must be set before the progress, because a SeekBar clamps progress
                // to its current max. With the default max of 100, a stored height of 240 would
                // show as 100.
                height.max = launcher.context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
                height.progress = tile.heightValue
                // The checkbox starts from the tile's stored flags.
                start.isChecked = tile.hasFlag(0x40)
                width.setOnSeekBarChangeListener(Change { tile.setWidthPercent(it) })
                // Slider values pass through clampHeight before they become the default height, so
                // the tile sets the final bound.
                height.setOnSeekBarChangeListener(Change { tile.setDefaultHeight(tile.clampHeight(it)) })
                start.setOnCheckedChangeListener { _, checked ->
                    tile.setGravityStart(checked)
                    launcher.platform.resultHolder.sendCommand(HomeCommand.CREATE_OR_UPDATE_WIDGET)
                }
            }
        }

        /** A slider the user moves: the tile takes the value and home shows it. */
        private inner class Change(private val apply: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
            /**
             * This runs for programmatic changes too, since fromUser is ignored. The listeners are
             * attached only after the starting values are set, so opening the sheet sends no
             * command.
             */
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                apply(progress)
                launcher.platform.resultHolder.sendCommand(HomeCommand.CREATE_OR_UPDATE_WIDGET)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        }

        override fun onDestroy() {
            tile?.let {
                // Saving runs in the launcher's scope, not the presenter's, so it goes on after
                // the sheet is gone. The captured tile is what gets saved.
                launcher.launch(Dispatchers.IO) {
                    it.saveWidgetSize()
                    it.saveFlags()
                }
            }
            super.onDestroy()
        }
    }
}
