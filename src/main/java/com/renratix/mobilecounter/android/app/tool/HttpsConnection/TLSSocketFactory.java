package com.renratix.mobilecounter.android.app.tool.HttpsConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory that enables TLSv1.1 and TLSv1.2 on every socket it creates.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String TAG = "TLSSocketFactory";

    private SSLSocketFactory internalSSLSocketFactory;

    /**
     * Create a new SSLSocketFactory backed by a TLS context.
     *
     * @param keyStore      not used
     * @param trustManagers        the trust manager to validate server certificates
     * @param secureRandom         the secure random number generator to use for this factory
     * @throws KeyManagementException   if initializing the SSL context fails
     * @throws NoSuchAlgorithmException if initializing the SSL context fails or the TLS
     *                                  algorithm is not available.
     */
    public TLSSocketFactory(Object keyStore,
                            TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Per SSLContext, null trust managers fall back to the platform's default trust.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, secureRandom);
        internalSSLSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Replaces the enabled protocol list, so only TLSv1.1 and TLSv1.2 can be negotiated even where
     * the platform supports others. Non-SSL sockets pass through unchanged.
     */
    private Socket enableTLSOnSocket(Socket socket) {

        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the result
     * also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    /**
     * Cipher suite lists come from the inner factory unchanged.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    /**
     * The socket is still unconnected, so the protocol list is in place before the handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }
}
