/*
 * Plain holder of product fields, with a secondary constructor that fills them by position from an
 * IconPack.
 */
package app.purchase

class ProductInfo(
    val id: Int,
    val title: String,
    val description: String,
    val priceMicros: Long,
    val flags: Int,
    val count: Int,
    val sku: String,
    val token: String,
    val state: Int,
    val quantity: Int,
    val timestamp: Long,
) {
    /**
     * The mapping is positional, so label becomes title, normalizedLabel becomes description,
     * packageName becomes sku and className becomes token.
     */
    constructor(pack: IconPack) : this(
        pack.id,
        pack.label,
        pack.normalizedLabel,
        pack.user,
        pack.flags,
        pack.usage,
        pack.packageName,
        pack.className,
        pack.categories,
        pack.rank,
        pack.installDate
    )
}
