package app.purchase

import android.util.LongSparseArray

/** Values by user serial number ([ProfileCache] keeps the user handles in one). */
class SerialIndex<T> : LongSparseArray<T>()
