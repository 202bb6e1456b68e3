/*
 * Runs MainValida4.main inside the test JVM against a SefazStandIn process that is started once
 * for the class and is reached through the proxy settings written into the parameters. Each test
 * writes a Base64 parameter XML into a temporary folder and calls main. It then reads the
 * <key>.xml and <key>.log that main leaves there and checks their cStat, xMotivo and log text.
 * Some tests also wait for the line the process prints for the request. A daemon thread collects
 * that output into pedidosStandIn, which all tests share, so the checks look for a matching line
 * anywhere in the list.
 */
package syraFen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Roda o MainValida4 como o usuario, contra o stand-in da SEFAZ (stubs/sefaz), que tem o RS (43) paralisado
class MainValida4Test {

	/**
	 * The two authorized keys are expected to come back as 100. NFE_RS and CTE_RS begin with 43,
	 * the state passed as paused when the process starts.
	 */
	static final String NFE_AUTORIZADA = "35261211222333000181550010000000011123456788";
	static final String CTE_AUTORIZADO = "35261211222333000181570010000000011123456785";
	static final String NFE_RS = "43261211222333000181550010000000011123456780";
	static final String CTE_RS = "43261211222333000181570010000000011123456787";
	/**
	 * Client certificate file and password used by every test except the wrong-password and
	 * expired ones. The paths are relative, so the tests must run from the project root.
	 */
	static final String CLIENTE = "stubs/certs/cliente.p12";
	static final String SENHA = "cliente1234";

	static Process standIn;
	/**
	 * Chosen by opening a ServerSocket on port 0 and closing it, then handed to the process as its
	 * proxy port.
	 */
	static int portaProxy;
	// linhas que o stand-in imprime, uma por pedido: "<host> <mensagem> -> <cStat>"
	static final List<String> pedidosStandIn = Collections.synchronizedList(new ArrayList<>());

	/**
	 * With JUnit's default per-method lifecycle each test gets its own folder, and both queries in
	 * a test share it.
	 */
	@TempDir
	Path pasta;

	@BeforeAll
	static void iniciaStandIn() throws Exception {
		try (ServerSocket livre = new ServerSocket(0)) {
			portaProxy = livre.getLocalPort();
		}
		// Runs the single-file source launcher of the JDK that runs the tests, with the port, the
		// documents file and "43" as the paused list. Stderr is merged so its output arrives on
		// the same stream.
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/sefaz/SefazStandIn.java", String.valueOf(portaProxy), "stubs/sefaz/documentos.txt", "43")
				.redirectErrorStream(true).start();
		// The blocking readLine makes @BeforeAll wait until the proxy listens, so the first test
		// cannot race it. That first line is only echoed and is not added to pedidosStandIn.
		BufferedReader saida = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// a primeira linha sai quando o proxy ja aceita conexoes
		System.out.println(saida.readLine());
		// Every later line, including CONNECT and tunnel error lines, is echoed and recorded. The
		// daemon flag keeps this thread from holding the JVM open.
		Thread copia = new Thread(() -> saida.lines().forEach(linha -> {
			System.out.println(linha);
			pedidosStandIn.add(linha);
		}));
		copia.setDaemon(true);
		copia.start();
	}

	@AfterAll
	static void paraStandIn() {
		standIn.destroy();
	}

	// grava o arquivo de parametros, valores em Base64, e roda o programa; devolve o <chave>.xml e o <chave>.log
	String[] consulta(String tipo, String chave, String certificado, String senha, int porta, String ambiente) throws Exception {
		// The values become param_1 to param_19 in this order. The tests change only the
		// certificate path (9th), its password (11th) and the port (17th), which conexaoRecusada
		// points at a closed port.
		String[] valores = { "1", "1", "xml", "erro", "stubs/certs", "localhost", "usuario", "senha", certificado, "",
				senha, "A1", "11222333000181", "N", "S", "localhost", String.valueOf(porta), "proxyuser", "proxysenha" };
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ttDadosXMLLoader>");
		for (int i = 0; i < valores.length; i++) {
			// Example: the value "1" is written as <param_1>MQ==</param_1>.
			xml.append("<param_").append(i + 1).append(">")
			.append(Base64.getEncoder().encodeToString(valores[i].getBytes(StandardCharsets.UTF_8)))
			.append("</param_").append(i + 1).append(">");
		}
		xml.append("</ttDadosXMLLoader>");
		Path parametros = Files.writeString(pasta.resolve("parametros.xml"), xml);

		// main runs in this JVM, so it must return rather than exit for the assertions to run. The
		// last argument picks the environment: "2" leads to the homologacao hosts and "1" to the
		// production hosts, as the recorded lines show.
		MainValida4.main(new String[] { tipo, "1", chave, parametros.toString(), pasta.toString(), "1", ambiente });
		// ISO-8859-1 decoding cannot fail on any byte, and the expected texts are plain ASCII, so
		// they match whatever encoding main uses.
		return new String[] { Files.readString(pasta.resolve(chave + ".xml"), StandardCharsets.ISO_8859_1),
				Files.readString(pasta.resolve(chave + ".log"), StandardCharsets.ISO_8859_1) };
	}

	String[] consulta(String tipo, String chave) throws Exception {
		return consulta(tipo, chave, CLIENTE, SENHA, portaProxy, "2");
	}

