// Stand-in for org.webrtc.DataChannel (stream-webrtc-android): the channel rides on the loopback TCP
// socket that PeerConnection opened. Each message is a 1-byte flag (1 = binary, 0 = text), a 4-byte
// big-endian length and the payload.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private volatile State state = State.OPEN;
    private volatile Observer observer;

    DataChannel(Socket socket) throws IOException {
        this.socket = socket;
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /** Writes one framed message; false once the channel is no longer open or the write fails. */
    public boolean send(Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        synchronized (output) {
            if (state != State.OPEN) return false;
            try {
                output.writeByte(buffer.binary ? 1 : 0);
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** The reading thread sees the closed socket and reports CLOSED. */
    public void close() {
        if (state == State.OPEN) state = State.CLOSING;
        closeSocket();
    }

    /**
     * Runs on PeerConnection's transport thread until the socket ends. Returns true when either side
     * closed it between messages, false on a read error or a broken message.
     */
    boolean readMessages() {
        try {
            while (true) {
                int flag = input.read();
                if (flag < 0) return true;
                if (flag > 1) throw new IOException("Unknown message flag " + flag);
                int length = input.readInt();
                if (length < 0) throw new IOException("Negative message length " + length);
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                Observer current = observer;
                if (current != null) current.onMessage(new Buffer(ByteBuffer.wrap(bytes), flag == 1));
            }
        } catch (IOException e) {
            // A read cut by this side's close() is a clean end too.
            return state == State.CLOSING;
        } finally {
            state = State.CLOSED;
            closeSocket();
            Observer current = observer;
            if (current != null) current.onStateChange();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED,
    }
}
