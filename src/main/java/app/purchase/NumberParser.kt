package app.purchase

/**
 * Both parsers return null instead of throwing when the text is invalid or the value overflows.
 */
class NumberParser : NumberParserBase() {
    companion object {
        // Parses a signed integer in the given radix; returns null instead of throwing on invalid input or overflow
        @JvmStatic
        fun parseInteger(s: String, radix: Int): Int? {
            checkRadix(radix)

            var result = 0
            var negative = false
            var i = 0
            val len = s.length
            // Digits are subtracted, so the total stays negative and can reach MIN_VALUE, whose
            // size is one more than MAX_VALUE; for a positive result the bound is -MAX_VALUE.
            var limit = -Integer.MAX_VALUE
            var multmin: Int
            var digit: Int

            if (len > 0) {
                val firstChar = s[0]
                // Both '+' and '-' sort below '0', so any other character below '0' is rejected
                // here.
                if (firstChar < '0') { // Possible leading "+" or "-"
                    if (firstChar == '-') {
                        negative = true
                        limit = Integer.MIN_VALUE
                    } else if (firstChar != '+')
                        return null

                    if (len == 1) // Cannot have lone "+" or "-"
                        return null
                    i++
                }
                // Starts with the bound for the largest radix; the exact bound is only computed when it is reached
                val limitForMaxRadix = (-Integer.MAX_VALUE) / 36
                multmin = limitForMaxRadix
                while (i < len) {
                    // Accumulating negatively avoids surprises near MAX_VALUE
                    digit = s[i++].digit(radix)
                    if (digit < 0) {
                        return null
                    }
                    // The exact bound limit / radix is computed only the first time the total
                    // passes the rough bound; passing the exact bound again means overflow.
                    if (result < multmin) {
                        if (multmin != limitForMaxRadix) {
                            return null
                        }
                        multmin = limit / radix
                        if (result < multmin) {
                            return null
                        }
                    }
                    result *= radix
                    // Example with "-2147483648": the total is -2147483640 before the last digit,
                    // and limit + 8 is -2147483640, so it passes. For "2147483648" the bound is
                    // -2147483639, so it returns null.
                    if (result < limit + digit) {
                        return null
                    }
                    result -= digit
                }
            } else {
                return null
            }
            // The total is at most MAX_VALUE in size when the value is positive, so negating it
            // cannot overflow.
            return if (negative) result else -result
        }

        @JvmStatic
        fun parseInteger(s: String): Int? = parseInteger(s, 10)

        // Parses a signed long in the given radix; returns null instead of throwing on invalid input or overflow
        @JvmStatic
        fun parseLong(s: String, radix: Int): Long? {
            checkRadix(radix)

            var negative = false
            var i = 0
            val len = s.length
            var limit = -Long.MAX_VALUE
            var multmin: Long

            if (len > 0) {
                val firstChar = s[0]
                if (firstChar < '0') { // Possible leading "+" or "-"
                    if (firstChar == '-') {
                        negative = true
                        limit = Long.MIN_VALUE
                    } else if (firstChar != '+')
                        return null

                    if (len == 1) // Cannot have lone "+" or "-"
                        return null
                    i++
                }
                // Starts with the bound for the largest radix; the exact bound is only computed when it is reached
                val limitForMaxRadix = (-Long.MAX_VALUE) / 36
                multmin = limitForMaxRadix
                var result: Long = 0
                while (i < len) {
                    // Accumulating negatively avoids surprises near MAX_VALUE
                    val digit = s[i++].digit(radix)
                    if (digit < 0) {
                        return null
                    }
                    // Same staged bound check as parseInteger, using Long limits.
                    if (result < multmin) {
                        if (multmin != limitForMaxRadix) {
                            return null
                        }
                        multmin = limit / radix
                        if (result < multmin) {
                            return null
                        }
                    }
                    result *= radix.toLong()
                    if (result < limit + digit) {
                        return null
                    }
                    result -= digit.toLong()
                }
                return if (negative) result else -result
            } else {
                return null
            }
        }

        // Decimal variant of parseLong; returns null for invalid input
        @JvmStatic
        fun parseLong(s: String): Long? = parseLong(s, 10)
    }
}
