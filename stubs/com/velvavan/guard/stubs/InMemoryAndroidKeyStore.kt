// STAND-IN for the phone's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that keeps AES keys in memory, so that MasterKey and EncryptedSharedPreferences
// (SecureStorage) run unchanged. Keys live as long as the JVM; nothing is hardware-backed.
package com.velvavan.guard.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object InMemoryAndroidKeyStore {
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    /** Installs the provider once per JVM (providers are JVM-wide). */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not when the entry was made, unlike the Android Keystore,
         * which reports the key's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { this.random = it }
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            engineInit(random)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike the Android
            // Keystore, whose generated keys give no encoded bytes.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }
}
