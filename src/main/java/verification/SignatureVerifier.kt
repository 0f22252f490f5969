package verification

import java.math.BigInteger
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey

object SignatureVerifier {
    // ES256: SHA256withECDSA over the message, with the signature in raw r‖s form (32 bytes each).
    fun verify(publicKey: ECPublicKey, message: ByteArray, signature: ByteArray): Boolean {
        val der = toDer(signature)
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(message)
                verify(der)
            }
        } catch (_: SignatureException) {
            // A signature the provider refuses as malformed does not verify.
            false
        } finally {
            der.fill(0)
        }
    }

    // Android's providers take DER: a SEQUENCE of the two INTEGERs r and s.
    private fun toDer(signature: ByteArray): ByteArray {
        val r = derInteger(signature.copyOfRange(0, 32))
        val s = derInteger(signature.copyOfRange(32, 64))
        return byteArrayOf(0x30, (r.size + s.size).toByte()) + r + s
    }

    private fun derInteger(raw: ByteArray): ByteArray {
        // Minimal two's complement, with a leading zero byte when the top bit is set.
        val value = BigInteger(1, raw).toByteArray()
        return byteArrayOf(0x02, value.size.toByte()) + value
    }
}
