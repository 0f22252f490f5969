package app.lantetia

import java.security.PrivateKey
import java.security.interfaces.ECPublicKey

class KeyMaterial(
    val privateKey: PrivateKey,
    val publicKey: ECPublicKey,
    val hardwareBacked: Boolean,
)

enum class KeyStrategy {
    UNAVAILABLE,
    NATIVE_ECDH,
    OS_BOUND_DERIVED,
}

// Thrown by readKey when neither the native nor the fallback alias exists.
class KeyNotFoundException : RuntimeException()
