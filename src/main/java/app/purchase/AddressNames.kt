package app.purchase

import android.location.Address

/** The name a place is shown under: its town, else its district, region or country. */
val Address.addressName: String?
    get() = locality ?: subAdminArea ?: adminArea ?: countryName ?: featureName
