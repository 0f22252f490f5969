/*
 * Keeps one P-256 key-agreement key per caller identity in the Android Keystore and answers
 * channel calls that provision, read, delete or use that key, plus a standalone signature check.
 * Each request is parsed into a KeyIdentity, whose SHA-256 digest names two aliases: one holds a
 * Keystore EC key pair, the other a non-exportable HMAC key from which a P-256 private scalar is
 * derived in software. provisionKey chooses and creates one of the two, loadNativeKey or
 * loadFallbackSecret with deriveFallbackKey rebuild the key later, and deriveSharedSecret runs
 * ECDH against a caller's ephemeral JWK once validatePoint accepts it. Inputs must match exact key
 * sets, lowercase UUIDs and canonical base64url, and transient byte arrays are zeroed in finally
 * blocks. Every reply goes through ResultCallback.success as a map tagged with VERSION.
 */
package app.lantetia

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import callback.ResultCallback
import invocation.MethodCall
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import verification.SignatureVerifier

object NativeLanteTia {
    private const val VERSION = "h7-native-key-authority-recipient-v1"
    private const val KEY_ALIAS_PREFIX = "heritage.h7.key-authority-recipient."
    private const val HARDWARE_CAPABILITY = "android-keystore-hardware"
    private const val OS_BOUND_CAPABILITY = "android-keystore-os-bound"
    private const val FALLBACK_ALIAS_PREFIX = KEY_ALIAS_PREFIX + "fallback."

    /**
     * Only lowercase hex passes, with a version digit of 1 to 8 and a variant digit of 8, 9, a or
     * b, so uppercase UUID text is rejected.
     */
    val UUID_PATTERN =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
    val BASE64URL_PATTERN = Regex("^[A-Za-z0-9_-]+$")
    /**
     * 43 unpadded base64url characters carry 258 bits, just enough for one 32-byte coordinate.
     */
    val KEY_BASE64URL_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")

    /**
     * parseIdentity requires the argument keys to equal this set exactly, so an extra or a missing
     * key fails the call.
     */
    val IDENTITY_FIELDS = setOf(
        "owner_id",
        "device_id",
        "client_install_id",
        "device_generation",
    )

    val SIGNATURE_REQUEST_FIELDS = setOf(
        "public_jwk",
        "message_base64url",
        "signature_base64url",
    )

    /**
     * verifySignature needs all six keys, while toPublicJwk emits only kty, crv, x and y.
     */
    val PUBLIC_JWK_FIELDS = setOf("kty", "crv", "alg", "use", "x", "y")

    // The channel's entry point: each method name goes to its job. Exceptions reach the caller.
    fun onMethodCall(call: MethodCall, result: ResultCallback) {
        when (call.method) {
            "provisionKey", "readKey" -> provisionKey(call, result)
            "deleteKeys" -> deleteKeys(call, result)
            "deriveSecret" -> deriveSharedSecret(call, result)
            "verifySignature" -> verifySignature(call, result)
            else -> throw IllegalArgumentException()
        }
    }

    fun parseIdentity(call: MethodCall): KeyIdentity {
        val arguments = call.arguments as? Map<*, *>
            ?: throw IllegalArgumentException()
        // deriveSecret carries the ephemeral key in the same argument map, so its expected key set
        // gains that one field.
        val expectedFields = if (call.method == "deriveSecret") {
            IDENTITY_FIELDS + "ephemeral_public_jwk"
        } else {
            IDENTITY_FIELDS
        }
        // Set equality ignores order but rejects any extra key, and require throws
        // IllegalArgumentException.
        require(arguments.keys == expectedFields)
        val ownerId = call.argument<String>("owner_id")
            ?: throw IllegalArgumentException()
        val deviceId = call.argument<String>("device_id")
            ?: throw IllegalArgumentException()
        val clientInstallId = call.argument<String>("client_install_id")
            ?: throw IllegalArgumentException()
        val deviceGeneration = call.argument<Int>("device_generation")
            ?: throw IllegalArgumentException()
        val identity = KeyIdentity(
            deviceGeneration = deviceGeneration,
            ownerId = ownerId,
            deviceId = deviceId,
            clientInstallId = clientInstallId,
        )
        // All three ids must match UUID_PATTERN, and a generation of zero or below is rejected.
        require(
            UUID_PATTERN.matches(ownerId) &&
                UUID_PATTERN.matches(deviceId) &&
                UUID_PATTERN.matches(clientInstallId) &&
                deviceGeneration > 0,
        )
        return identity
    }