	// o stand-in imprime a linha do pedido antes de responder, mas ela chega por outra thread
	static void standInAtendeu(String pedido) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds. List.contains compares whole lines
		// with equals, so host, message name and cStat must match exactly.
		for (int i = 0; i < 50 && !pedidosStandIn.contains(pedido); i++) {
			Thread.sleep(100);
		}
		assertTrue(pedidosStandIn.contains(pedido), pedido + " em " + pedidosStandIn);
	}

	static void retorno(String[] resultado, String cStat, String xMotivo, String log) {
		// xMotivo is matched as a prefix unless the caller includes the closing tag, as the
		// authorized and expired cases do.
		assertTrue(resultado[0].contains("<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo), resultado[0]);
		assertTrue(resultado[1].contains(log), resultado[1]);
	}

	@Test
	void nfeAutorizada() throws Exception {
		retorno(consulta("Nfe", NFE_AUTORIZADA), "100", "Autorizado o uso da NF-e</xMotivo>",
				"Retorno##" + NFE_AUTORIZADA + "##100##Autorizado o uso da NF-e");
		standInAtendeu("homologacao.nfe.fazenda.sp.gov.br consSitNFe -> 100");
	}

	@Test
	void cteAutorizado() throws Exception {
		retorno(consulta("Cte", CTE_AUTORIZADO), "100", "Autorizado o uso do CT-e</xMotivo>",
				"Retorno##" + CTE_AUTORIZADO + "##100##Autorizado o uso do CT-e");
		standInAtendeu("homologacao.nfe.fazenda.sp.gov.br consSitCTe -> 100");
	}

	// o setimo argumento 1 pede os servidores de producao (e o tpAmb 1; o stand-in rejeita com 252 o que diverge)
	@Test
	void ambienteDeProducao() throws Exception {
		retorno(consulta("Nfe", NFE_AUTORIZADA, CLIENTE, SENHA, portaProxy, "1"), "100", "Autorizado o uso da NF-e</xMotivo>",
				"Retorno##" + NFE_AUTORIZADA + "##100##Autorizado o uso da NF-e");
		// This line differs from the homologation one by its host; exact matching keeps a line
		// left by an earlier test from satisfying it.
		standInAtendeu("nfe.fazenda.sp.gov.br consSitNFe -> 100");
		retorno(consulta("Cte", CTE_AUTORIZADO, CLIENTE, SENHA, portaProxy, "1"), "100", "Autorizado o uso do CT-e</xMotivo>",
				"Retorno##" + CTE_AUTORIZADO + "##100##Autorizado o uso do CT-e");
		standInAtendeu("nfe.fazenda.sp.gov.br consSitCTe -> 100");
	}

	@Test
	void servicoParalisado() throws Exception {
		// Both queries end in 999 with a message naming RS, and the log starts with Erro## rather
		// than Retorno##.
		retorno(consulta("Nfe", NFE_RS), "999", "Servico NFE Indisponivel SEFAZ RS</xMotivo>",
				"Erro##Servico NFE Indisponivel SEFAZ RS");
		retorno(consulta("Cte", CTE_RS), "999", "Servico CTe Indisponivel SEFAZ RS</xMotivo>",
				"Erro##Servico CTe Indisponivel SEFAZ RS");
	}

	@Test
	void senhaDoCertificadoIncorreta() throws Exception {
		// Only the password differs from the default call, and both document types report the same
		// error.
		retorno(consulta("Nfe", NFE_AUTORIZADA, CLIENTE, "errada", portaProxy, "2"), "999",
				"Senha do Certificado Digital esta incorreta", "Erro##Senha do Certificado Digital esta incorreta");
		retorno(consulta("Cte", CTE_AUTORIZADO, CLIENTE, "errada", portaProxy, "2"), "999",
				"Senha do Certificado Digital esta incorreta", "Erro##Senha do Certificado Digital esta incorreta");
	}

	@Test
	void certificadoExpirado() throws Exception {
		// The expected log text has a space after Erro##, unlike the other error cases.
		retorno(consulta("Nfe", NFE_AUTORIZADA, "stubs/certs/cliente-expirado.p12", SENHA, portaProxy, "2"), "999",
				"Certificado Expirado!</xMotivo>", "Erro## Certificado Expirado!");
		retorno(consulta("Cte", CTE_AUTORIZADO, "stubs/certs/cliente-expirado.p12", SENHA, portaProxy, "2"), "999",
				"Certificado Expirado!</xMotivo>", "Erro## Certificado Expirado!");
	}

	@Test
	void conexaoRecusada() throws Exception {
		int portaFechada;
		// The same probe as in the setup, closed at once, so nothing listens there and the
		// connection is refused.
		try (ServerSocket livre = new ServerSocket(0)) {
			portaFechada = livre.getLocalPort();
		}
		retorno(consulta("Nfe", NFE_AUTORIZADA, CLIENTE, SENHA, portaFechada, "2"), "999",
				"org.apache.axis2.AxisFault: Connection refused", "Erro##org.apache.axis2.AxisFault: Connection refused");
		// The CT-e query reports a different xMotivo in its XML from the AxisFault text in its
		// log, and both are asserted.
		retorno(consulta("Cte", CTE_AUTORIZADO, CLIENTE, SENHA, portaFechada, "2"), "999",
				"consultaStatusCTe - Nao foi possivel conectar", "Erro##org.apache.axis2.AxisFault: Connection refused");
	}
}
