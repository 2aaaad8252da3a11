// Stand-in for the phone's biometric sensor and the person touching it: a Robolectric shadow of
// the framework BiometricPrompt that keeps the open prompt until the run says recognized, not
// recognized or cancel.
package facil.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
open class ShadowBiometricPrompt {
    @Implementation
    protected open fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = open(Prompt(crypto, executor, callback), cancel)

    @Implementation
    protected open fun authenticate(
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = open(Prompt(null, executor, callback), cancel)

    private class Prompt(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    companion object {
        private var pending: Prompt? = null

        private fun open(prompt: Prompt, cancel: CancellationSignal) {
            pending = prompt
            // The app closing the prompt (e.g. androidx.biometric dismissing it) takes it away.
            cancel.setOnCancelListener { if (pending === prompt) pending = null }
        }

        /** True while a prompt waits for the person. */
        @JvmStatic
        fun isShowing(): Boolean = pending != null

        /** The sensor recognizes the person: success with the CryptoObject handed in; the prompt closes. */
        @JvmStatic
        fun recognize() {
            val prompt = current()
            pending = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, prompt.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(result) }
        }

        /** The sensor does not recognize the person: a failed attempt; the prompt stays open. */
        @JvmStatic
        fun notRecognized() {
            val prompt = current()
            prompt.executor.execute { prompt.callback.onAuthenticationFailed() }
        }

        /** The person cancels: an error with BIOMETRIC_ERROR_USER_CANCELED; the prompt closes. */
        @JvmStatic
        fun cancel() {
            val prompt = current()
            pending = null
            prompt.executor.execute {
                prompt.callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                    "Autenticación cancelada por el usuario",
                )
            }
        }

        @Resetter
        @JvmStatic
        fun reset() {
            pending = null
        }

        private fun current(): Prompt = checkNotNull(pending) { "No biometric prompt is showing" }
    }
}
