/*
 * Something that frees what it holds when release() is called.
 */
package dralalio.launcher.core

interface Releasable {
    fun release()
}
