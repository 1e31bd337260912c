package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** The server's answer to a [LoginRequest]: a licence token, or an error. */
@Serializable
data class LoginResponse(val token: String? = null, val error: String? = null)
