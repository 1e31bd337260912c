/*
 * Reads the current artwork bitmap from a fixed content provider URI, and refuses to run on the
 * main thread because opening and decoding the stream blocks.
 */
package app.purchase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import java.io.FileNotFoundException

object ArtworkLoader {

	private val artworkUri = Uri.parse("content://com.google.android.apps.muzei/artwork")

	@Throws(FileNotFoundException::class)
	fun loadCurrentArtwork(context: Context): Bitmap? {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw IllegalStateException("getCurrentArtworkBitmap cannot be called on the main thread")
		}
		// Returns null when the stream cannot be decoded.
		return BitmapFactory.decodeStream(context.contentResolver.openInputStream(artworkUri))
	}
}
