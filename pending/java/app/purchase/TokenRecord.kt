package app.purchase

class TokenRecord(private val name: String?, private val expiry: Long, private val source: ByteSource): purchaseTokenSerialization() {
    override fun getSource(): ByteSource = source
    /**
     * A null name yields a null token without any parsing.
     */
    override fun getToken(): ContentType? =
        name?.let { ContentType.parse(it) }

    override fun getExpiry(): Long = expiry

}
