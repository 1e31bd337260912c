/*
 * Declares the pack details IconLayers reads when it composes an icon; a null layer name means the
 * pack defines no such layer.
 */
package dralalio.launcher.icon

import android.content.res.Resources

/**
 * What [IconLayers] needs from an icon pack to dress icons the pack has none for: the pack's
 * resources, and the drawable names of its back, mask and front layers (each may be missing), with
 * the scale of the icon between them.
 */
interface IconSpec {
    fun packageName(): String
    fun resources(): Resources
    fun scale(): Float
    fun backgroundName(): String?
    fun maskName(): String?
    fun foregroundName(): String?
}
