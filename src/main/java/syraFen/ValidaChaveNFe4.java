/*
 * Queries the status of an electronic invoice (NF-e) by its access key against a tax authority web
 * service and returns the response XML as a string. Callers first fill the static configuration
 * through the instance setters: key, certificate path and password, emission type, environment,
 * config and output folders, and proxy. They then call ConsultaSituacao, which picks an endpoint
 * URL, loads the PKCS#12 certificate, registers a custom https socket factory and sends a
 * consSitNFe request through the generated stub. Every field is static, so all instances share one
 * configuration and one last result. When the keystore fails to load or any exception reaches the
 * outer catch, the method writes a retStatus XML with cStat 999 to the output folder, logs the
 * error and returns "Error".
 */
package syraFen;

import br.inf.portalfiscal.www.nfe_400.wsdl.NFeConsultaProtocolo.NFeConsultaProtocolo4Stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ValidaChaveNFe4 {
	/**
	 * Default port given to the commons-httpclient Protocol registered in ConsultaSituacao.
	 */
	private final static int SSL_PORT = 443;


	private static String senhaDoCertificadoDoCliente;
	private static String chaveDaNFe;
	/**
	 * Holds the serialized response element of the last successful query; being static, the value
	 * is shared by every caller.
	 */
	private static String StatusNfe;
	private static String caminhoDoCertificadoDoCliente;
	/**
	 * First two characters of the key, set by setChaveNFE and compared against two-digit codes
	 * when routing by state.
	 */
	private static String cCodUF;
	private static String cPastaConfig;
	private static String SerieDaNFe;
	private static int intSerieNFe;
	/**
	 * Emission type; 6 and 7 route to the contingency endpoints named in the comments below, and
	 * any other value routes by state code.
	 */
	private static int TpEmisNF;
	/**
	 * Environment; 1 selects the first URL of each pair, the ones the comments label production,
	 * and any other value selects the homologation URL.
	 */
	private static int TpAmbienteNF;
	/**
	 * Shared logger; each error path writes a message prefixed with "Erro##".
	 */
	static PrintArqValida Log = new PrintArqValida();


	/**
	 * Proxy settings, kept as strings and forwarded unchanged to SocketFactoryDinamico before each
	 * query.
	 */
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;


	/**
	 * Folder for error status files named after the key; if it is never set, string concatenation
	 * builds a path that starts with "null/".
	 */
	private static String cPastaGravaLog = null;


	/**
	 * Instance method that writes static fields, so the values apply to every instance and to
	 * every later query.
	 */
	public void setDadosProxy(String  UtilizaProxy, String Server, String Porta, String User, String Senha){

		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy = User;
		SenhaProxy = Senha;

	}

	public void setSenhaCertificado(String senha){
		senhaDoCertificadoDoCliente = senha;

	}

	/**
	 * The state prefix is taken here, so a key shorter than two characters throws
	 * StringIndexOutOfBoundsException and a null key throws NullPointerException. Example: a key
	 * beginning with "35" sets cCodUF to "35", which later matches the São Paulo branch.
	 */
	public void setChaveNFE(String chave){

		chaveDaNFe = chave;
		cCodUF = chave.substring(0,2);
	}

	public void setCaminhoCertificado(String caminho){

		caminhoDoCertificadoDoCliente = caminho;

	}


	/**
	 * SerieDaNFe is assigned before the parse, so for a non-numeric value such as "A1" it keeps
	 * the new text, intSerieNFe keeps its old number, and NumberFormatException propagates to the
	 * caller.
	 */
	public void setSerieNFE(String serie){

		SerieDaNFe = serie;
		intSerieNFe = Integer.parseInt(SerieDaNFe);

	}

	/**
	 * Unboxing the Integer argument throws NullPointerException when null is passed.
	 */
	public void setTpEmissao(Integer tipo){

		TpEmisNF = tipo;

	}


	/**
	 * Unboxing the Integer argument throws NullPointerException when null is passed; the stored
	 * number is also sent as tpAmb in the request.
	 */
	public void setTpAmbiente(Integer tipo){

		TpAmbienteNF = tipo;

	}



	public void setPastaConfig(String pasta){

		cPastaConfig = pasta;
	}

	public void setPastaReturn(String pasta){

		cPastaGravaLog = pasta;
	}

	public static void main(String[] args) {

	}




	/**
	 * Reads only the static state filled by the setters, so those setters must run before this
	 * call.
	 */
	public static String ConsultaSituacao(String[] args) throws IOException {

		try {


			String codigoDoEstado = cCodUF;
			String urlAdders = null;

			// Contingency types choose the endpoint before the state code is examined, so for 6 or
			// 7 cCodUF is never read and may even be null.
			if ((TpEmisNF == 6) || (TpEmisNF == 7)) {

				if (TpEmisNF == 6) {
					// contingencia SVC-AN
					if (TpAmbienteNF == 1){
						urlAdders = "https://www.svc.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}else {
						urlAdders = "https://hom.svc.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}
				}else {
					// contingencia SVC-RS
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}else {
						urlAdders = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}
				}
			}else{


				// The state checks are independent ifs rather than else-if, but each code appears
				// in one branch only, so at most one assignment happens. A null cCodUF throws
				// NullPointerException here, which ends in the outer catch.
				if (codigoDoEstado.equals("13")){//Amazonas
					//Producao	https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4?wsdl
					//Homologacao	https://homnfe.sefaz.am.gov.br/services2/services/NfeConsulta4?wsdl
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4";
					}else {
						urlAdders = "https://homnfe.sefaz.am.gov.br/services2/services/NfeConsulta4";
					}

				}

				if (codigoDoEstado.equals("29")){//BAHIA
					//Produção		https://nfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx
					//Homologação	https://hnfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}else {
						urlAdders = "https://hnfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}
				}


				if (codigoDoEstado.equals("23")){//Ceará

					//Produção		https://nfe.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?wsdl
					//Homologação	https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?WSDL

					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?wsdl";
					}else {
						urlAdders = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?WSDL";
					}

				}

				if (codigoDoEstado.equals("52")){//Goias
					//Produção		https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl
					//Homologação	https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
					}else {
						urlAdders = "https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
					}

				}

				if (codigoDoEstado.equals("31")){//Minas Gerais

					//Produção		https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4
					//Homologação	https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4";
					}else {
						urlAdders = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4";
					}
				}

				if (codigoDoEstado.equals("50")){//Mato Grosso do Sul

					//Produção		https://nfe.fazenda.ms.gov.br/ws/NFeConsultaProtocolo4
					//Homologação	https://hom.nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.fazenda.ms.gov.br/ws/NFeConsultaProtocolo4";
					}else {
						urlAdders = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4";
					}
				}

				if (codigoDoEstado.equals("51")){//Mato Grosso

					//Produção		https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl
					//Homologação	https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl";
					}else {
						urlAdders = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl";
					}
				}

				if (codigoDoEstado.equals("26")){//Pernanbuco

					//Produção		https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4
					//Homologação	https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4";
					}else {
						urlAdders = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4";
					}
				}

				if (codigoDoEstado.equals("41")){//Parana
					//Produção		https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl
					//Homologação	https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl";
					}else {
						urlAdders = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl";
					}
				}


				if (codigoDoEstado.equals("43")){//Rio Grande do sul
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}else {
						urlAdders = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}
				}

				if (codigoDoEstado.equals("35")){//Sao Paulo
					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx";
					}else {
						urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx";
					}
				}
				if (codigoDoEstado.equals("21") || (codigoDoEstado.equals("15"))){//Maranhão e Pará - SVAN

					//Produção		https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx
					//Homologação	https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx
					if (TpAmbienteNF == 1){
						urlAdders = "https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}else {
						urlAdders = "https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
					}
				}

				// The codes listed here share the same endpoint pair that contingency type 7 uses.
				if (codigoDoEstado.equals("32") || (codigoDoEstado.equals("12")) || (codigoDoEstado.equals("27")) || (codigoDoEstado.equals("16")) ||
						(codigoDoEstado.equals("53")) || (codigoDoEstado.equals("25")) || (codigoDoEstado.equals("33")) ||	(codigoDoEstado.equals("11")) ||
						(codigoDoEstado.equals("14")) || (codigoDoEstado.equals("42")) || (codigoDoEstado.equals("28")) || (codigoDoEstado.equals("17")) ||
						(codigoDoEstado.equals("24")) || (codigoDoEstado.equals("22"))){

					if (TpAmbienteNF == 1){
						urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}else {
						urlAdders = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
					}

				}


			}//fim else TpEmisNF

			// When no branch matched, urlAdders is still null and the URL constructor throws
			// MalformedURLException, which the outer catch turns into an error file and "Error".
			// Example: prefix "99" with emission type 1.
			URL url = new URL(urlAdders);


			// Trust store path given to the socket factory; the file name is the same for every
			// state.
			String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";

			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			// The certificate file is read as PKCS#12, and a wrong password surfaces as
			// IOException from load, which the inner catch handles.
			KeyStore ks = KeyStore.getInstance("pkcs12");

			try{
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());

			}catch (IOException e){

				StringBuilder xmlStatConsulta = new StringBuilder();
				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				xmlStatConsulta.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
				xmlStatConsulta.append("<RetornoStatus>");
				xmlStatConsulta.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>");
				xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
				xmlStatConsulta.append("<xMotivo>").append("Senha do Certificado Digital esta incorreta ou Certificado inválido").append("</xMotivo>");
				xmlStatConsulta.append("</RetornoStatus>");

				xmlStatConsulta.append("</retStatus>");
				// The status file is named after the key, so a later query on the same key
				// replaces it; the delete clears any earlier result first.
				File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaNFe + ".xml");
				if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
					returnStatConsulta.delete();
				}
				FileWriter writer = new FileWriter(returnStatConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlStatConsulta);
				saida.close();
				writer.close();
				Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");
				// keystore nao carregado: nao ha como prosseguir
				return "Error";
			}

			// If the keystore holds no key entry, the loop leaves alias at the last name
			// enumerated, or empty when there are none.
			String alias = "";
			//usando um aliases pegamos o primeiro objeto que é um keyEntry
			//Isso é necessário para certificados que possui varios
			//objetos dentro dele.
			Enumeration<String> aliasesEnum = ks.aliases();
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}

			/**
			 * Aqui nos criamos uma instância do X509Certificate onde
			 * iremos adicionar o certificado pego atraves do
			 * getCertificate.
			 * O objeto getCertificate só pega certificados no padrao X.509
			 * */
			//adiciona o certificado
			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);

			//pega a chave privada
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
			//verifica a validade do certificado

			try{
				// Only CertificateExpiredException is caught here; a certificate that is not yet
				// valid throws CertificateNotYetValidException, which reaches the outer catch and
				// returns "Error".
				certificate.checkValidity();

			}catch (CertificateExpiredException e){
				// Writes the expired-certificate status file in the same retStatus format and at
				// the same per-key path as the other error branches.
				StringBuilder xmlStatConsulta = new StringBuilder();
				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				xmlStatConsulta.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
				xmlStatConsulta.append("<RetornoStatus>");
				xmlStatConsulta.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>");
				xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
				xmlStatConsulta.append("<xMotivo>").append("Certificado Expirado").append("</xMotivo>");
				xmlStatConsulta.append("</RetornoStatus>");

				xmlStatConsulta.append("</retStatus>");
				File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaNFe + ".xml");
				if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
					returnStatConsulta.delete();
				}
				FileWriter writer = new FileWriter(returnStatConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlStatConsulta);
				saida.close();
				writer.close();


				Log.GeraLog("Erro## Certificado Expirado!");

			}
			//Instanciamos a nossa classe

			//que conecta ao WebService
			//com todo o ssl configurado
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);

			// Set before registration so the factory already has the trust store path and proxy
			// data when the stub opens its connection.
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);


			//com tudo pronto, precisamos agora substituir o
			//protocolo de conexão padrão https
			//pela nossa versao atualizada

			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// Registration applies to commons-httpclient across this JVM: every later https
			// connection through it uses this factory and certificate until another call registers
			// a new one.
			Protocol.registerProtocol("https", protocol);

			//faz a consulta ao WebService passando o certificado

			//de forma dinamica para o servidor.

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consSitNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			// tpAmb carries the same environment number that chose the URL, so the request and the
			// endpoint agree.
			xml.append("<tpAmb>").append(TpAmbienteNF).append("</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			xml.append("<chNFe>").append(chaveDaNFe).append("</chNFe>");
			xml.append("</consSitNFe>");

			// Parses the request text into an Axiom element; malformed XML would throw here and
			// end in the outer catch.
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());


			NFeConsultaProtocolo4Stub.NfeDadosMsg dadosMsg = new NFeConsultaProtocolo4Stub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);

			// The stub is pointed at the chosen URL, so the routing above decides which server
			// receives the call.
			NFeConsultaProtocolo4Stub stub = new NFeConsultaProtocolo4Stub(url.toString());
			NFeConsultaProtocolo4Stub.NfeResultMsg result = stub.nfeConsultaNF(dadosMsg);

			// Serializes the returned element to text; this string is the method's normal result.
			StatusNfe = result.getExtraElement().toString();


		} catch (Exception e) {

			StringBuilder xmlStatConsulta = new StringBuilder();
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			// Escaping & and < keeps the exception text from breaking the XML document.
			xmlStatConsulta.append("<xMotivo>").append(e.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");

			xmlStatConsulta.append("</retStatus>");
			File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaNFe + ".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
				returnStatConsulta.delete();
			}
			// This write is not itself guarded, so an IOException here leaves the method, which is
			// why it declares IOException.
			FileWriter writer = new FileWriter(returnStatConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlStatConsulta);
			saida.close();
			writer.close();


			Log.GeraLog("Erro##" + e.toString());
			return "Error";

		}

		// Returns the serialized response stored in the shared static field.
		return StatusNfe;
	}
}
