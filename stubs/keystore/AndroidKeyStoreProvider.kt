// Stand-in for the Android Keystore (a device): an in-memory "AndroidKeyStore" provider serving
// only what NativeLanteTia calls. Keys live in this process and are not hardware-backed.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
    init {
        serve("KeyStore", "AndroidKeyStore") { Store() }
        serve("KeyPairGenerator", "EC") { EcGenerator() }
        serve("KeyGenerator", "HmacSHA256") { HmacGenerator() }
        serve("Mac", "HmacSHA256") { HmacSpi() }
    }

    private fun serve(type: String, algorithm: String, create: () -> Any) {
        putService(
            object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            },
        )
    }

    private class Entry(val key: Key, val certificate: Certificate?)

    /** A Keystore secret: its bytes never leave the store, so getEncoded() is null. */
    private class StoredSecret(val secret: ByteArray) : SecretKey {
        override fun getAlgorithm() = "HmacSHA256"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** Holds just the public key of a generated pair. */
    private class StoredCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "StoredCertificate($key)"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        /**
         * Certificate chains, creation dates, key import, alias listing and size all throw here,
         * whereas the Android Keystore supports them.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** A real pair from the platform's own "EC" generator, its private half kept under the alias. */
    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec)
            }.generateKeyPair()
            // The spec's purposes and other authorizations are ignored. The private key is an
            // ordinary software key whose encoding can be read, unlike an Android Keystore key,
            // whose getEncoded() gives null.
            entries[spec.keystoreAlias] = Entry(pair.private, StoredCertificate(pair.public))
            return pair
        }
    }

    /** A random secret of the spec's key size, kept under the alias. */
    private class HmacGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val key = StoredSecret(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) })
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    /** The real HMAC, computed with a stored secret's bytes; other keys are left to other providers. */
    private class HmacSpi : MacSpi() {
        private var mac: Mac? = null

        override fun engineInit(key: Key, params: AlgorithmParameterSpec?) {
            val secret = (key as? StoredSecret ?: throw InvalidKeyException()).secret
            mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        }
        override fun engineGetMacLength() = checkNotNull(mac).macLength
        override fun engineUpdate(input: Byte) = checkNotNull(mac).update(input)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = checkNotNull(mac).update(input, offset, len)
        override fun engineDoFinal(): ByteArray = checkNotNull(mac).doFinal()
        override fun engineReset() = checkNotNull(mac).reset()
    }

    private companion object {
        /**
         * Entries live in a static in-memory map, shared by every Store and lost when the process
         * ends. The Android Keystore keeps keys on the device across restarts.
         */
        val entries: MutableMap<String, Entry> = Collections.synchronizedMap(HashMap())

        fun unsupported(): Nothing = throw UnsupportedOperationException()
    }
}
