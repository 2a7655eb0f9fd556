/*
 * Wraps the Apache HTTP client's SSLSocketFactory so each socket comes from a TLS SSLContext set
 * up with the platform's default key and trust managers, and layered sockets are checked against
 * the host name with the inherited verifier. getSocketFactory builds one over an empty keystore of
 * the default type and returns null if that fails.
 */
package com.garvevio.opensdk.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

	/**
	 * Created before the constructor body runs init, and getSocketFactory on an SSLContext that
	 * has not been initialised throws IllegalStateException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Uses the platform's default trust managers to validate server certificates
		sslContext.init(null, null, null);
	}

	/**
	 * Any exception during keystore setup or construction ends in a null return, so callers must
	 * handle null.
	 */
	public static SSLSocketFactory getSocketFactory() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null makes an empty keystore, which is enough for the superclass
			// constructor.
			trustStore.load(null, null);
			return new TrustAllSocketFactory(trustStore);
		} catch (Exception e) {
			e.getMessage();
		}
		return null;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// A host name that does not match the certificate makes verify throw an IOException, so
		// the socket is returned only after the check passes.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
