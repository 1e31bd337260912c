/*
 * Two controls for the pro card's motion. reset cancels any running view animation, lays the card
 * flat and moves its pivot to its centre. hide only cancels, leaving rotation wherever it stopped.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Puts the pro card of the unlocked screen at rest ([reset]) or stops its motion ([hide]).
 */
class CardAnimator(
    private val activity: Activity,
    private val card: View,
    private val container: ViewGroup
) {
    fun reset() {
        card.animate().cancel()
        card.rotationX = 0f
        card.rotationY = 0f
        // Uses the current size, so before layout, when width and height are 0, the pivot lands at
        // the card's corner.
        card.pivotX = card.width / 2f
        card.pivotY = card.height / 2f
    }

    fun hide() {
        card.animate().cancel()
    }
}
