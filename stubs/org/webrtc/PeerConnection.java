// Stand-in for org.webrtc.PeerConnection (stream-webrtc-android), whose native library does not
// load on this JVM. It answers an offer and reports one local host candidate, as the real one
// does, but there is no DTLS or SCTP (and no STUN): once the answer is applied and the PC's
// candidate is added, it opens a loopback TCP connection to the candidate's address and carries
// the data channel over it with simple framing (see DataChannel). Observer callbacks come from
// its own daemon threads, as the real ones come from the library's threads.
package org.webrtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Signaling work runs in order on one queued thread, while each transport attempt runs on its own
 * daemon thread, and the fields they share are read and written under this object's lock. Unlike
 * the real class, it never receives the RTCConfiguration, so ICE servers and gathering policy have
 * no effect.
 */
public class PeerConnection {
    private static final String LOCAL_CANDIDATE = "candidate:1 1 tcp 2130706431 127.0.0.1 9 typ host";

    private final Observer observer;
    private final ExecutorService signalingThread =
        Executors.newSingleThreadExecutor(task -> daemon(task, "webrtc-signaling"));
    // Guarded by this.
    private SessionDescription remoteDescription;
    private SessionDescription localDescription;
    private String mid = "0";
    private InetSocketAddress remoteAddress;
    private boolean transportStarted;
    private boolean closed;
    private Socket socket;
    private DataChannel dataChannel;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Only an offer is accepted here, whereas the real library also applies a remote answer after
     * a local offer.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error = null;
            synchronized (this) {
                if (closed) error = "PeerConnection is closed.";
                else if (description.type != SessionDescription.Type.OFFER) error = "Only an offer can be answered.";
                else if (description.description == null || description.description.trim().isEmpty()) {
                    error = "Failed to parse SessionDescription.";
                } else {
                    remoteDescription = description;
                    mid = midOf(description.description);
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
            sdpObserver.onSetSuccess();
        });
    }

    /**
     * The constraints argument is ignored, and the generated answer has no ice-ufrag, ice-pwd or
     * DTLS fingerprint lines, which real answers carry.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String answerMid;
            synchronized (this) {
                answerMid = closed || remoteDescription == null ? null : mid;
            }
            if (answerMid == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
                return;
            }
            String sdp = "v=0\r\n"
                + "o=- " + ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + answerMid + "\r\n"
                + "m=application 9 TCP webrtc-datachannel\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "a=mid:" + answerMid + "\r\n"
                + "a=setup:active\r\n";
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error = null;
            String candidateMid;
            synchronized (this) {
                if (closed) error = "PeerConnection is closed.";
                else if (remoteDescription == null) error = "Called in wrong state: no remote offer.";
                else if (description.type != SessionDescription.Type.ANSWER) error = "Only an answer can be applied.";
                else localDescription = description;
                candidateMid = mid;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Gathering never moves on to COMPLETE here, unlike the real library, which reports
            // that state once it finishes gathering.
            observer.onIceCandidate(new IceCandidate(candidateMid, 0, LOCAL_CANDIDATE));
            startTransportIfReady();
        });
    }

    /** False when there is no remote description yet or the candidate is not a loopback address. */
    public boolean addIceCandidate(IceCandidate candidate) {
        InetSocketAddress address = addressOf(candidate.sdp);
        synchronized (this) {
            if (closed || remoteDescription == null || address == null) return false;
            // Later candidates return true but are ignored; only the first address is ever
            // connected to, while the real library checks every added candidate.
            if (remoteAddress == null) remoteAddress = address;
        }
        startTransportIfReady();
        return true;
    }

    public void close() {
        Socket openSocket;
        DataChannel channel;
        synchronized (this) {
            if (closed) return;
            closed = true;
            openSocket = socket;
            channel = dataChannel;
        }
        if (channel != null) channel.close();
        else if (openSocket != null) closeQuietly(openSocket);
    }

    public void dispose() {
        close();
        disposed = true;
        signalingThread.shutdownNow();
    }

    private synchronized void startTransportIfReady() {
        if (closed || transportStarted || localDescription == null || remoteAddress == null) return;
        transportStarted = true;
        InetSocketAddress address = remoteAddress;
        daemon(() -> runTransport(address), "webrtc-transport").start();
    }

    private void runTransport(InetSocketAddress address) {
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        Socket connection = new Socket();
        synchronized (this) {
            if (closed) return;
            socket = connection;
        }
        DataChannel channel;
        try {
            connection.connect(address, 5_000);
            channel = new DataChannel(connection);
        } catch (IOException e) {
            closeQuietly(connection);
            reportEnd(false);
            return;
        }
        boolean open;
        synchronized (this) {
            open = !closed;
            if (open) dataChannel = channel;
        }
        if (!open) {
            closeQuietly(connection);
            reportEnd(true);
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        // The app registers its DataChannel.Observer inside onDataChannel; reading starts after.
        observer.onDataChannel(channel);
        reportEnd(channel.readMessages());
    }

    private void reportEnd(boolean clean) {
        if (disposed) return;
        boolean ok;
        synchronized (this) {
            ok = clean || closed;
        }
        observer.onIceConnectionChange(ok ? IceConnectionState.CLOSED : IceConnectionState.FAILED);
        observer.onConnectionChange(ok ? PeerConnectionState.CLOSED : PeerConnectionState.FAILED);
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // Disposed: the real library drops the call too.
        }
    }

    private static String midOf(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) return line.substring("a=mid:".length()).trim();
        }
        return "0";
    }

    /**
     * Reads "candidate:1 1 tcp 2130706431 127.0.0.1 <port> typ host": address and port are tokens 5
     * and 6. Only a dotted IPv4 literal on loopback is taken, so no name is looked up and no other
     * host is reached.
     */
    private static InetSocketAddress addressOf(String sdp) {
        String[] tokens = sdp == null ? new String[0] : sdp.trim().split("\\s+");
        if (tokens.length < 8 || !tokens[0].startsWith("candidate:") || !tokens[6].equals("typ")) return null;
        String[] octets = tokens[4].split("\\.", -1);
        if (octets.length != 4 || !tokens[5].matches("[0-9]{1,5}")) return null;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!octets[i].matches("[0-9]{1,3}") || Integer.parseInt(octets[i]) > 255) return null;
            bytes[i] = (byte) Integer.parseInt(octets[i]);
        }
        int port = Integer.parseInt(tokens[5]);
        try {
            InetAddress address = InetAddress.getByAddress(bytes);
            if (!address.isLoopbackAddress() || port < 1 || port > 65535) return null;
            return new InetSocketAddress(address, port);
        } catch (IOException e) {
            return null;
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SdpSemantics {
        UNIFIED_PLAN,
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY,
    }

    public enum IceTransportsType {
        ALL,
    }

    public enum SignalingState {
        STABLE,
        HAVE_REMOTE_OFFER,
    }

    public enum IceGatheringState {
        GATHERING,
    }

    public enum IceConnectionState {
        CHECKING,
        CONNECTED,
        FAILED,
        CLOSED,
    }

    public enum PeerConnectionState {
        CONNECTING,
        CONNECTED,
        FAILED,
        CLOSED,
    }

    /** Only the callbacks the app overrides; onConnectionChange and onAddTrack have defaults, as in the real one. */
    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        default void onConnectionChange(PeerConnectionState state) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }
    }
}
