// Stand-in for the phone's own setup at process start: the Android keystore provider and a screen
// lock, installed before MainActivity starts.
package facil.stubs

import android.app.KeyguardManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object DeviceStandIns {
    /**
     * Call before each launch of MainActivity: Robolectric resets the screen lock after every test,
     * while the keystore keeps its keys for the whole JVM run.
     */
    fun install() {
        AndroidKeyStoreStub.install()
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
    }
}
