/*
 * Wraps an Android WebRTC peer connection that answers a remote SDP offer and passes its answer
 * and local ICE candidates out through callbacks. It also adopts the data channel opened by the
 * remote side. On that channel, binary messages are handed on as screen frames. Text messages
 * carry a diagnostic handshake, pongs and display configuration updates. Control messages and
 * pings go out only after the diagnostic request has been answered and while the channel is open.
 * Remote candidates that arrive before acceptOffer has applied the offer are held in a queue. The
 * closed callback fires at most once, whether the peer connection or the data channel reports the
 * end first.
 */
package com.elteza.remote.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The callbacks are invoked from WebRTC observer callbacks, and the status callback also from the
 * SDP chain, so callers should not assume they run on the UI thread.
 */
class AndroidWebRtcPeer(
    context: Context,
    private val onLocalDescription: (SessionDescription) -> Unit,
    private val onLocalCandidate: (IceCandidate) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onScreenFrame: (ByteArray) -> Unit,
    private val onDisplayConfiguration: (displayCount: Int, selectedDisplay: Int) -> Unit,
    private val onConnectionClosed: () -> Unit,
) : AutoCloseable {
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    /**
     * Null until the remote side announces a channel, so until then sendControl returns false and
     * sendPing does nothing.
     */
    private var dataChannel: DataChannel? = null
    private var heartbeatTimer: Timer? = null
    /**
     * Guarded by candidateLock together with queuedCandidates; it only ever changes from false to
     * true, inside acceptOffer's success path.
     */
    private var remoteDescriptionReady = false
    private val candidateLock = Any()
    private val queuedCandidates = mutableListOf<IceCandidate>()
    /**
     * Both a FAILED or CLOSED peer state and a CLOSED data channel report the end, so this flag
     * lets only the first of them reach onConnectionClosed.
     */
    private val closeNotified = AtomicBoolean(false)
    /**
     * Written from the data channel's message callback and read by the heartbeat timer thread and
     * by outside callers, hence volatile.
     */
    @Volatile
    private var diagnosticVerified = false

    val isReady: Boolean
        get() = diagnosticVerified

    init {
        // Must run before the factory builder is used; it is process-wide and only does its work
        // the first time.
        initialize(context)
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // Only STUN servers are listed, so the candidates offered are host and server-reflexive
        // ones, with no relay.
        val servers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun4.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        )
        val configuration = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering continues after the first round, so onLocalCandidate can keep firing for
            // the whole life of the connection.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }
        // If the factory returns null, the constructor throws IllegalArgumentException with this
        // message and no object is built.
        peer = requireNotNull(factory.createPeerConnection(
            configuration,
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) {
                    onLocalCandidate(candidate)
                }

                // This side never creates a channel; it uses whichever one the remote peer opens.
                override fun onDataChannel(channel: DataChannel) {
                    configureDataChannel(channel)
                }

                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    onStatus(
                        if (state == PeerConnection.PeerConnectionState.CONNECTED) "ICE y DTLS conectados"
                        else "WebRTC: $state",
                    )
                    // Only FAILED and CLOSED count as the end; other states, DISCONNECTED
                    // included, are reported through onStatus alone.
                    if (
                        state == PeerConnection.PeerConnectionState.FAILED ||
                        state == PeerConnection.PeerConnectionState.CLOSED
                    ) notifyConnectionClosed()
                }

                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    onStatus("ICE: $state")
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    onStatus("Recolección ICE: $state")
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
            },
        )) { "No se pudo crear PeerConnection en Android" }
    }

    /**
     * Steps run in a chain: apply the remote offer, flush queued candidates, create the answer,
     * apply it locally, and only then hand it to onLocalDescription. Any failure is reported
     * through onStatus and stops the chain.
     */
    fun acceptOffer(sdp: String) {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peer.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Setting the flag and flushing under one lock means a concurrent
                // addRemoteCandidate either sees the flag or lands in the list before the flush,
                // so no candidate is lost.
                synchronized(candidateLock) {
                    remoteDescriptionReady = true
                    queuedCandidates.forEach(peer::addIceCandidate)
                    queuedCandidates.clear()
                }
                peer.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(description: SessionDescription) {
                        peer.setLocalDescription(object : SimpleSdpObserver() {
                            // The answer is handed out only after it has been applied locally.
                            override fun onSetSuccess() = onLocalDescription(description)
                            override fun onSetFailure(error: String) = fail("SDP local", error)
                        }, description)
                    }

                    override fun onCreateFailure(error: String) = fail("respuesta SDP", error)
                }, MediaConstraints())
            }

            override fun onSetFailure(error: String) = fail("oferta remota", error)
        }, offer)
    }

    fun addRemoteCandidate(candidate: IceCandidate) {
        // Candidates arriving before the remote description is applied are queued until then.
        synchronized(candidateLock) { if (remoteDescriptionReady) peer.addIceCandidate(candidate) else queuedCandidates += candidate }
    }

    private fun configureDataChannel(channel: DataChannel) {
        // This becomes the channel used by every send method; there is no send path until it is
        // set.
        dataChannel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit

            override fun onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) onStatus("Canal DTLS/SCTP abierto")
                else if (channel.state() == DataChannel.State.CLOSED) notifyConnectionClosed()
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the bytes from the buffer's current position to its limit.
                val bytes = ByteArray(buffer.data.remaining()).also(buffer.data::get)
                if (buffer.binary) {
                    onScreenFrame(bytes)
                    return
                }
                val message = String(bytes, StandardCharsets.UTF_8)
                // Replies first, then marks the channel verified and starts the heartbeat. A
                // repeated request resends the reply and restarts the timer.
                if (message == DIAGNOSTIC_REQUEST) {
                    channel.send(DataChannel.Buffer(ByteBuffer.wrap(DIAGNOSTIC_RESPONSE.toByteArray(StandardCharsets.UTF_8)), false))
                    diagnosticVerified = true
                    startHeartbeat()
                    onStatus("Canal WebRTC verificado · ICE/DTLS/SCTP activos")
                } else if (message == "facil-pong") {
                    return
                } else if (message.startsWith(DISPLAY_CONFIGURATION_PREFIX)) runCatching {
                    val json = JSONObject(message.removePrefix(DISPLAY_CONFIGURATION_PREFIX))
                    onDisplayConfiguration(
                        json.getInt("count").coerceIn(1, 16),
                        json.getInt("selected").coerceIn(-1, json.getInt("count").coerceIn(1, 16) - 1),
                    )
                }
            }
        })
    }

    /**
     * Returns false when there is no channel, the handshake has not happened, the channel is not
     * open, or the JSON exceeds 2000 UTF-16 chars. Otherwise it returns the result of send on the
     * payload, with facil-control-v1: in front of it.
     */
    fun sendControl(json: String): Boolean {
        val channel = dataChannel ?: return false
        if (!diagnosticVerified || channel.state() != DataChannel.State.OPEN || json.length > 2_000) return false
        return channel.send(DataChannel.Buffer(
            ByteBuffer.wrap("facil-control-v1:$json".toByteArray(StandardCharsets.UTF_8)), false,
        ))
    }

    private fun startHeartbeat() {
        // Cancelling first keeps at most one heartbeat timer alive. The daemon thread sends its
        // first ping after 2 s and then one every 3 s.
        heartbeatTimer?.cancel()
        heartbeatTimer = Timer("facil-heartbeat", true).also {
            it.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    sendPing()
                }
            }, 2_000, 3_000)
        }
    }

    /**
     * Runs on the timer thread and can also be called directly; it does nothing unless the channel
     * is verified and open.
     */
    fun sendPing() {
        val channel = dataChannel ?: return
        if (diagnosticVerified && channel.state() == DataChannel.State.OPEN) {
            channel.send(DataChannel.Buffer(ByteBuffer.wrap("facil-ping".toByteArray(StandardCharsets.UTF_8)), false))
        }
    }

    /**
     * For paused true and sequence 7, the payload holds v 1, seq 7, type stream_state and state
     * pause. The method returns false whenever sendControl refuses to send.
     */
    fun setStreamState(paused: Boolean, sequence: Long): Boolean =
        sendControl(
            JSONObject()
                .put("v", 1)
                .put("seq", sequence)
                .put("type", "stream_state")
                .put("state", if (paused) "pause" else "resume")
                .toString(),
        )

    private fun fail(operation: String, error: String) = onStatus("Falló $operation: $error")
    private fun notifyConnectionClosed() {
        if (closeNotified.compareAndSet(false, true)) onConnectionClosed()
    }

    /**
     * The heartbeat is stopped first so the timer cannot send on a closed channel. The observer is
     * removed before the channel closes, so that closing does not reach notifyConnectionClosed.
     * The peer is closed before it is disposed, and the factory is disposed last.
     */
    override fun close() {
        heartbeatTimer?.cancel()
        heartbeatTimer = null
        dataChannel?.unregisterObserver()
        dataChannel?.close()
        peer.close(); peer.dispose(); factory.dispose()
    }

    /**
     * Defined as an inner class so its default failure handlers can call fail. Subclasses override
     * only the callbacks they need.
     */
    open inner class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = fail("creación SDP", error)
        override fun onSetFailure(error: String) = fail("aplicación SDP", error)
    }

    companion object {
        const val DIAGNOSTIC_REQUEST = "facil-remote-dtls-check-v1"
        const val DIAGNOSTIC_RESPONSE = "facil-remote-dtls-ok-v1"
        const val DISPLAY_CONFIGURATION_PREFIX = "facil-displays-v1:"
        /**
         * Double-checked locking: volatile makes the unlocked check see a write made under the
         * lock by another thread.
         */
        @Volatile private var initialized = false
        private val initializationLock = Any()

        private fun initialize(context: Context) {
            if (initialized) return
            synchronized(initializationLock) {
                if (initialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false).createInitializationOptions(),
                )
                initialized = true
            }
        }
    }
}
