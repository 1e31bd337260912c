/*
 * Declares two product kinds, PRO_IAP then PRO_SUB, in that ordinal order.
 */
package app.purchase

enum class ProductType {
    PRO_IAP,
    PRO_SUB
}
