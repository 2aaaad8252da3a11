// Stand-in for the Windows PC program: a computer with a 9-digit code and a name, known to the
// remote service, whose owner approves, rejects or never answers. On approval it joins the session's
// signaling as "windows", offers a loopback TCP port as its ICE candidate, and over that connection
// (each message: 1 byte flag, 1 binary / 0 text, then a 4-byte big-endian length and the bytes) runs
// the data channel: check request, display configuration, PNG frames of a drawn screen, pongs, and
// the controls it receives.
package facil.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The fields about the data channel (controls, checkAnswered, pings, framesSent, ...) describe the
 * latest session: they start over when the PC joins a new one.
 */
class WindowsPcStub internal constructor(
    val code: String,
    val name: String,
    val decision: Decision,
) {
    enum class Decision { APPROVE, REJECT, NO_ANSWER }

    val id: String = UUID.randomUUID().toString()

    /** How long the owner takes to approve or reject. */
    @Volatile
    var decisionDelayMillis = 500L

    /** Every `facil-control-v1:` message received, parsed. */
    val controls: MutableList<JSONObject> = CopyOnWriteArrayList()
    private val requestCount = AtomicInteger()
    private val sessionCount = AtomicInteger()
    private val pingCount = AtomicInteger()
    private val frameCount = AtomicInteger()

    @Volatile
    var answerReceived = false
        private set

    @Volatile
    var connected = false
        private set

    @Volatile
    var checkAnswered = false
        private set

    @Volatile
    var selectedDisplay = 0
        private set

    @Volatile
    var paused = false
        private set

    @Volatile
    private var session: PcSession? = null

    /** Authorization requests this PC was asked about. */
    val requests: Int get() = requestCount.get()

    /** Sessions this PC joined after approving. */
    val sessions: Int get() = sessionCount.get()
    val pings: Int get() = pingCount.get()
    val framesSent: Int get() = frameCount.get()

    /** Ends the session from Windows: posts an `end` signal; the phone then closes the connection. */
    fun endSession() {
        checkNotNull(session) { "no session" }.publish("end", JSONObject().put("reason", "ended_on_windows"))
    }

    /** Closes the data channel connection and leaves the session's signaling. */
    fun dropConnection() {
        session?.close()
    }

    fun stop() {
        session?.close()
        session = null
    }

    internal fun requested(requestId: String) {
        requestCount.incrementAndGet()
        if (decision == Decision.NO_ANSWER) return
        thread(isDaemon = true, name = "facil-pc-owner") {
            Thread.sleep(decisionDelayMillis)
            val joined = RemoteServiceStub.decide(requestId, decision == Decision.APPROVE) ?: return@thread
            join(joined.first, joined.second)
        }
    }

    @Synchronized
    private fun join(sessionId: String, token: String) {
        session?.close()
        controls.clear()
        pingCount.set(0)
        frameCount.set(0)
        answerReceived = false
        connected = false
        checkAnswered = false
        selectedDisplay = 0
        paused = false
        sessionCount.incrementAndGet()
        session = PcSession(sessionId, token).also { it.start() }
    }

    private inner class PcSession(val sessionId: String, val token: String) {
        private val listener = ServerSocket(0, 1, RemoteServiceStub.loopback)
        private val answered = CountDownLatch(1)
        private lateinit var output: DataOutputStream

        @Volatile
        private var socket: Socket? = null

        @Volatile
        private var closed = false

        fun start() {
            thread(isDaemon = true, name = "facil-pc-signaling") { runCatching { signaling() } }
            thread(isDaemon = true, name = "facil-pc-channel") { channel() }
        }

        fun close() {
            closed = true
            connected = false
            runCatching { listener.close() }
            runCatching { socket?.close() }
        }

        private fun signaling() {
            publish("offer", JSONObject().put("type", "offer").put("sdp", OFFER_SDP))
            publish(
                "ice",
                JSONObject()
                    .put("candidate", "candidate:1 1 tcp 2130706431 127.0.0.1 ${listener.localPort} typ host")
                    .put("sdp_mid", "0")
                    .put("sdp_mline_index", 0),
            )
            var after = 0L
            while (!closed) {
                val signals = signal("GET", "?after=$after", null).getJSONArray("signals")
                for (index in 0 until signals.length()) {
                    val signal = signals.getJSONObject(index)
                    after = maxOf(after, signal.getLong("id"))
                    if (signal.getString("sender_role") == "android" && signal.getString("kind") == "answer") {
                        answerReceived = true
                        answered.countDown()
                    }
                }
                Thread.sleep(300)
            }
        }

        fun publish(kind: String, payload: JSONObject) =
            signal("POST", "", JSONObject().put("kind", kind).put("payload", payload))

        /** A call to the service's signals endpoint with this session's `windows` token. */
        fun signal(method: String, query: String, body: JSONObject?): JSONObject {
            val path = "/v1/sessions/$sessionId/signals$query"
            val connection = URL("http", "127.0.0.1", RemoteServiceStub.port, path)
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                check(connection.responseCode in 200..299) { "signaling_http_${connection.responseCode}" }
                return JSONObject(connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
            } finally {
                connection.disconnect()
            }
        }

        private fun channel() {
            try {
                val accepted = listener.accept()
                socket = accepted
                listener.close()
                // The phone's transport connects from the offer and candidate; the session goes on
                // only once its answer came through signaling.
                if (closed || !answered.await(10, TimeUnit.SECONDS)) return
                output = DataOutputStream(BufferedOutputStream(accepted.getOutputStream()))
                connected = true
                send(false, CHECK_REQUEST.toByteArray(Charsets.UTF_8))
                val input = DataInputStream(BufferedInputStream(accepted.getInputStream()))
                while (!closed) {
                    val binary = input.readByte().toInt() == 1
                    val bytes = ByteArray(input.readInt()).also(input::readFully)
                    if (!binary) receive(String(bytes, Charsets.UTF_8))
                }
            } catch (_: Exception) {
            } finally {
                close()
            }
        }

        private fun receive(message: String) {
            when {
                message == CHECK_ANSWER && !checkAnswered -> {
                    checkAnswered = true
                    sendDisplays()
                    thread(isDaemon = true, name = "facil-pc-frames") { runCatching { frames() } }
                }
                message == "facil-ping" -> {
                    pingCount.incrementAndGet()
                    send(false, "facil-pong".toByteArray(Charsets.UTF_8))
                }
                message.startsWith(CONTROL_PREFIX) -> {
                    val control = runCatching { JSONObject(message.removePrefix(CONTROL_PREFIX)) }.getOrNull() ?: return
                    controls += control
                    when (control.optString("type")) {
                        "stream_state" -> paused = control.optString("state") == "pause"
                        "select_display" -> {
                            val index = control.optInt("index", -1)
                            if (index in 0 until DISPLAY_COUNT) {
                                selectedDisplay = index
                                sendDisplays()
                            }
                        }
                    }
                }
            }
        }

        private fun sendDisplays() = send(
            false,
            "facil-displays-v1:{\"count\":$DISPLAY_COUNT,\"selected\":$selectedDisplay}".toByteArray(Charsets.UTF_8),
        )

        private fun frames() {
            while (!closed) {
                if (!paused) {
                    send(true, drawScreen(selectedDisplay, frameCount.get()))
                    frameCount.incrementAndGet()
                }
                Thread.sleep(FRAME_INTERVAL_MILLIS)
            }
        }

        private fun send(binary: Boolean, bytes: ByteArray) = synchronized(output) {
            output.writeByte(if (binary) 1 else 0)
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }

    private companion object {
        const val CHECK_REQUEST = "facil-remote-dtls-check-v1"
        const val CHECK_ANSWER = "facil-remote-dtls-ok-v1"
        const val CONTROL_PREFIX = "facil-control-v1:"
        const val DISPLAY_COUNT = 2
        const val FRAME_INTERVAL_MILLIS = 250L
        const val OFFER_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=facil-pc\r\nt=0 0\r\n" +
            "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\n"

        /**
         * A 320x180 screen: its own colour per display, as many white bars as the display's
         * number, and a marker that moves with the frame number.
         */
        fun drawScreen(display: Int, frame: Int): ByteArray {
            val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = if (display == 0) Color(0x1E3A8A) else Color(0x065F46)
            graphics.fillRect(0, 0, 320, 180)
            graphics.color = Color.WHITE
            repeat(display + 1) { graphics.fillRect(40 + it * 30, 50, 18, 80) }
            graphics.fillRect(frame * 8 % 300, 165, 20, 8)
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
