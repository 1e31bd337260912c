/*
 * Char and radix helpers that delegate to java.lang.Character; checkRadix throws
 * IllegalArgumentException outside MIN_RADIX..MAX_RADIX and otherwise returns the radix unchanged.
 */
package app.purchase

fun Char.digit(radix: Int): Int = Character.digit(this.code, radix)

fun checkRadix(radix: Int): Int {
    require(radix in Character.MIN_RADIX..Character.MAX_RADIX) {
        "radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}"
    }
    return radix
}

fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)