    fun keyAlias(identity: KeyIdentity): String {
        return KEY_ALIAS_PREFIX + identityDigest(identity)
    }

    fun fallbackAlias(identity: KeyIdentity): String {
        return FALLBACK_ALIAS_PREFIX + identityDigest(identity)
    }

    /**
     * The same identity always yields the same 64-character lowercase hex string (byte 0x0a
     * formats as "0a"), so both aliases are stable across calls; the raw digest is wiped after
     * formatting.
     */
    fun identityDigest(identity: KeyIdentity): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.transcript().toByteArray(StandardCharsets.UTF_8))
        return try {
            digest
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        } finally {
            digest.fill(0)
        }
    }

    /**
     * Serves both provisionKey and readKey; below API 26 it reports an unavailable status with no
     * key and never opens the keystore.
     */
    fun provisionKey(call: MethodCall, result: ResultCallback) {
        val identity = parseIdentity(call)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.success(buildStatus(available = false, hardwareBacked = false, publicJwk = null))
            return
        }
        // readKey never creates anything: the native alias wins, then the fallback alias, and with
        // neither it throws KeyNotFoundException.
        if (call.method == "readKey") {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val material = if (keyStore.containsAlias(keyAlias(identity))) {
                checkNotNull(loadNativeKey(identity))
            } else {
                if (!keyStore.containsAlias(fallbackAlias(identity))) {
                    throw KeyNotFoundException()
                }
                val secret = checkNotNull(loadFallbackSecret(identity))
                deriveFallbackKey(identity, secret)
            }
            result.success(
                buildStatus(
                    available = true,
                    hardwareBacked = material.hardwareBacked,
                    publicJwk = toPublicJwk(material.publicKey),
                ),
            )
            return
        }
        val nativeKey = loadNativeKey(identity)
        val fallbackSecret = loadFallbackSecret(identity)
        // An existing key always wins, so keys are never replaced; with no keys, API 31 and up
        // creates a native key and API 26 to 30 creates an HMAC secret. A device upgraded to API
        // 31 keeps its fallback secret, so its public key stays the same.
        val strategy = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> KeyStrategy.UNAVAILABLE
            nativeKey != null -> KeyStrategy.NATIVE_ECDH
            fallbackSecret != null -> KeyStrategy.OS_BOUND_DERIVED
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> KeyStrategy.NATIVE_ECDH
            else -> KeyStrategy.OS_BOUND_DERIVED
        }
        val material = when (strategy) {
            KeyStrategy.OS_BOUND_DERIVED -> {
                val secret = fallbackSecret ?: run {
                    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    // The HMAC key is created inside AndroidKeyStore for signing only;
                    // deriveFallbackKey uses it as its HMAC key.
                    val generator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore")
                    generator.init(
                        KeyGenParameterSpec.Builder(
                            fallbackAlias(identity),
                            KeyProperties.PURPOSE_SIGN,
                        ).setDigests("SHA-256").setKeySize(256).build(),
                    )
                    val generated = generator.generateKey()
                    // A Keystore key must not expose its bytes, so any non-null encoding is wiped
                    // and the call fails.
                    val exported = generated.encoded
                    if (exported != null) {
                        exported.fill(0)
                        throw IllegalStateException()
                    }
                    generated
                }
                deriveFallbackKey(identity, secret)
            }

            KeyStrategy.NATIVE_ECDH -> nativeKey ?: run {
                // PURPOSE_AGREE_KEY exists only from API 31 on, matching the strategy choice
                // above.
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore",
                )
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        keyAlias(identity),
                        KeyProperties.PURPOSE_AGREE_KEY,
                    ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build(),
                )
                generator.generateKeyPair()
                // The key is reloaded so the public key comes from the stored certificate and the
                // hardware level from KeyInfo, as on later reads.
                checkNotNull(loadNativeKey(identity))
            }

            KeyStrategy.UNAVAILABLE -> throw IllegalStateException()
        }
        result.success(
            buildStatus(
                available = true,
                hardwareBacked = material.hardwareBacked,
                publicJwk = toPublicJwk(material.publicKey),
            ),
        )
    }

    /**
     * Both aliases are removed; deleted is true when at least one existed, so a second call on the
     * same identity reports false without failing.
     */
    fun deleteKeys(call: MethodCall, result: ResultCallback) {
        val identity = parseIdentity(call)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        var deleted = false
        listOf(keyAlias(identity), fallbackAlias(identity))
            .forEach { alias ->
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias)
                    deleted = true
                }
            }
        result.success(
            mapOf(
                "version" to VERSION,
                "deleted" to deleted,
            ),
        )
    }

    fun deriveSharedSecret(call: MethodCall, result: ResultCallback) {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        val identity = parseIdentity(call)
        // The native key is preferred; with neither key present checkNotNull throws
        // IllegalStateException.
        val material = loadNativeKey(identity)
            ?: deriveFallbackKey(identity, checkNotNull(loadFallbackSecret(identity)))
        val publicKey = material.publicKey
        // The ephemeral key is built on the curve parameters of the recipient's own public key.
        val curve = publicKey.params
        val ephemeral = call.argument<Map<String, Any?>>("ephemeral_public_jwk")
            ?: throw IllegalArgumentException()
        // Exactly four keys are allowed here, so a JWK carrying alg or use is rejected, unlike in
        // verifySignature.
        require(
            ephemeral.keys == setOf("kty", "crv", "x", "y") &&
                ephemeral["kty"] == "EC" &&
                ephemeral["crv"] == "P-256",
        )
        val ephemeralX = decodeCoordinate(ephemeral["x"] as? String)
        val ephemeralY = decodeCoordinate(ephemeral["y"] as? String)
        val ephemeralPublicKey = try {
            // As in verifySignature, the point must lie on the curve, both coordinates in [0, p).
            val ephemeralPoint = ECPoint(BigInteger(1, ephemeralX), BigInteger(1, ephemeralY))
            validatePoint(ephemeralPoint.affineX, ephemeralPoint.affineY, curve)
            KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC).generatePublic(
                ECPublicKeySpec(
                    ephemeralPoint,
                    curve,
                ),
            )
        } finally {
            // The coordinate bytes are wiped once they have been turned into BigIntegers, whether
            // or not the point was accepted.
            ephemeralX.fill(0)
            ephemeralY.fill(0)
        }
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(material.privateKey)
            doPhase(ephemeralPublicKey, true)
        }
        // For P-256 the ECDH secret is the 32-byte x-coordinate of the shared point, which the
        // size check enforces; the array is zeroed once success returns or the check throws.
        val sharedSecret = agreement.generateSecret()
        try {
            check(sharedSecret.size == 32)
            result.success(
                mapOf(
                    "version" to VERSION,
                    "public_jwk" to toPublicJwk(publicKey),
                    "shared_secret" to sharedSecret,
                ),
            )
        } finally {
            sharedSecret.fill(0)
        }
    }

    /**
     * Uses no identity or keystore entry: any P-256 public key given as a JWK with alg ES256 and
     * use sig is accepted.
     */
    fun verifySignature(call: MethodCall, result: ResultCallback) {
        val arguments = call.arguments as? Map<*, *>
            ?: throw IllegalArgumentException()
        require(arguments.keys == SIGNATURE_REQUEST_FIELDS)
        val jwk = arguments["public_jwk"] as? Map<*, *>
            ?: throw IllegalArgumentException()
        require(
            jwk.keys == PUBLIC_JWK_FIELDS &&
                jwk["kty"] == "EC" &&
                jwk["crv"] == "P-256" &&
                jwk["alg"] == "ES256" &&
                jwk["use"] == "sig",
        )
        val x = decodeCoordinate(jwk["x"] as? String)
        val y = decodeCoordinate(jwk["y"] as? String)
        val publicKey = try {
            // The curve comes from the provider's named secp256r1 parameters, which validatePoint
            // then uses for its range and equation check.
            val parameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }
            val curve = parameters.getParameterSpec(ECParameterSpec::class.java)
            val xInteger = BigInteger(1, x)
            val yInteger = BigInteger(1, y)
            validatePoint(xInteger, yInteger, curve)
            KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(xInteger, yInteger), curve),
            ) as? ECPublicKey ?: throw IllegalArgumentException()
        } finally {
            x.fill(0)
            y.fill(0)
        }
        // The message may be 1 to 65536 bytes and the signature exactly 64 bytes; both arrays are
        // wiped after the reply.
        val message = decodeField(arguments["message_base64url"], minBytes = 1, maxBytes = 65536)
        val signature = decodeField(
            arguments["signature_base64url"],
            minBytes = 64,
            maxBytes = 64,
        )
        try {
            result.success(
                mapOf(
                    "version" to VERSION,
                    "valid" to SignatureVerifier.verify(
                        publicKey = publicKey,
                        message = message,
                        signature = signature,
                    ),
                ),
            )
        } finally {
            message.fill(0)
            signature.fill(0)
        }
    }

    /**
     * Checks that y² ≡ x³ + a·x + b (mod p) after bounding both coordinates to [0, p); a curve
     * over anything but a prime field is rejected. With x = p the range check fails even though p
     * ≡ 0.
     */
    fun validatePoint(x: BigInteger, y: BigInteger, curve: ECParameterSpec) {
        val prime = (curve.curve.field as? ECFieldFp)?.p
            ?: throw IllegalArgumentException()
        require(x.signum() >= 0 && y.signum() >= 0 && x < prime && y < prime)
        val left = y.modPow(P256Curve.TWO, prime)
        val right = x.modPow(P256Curve.THREE, prime)
            .add(curve.curve.a.multiply(x))
            .add(curve.curve.b)
            .mod(prime)
        require(left == right)
    }

    /**
     * Capability depends only on hardwareBacked, so the unavailable status below API 26 still
     * reports the OS-bound capability.
     */
    fun buildStatus(
        available: Boolean,
        hardwareBacked: Boolean,
        publicJwk: Map<String, Any?>?,
    ): Map<String, Any?> = mapOf(
        "version" to VERSION,
        "available" to available,
        "capability" to if (hardwareBacked) HARDWARE_CAPABILITY else OS_BOUND_CAPABILITY,
        "hardware_backed" to hardwareBacked,
        "public_jwk" to publicJwk,
    )

    /**
     * Returns null only when no private key is stored under the alias; a key without an EC
     * certificate public key throws instead.
     */
    fun loadNativeKey(identity: KeyIdentity): KeyMaterial? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = keyAlias(identity)
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey ?: return null
        val certificate = keyStore.getCertificate(alias)
        val publicKey = checkNotNull(certificate?.publicKey as? ECPublicKey)
        // From API 31 StrongBox or a trusted environment counts as hardware; earlier releases use
        // isInsideSecureHardware, and any failure to read KeyInfo counts as not hardware-backed.
        val hardwareBacked = try {
            val keyInfo = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
                .getKeySpec(privateKey, KeyInfo::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX ||
                    keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            } else {
                @Suppress("DEPRECATION")
                keyInfo.isInsideSecureHardware
            }
        } catch (_: Exception) {
            false
        }
        return KeyMaterial(privateKey, publicKey, hardwareBacked)
    }

    /**
     * Returns null only when the alias is absent; a key of another type fails checkNotNull, and
     * exposed key bytes fail the call.
     */
    fun loadFallbackSecret(identity: KeyIdentity): SecretKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = fallbackAlias(identity)
        if (!keyStore.containsAlias(alias)) return null
        val key = checkNotNull(keyStore.getKey(alias, null) as? SecretKey)
        val exported = key.encoded
        if (exported != null) {
            exported.fill(0)
            throw IllegalStateException()
        }
        return key
    }

    /**
     * The same HMAC key and identity always give the same scalar, so the public key is stable
     * while the private scalar is never stored. The transcript must be 1 to 4096 characters.
     */
    fun deriveFallbackKey(identity: KeyIdentity, secret: SecretKey): KeyMaterial {
        val transcript = identity.transcript()
        require(transcript.isNotEmpty() && transcript.length <= 4096)
        val seedMaterial = (
            "heritage.h7.key-authority-recipient.fallback-p256.v1\n" + transcript
            ).toByteArray(StandardCharsets.UTF_8)
        var scalar: BigInteger? = null
        try {
            val mac = Mac.getInstance("HmacSHA256").apply { init(secret) }
            // The first counter whose HMAC output lies in [1, order) becomes the private scalar.
            for (counter in 0 until 256) {
                // The counter is appended as decimal text, so counter 3 hashes the seed followed
                // by "counter:3\n".
                val counterSuffix = "counter:$counter\n".toByteArray(StandardCharsets.UTF_8)
                val input = seedMaterial + counterSuffix
                val output = try {
                    mac.doFinal(input)
                } finally {
                    input.fill(0)
                    counterSuffix.fill(0)
                }
                try {
                    val candidate = BigInteger(1, output)
                    // A zero candidate or one at or above the order is skipped for the next
                    // counter; if all 256 counters fail, checkNotNull below throws.
                    if (candidate.signum() <= 0 || candidate >= P256Curve.ORDER) continue
                    scalar = candidate
                    break
                } finally {
                    output.fill(0)
                }
            }
            checkNotNull(scalar)
        } finally {
            seedMaterial.fill(0)
        }
        val privateScalar = checkNotNull(scalar)
        require(privateScalar.signum() > 0 && privateScalar < P256Curve.ORDER)
        // The derived public point goes through the same curve equation as in validatePoint, so a
        // wrong result stops here.
        val publicPoint = scalarMultiply(privateScalar, P256Curve.GENERATOR)
        val x = checkNotNull(publicPoint).x
        val y = publicPoint.y
        val left = y.modPow(P256Curve.TWO, P256Curve.PRIME)
        val right = x.modPow(P256Curve.THREE, P256Curve.PRIME)
            .add(P256Curve.CURVE_A.multiply(x))
            .add(P256Curve.CURVE_B)
            .mod(P256Curve.PRIME)
        check(left == right)
        val keyFactory = KeyFactory.getInstance("EC")
        val derivedPrivateKey = keyFactory.generatePrivate(ECPrivateKeySpec(privateScalar, P256Curve.SPEC))
        val derivedPublicKey = keyFactory.generatePublic(ECPublicKeySpec(ECPoint(x, y), P256Curve.SPEC)) as? ECPublicKey
            ?: throw IllegalStateException()
        // Signing and then verifying a fixed message ties the derived private and public keys
        // together before either is returned; the key is always marked as not hardware-backed.
        val proofMessage =
            "heritage.h7.key-authority-recipient.fallback-p256.self-check.v1".toByteArray(StandardCharsets.UTF_8)
        val proof = try {
            Signature.getInstance("SHA256withECDSA").apply {
                initSign(derivedPrivateKey)
                update(proofMessage)
            }.sign()
        } finally {
            proofMessage.fill(0)
        }
        val checkMessage =
            "heritage.h7.key-authority-recipient.fallback-p256.self-check.v1".toByteArray(StandardCharsets.UTF_8)
        try {
            val verified = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(derivedPublicKey)
                update(checkMessage)
            }.verify(proof)
            check(verified)
        } finally {
            checkMessage.fill(0)
            proof.fill(0)
        }
        return KeyMaterial(derivedPrivateKey, derivedPublicKey, false)
    }

    // Double-and-add multiplication of a curve point by a scalar.
    private fun scalarMultiply(scalar: BigInteger, point: CurvePoint): CurvePoint? {
        // A zero scalar never enters the loop and returns null, which deriveFallbackKey rejects.
        // For scalar 5 (binary 101), bit 0 adds P, the addend doubles to 2P and then 4P, and bit 2
        // adds 4P, giving 5P.
        var accumulator: CurvePoint? = null
        var addend = point
        var remaining = scalar
        while (remaining.signum() > 0) {
            if (remaining.testBit(0)) accumulator = P256Curve.add(accumulator, addend)
            addend = checkNotNull(P256Curve.add(addend, addend))
            remaining = remaining.shiftRight(1)
        }
        return accumulator
    }

    fun toPublicJwk(publicKey: ECPublicKey): Map<String, String> {
        val affine = publicKey.w
        return mapOf(
            "kty" to "EC",
            "crv" to "P-256",
            "x" to encodeCoordinate(affine.affineX),
            "y" to encodeCoordinate(affine.affineY),
        )
    }

    /**
     * toByteArray is two's-complement, so it may carry a leading zero sign byte (33 bytes) or be
     * shorter than 32. A 33-byte value copies from index 1 to offset 0; a 31-byte value copies
     * from index 0 to offset 1. The output is always 43 characters.
     */
    fun encodeCoordinate(value: BigInteger): String {
        val raw = value.toByteArray()
        val fixed = ByteArray(32)
        try {
            val source = if (raw.size > fixed.size) raw.size - fixed.size else 0
            val destination = fixed.size - (raw.size - source)
            raw.copyInto(fixed, destinationOffset = destination, startIndex = source)
            return Base64.encodeToString(
                fixed,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            )
        } finally {
            raw.fill(0)
            fixed.fill(0)
        }
    }

    /**
     * Re-encoding must reproduce the input exactly, which rejects strings whose two spare bits in
     * the last character are not zero.
     */
    fun decodeCoordinate(value: String?): ByteArray {
        require(value != null && KEY_BASE64URL_PATTERN.matches(value))
        val decoded = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
        if (decoded.size != 32 || Base64.encodeToString(
                decoded,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            ) != value
        ) {
            decoded.fill(0)
            throw IllegalArgumentException()
        }
        return decoded
    }

    fun decodeField(value: Any?, minBytes: Int, maxBytes: Int): ByteArray {
        val encoded = value as? String
            ?: throw IllegalArgumentException()
        // Gives the unpadded base64 length for maxBytes: 64 bytes gives (256 + 2) / 3 = 86
        // characters, and 65536 bytes gives 87382.
        val maxEncodedLength = ((maxBytes * 4) + 2) / 3
        require(
            encoded.isNotEmpty() &&
                encoded.length <= maxEncodedLength &&
                encoded.matches(BASE64URL_PATTERN),
        )
        val decoded = try {
            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException()
        }
        // The size limits apply to the decoded bytes, and the round-trip comparison rejects
        // non-canonical encodings, so the rejected array is wiped before throwing.
        if (decoded.size < minBytes || decoded.size > maxBytes ||
            Base64.encodeToString(
                decoded,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            ) != encoded
        ) {
            decoded.fill(0)
            throw IllegalArgumentException()
        }
        return decoded
    }

}
