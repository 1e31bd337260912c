// Stand-in for app.purchase.DWKp2F7PS0, a scrambled library class that the first commit calls once
// (dralalio.launcher.shortcut.IconEntry2, on the labels of Sesame's quickSearch, tempDeepLink and
// suggestion shortcuts) but does not hold. Only the member called: it hands back the label it is given.
package app.purchase

object DWKp2F7PS0 {
    fun hwJC3y0u467tolEi2RdkNbwbDL4y(label: String): String = label
}
