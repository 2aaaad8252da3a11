/*
 * Runs a phone-side remote-control client in one activity. It sets up a local signing identity and
 * registers the device. It then asks a server to authorize a connection to a computer identified
 * by a 9-digit code, and opens a WebRTC peer that shows the remote screen and sends control
 * messages. Each network step runs on its own thread and posts its result back with runOnUiThread,
 * where the Compose-backed fields are changed. The shared pollingGeneration counter is raised by
 * requestAuthorization, disconnectSession and onDestroy; the threads capture it at start and drop
 * their work once it has moved on. Recent computers, the device id and the background option live
 * in the facil_remote_metadata preferences.
 */
package com.elteza.remote

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.elteza.remote.network.AuthorizationClient
import com.elteza.remote.network.AuthorizationRequestCreated
import com.elteza.remote.network.AuthorizationResult
import com.elteza.remote.network.DeviceRegistrationClient
import com.elteza.remote.network.ServerChallenge
import com.elteza.remote.network.SignalingClient
import com.elteza.remote.security.DeviceIdentityManager
import com.elteza.remote.security.IdentityStatus
import com.elteza.remote.service.RemoteSessionService
import com.elteza.remote.webrtc.AndroidWebRtcPeer
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class MainActivity : FragmentActivity() {
    /**
     * Assigned first inside onCreate's try block; if construction throws, the diagnostic screen is
     * shown instead and no action that signs can be reached.
     */
    internal lateinit var identityManager: DeviceIdentityManager
    /**
     * Starts as Failed so verifyLocalAccess and registerDevice return at once until ensureIdentity
     * has produced a Ready status.
     */
    private var identityStatus by mutableStateOf<IdentityStatus>(IdentityStatus.Failed("Inicializando"))
    private var verificationMessage by mutableStateOf("Acceso local verificado")
    /**
     * Becomes true after a biometric-unlocked signature signs a challenge, or at startup when a
     * device id is already stored; registerDevice asks for verification first while it is false.
     */
    private var localAccessVerified by mutableStateOf(false)
    private var registrationMessage by mutableStateOf("Dispositivo registrado")
    /**
     * Null until registration succeeds; while null, requestAuthorization runs registerDevice
     * instead of connecting.
     */
    private var deviceId by mutableStateOf<String?>(null)
    /**
     * Holds only digits, at most 9, because onCodeChange filters every edit.
     */
    private var computerCode by mutableStateOf("")
    /**
     * Last code that was saved; startup keeps a stored value only when it is exactly 9 digits.
     */
    private var savedComputerCode by mutableStateOf<String?>(null)
    private var savedComputers by mutableStateOf<List<SavedComputer>>(emptyList())
    internal var authorizationMessage by mutableStateOf("Ingresa el código de 9 dígitos del PC")
    /**
     * True from the moment a request starts until a result, timeout, failure or disconnect resets
     * it.
     */
    internal var authorizationPending by mutableStateOf(false)
    /** Bumped on the UI thread and read by the polling and signaling threads. */
    @Volatile
    internal var pollingGeneration = 0
    /**
     * Written from an authorized result and cleared whenever a new request starts or the session
     * is disconnected.
     */
    private var pendingSessionId: String? = null
    private var pendingSessionGrant: String? = null
    @Volatile
    private var webRtcPeer: AndroidWebRtcPeer? = null
    /**
     * A single thread, so SDP answers and ICE candidates are published in the order the peer
     * produced them; onDestroy shuts it down.
     */
    private val signalingExecutor = Executors.newSingleThreadExecutor()
    /**
     * Latest decoded frame; replaced bitmaps are recycled after a delay rather than at once.
     */
    private var remoteScreen by mutableStateOf<Bitmap?>(null)
    /**
     * 1 display with selection -1 are the values restored on every disconnect.
     */
    private var displayCount by mutableStateOf(1)
    private var selectedDisplay by mutableStateOf(-1)
    /**
     * One counter feeds both the seq field of sendControl messages and the setStreamState calls in
     * onStart and onStop, so every message sent gets a distinct, increasing number.
     */
    private val controlSequence = AtomicLong(0)
    /**
     * Set while a decoded frame waits for the UI thread; frames that arrive meanwhile are dropped
     * undecoded, so at most one bitmap is in flight.
     */
    private val frameDecodeBusy = AtomicBoolean(false)
    @Volatile
    private var isAppInForeground = true
    /**
     * Runs the delayed bitmap recycles and the delayed auto-reconnect on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Gates both the foreground service and automatic reconnection; persisted under
     * pref_background_survival, defaulting to true.
     */
    internal var backgroundSurvivalEnabled by mutableStateOf(true)
        private set
    private var showSettingsDialog by mutableStateOf(false)

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; only a denial produces feedback.
     */
    private val requestNotificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(this, "Notificaciones requeridas para mantener conexión en segundo plano", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Records the exception class, message and at most 2000 characters of stack trace for
        // later inspection, then hands the exception on to the previous handler, which ends the
        // process. Errors while writing are swallowed so the handler itself cannot throw.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("FacilRemote", "Excepción no capturada en ${thread.name}", throwable)
            try {
                getSharedPreferences("facil_remote_metadata", MODE_PRIVATE)
                    .edit()
                    .putString("last_crash", "${throwable.javaClass.simpleName}: ${throwable.message}\n${throwable.stackTraceToString().take(2000)}")
                    .apply()
            } catch (e: Throwable) {}
            previousHandler?.uncaughtException(thread, throwable)
        }

        // Any Throwable during setup replaces the normal UI with a diagnostic screen whose button
        // recreates the activity and so runs onCreate again.
        try {
            identityManager = DeviceIdentityManager(this)
            // A failure in ensureIdentity becomes a Failed status carrying its message or class
            // name, so later code sees a status rather than an exception.
            identityStatus = runCatching { identityManager.ensureIdentity() }
                .getOrElse { IdentityStatus.Failed(it.message ?: it.javaClass.simpleName) }
            val preferences = getSharedPreferences("facil_remote_metadata", MODE_PRIVATE)
            deviceId = preferences.getString("device_id", null)
            
            val lastCode = preferences.getString("last_computer_code", null)
            // A stored code is reused only when it is 9 digits; "12345678" is discarded and the
            // field stays empty.
            savedComputerCode = lastCode?.takeIf { it.length == 9 && it.all(Char::isDigit) }
            if (savedComputerCode != null) {
                computerCode = savedComputerCode!!
                // The code is shown in groups of three, e.g. "123456789" as "123 456 789".
                authorizationMessage = "Listo para conectar con PC ${formatComputerCode(savedComputerCode!!)}"
            }
            
            // A stored device id means registration already happened, so local access counts as
            // verified without a prompt and the first 8 characters of the id are shown.
            deviceId?.let {
                registrationMessage = "Dispositivo registrado en ElteZa · ${it.take(8)}"
                localAccessVerified = true
            }
            
            backgroundSurvivalEnabled = preferences.getBoolean("pref_background_survival", true)
            savedComputers = loadSavedComputers()

            // The callback from the service's notification runs the disconnect on the UI thread,
            // where the Compose state and the generation counter are changed, and also stops the
            // service.
            RemoteSessionService.setDisconnectCallback {
                runOnUiThread {
                    disconnectSession(stopService = true, message = "Sesión desconectada desde la notificación")
                }
            }

            // The screen reads the state-backed fields, so any assignment to them elsewhere in
            // this class recomposes it.
            setContent {
                FacilRemoteScreen(
                    identityStatus = identityStatus,
                    verificationMessage = verificationMessage,
                    registrationMessage = registrationMessage,
                    authorizationMessage = authorizationMessage,
                    remoteScreen = remoteScreen,
                    displayCount = displayCount,
                    selectedDisplay = selectedDisplay,
                    localAccessVerified = localAccessVerified,
                    isRegistered = deviceId != null,
                    authorizationPending = authorizationPending,
                    computerCode = computerCode,
                    savedComputers = savedComputers,
                    backgroundSurvivalEnabled = backgroundSurvivalEnabled,
                    showSettingsDialog = showSettingsDialog,
                    onSetBackgroundSurvival = { enabled ->
                        backgroundSurvivalEnabled = enabled
                        preferences.edit().putBoolean("pref_background_survival", enabled).apply()
                        if (enabled) {
                            // Turning the option on also asks for notification permission, which
                            // the foreground service notification relies on.
                            checkNotificationPermission()
                        }
                    },
                    onOpenSettings = { showSettingsDialog = true },
                    onCloseSettings = { showSettingsDialog = false },
                    onRequestIgnoreBatteryOptimizations = IgnoreBatteryOptimizationsAction(this),
                    isIgnoringBatteryOptimizations = isBatteryOptimizationsIgnored(),
                    onVerify = VerifyLocalAccessAction(this),
                    onRegister = RegisterDeviceAction(this),
                    onCodeChange = { computerCode = it.filter(Char::isDigit).take(9) },
                    onSelectComputer = { saved -> 
                        computerCode = saved.code
                        authorizationPending = false
                        requestAuthorization() 
                    },
                    onDeleteComputer = RemoveSavedComputerAction(this),
                    onConnect = RequestAuthorizationAction(this),
                    onControl = SendControlAction(this),
                    onDisconnect = DisconnectSessionAction(this)
                )
            }
        } catch (throwable: Throwable) {
            // Logged, then the fallback UI below shows the exception class and message.
            Log.e("FacilRemote", "Error crítico en onCreate", throwable)
            setContent {
                MaterialTheme {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0xFF09111F)).padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            Text("⚠️", fontSize = 48.sp)
                            Spacer(modifier = Modifier.height(16.dp))
                            Text("Diagnóstico Facil Remote", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("${throwable.javaClass.simpleName}: ${throwable.message}", color = Color(0xFFF87171), fontSize = 13.sp, textAlign = TextAlign.Center)
                            Spacer(modifier = Modifier.height(24.dp))
                            // recreate() destroys and rebuilds the activity, repeating the whole
                            // onCreate setup.
                            Button(onClick = { recreate() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))) {
                                Text("Reintentar carga")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * request; a failure to launch it is ignored.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                runCatching {
                    requestNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * Reports false when the PowerManager service cannot be obtained.
     */
    private fun isBatteryOptimizationsIgnored(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Tries the per-package exemption dialog first, then the general battery optimization list,
     * and finally a toast with the manual settings path if neither screen can be started.
     */
    internal fun requestIgnoreBatteryOptimizations() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, "Abre Ajustes > Batería > Sin restricciones", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Parses the saved JSON array, defaulting a missing name to "Mi PC" and a missing
     * lastConnected to now. Any parse error, such as an entry without code, discards the whole
     * array and falls through to the single legacy code.
     */
    private fun loadSavedComputers(): List<SavedComputer> {
        val preferences = getSharedPreferences("facil_remote_metadata", MODE_PRIVATE)
        val jsonStr = preferences.getString("saved_computers_json", null)
        if (!jsonStr.isNullOrBlank()) {
            try {
                val array = JSONArray(jsonStr)
                val list = mutableListOf<SavedComputer>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(SavedComputer(
                        code = obj.getString("code"),
                        name = obj.optString("name", "Mi PC"),
                        lastConnected = obj.optLong("lastConnected", System.currentTimeMillis())
                    ))
                }
                return list
            } catch (e: Exception) {}
        }
        // Fall back to the last single computer code
        val oldCode = preferences.getString("last_computer_code", null)
        // The legacy value is accepted on length 9 alone and becomes one entry named "PC
        // Principal".
        if (!oldCode.isNullOrBlank() && oldCode.length == 9) {
            return listOf(SavedComputer(code = oldCode, name = "PC Principal"))
        }
        // A stored empty array "[]" is not blank, so it returns an empty list through the JSON
        // branch and never reaches this fallback.
        return emptyList()
    }

    /**
     * Moves the code to the front with a fresh timestamp, keeping an earlier name when none is
     * given. Codes that are not 9 characters are ignored.
     */
    private fun saveComputer(code: String, name: String? = null) {
        if (code.length != 9) return
        val existing = loadSavedComputers().toMutableList()
        val existingItem = existing.find { it.code == code }
        
        // Without a given or earlier name, "123456789" is named "PC 789".
        val finalName = name ?: existingItem?.name ?: "PC ${code.takeLast(3)}"
        val newPc = SavedComputer(code = code, name = finalName, lastConnected = System.currentTimeMillis())
        
        // Remove old occurrences of this code
        val newList = mutableListOf<SavedComputer>()
        newList.add(newPc)
        // Other entries keep their order, so saving an existing code only moves it to the front.
        newList.addAll(existing.filter { it.code != code })
        
        // Keep only top 8
        val finalSavedList = newList.take(8)
        
        val array = JSONArray()
        finalSavedList.forEach { pc ->
            val obj = JSONObject()
                .put("code", pc.code)
                .put("name", pc.name)
                .put("lastConnected", pc.lastConnected)
            array.put(obj)
        }
        
        val preferences = getSharedPreferences("facil_remote_metadata", MODE_PRIVATE)
        preferences.edit()
            .putString("saved_computers_json", array.toString())
            .putString("last_computer_code", code) // keep for fallback compatibility
            .apply()
            
        // Compose state is set to exactly the list just written, so the UI matches storage.
        savedComputers = finalSavedList
        savedComputerCode = code
    }

    /**
     * Rewrites the JSON without the code but leaves last_computer_code untouched; an emptied list
     * is stored as "[]".
     */
    internal fun removeSavedComputer(code: String) {
        val newList = loadSavedComputers().filter { it.code != code }
        val array = JSONArray()
        newList.forEach { pc ->
            val obj = JSONObject()
                .put("code", pc.code)
                .put("name", pc.name)
                .put("lastConnected", pc.lastConnected)
            array.put(obj)
        }
        val preferences = getSharedPreferences("facil_remote_metadata", MODE_PRIVATE)
        preferences.edit().putString("saved_computers_json", array.toString()).apply()
        savedComputers = newList
    }

    /**
     * Wraps the control in a version-1 envelope with the next sequence number and its type, then
     * adds the caller's values, which replace any envelope key of the same name.
     */
    internal fun sendControl(type: String, values: Map<String, Any?> = emptyMap()) {
        val message = JSONObject()
            .put("v", 1)
            .put("seq", controlSequence.incrementAndGet())
            .put("type", type)
        values.forEach { (key, value) -> message.put(key, value) }
        // Counts as unsent when there is no peer or its sendControl returns false, and only then
        // is the message updated.
        val sent = webRtcPeer?.sendControl(message.toString()) == true
        if (!sent) {
            authorizationMessage = "El control remoto todavía no está disponible"
        }
    }

    /**
     * Does nothing until the identity is Ready. The prompt unlocks the signing key through a
     * CryptoObject, and a fresh random 32-byte challenge is signed with it. Only a non-empty
     * signature marks access as verified and runs onSuccess.
     */
    internal fun verifyLocalAccess(onSuccess: (() -> Unit)? = null) {
        val ready = identityStatus as? IdentityStatus.Ready ?: return
        val signature = runCatching { identityManager.signatureForAuthentication() }.getOrElse {
            verificationMessage = "No se pudo preparar la verificación local"
            return
        }
        // A new challenge per call, so each verification signs different data.
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val prompt = BiometricPrompt(
            this,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Without a CryptoObject signature in the result there is nothing to sign
                    // with, so the attempt ends with a message.
                    val authorizedSignature = result.cryptoObject?.signature ?: run {
                        verificationMessage = "La verificación no entregó una clave válida"
                        return
                    }
                    val signatureBytes = runCatching {
                        identityManager.signVerifiedChallenge(authorizedSignature, challenge)
                    }.getOrNull()
                    if (signatureBytes == null || signatureBytes.isEmpty()) {
                        verificationMessage = "No se pudo firmar el desafío"
                    } else {
                        localAccessVerified = true
                        verificationMessage = "Acceso local verificado · ${ready.identity.fingerprint.take(17)}"
                        onSuccess?.invoke()
                    }
                }

                // Every error code, whether cancellation, lockout or no hardware, shows the same
                // text.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    verificationMessage = "Verificación cancelada"
                }

                // Called for a single unrecognized attempt; the prompt itself stays open.
                override fun onAuthenticationFailed() {
                    verificationMessage = "Identidad local no reconocida"
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear Facil Remote")
            .setSubtitle("Autoriza el uso de la identidad protegida de este dispositivo")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            // Before Android 11 a CryptoObject cannot be combined with the device credential, so
            // the prompt asks for strong biometrics alone, with a Cancel button.
            .apply {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    setNegativeButtonText("Cancelar")
                }
            }
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
    }

    /**
     * Needs a Ready identity. When local access is not yet verified it runs verification and calls
     * itself again on success. The network call runs on a new thread and the result is applied on
     * the UI thread.
     */
    internal fun registerDevice() {
        val ready = identityStatus as? IdentityStatus.Ready ?: return
        if (!localAccessVerified) {
            verifyLocalAccess { registerDevice() }
            return
        }
        registrationMessage = "Registrando identidad pública…"
        Thread {
            val result = runCatching { DeviceRegistrationClient().register(ready.identity) }
            runOnUiThread {
                result.onSuccess { registered ->
                    getSharedPreferences("facil_remote_metadata", MODE_PRIVATE).edit()
                        .putString("device_id", registered.deviceId).apply()
                    deviceId = registered.deviceId
                    // created distinguishes a new registration from one the server already had.
                    registrationMessage = if (registered.created) {
                        "Registrado en ElteZa · ${registered.deviceId.take(8)}"
                    } else {
                        "Registro confirmado · ${registered.deviceId.take(8)}"
                    }
                }
                result.onFailure {
                    registrationMessage = "No se pudo contactar al servidor de registro"
                }
            }
        }.start()
    }

    /**
     * Without a device id this only starts registration and the user must connect again
     * afterwards. Otherwise it validates the code, saves it and tears down any current peer and
     * screen. It then fetches a server challenge on a new thread and hands it to
     * authenticateAuthorization.
     */
    internal fun requestAuthorization() {
        val registeredDeviceId = deviceId ?: run {
            registerDevice()
            return
        }
        if (computerCode.length != 9) {
            authorizationMessage = "El código debe tener 9 dígitos"
            return
        }
        val requestedCode = computerCode
        
        // Save immediately
        saveComputer(requestedCode)
        
        // Raising the counter before closing the peer makes the old polling, signaling and
        // reconnect work stop at their next check.
        pollingGeneration += 1
        
        // Cerrar conexión activa si existe
        webRtcPeer?.close()
        webRtcPeer = null
        clearRemoteScreen()

        authorizationPending = true
        pendingSessionId = null
        pendingSessionGrant = null
        authorizationMessage = "Solicitando desafío seguro…"
        
        if (backgroundSurvivalEnabled) {
            checkNotificationPermission()
            RemoteSessionService.start(this, requestedCode, "Solicitando conexión al PC...")
        }

        // Captured after the increment above, so only this request's challenge is accepted.
        val generation = pollingGeneration
        Thread {
            val result = runCatching { AuthorizationClient().createChallenge(registeredDeviceId) }
            runOnUiThread {
                // A Desconectar or a new Conectar while the challenge was on its way ended this request.
                if (generation != pollingGeneration) return@runOnUiThread
                result.onSuccess { authenticateAuthorization(registeredDeviceId, requestedCode, it) }
                result.onFailure {
                    authorizationPending = false
                    authorizationMessage = "No se pudo contactar al servidor para iniciar la sesión"
                    if (backgroundSurvivalEnabled) {
                        RemoteSessionService.stop(this)
                    }
                }
            }
        }.start()
    }

    /**
     * Prepares the signing key, then shows a biometric prompt whose callback receives the
     * challenge, device id and code. If preparing the key fails, the message is updated and the
     * service stopped.
     */
    private fun authenticateAuthorization(
        registeredDeviceId: String,
        requestedCode: String,
        challenge: ServerChallenge
    ) {
        val signature = runCatching { identityManager.signatureForAuthentication() }.getOrNull() ?: run {
            authorizationMessage = "No se pudo preparar la firma segura"
            if (backgroundSurvivalEnabled) {
                RemoteSessionService.stop(this)
            }
            return
        }
        
        // AuthorizationPromptCallback gets this activity and everything needed to continue the
        // request once the prompt succeeds.
        val prompt = BiometricPrompt(this, mainExecutor, AuthorizationPromptCallback(this, challenge, registeredDeviceId, requestedCode))

        // Device credential is only combined with strong biometrics on Android 11+.
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }

        // If authenticate rejects the first configuration, a second prompt is tried with strong
        // biometrics only; the library requires a negative button whenever device credential is
        // not allowed.
        try {
            val infoBuilder = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Autorizar conexión")
                .setSubtitle("Firma la solicitud para el PC ${formatComputerCode(requestedCode)}")
                .setAllowedAuthenticators(allowed)
            
            prompt.authenticate(infoBuilder.build(), BiometricPrompt.CryptoObject(signature))
        } catch (e: Exception) {
            // Reintento con biometría fuerte y botón de cancelar
            try {
                val fallbackInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Autorizar conexión")
                    .setSubtitle("Firma la solicitud para el PC ${formatComputerCode(requestedCode)}")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Cancelar")
                    .build()
                prompt.authenticate(fallbackInfo, BiometricPrompt.CryptoObject(signature))
            } catch (e2: Exception) {
                // Both prompt configurations failed, so the request is ended and the service
                // stopped.
                authorizationPending = false
                authorizationMessage = "Fallo de autenticación: ${e2.localizedMessage ?: e2.javaClass.simpleName}"
                if (backgroundSurvivalEnabled) {
                    RemoteSessionService.stop(this)
                }
            }
        }
    }

    /**
     * Checks the authorization result on a new thread up to 65 times, 2 seconds apart, for about
     * 130 seconds of waiting. A failed request counts as still pending. The first other status is
     * handed to the UI thread and ends the thread.
     */
    internal fun pollAuthorizationResult(
        registeredDeviceId: String,
        requestedCode: String,
        created: AuthorizationRequestCreated
    ) {
        val generation = pollingGeneration
        Thread {
            repeat(65) {
                // A newer request or a disconnect ends this loop at its next pass.
                if (generation != pollingGeneration) return@Thread
                val result = runCatching {
                    AuthorizationClient().getAuthorizationResult(registeredDeviceId, created)
                }.getOrNull()
                if (result != null && result.status != "pending") {
                    runOnUiThread {
                        handleAuthorizationResult(generation, requestedCode, result)
                    }
                    return@Thread
                }
                Thread.sleep(2_000)
            }
            // After all 65 attempts, the timeout is shown only if no newer request or disconnect
            // happened meanwhile.
            runOnUiThread {
                if (generation == pollingGeneration) {
                    authorizationPending = false
                    authorizationMessage = "La solicitud expiró sin respuesta"
                    if (backgroundSurvivalEnabled) {
                        RemoteSessionService.stop(this)
                    }
                }
            }
        }.start()
    }

    /**
     * Runs on the UI thread after a poll; it rechecks the generation because a disconnect may have
     * come between the post and this call.
     */
    private fun handleAuthorizationResult(
        generation: Int,
        requestedCode: String,
        result: AuthorizationResult
    ) {
        if (generation != pollingGeneration) return
        authorizationPending = false
        when (result.status) {
            "authorized" -> {
                // Saving again refreshes lastConnected and moves the computer to the front of the
                // list.
                saveComputer(requestedCode)
                pendingSessionId = result.sessionId
                pendingSessionGrant = result.sessionGrant
                val sessionId = result.sessionId
                val sessionGrant = result.sessionGrant
                // Both sessionId and sessionGrant must be present to activate signaling.
                if (sessionId == null || sessionGrant == null) {
                    authorizationMessage = "La aprobación no entregó una sesión válida"
                    if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
                } else {
                    authorizationMessage = "Acceso aprobado · iniciando señalización…"
                    if (backgroundSurvivalEnabled) {
                        RemoteSessionService.start(this, requestedCode, "Iniciando señalización WebRTC...")
                    }
                    activateSignaling(sessionId, sessionGrant)
                }
            }
            "rejected" -> {
                authorizationMessage = "El propietario del PC rechazó la solicitud"
                if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
            }
            "claimed" -> {
                authorizationMessage = "La concesión ya fue entregada"
                if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
            }
            else -> {
                authorizationMessage = "La solicitud expiró"
                if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
            }
        }
    }

    /**
     * On a new thread, exchanges the session grant for a signaling token and builds a WebRTC peer
     * whose answer and ICE candidates are published through the signaling client. It then polls
     * signals from the Windows side until the generation changes or the peer is replaced.
     */
    private fun activateSignaling(sessionId: String, sessionGrant: String) {
        val generation = pollingGeneration
        Thread {
            val client = SignalingClient()
            val activation = runCatching { AuthorizationClient().activateSession(sessionId, sessionGrant) }.getOrNull()
            // Without an activation there is no signaling token, so the thread ends after
            // reporting.
            if (activation == null) {
                runOnUiThread {
                    authorizationMessage = "La concesión de sesión no pudo activarse"
                    if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
                }
                return@Thread
            }
            runOnUiThread {
                if (generation == pollingGeneration) {
                    authorizationMessage = "Señalización activa · esperando oferta WebRTC"
                }
            }
            val peer = runCatching {
                AndroidWebRtcPeer(
                    context = applicationContext,
                    onLocalDescription = { description ->
                        signalingExecutor.execute {
                            runCatching {
                                val payload = JSONObject()
                                    .put("type", "answer")
                                    .put("sdp", description.description)
                                client.publish(sessionId, activation.signalingToken, "answer", payload)
                            }.onFailure {
                                runOnUiThread { authorizationMessage = "No se pudo enviar la respuesta SDP" }
                            }
                        }
                    },
                    onLocalCandidate = { candidate ->
                        signalingExecutor.execute {
                            runCatching {
                                // The keys sdp_mid and sdp_mline_index are the same ones read back
                                // from incoming ice messages below.
                                val payload = JSONObject()
                                    .put("candidate", candidate.sdp)
                                    .put("sdp_mid", candidate.sdpMid)
                                    .put("sdp_mline_index", candidate.sdpMLineIndex)
                                client.publish(sessionId, activation.signalingToken, "ice", payload)
                            }.onFailure {
                                runOnUiThread { authorizationMessage = "No se pudo enviar el candidato ICE" }
                            }
                        }
                    },
                    onStatus = { status ->
                        runOnUiThread {
                            if (generation == pollingGeneration) {
                                authorizationMessage = status
                                // Update the foreground service notification once connected
                                if (status.contains("conectado", ignoreCase = true) || status.contains("lista", ignoreCase = true)) {
                                    if (backgroundSurvivalEnabled) {
                                        RemoteSessionService.start(this, computerCode, "Conectado · Control activo")
                                    }
                                }
                            }
                        }
                    },
                    onScreenFrame = { bytes -> decodeRemoteFrame(bytes, generation) },
                    onDisplayConfiguration = { count, selected ->
                        runOnUiThread {
                            // Display changes from an older session are ignored.
                            if (generation == pollingGeneration) {
                                displayCount = count
                                selectedDisplay = selected
                            }
                        }
                    },
                    onConnectionClosed = {
                        runOnUiThread {
                            if (generation == pollingGeneration) {
                                if (backgroundSurvivalEnabled && computerCode.length == 9) {
                                    // Auto-reconnect keeps the foreground service running and
                                    // tries again after 1.5 s. The retry only happens if the
                                    // option is still on, the code is still 9 digits, no peer
                                    // was created in the meantime, and no disconnect, request or
                                    // destroy has bumped the generation since.
                                    disconnectSession(stopService = false, message = "Reconectando automáticamente...")
                                    // Captured after disconnectSession raised the counter, so any
                                    // later disconnect or request cancels this pending retry.
                                    val reconnectGeneration = pollingGeneration
                                    mainHandler.postDelayed({
                                        if (backgroundSurvivalEnabled && computerCode.length == 9 && webRtcPeer == null &&
                                            reconnectGeneration == pollingGeneration
                                        ) {
                                            requestAuthorization()
                                        }
                                    }, 1500)
                                } else {
                                    disconnectSession(
                                        message = "Conexión finalizada · puedes volver a conectarte",
                                        stopService = true
                                    )
                                }
                            }
                        }
                    }
                )
            }.getOrElse { error ->
                runOnUiThread {
                    authorizationMessage = "No se pudo iniciar WebRTC: ${error.message}"
                    if (backgroundSurvivalEnabled) RemoteSessionService.stop(this)
                }
                return@Thread
            }
            // Published so the UI thread can close it and the loop below can tell whether it is
            // still current.
            webRtcPeer = peer
            // A disconnect or a newer request while the peer was being created made it stale. It
            // is released on the UI thread, unless a disconnect there has already closed it.
            if (generation != pollingGeneration) {
                runOnUiThread {
                    if (webRtcPeer === peer) {
                        webRtcPeer = null
                        peer.close()
                    }
                }
                return@Thread
            }
            // Cursor into the signal stream; each fetch asks only for messages after it. It moves
            // to the largest id seen, so batch order does not matter.
            var lastId = 0L
            // Only the first offer is applied; later offers in the session are ignored.
            var offerHandled = false
            // Stops when the generation changes or disconnectSession has cleared or replaced the
            // peer.
            while (generation == pollingGeneration && webRtcPeer === peer) {
                val messages = runCatching {
                    client.signalsAfter(sessionId, activation.signalingToken, lastId)
                }.getOrNull()
                // A failed fetch waits 2 seconds and asks again with the same cursor.
                if (messages == null) {
                    Thread.sleep(2_000)
                    continue
                }
                for (message in messages) {
                    lastId = maxOf(lastId, message.id)
                    when {
                        // Only messages whose senderRole is "windows" are acted on; any other role
                        // or kind is skipped.
                        message.senderRole == "windows" && message.kind == "offer" && !offerHandled -> {
                            offerHandled = true
                            peer.acceptOffer(message.payload.getString("sdp"))
                            runOnUiThread { authorizationMessage = "Oferta WebRTC recibida – conectando pantalla…" }
                        }
                        message.senderRole == "windows" && message.kind == "ice" -> {
                            peer.addRemoteCandidate(
                                IceCandidate(
                                    message.payload.optString("sdp_mid", "0"),
                                    message.payload.optInt("sdp_mline_index", 0),
                                    message.payload.getString("candidate")
                                )
                            )
                        }
                        // An end message disconnects and stops the service, and this thread ends
                        // without polling again.
                        message.senderRole == "windows" && message.kind == "end" -> {
                            runOnUiThread {
                                if (generation == pollingGeneration) {
                                    disconnectSession("La sesión fue finalizada desde Windows", stopService = true)
                                }
                            }
                            return@Thread
                        }
                    }
                }
                // Polls every second until the peer reports ready, then every 2 seconds.
                Thread.sleep(if (peer.isReady) 2_000 else 1_000)
            }
        }.start()
    }

    /**
     * Decodes on the calling thread and swaps the bitmap in on the UI thread. Frames are dropped
     * while backgrounded or while an earlier frame is still waiting, and undecodable bytes just
     * release the busy flag.
     */
    private fun decodeRemoteFrame(bytes: ByteArray, generation: Int) {
        if (!isAppInForeground || !frameDecodeBusy.compareAndSet(false, true)) return
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            frameDecodeBusy.set(false)
            return
        }
        runOnUiThread {
            try {
                // A frame from an older session is recycled and never shown.
                if (generation != pollingGeneration) {
                    bitmap.recycle()
                    return@runOnUiThread
                }
                val previous = remoteScreen
                remoteScreen = bitmap
                authorizationMessage = "Pantalla remota en vivo"
                // Called on every frame, so the landscape, full-screen and keep-awake settings are
                // reapplied each time.
                setRemoteViewing(true)
                if (previous != null && previous !== bitmap) {
                    // The replaced bitmap is recycled after 1.5 seconds rather than at once, and
                    // skipped if something already recycled it.
                    mainHandler.postDelayed({ if (!previous.isRecycled) previous.recycle() }, 1_500)
                }
            } finally {
                // The flag is released even if an assignment throws, so decoding never stays
                // blocked.
                frameDecodeBusy.set(false)
            }
        }
    }

    /**
     * Raises the generation first so all background threads and pending callbacks stop treating
     * this session as current. It then closes the peer and restores the idle screen state.
     * stopService false keeps the foreground service for auto-reconnect.
     */
    internal fun disconnectSession(
        message: String = "Sesión cerrada · puedes volver a conectarte",
        stopService: Boolean = true
    ) {
        pollingGeneration += 1
        val peer = webRtcPeer
        webRtcPeer = null
        peer?.close()
        pendingSessionId = null
        pendingSessionGrant = null
        authorizationPending = false
        displayCount = 1
        selectedDisplay = -1
        clearRemoteScreen()
        setRemoteViewing(false)
        authorizationMessage = message
        if (stopService) {
            RemoteSessionService.stop(this)
        }
    }

    /**
     * The old bitmap is recycled 500 ms later rather than at once, and only if it is not already
     * recycled.
     */
    private fun clearRemoteScreen() {
        val old = remoteScreen
        remoteScreen = null
        old?.let { obsolete ->
            mainHandler.postDelayed({ if (!obsolete.isRecycled) obsolete.recycle() }, 500L)
        }
    }

    /**
     * While viewing, the screen stays on, rotates only between landscapes and hides the system
     * bars in sticky immersive mode; turning it off restores the flag, full sensor rotation and
     * visible bars.
     */
    private fun setRemoteViewing(enabled: Boolean) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * onStart passes false and onStop passes true to setStreamState, each with a new sequence
     * number from controlSequence.
     */
    override fun onStart() {
        super.onStart()
        isAppInForeground = true
        webRtcPeer?.setStreamState(false, controlSequence.incrementAndGet())
        
        // Returning with a ready peer shows the connected notification again.
        if (webRtcPeer?.isReady == true) {
            if (backgroundSurvivalEnabled) {
                RemoteSessionService.start(this, computerCode, "Conectado · Control activo")
            }
        }
    }

    override fun onStop() {
        // Set before the peer is told, so frame decoding stops from this point.
        isAppInForeground = false
        webRtcPeer?.setStreamState(true, controlSequence.incrementAndGet())

        // Mantener el servicio vivo en el fondo si hay una sesión activa y la opción está habilitada
        if (webRtcPeer?.isReady == true && backgroundSurvivalEnabled) {
            RemoteSessionService.start(this, computerCode, "Sesión activa en segundo plano")
        }

        super.onStop()
    }

    /**
     * While a remote frame is shown, back ends the session instead of leaving the activity.
     */
    @Deprecated("Handled to close the active remote session first")
    override fun onBackPressed() {
        if (remoteScreen != null) {
            disconnectSession()
            return
        }
        super.onBackPressed()
    }

    /**
     * Stops the service, invalidates every background thread through the generation, and closes
     * the peer. shutdownNow drops any answer or ICE publish still queued.
     */
    override fun onDestroy() {
        RemoteSessionService.stop(this)
        pollingGeneration += 1
        webRtcPeer?.close()
        webRtcPeer = null
        clearRemoteScreen()
        signalingExecutor.shutdownNow()
        super.onDestroy()
    }
}

/**
 * "123456789" becomes "123 456 789"; strings of any other length, such as "12345", are returned
 * unchanged.
 */
internal fun formatComputerCode(value: String): String {
    return if (value.length == 9) "${value.substring(0, 3)} ${value.substring(3, 6)} ${value.substring(6, 9)}" else value
}
