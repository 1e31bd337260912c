package app.purchase

import java.io.IOException

object TextAppender {
  /**
   * Appends `value` to the given `Appendable`, using
   * `transform` to turn it into a `CharSequence` if
   * `transform` is not `null`.
   * Otherwise:
   *  * if it is `null`, then `"null"` is appended;
   *  * if it is a `CharSequence` instance, then it is appended directly;
   *  * if it is a `Char` instance, then
   *    [`Appendable.append(Char)`][Appendable.append] is used;
   *  * otherwise the result of `value.toString()` is appended.
   *
   * @param value the value to append.
   * @param transform the transform applied to `value`, or `null`
   *   for no transformation.
   */
  @Throws(IOException::class)
  fun <T> Appendable.append(value: T, transform: Function1<in T, out CharSequence>?) {
    when {
      // A transform takes precedence even when value is null.
      transform != null -> append(transform.invoke(value))
      // A null value reaches Appendable.append(null), which appends "null".
      value == null || value is CharSequence -> append(value as? CharSequence)
      value is Char -> append(value)
      else -> append(value.toString())
    }
  }
}
