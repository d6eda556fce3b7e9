/*
 * Wraps another SSLSocketFactory so that every socket it hands out has its enabled TLS protocols
 * limited to a fixed list. Each createSocket overload delegates to the wrapped factory and passes
 * the result through enableProtocols. Cipher suite queries go straight to the wrapped factory
 * unchanged.
 */
package com.sylatix.mpsdk.httpmanager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables only the given TLS protocols on every socket it creates.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mSslSocketFactory;
    private final String[] mTlsProtocols;

    public CustomSSLSocketFactory(final SSLSocketFactory sslSocketFactory, final String[] tlsProtocols) {
        mSslSocketFactory = sslSocketFactory;
        mTlsProtocols = tlsProtocols;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mSslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mSslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return enableProtocols(mSslSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(mSslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(mSslSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(mSslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableProtocols(mSslSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket instances are returned untouched.
     * SSLSocket.setEnabledProtocols throws IllegalArgumentException for a null array or a protocol
     * name the socket does not support, so the array given to the constructor must hold only
     * supported names.
     */
    private Socket enableProtocols(final Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(mTlsProtocols);
        }
        return socket;
    }
}
