/*
 * Creates and reads a P-256 signing key in the Android Keystore that needs user authentication
 * before use. ensureIdentity requires a secure lock screen and creates the key under a fixed alias
 * on first call. It then reports the key's fingerprint, encoded public key and whether it is
 * hardware-backed. To sign, a caller takes the initialized Signature from
 * signatureForAuthentication, which user authentication must authorize, and passes it with the
 * challenge to signVerifiedChallenge.
 */
package com.elteza.remote.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class DeviceIdentityManager(private val context: Context) {
    /**
     * This is null when the keystore cannot be loaded, so construction never throws. The methods
     * then return Failed or throw.
     */
    private val keyStore = runCatching { KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) } }.getOrNull()

    fun ensureIdentity(): IdentityStatus {
        val keyguard = runCatching { context.getSystemService(KeyguardManager::class.java) }.getOrNull()
        // A null KeyguardManager and an unsecured device both return DeviceCredentialRequired,
        // because an authentication-bound key cannot be generated without a secure lock screen.
        if (keyguard?.isDeviceSecure != true) return IdentityStatus.DeviceCredentialRequired
        val store = keyStore ?: return IdentityStatus.Failed("NoKeystore")
        return runCatching {
            // Later calls reuse the stored pair, so the reported fingerprint stays the same.
            if (!store.containsAlias(KEY_ALIAS)) createKey()
            val certificate = requireNotNull(store.getCertificate(KEY_ALIAS))
            // Colon-separated uppercase hex of the SHA-256 digest of the public key
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(certificate.publicKey.encoded)
                .joinToString(":") { "%02X".format(it) }
            val privateKey = requireNotNull(store.getKey(KEY_ALIAS, null))
            val info = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(privateKey, KeyInfo::class.java)
            IdentityStatus.Ready(
                DeviceIdentity(
                    keyAlias = KEY_ALIAS,
                    fingerprint = fingerprint,
                    publicKeySPKI = Base64.getUrlEncoder().withoutPadding().encodeToString(certificate.publicKey.encoded),
                    hardwareBacked = info.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE
                )
            )
        }.getOrElse { IdentityStatus.Failed(it.javaClass.simpleName) }
    }

    fun signatureForAuthentication(): Signature {
        val store = keyStore ?: error("Keystore no disponible")
        // This throws if ensureIdentity has never created the key. The cast holds because the
        // alias stores an EC private key.
        val privateKey = requireNotNull(store.getKey(KEY_ALIAS, null)) as PrivateKey
        // initSign succeeds without authentication, but sign fails until the user has
        // authenticated this exact Signature object.
        return Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey) }
    }

    /**
     * The signature must be the authorized object from signatureForAuthentication. The output is a
     * DER-encoded ECDSA signature over the SHA-256 digest of the challenge.
     */
    fun signVerifiedChallenge(signature: Signature, challenge: ByteArray): ByteArray {
        signature.update(challenge)
        return signature.sign()
    }

    private fun createKey() {
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // On API 30 and later, either a strong biometric or the device credential can authorize a
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0: every use of the key needs a fresh authentication
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(builder.build())
            generateKeyPair()
        }
    }

    private companion object {
        /**
         * This provider name is used for the keystore, the key factory and the key generator.
         */
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing the alias makes ensureIdentity create a fresh key with a different fingerprint.
         */
        const val KEY_ALIAS = "facil_remote_device_identity_v1"
    }
}
