/*
 * Builds the TLS sockets that commons-httpclient uses for its secure protocol. Each connection
 * either goes straight to the host or first opens a CONNECT tunnel through an HTTP proxy. The
 * plain socket is then wrapped in an SSLSocket that presents the client key and certificate and
 * checks the server against the cacerts file. The SSL socket factory is built on the first
 * connection and cached, so setFileCacerts has to be called before the first createSocket, and
 * later changes to that file have no effect. The proxy settings are read again on every
 * connection.
 */
package syraFen;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

// Fabrica de sockets SSL usada pelo protocolo https do commons-httpclient:
// apresenta o certificado A1 do cliente, confia nos certificados do arquivo
// cacerts (NFeCacertsAll) emitidos para o host pedido e, quando configurado,
// conecta atraves do proxy.
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {

	// senha do arquivo cacerts, a mesma do cacerts da JDK
	private static final char[] SENHA_CACERTS = "changeit".toCharArray();

	/**
	 * The only entry in the key store built on the first connection, so the chain presented to the
	 * server holds this one certificate.
	 */
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	/**
	 * Read once, when the factory is first built; a null path makes that first build fail.
	 */
	private String fileCacerts = null;
	/**
	 * Null until the first connection, then reused for every later socket.
	 */
	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Only the exact text "S" turns the proxy on; any other value, null included, connects
	 * directly.
	 */
	private String UsaProxy = null;
	private String ServerProxy = null;
	/**
	 * Parsed with Integer.parseInt on each proxied connection, so a non-numeric value fails there
	 * with NumberFormatException.
	 */
	private String PortaProxy = null;
	/**
	 * When this is null or empty no Proxy-Authorization header is sent, and SenhaProxy is not
	 * used.
	 */
	private String UserProxy = null;
	private String SenhaProxy = null;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	/**
	 * Takes effect only if called before the first createSocket.
	 */
	public void setFileCacerts(String arquivo) {
		fileCacerts = arquivo;
	}

	/**
	 * May be called at any time: createSocket and abreTunelProxy read these fields on each
	 * connection.
	 */
	public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy = User;
		SenhaProxy = Senha;
	}

	// contexto SSL, criado na primeira conexao: certificado do cliente na autenticacao e cacerts como confianca
	private SSLSocketFactory criaSSLSocketFactory() throws IOException {
		if (sslSocketFactory != null) {
			return sslSocketFactory;
		}
		try {
			// An in-memory PKCS12 store is filled with one entry only so the KeyManagerFactory has
			// something to load; load(null, null) creates it empty. The entry password must match
			// the one given to kmf.init.
			KeyStore ksCliente = KeyStore.getInstance("pkcs12");
			ksCliente.load(null, null);
			ksCliente.setKeyEntry("cliente", privateKey, SENHA_CACERTS, new Certificate[] { certificate });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksCliente, SENHA_CACERTS);

			// Uses the platform's default keystore type, so the cacerts file must be in that
			// format.
			KeyStore ksCacerts = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream entrada = new FileInputStream(fileCacerts)) {
				ksCacerts.load(entrada, SENHA_CACERTS);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Only the certificates in this file are trusted; the JDK's own trust store is not
			// consulted.
			tmf.init(ksCacerts);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			sslSocketFactory = sslContext.getSocketFactory();
			return sslSocketFactory;
		} catch (GeneralSecurityException e) {
			// Security failures are rethrown as IOException, the checked type that createSocket
			// declares.
			throw new IOException(e.toString(), e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// A null params gives timeout 0, which Socket.connect treats as no limit.
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		Socket socket = new Socket();
		// The shorter overloads pass null and 0, which binds to any local address on an ephemeral
		// port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		if ("S".equals(UsaProxy)) {
			socket.connect(new InetSocketAddress(ServerProxy, Integer.parseInt(PortaProxy)), timeout);
			// Bounds the wait for the proxy's CONNECT answer. It stays set on the plain socket
			// afterwards, so it also governs reads on the SSL layer for this path; the direct path
			// sets no read timeout.
			socket.setSoTimeout(timeout);
			abreTunelProxy(socket, host, port);
		} else {
			socket.connect(new InetSocketAddress(host, port), timeout);
		}
		// Both paths end in the layered overload with autoClose true, so closing the SSL socket
		// also closes this plain one.
		return createSocket(socket, host, port, true);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(host, port, localAddress, localPort, null);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0, null);
	}

	// o certificado do servidor tem de ser emitido para o host pedido
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Building the SSL context here means a bad key or cacerts file surfaces as an IOException
		// from the first createSocket call. The handshake itself waits for the first read or
		// write.
		SSLSocket sslSocket = (SSLSocket) criaSSLSocketFactory().createSocket(socket, host, port, autoClose);
		SSLParameters parametros = sslSocket.getSSLParameters();
		// The name checked is the requested host, also on the proxy path, because the tunnel was
		// opened to that same host.
		parametros.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(parametros);
		return sslSocket;
	}

	// pede ao proxy o tunel ate o servidor (CONNECT) e so aceita a resposta 200
	private void abreTunelProxy(Socket socket, String host, int port) throws IOException {
		StringBuilder pedido = new StringBuilder();
		// Example: host h.example and port 443 give "CONNECT h.example:443 HTTP/1.1" and "Host:
		// h.example:443".
		pedido.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n");
		pedido.append("Host: ").append(host).append(":").append(port).append("\r\n");
		if (UserProxy != null && !UserProxy.isEmpty()) {
			// The credentials are user:password encoded as UTF-8, then Base64.
			String credenciais = UserProxy + ":" + SenhaProxy;
			pedido.append("Proxy-Authorization: Basic ")
			.append(Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.UTF_8))).append("\r\n");
		}
		pedido.append("\r\n");
		OutputStream saida = socket.getOutputStream();
		// ISO-8859-1 maps each char below 256 to one byte, matching the byte-to-char reading in
		// leLinha.
		saida.write(pedido.toString().getBytes(StandardCharsets.ISO_8859_1));
		saida.flush();

		// le a resposta ate a linha em branco, sem consumir o inicio do TLS
		InputStream entrada = socket.getInputStream();
		String statusLinha = leLinha(entrada);
		while (!leLinha(entrada).isEmpty()) {
		}
		// Example: "HTTP/1.1 200 Connection established" gives parts[1] = "200" and passes.
		// "HTTP/1.1 407 Proxy Authentication Required" fails, and so does a status line with no
		// space.
		String[] partes = statusLinha.split(" ");
		if (partes.length < 2 || !"200".equals(partes[1])) {
			// The caller never receives this socket, so it is closed here before throwing.
			socket.close();
			throw new IOException("Proxy " + ServerProxy + ":" + PortaProxy + " recusou o tunel: " + statusLinha);
		}
	}

	private static String leLinha(InputStream entrada) throws IOException {
		StringBuilder linha = new StringBuilder();
		int c;
		// Reads one byte at a time and casts it straight to char, which is ISO-8859-1 decoding.
		// Every '\r' is dropped, and end of stream before '\n' throws instead of returning a
		// partial line.
		while ((c = entrada.read()) != '\n') {
			if (c == -1) {
				throw new IOException("Conexao encerrada pelo proxy");
			}
			if (c != '\r') {
				linha.append((char) c);
			}
		}
		return linha.toString();
	}
}
