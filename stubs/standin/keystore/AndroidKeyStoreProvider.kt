/*
 * Stands in for the Android Keystore (the "AndroidKeyStore" security provider), a device part that
 * Robolectric lacks. Keys are software keys held in memory for the life of the process (one process
 * is one device boot): EC key pairs from a KeyGenParameterSpec for signing, and AES keys for
 * AES-GCM. The certificate of a key pair only carries its public key.
 */
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

private val entries = ConcurrentHashMap<String, Any>()

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        // Registers the provider, replacing one left by another Robolectric sandbox's class loader.
        @JvmStatic fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreProvider::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    /**
     * The Android Keystore gives a self-signed X.509 certificate that can be encoded and verified;
     * this one throws on both and only hands back the public key.
     */
    override fun getEncoded() = throw UnsupportedOperationException()
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "PublicKeyCertificate($key)"
}

class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineAliases() = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
        is KeyPair -> entry.private
        else -> entry as SecretKey?
    }
    override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
    /**
     * Android Keystore entries carry a creation date; here asking for it throws.
     */
    override fun engineGetCreationDate(alias: String) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineGetCertificateAlias(cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class EcGenerator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    /**
     * The spec's purposes, digests and authentication settings are ignored here, though the
     * Android Keystore enforces them, and the private key is a plain software key whose encoding
     * can be read, unlike a Keystore key.
     */
    override fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            .also { entries[spec.keystoreAlias] = it }
}

class AesGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    // The Android Keystore makes 128-bit AES keys when the spec names no size.
    override fun engineGenerateKey(): SecretKey =
        KeyGenerator.getInstance("AES").apply { init(spec.keySize.takeIf { it > 0 } ?: 128) }.generateKey()
            .also { entries[spec.keystoreAlias] = it }
}
