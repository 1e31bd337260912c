/*
 * A Robolectric shadow of Geocoder. Any place name resolves to one Address with that locality at
 * 48.5, 9.05. isPresent reports true, so code that first checks for a geocoder goes on to call it.
 */
package dralalio.launcher.glance

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * The device's geocoder for tests (Robolectric's finds no place by its name): any name is a place
 * of that name at 48.5, 9.05.
 */
@Implements(Geocoder::class)
class TestGeocoder {
    /**
     * Ignores maxResults and always returns exactly one address.
     */
    @Implementation
    protected fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply { locality = name; latitude = 48.5; longitude = 9.05 })

    companion object {
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
