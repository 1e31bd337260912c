/*
 * Lazily resolves a view model of the given class through a ViewModelProvider built from a store
 * and factory fetched on demand, then caches it so later reads skip the providers entirely.
 */
package androidx.lifecycle

import app.purchase.LazyProvider
import kotlin.reflect.KClass

public class MwY1EpE9QMO1p<VM : ViewModel>(
    private val ccZ19RvKtWrj: KClass<VM>,
    private val abJ2uJFbTha1neMVUNNR2q8W0H3P: LazyProvider<ViewModelStore>,
    private val eN6FVXxkOJu4e4W3xz: LazyProvider<ViewModelProvider.Factory>
) : Lazy<VM> {
    /**
     * Null until the first read of value; isInitialized reports exactly this.
     */
    private var fsx8pNN8yHJaJdsWS: VM? = null

    override val value: VM
        get() {
            val cachedValue = fsx8pNN8yHJaJdsWS
            return if (cachedValue != null) {
                cachedValue
            } else {
                // Both providers run only on a cache miss, with the factory fetched before the
                // store.
                val factory = eN6FVXxkOJu4e4W3xz()
                val store = abJ2uJFbTha1neMVUNNR2q8W0H3P()
                ViewModelProvider(store, factory)[ccZ19RvKtWrj.java].also {
                    fsx8pNN8yHJaJdsWS = it
                }
            }
        }

    override fun isInitialized(): Boolean = fsx8pNN8yHJaJdsWS != null
}
