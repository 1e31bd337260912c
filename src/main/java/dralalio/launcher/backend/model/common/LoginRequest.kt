package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** Sends a store purchase to the server, which answers with a licence token for this client. */
@Serializable
data class LoginRequest(
    val productId: String,
    val orderId: String?,
    val clientId: String,
    val signature: String
)
