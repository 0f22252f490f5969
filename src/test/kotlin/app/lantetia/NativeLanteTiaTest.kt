/*
 * Drives NativeLanteTia.onMethodCall end to end under Robolectric, with the in-memory keystore
 * provider registered, and builds argument maps the way the channel's caller would. SDK_INT is
 * faked per call to reach each key strategy: 35 gives native keys, 28 the OS-bound derived key,
 * and 25 reports the key as unavailable. Answers are checked against independent JCA work done in
 * the test, such as ECDH with an ephemeral pair and ECDSA signing, rather than against the
 * handler's own output. Each test makes identities from fresh random UUIDs, so none starts from
 * one an earlier test provisioned.
 */
package app.lantetia

import android.os.Build
import android.util.Base64
import invocation.MethodCall
import keystore.AndroidKeyStoreProvider
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Security
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.UUID
import javax.crypto.KeyAgreement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeLanteTiaTest {
    /**
     * The flags select base64url with no padding and no line breaks, the spelling used for JWK
     * coordinates and every *_base64url argument here.
     */
    private val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    @Before
    fun registerKeystore() {
        // The provider keeps its keys in a static map, so one registration serves every test.
        // Security.addProvider would refuse a second provider with the same name anyway.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * This is a valid identity: lowercase random UUIDs and generation 1.
     * identityRulesRejectBadArguments breaks it one rule at a time.
     */
    private fun identity(): Map<String, Any?> = mapOf(
        "owner_id" to UUID.randomUUID().toString(),
        "device_id" to UUID.randomUUID().toString(),
        "client_install_id" to UUID.randomUUID().toString(),
        "device_generation" to 1,
    )

    // Calls the channel handler and keeps a copy of the answer (byte arrays are wiped after it).
    private fun call(method: String, arguments: Any?): Map<*, *> {
        var answer: Map<*, *>? = null
        NativeLanteTia.onMethodCall(MethodCall(method, arguments)) { result ->
            answer = (result as Map<*, *>).mapValues { (_, value) -> (value as? ByteArray)?.copyOf() ?: value }
        }
        // If the handler has not called success by the time it returns, checkNotNull throws
        // IllegalStateException instead of yielding a null answer.
        return checkNotNull(answer)
    }

    private fun <T> onSdk(level: Int, block: () -> T): T {
        val saved = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try {
            // The finally block restores the real SDK_INT even when block throws, so a failed
            // assertion cannot leave later tests on a faked level.
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
        }
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, flags)

    private fun publicKey(jwk: Map<*, *>): ECPublicKey {
        // decodeCoordinate yields unsigned big-endian bytes. The signum of 1 stops a set top bit
        // from being read as a negative number.
        val x = BigInteger(1, NativeLanteTia.decodeCoordinate(jwk["x"] as String))
        val y = BigInteger(1, NativeLanteTia.decodeCoordinate(jwk["y"] as String))
        // Rebuilds the JWK as a JCA key over P256Curve.SPEC. It then serves either as a parse
        // check or as the peer key for KeyAgreement.
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), P256Curve.SPEC)) as ECPublicKey
    }

    /**
     * Makes a plain software pair that plays the remote party. It is not created through the
     * keystore provider's generator.
     */
    private fun newPair() = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    // A public key's x and y as JWK members.
    private fun coordinates(point: ECPoint) = mapOf(
        "x" to NativeLanteTia.encodeCoordinate(point.affineX),
        "y" to NativeLanteTia.encodeCoordinate(point.affineY),
    )

    @Test
    fun provisionKeyMakesOneNativeKeyThatReadKeyReturns() {
        val identity = identity()
        val first = call("provisionKey", identity)
        assertEquals(true, first["available"])
        val jwk = first["public_jwk"] as Map<*, *>
        // The public JWK has exactly these four members, with no alg, use or kid.
        assertEquals(setOf("kty", "crv", "x", "y"), jwk.keys)
        assertEquals("P-256", jwk["crv"])
        publicKey(jwk)
        // A second provisionKey for the same identity must return the same key rather than a new
        // one, and readKey must then find that key.
        assertEquals(jwk, call("provisionKey", identity)["public_jwk"])
        assertEquals(jwk, call("readKey", identity)["public_jwk"])
    }

    @Test
    fun provisionKeyBeforeApi31DerivesAnOsBoundKey() {
        val identity = identity()
        // On API 28 the reply names the OS-bound capability. The matching readKey on the same
        // level shows that the derived key is found again.
        val status = onSdk(28) { call("provisionKey", identity) }
        assertEquals(true, status["available"])
        assertEquals("android-keystore-os-bound", status["capability"])
        assertEquals(status["public_jwk"], onSdk(28) { call("readKey", identity) }["public_jwk"])
    }

    @Test
    fun provisionKeyBeforeApi26IsUnavailable() {
        val status = onSdk(25) { call("provisionKey", identity()) }
        // Below API 26 the handler answers normally with available false and no key, rather than
        // throwing.
        assertEquals(false, status["available"])
        assertNull(status["public_jwk"])
    }

    @Test
    fun readKeyWithoutKeyThrows() {
        // A fresh identity was never provisioned, so readKey must throw instead of returning an
        // empty answer.
        assertThrows(KeyNotFoundException::class.java) { call("readKey", identity()) }
    }

    @Test
    fun deleteKeysReportsWhetherAKeyExisted() {
        val identity = identity()
        call("provisionKey", identity)
        assertEquals(true, call("deleteKeys", identity)["deleted"])
        // A repeated deleteKeys still succeeds but reports false, because nothing is left to
        // delete.
        assertEquals(false, call("deleteKeys", identity)["deleted"])
    }

    @Test
    fun identityRulesRejectBadArguments() {
        val identity = identity()
        // Each map differs from a valid identity in one way: an unknown extra key, a missing
        // device_id, an uppercase UUID, or generation 0.
        listOf(
            identity + ("extra" to "x"),
            identity - "device_id",
            identity + ("owner_id" to UUID.randomUUID().toString().uppercase()),
            identity + ("device_generation" to 0),
        ).forEach { arguments ->
            assertThrows(IllegalArgumentException::class.java) { call("provisionKey", arguments) }
        }
    }

    @Test
    fun deriveSecretMatchesEphemeralEcdhForNativeAndDerivedKeys() {
        // Level 35 exercises the native ECDH key and level 28 the derived OS-bound key. Both must
        // match an ordinary ECDH done from the ephemeral side.
        listOf(35, 28).forEach { level ->
            onSdk(level) {
                val identity = identity()
                call("provisionKey", identity)
                val ephemeral = newPair()
                val jwk = mapOf("kty" to "EC", "crv" to "P-256") + coordinates((ephemeral.public as ECPublicKey).w)
                val answer = call("deriveSecret", identity + ("ephemeral_public_jwk" to jwk))
                // This is the test's side of the exchange: the ephemeral private key combined with
                // the device's returned public key. Since ECDH is symmetric, both sides must reach
                // the same secret.
                val expected = KeyAgreement.getInstance("ECDH").apply {
                    init(ephemeral.private)
                    doPhase(publicKey(answer["public_jwk"] as Map<*, *>), true)
                }.generateSecret()
                // ECDH on P-256 yields the 32-byte x-coordinate of the shared point.
                assertEquals(32, expected.size)
                assertArrayEquals(expected, answer["shared_secret"] as ByteArray)
            }
        }
    }

    @Test
    fun deriveSecretAndUnknownMethodsRejectBadCalls() {
        val identity = identity()
        call("provisionKey", identity)
        val generator = ECPoint(P256Curve.GENERATOR.x, P256Curve.GENERATOR.y)
        // The generator is a valid P-256 point, so in the first call only crv = P-384 is wrong.
        val ephemeral = mapOf("kty" to "EC", "crv" to "P-384") + coordinates(generator)
        assertThrows(IllegalArgumentException::class.java) {
            call("deriveSecret", identity + ("ephemeral_public_jwk" to ephemeral))
        }
        assertThrows(IllegalStateException::class.java) {
            // With crv corrected but an identity that was never provisioned, the failure must be
            // IllegalStateException.
            call("deriveSecret", identity() + ("ephemeral_public_jwk" to ephemeral + ("crv" to "P-256")))
        }
        // Setting y to the x value gives a point under the right crv that the handler must still
        // reject.
        val offCurve = ephemeral + mapOf("crv" to "P-256", "y" to ephemeral["x"])
        assertThrows(IllegalArgumentException::class.java) {
            call("deriveSecret", identity + ("ephemeral_public_jwk" to offCurve))
        }
        // signMessage is not a handled method name, so it is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { call("signMessage", identity) }
    }

    private fun signedRequest(message: ByteArray): Pair<Map<String, Any?>, ByteArray> {
        val pair = newPair()
        // The P1363 format yields the raw 64-byte r‖s form that the request carries, not DER.
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initSign(pair.private)
            update(message)
        }.sign()
        // Adding alg ES256 and use sig shows that these members are accepted alongside kty, crv, x
        // and y.
        val jwk = mapOf("kty" to "EC", "crv" to "P-256", "alg" to "ES256", "use" to "sig") +
            coordinates((pair.public as ECPublicKey).w)
        return mapOf(
            "public_jwk" to jwk,
            "message_base64url" to encode(message),
            "signature_base64url" to encode(signature),
        ) to signature
    }

    @Test
    fun verifySignatureAcceptsOnlyTheSignedMessage() {
        val (request, _) = signedRequest("hello".toByteArray())
        assertEquals(true, call("verifySignature", request)["valid"])
        // Changing one letter of the message must turn valid to false.
        val changed = request + ("message_base64url" to encode("hellO".toByteArray()))
        assertEquals(false, call("verifySignature", changed)["valid"])
        // Sixty-four zero bytes have the right length, so the call must answer valid false rather
        // than throw.
        val zero = request + ("signature_base64url" to encode(ByteArray(64)))
        assertEquals(false, call("verifySignature", zero)["valid"])
    }

    @Test
    fun verifySignatureRulesRejectBadRequests() {
        val (request, signature) = signedRequest("hello".toByteArray())
        val jwk = request["public_jwk"] as Map<*, *>
        val x = jwk["x"] as String
        // The last character of 43 holds two spare bits; setting them keeps the bytes but not the spelling.
        val spare = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".let { alphabet ->
            x.dropLast(1) + alphabet[alphabet.indexOf(x.last()) or 3]
        }
        // Each request breaks one rule: alg ES384, an extra kid member, an off-curve point, a
        // non-canonical spelling of x, and a 63-byte signature. Every one of them must throw, not
        // answer false.
        listOf(
            request + ("public_jwk" to jwk + ("alg" to "ES384")),
            request + ("public_jwk" to jwk + ("kid" to "1")),
            request + ("public_jwk" to jwk + ("y" to jwk["x"])),
            request + ("public_jwk" to jwk + ("x" to spare)),
            request + ("signature_base64url" to encode(signature.copyOf(63))),
        ).forEach { arguments ->
            assertThrows(IllegalArgumentException::class.java) { call("verifySignature", arguments) }
        }
    }
}
