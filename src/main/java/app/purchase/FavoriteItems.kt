/*
 * forContext asks the package manager, for each of four intents, which activity opens it by
 * default, and keeps the packages of those found as a set.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

/**
 * The apps the system names as the defaults for the home screen's usual favorites: phone,
 * messages, browser and camera, by package.
 */
class FavoriteItems private constructor(val packages: Set<String>) {

    companion object {
        fun forContext(context: Context): FavoriteItems {
            val intents = listOf(
                Intent(Intent.ACTION_DIAL),
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
                Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            )
            // A null resolution is dropped, and toSet merges repeats, e.g. one app serving both
            // dial and smsto gives one package; the set may be empty.
            val packages = intents.mapNotNull {
                context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            }
            return FavoriteItems(packages.toSet())
        }
    }
}
