// Stand-in for org.webrtc.PeerConnectionFactory (stream-webrtc-android), whose native library does
// not load on this JVM: initialisation and a factory of PeerConnection stand-ins.
package org.webrtc;

import android.content.Context;

/**
 * Keeps the initialised context in a static field so that the builder refuses to create a factory
 * before initialize, as the real class does.
 */
public class PeerConnectionFactory {
    private static volatile Context applicationContext;
    private volatile boolean disposed;

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration is ignored here, unlike the real factory, which uses it to set up ICE.
     */
    public PeerConnection createPeerConnection(
        PeerConnection.RTCConfiguration configuration,
        PeerConnection.Observer observer
    ) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        return new PeerConnection(observer);
    }

    public void dispose() {
        disposed = true;
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (applicationContext == null) {
                throw new IllegalStateException(
                    "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
                );
            }
            return new PeerConnectionFactory();
        }
    }
}
