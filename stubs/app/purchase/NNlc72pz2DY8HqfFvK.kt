// Stand-in for app.purchase.NNlc72pz2DY8HqfFvK, a scrambled library class that the first commit calls
// once (dralalio.launcher.text.AppListLoader) but does not hold. Only the member called: the caller
// passes the launcher's app list through it, so it hands back the list it is given.
package app.purchase

object NNlc72pz2DY8HqfFvK {
    fun <T> qx2jdOwbPYOUmnbZbbLdLB1fq(list: List<T>): List<T>? = list
}
