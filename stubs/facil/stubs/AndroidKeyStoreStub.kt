// Stand-in for the phone's Android keystore: a JCA provider named "AndroidKeyStore" that makes
// EC P-256 key pairs in software and keeps them by alias for the whole JVM run.
package facil.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier

/**
 * The keys live in [keyEntries], which holds only JDK types: Robolectric may load this class
 * again in another sandbox class loader, and [install] then hands the same keys to the new
 * provider (through [Supplier], a JDK interface both copies share).
 */
class AndroidKeyStoreStub private constructor(
    private val keyEntries: MutableMap<String, KeyStore.PrivateKeyEntry>,
) : Provider(NAME, "1.0", "Stand-in for the Android keystore"),
    Supplier<MutableMap<String, KeyStore.PrivateKeyEntry>> {

    init {
        putService(StandInService(this, "KeyStore", NAME) { Store(keyEntries) })
        putService(StandInService(this, "KeyPairGenerator", "EC") { Generator(keyEntries) })
        putService(StandInService(this, "KeyFactory", "EC") { Factory(keyEntries) })
    }

    override fun get(): MutableMap<String, KeyStore.PrivateKeyEntry> = keyEntries

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class Store(private val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey

        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain

        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineContainsAlias(alias: String): Boolean = alias in entries

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        // Keys are only made by the KeyPairGenerator here, and the store is never written out.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** The certificate Android keeps beside a key; the app reads only its public key. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key

        override fun getEncoded(): ByteArray = key.encoded

        override fun verify(key: PublicKey) = throw UnsupportedOperationException("Not signed")

        override fun verify(key: PublicKey, sigProvider: String?) = throw UnsupportedOperationException("Not signed")

        override fun toString() = "Certificate of ${key.algorithm} key"
    }

    private class Generator(private val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyPairGeneratorSpi() {
        private var alias: String? = null
        // The JVM's first EC provider: Conscrypt under Robolectric, which SunEC's generator cannot
        // even be built beside (it asks the first provider for its curve parameters).
        private val ec = KeyPairGenerator.getInstance("EC")

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("The Android keystore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("The Android keystore needs a KeyGenParameterSpec")
            // Without a curve the Android keystore makes a P-256 key.
            ec.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"), random ?: SecureRandom())
            alias = spec.keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val name = checkNotNull(alias) { "KeyPairGenerator not initialized" }
            val pair = ec.generateKeyPair()
            entries[name] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public)))
            return pair
        }
    }

    private class Factory(private val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyFactorySpi() {
        /**
         * KeyInfo tells what this stand-in really does: a software key, generated here, for signing
         * with SHA-256, and no user authentication enforced.
         */
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = entries.entries.firstOrNull { it.value.privateKey == key }?.key
                ?: throw InvalidKeySpecException("Not a key of the Android keystore")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) {
                throw InvalidKeySpecException("Only KeyInfo is available for Android keystore keys")
            }
            val keySize = (key as ECPrivateKey).params.order.bitLength()
            // KeyInfo's constructor is hidden; Robolectric adds constructors of its own to the class.
            val constructor = KeyInfo::class.java.declaredConstructors.single { it.parameterCount == 23 }
            val info = constructor.apply { isAccessible = true }.newInstance(
                alias,
                false,
                KeyProperties.ORIGIN_GENERATED,
                keySize,
                null,
                null,
                null,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                emptyArray<String>(),
                emptyArray<String>(),
                arrayOf(KeyProperties.DIGEST_SHA256),
                emptyArray<String>(),
                false,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE,
                KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
            return keySpec.cast(info)
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey =
            throw InvalidKeySpecException("Not available in the Android keystore")

        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey =
            throw InvalidKeySpecException("Not available in the Android keystore")

        override fun engineTranslateKey(key: Key?): Key =
            throw UnsupportedOperationException("Not available in the Android keystore")
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the provider once per JVM run. A copy from another class loader is replaced,
         * keeping its keys.
         */
        fun install() {
            val current = Security.getProvider(NAME)
            if (current is AndroidKeyStoreStub) return
            @Suppress("UNCHECKED_CAST")
            val entries = (current as? Supplier<*>)?.get() as? MutableMap<String, KeyStore.PrivateKeyEntry>
                ?: ConcurrentHashMap()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub(entries))
        }
    }
}
