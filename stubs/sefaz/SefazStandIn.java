/*
 * STAND-IN, not the real SEFAZ: it plays the SEFAZ web services NFeStatusServico4,
 * NFeConsultaProtocolo4, CteStatusServico and CteConsulta, which can't be reached from
 * these machines, so that the program runs here end to end.
 *
 * On localhost:<port> it is an HTTP proxy that takes only CONNECT host:443 and carries
 * the tunnel into its own HTTPS server (key stubs/certs/sefaz.p12, client certificate
 * required), so nothing leaves this machine. It answers by the message in the SOAP 1.2
 * body: consStatServ / consStatServCte with 107 (108 for a paused state), consSitNFe /
 * consSitCTe with 236, the key's line in the documents file, or 217. Like the SEFAZ, it
 * answers 252 when the message's tpAmb is not the environment of the host asked for: 1
 * (production) for the hosts that begin with nfe., cte., www. or producao., else 2.
 *
 * Start, from the project's root:
 *   java stubs/sefaz/SefazStandIn.java <port> <documents file> [<paused state codes, comma-separated>]
 */
package sefaz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SefazStandIn {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	static final String CTE = "http://www.portalfiscal.inf.br/cte";
	static final String VER_APLIC = "SEFAZ-STAND-IN";
	static final String AMBIENTE_DIVERGE = "Rejeicao: Ambiente informado diverge do Ambiente de recebimento";
	static final char[] SENHA_SEFAZ = "sefaz1234".toCharArray();

	static Path arquivoDocumentos;
	static final Set<String> ufsParalisadas = new HashSet<>();

	public static void main(String[] args) throws Exception {
		int porta = Integer.parseInt(args[0]);
		arquivoDocumentos = Paths.get(args[1]);
		if (args.length > 2) {
			ufsParalisadas.addAll(Arrays.asList(args[2].split(",")));
		}

		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(contextoSSL()) {
			@Override
			public void configure(HttpsParameters parametros) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				parametros.setSSLParameters(ssl);
			}
		});
		https.createContext("/", SefazStandIn::atende);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		int portaHttps = https.getAddress().getPort();

		try (ServerSocket proxy = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("SEFAZ stand-in: proxy em localhost:" + porta + ", documentos em " + arquivoDocumentos
					+ ", UFs paralisadas " + ufsParalisadas);
			while (true) {
				Socket cliente = proxy.accept();
				new Thread(() -> tunel(cliente, portaHttps)).start();
			}
		}
	}

	// como a SEFAZ, exige o certificado do cliente; aqui basta que esteja no prazo de validade
	static SSLContext contextoSSL() throws Exception {
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try (InputStream entrada = Files.newInputStream(Paths.get("stubs/certs/sefaz.p12"))) {
			ks.load(entrada, SENHA_SEFAZ);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, SENHA_SEFAZ);
		TrustManager confiaCliente = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
				// Any issuer is accepted, a self-signed certificate included, unlike the SEFAZ
				// servers, which accept only certificates of the ICP-Brasil chain.
				cadeia[0].checkValidity();
			}
			public void checkServerTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
				throw new CertificateException("somente certificados de cliente");
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), new TrustManager[] { confiaCliente }, null);
		return contexto;
	}

	// proxy: so aceita CONNECT host:443 e liga o tunel ao servidor HTTPS local
	static void tunel(Socket cliente, int portaHttps) {
		try (cliente) {
			InputStream entrada = cliente.getInputStream();
			OutputStream saida = cliente.getOutputStream();
			String[] pedido = leLinha(entrada).split(" ");
			while (!leLinha(entrada).isEmpty()) {
			}
			if (pedido.length != 3 || !"CONNECT".equals(pedido[0]) || !pedido[1].endsWith(":443")) {
				saida.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			System.out.println("CONNECT " + pedido[1]);
			try (Socket servidor = new Socket(InetAddress.getLoopbackAddress(), portaHttps)) {
				saida.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				saida.flush();
				Thread volta = new Thread(() -> copia(servidor, cliente));
				volta.start();
				copia(cliente, servidor);
				volta.join();
			}
		} catch (Exception e) {
			System.out.println("Tunel: " + e);
		}
	}

	static void copia(Socket de, Socket para) {
		try {
			de.getInputStream().transferTo(para.getOutputStream());
			para.shutdownOutput();
		} catch (IOException e) {
			// a outra ponta fechou a conexao
		}
	}

	static String leLinha(InputStream entrada) throws IOException {
		StringBuilder linha = new StringBuilder();
		int c;
		while ((c = entrada.read()) != '\n') {
			if (c == -1) {
				throw new IOException("conexao encerrada");
			}
			if (c != '\r') {
				linha.append((char) c);
			}
		}
		return linha.toString();
	}

	// servidor HTTPS: le a mensagem de dentro de nfeDadosMsg / cteDadosMsg e responde no resultado do WSDL
	static void atende(HttpExchange troca) throws IOException {
		int codigoHttp = 200;
		String resposta;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document pedido = dbf.newDocumentBuilder().parse(troca.getRequestBody());
			Element corpo = (Element) pedido.getElementsByTagNameNS(SOAP12, "Body").item(0);
			Element dadosMsg = primeiroElemento(corpo);
			Element mensagem = primeiroElemento(dadosMsg);
			String host = troca.getRequestHeaders().getFirst("Host");
			String[] resultado = responde(pedido, mensagem, host.matches("(nfe|cte|www|producao)\\..*") ? "1" : "2");
			System.out.println(host + " " + mensagem.getLocalName() + " -> " + resultado[2]);
			resposta = envelope("<" + resultado[0] + " xmlns=\"" + dadosMsg.getNamespaceURI() + "\">" + resultado[1] + "</" + resultado[0] + ">");
		} catch (Exception e) {
			codigoHttp = 500;
			resposta = envelope("<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code>"
					+ "<soap12:Reason><soap12:Text xml:lang=\"pt\">" + escapa(e.toString()) + "</soap12:Text></soap12:Reason></soap12:Fault>");
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		troca.sendResponseHeaders(codigoHttp, bytes.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(bytes);
		}
	}

	// devolve o elemento de resultado, a resposta e o cStat
	static String[] responde(Document pedido, Element mensagem, String ambiente) throws IOException {
		boolean diverge = !ambiente.equals(texto(mensagem, "tpAmb"));
		switch (mensagem.getLocalName()) {
			case "consStatServ":
				return status("nfeResultMsg", "retConsStatServ", NFE, "4.00", ambiente, diverge, texto(mensagem, "cUF"));
			case "consStatServCte":
				Element cabecalho = (Element) pedido.getElementsByTagNameNS("*", "cteCabecMsg").item(0);
				return status("cteStatusServicoCTResult", "retConsStatServCte", CTE, "3.00", ambiente, diverge, texto(cabecalho, "cUF"));
			case "consSitNFe":
				return situacao("nfeResultMsg", "retConsSitNFe", NFE, "4.00", ambiente, diverge, texto(mensagem, "chNFe"), "NF-e");
			case "consSitCTe":
				return situacao("cteConsultaCTResult", "retConsSitCTe", CTE, "3.00", ambiente, diverge, texto(mensagem, "chCTe"), "CT-e");
			default:
				throw new IllegalArgumentException("Mensagem desconhecida: " + mensagem.getLocalName());
		}
	}

	static String[] status(String elementoResultado, String retorno, String ns, String versao, String tpAmb, boolean diverge, String cUF) {
		boolean paralisada = ufsParalisadas.contains(cUF);
		String cStat = diverge ? "252" : paralisada ? "108" : "107";
		String xMotivo = diverge ? AMBIENTE_DIVERGE : paralisada ? "Servico Paralisado Momentaneamente (curto prazo)" : "Servico em Operacao";
		String dhRecbto = OffsetDateTime.now(ZoneOffset.ofHours(-3)).truncatedTo(ChronoUnit.SECONDS).toString();
		return new String[] { elementoResultado, retorno(retorno, ns, versao, tpAmb, cStat, xMotivo, cUF) + campo("dhRecbto", dhRecbto)
				+ "</" + retorno + ">", cStat };
	}

	static String[] situacao(String elementoResultado, String retorno, String ns, String versao, String tpAmb, boolean diverge, String chave,
			String modelo) throws IOException {
		String cStat = "217";
		String xMotivo = "Rejeicao: " + modelo + " nao consta na base de dados da SEFAZ";
		if (diverge) {
			cStat = "252";
			xMotivo = AMBIENTE_DIVERGE;
		} else if (!chaveValida(chave)) {
			cStat = "236";
			xMotivo = "Rejeicao: Chave de Acesso com digito verificador invalido";
		} else {
			// Unlike the SEFAZ database, the answers come from a text file that is read again on
			// every query, and a later line for the same key overrides an earlier one.
			for (String linha : Files.readAllLines(arquivoDocumentos, StandardCharsets.UTF_8)) {
				String[] documento = linha.split(";", 3);
				if (!linha.startsWith("#") && documento.length == 3 && documento[0].trim().equals(chave)) {
					cStat = documento[1].trim();
					xMotivo = documento[2].trim();
				}
			}
		}
		String cUF = chave.length() >= 2 ? chave.substring(0, 2) : "";
		return new String[] { elementoResultado, retorno(retorno, ns, versao, tpAmb, cStat, xMotivo, cUF) + "</" + retorno + ">", cStat };
	}

	// digito verificador: pesos 2 a 9 da direita para a esquerda, modulo 11
	static boolean chaveValida(String chave) {
		// Only the format and the check digit are tested, while the SEFAZ also rejects keys for
		// other faults in their fields, with other codes.
		if (!chave.matches("\\d{44}")) {
			return false;
		}
		int soma = 0;
		int peso = 2;
		for (int i = 42; i >= 0; i--) {
			soma += (chave.charAt(i) - '0') * peso;
			peso = (peso == 9) ? 2 : peso + 1;
		}
		int resto = soma % 11;
		int digito = (resto < 2) ? 0 : 11 - resto;
		return chave.charAt(43) - '0' == digito;
	}

	static String retorno(String retorno, String ns, String versao, String tpAmb, String cStat, String xMotivo, String cUF) {
		return "<" + retorno + " versao=\"" + versao + "\" xmlns=\"" + ns + "\">" + campo("tpAmb", tpAmb) + campo("verAplic", VER_APLIC)
				+ campo("cStat", cStat) + campo("xMotivo", xMotivo) + campo("cUF", cUF);
	}

	static String envelope(String conteudo) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + SOAP12 + "\"><soap12:Body>" + conteudo
				+ "</soap12:Body></soap12:Envelope>";
	}

	static String campo(String tag, String valor) {
		return "<" + tag + ">" + escapa(valor) + "</" + tag + ">";
	}

	static String escapa(String valor) {
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String texto(Element elemento, String tag) {
		Node no = elemento.getElementsByTagNameNS("*", tag).item(0);
		return (no == null) ? "" : no.getTextContent().trim();
	}

	static Element primeiroElemento(Node pai) {
		for (Node no = pai.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) no;
			}
		}
		throw new IllegalArgumentException("Elemento ausente em " + pai.getNodeName());
	}
}
