/*
 * Asks an NF-e 4.00 status web service whether it is up, and returns the raw reply XML or "Error".
 * The setters fill static fields that every instance shares, and ConsultaSituacao reads them, so
 * the key, certificate path and password, emission type, environment, config folder and return
 * folder must all be set before it runs. The call picks an endpoint from the emission type and the
 * key's first two characters, then loads the PKCS#12 certificate and registers an https protocol
 * that presents it. It then sends a consStatServ request through the generated stub. Any failure
 * instead writes a retStatus XML with cStat 999 to the return folder and logs it.
 */
package syraFen;

import br.inf.portalfiscal.www.nfe_400.wsdl.NFeStatusServico4.NFeStatusServico4Stub;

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

public class StatusServNFeValida4 {

	/**
	 * Port passed with the custom socket factory when the "https" protocol is registered.
	 */
	private static final int SSL_PORT = 443;
	/**
	 * All state is static, so two callers setting different values overwrite each other's
	 * settings.
	 */
	private static String senhaDoCertificadoDoCliente;
	private static String chaveDaNFe;

	/**
	 * Holds the serialized reply of the latest successful call; ConsultaSituacao returns it.
	 */
	private static String StatusServ;

	private static String caminhoDoCertificadoDoCliente;

	/**
	 * Set only by setChaveNFE from the key's first two characters; used to pick the URL and sent
	 * as cUF.
	 */
	private static String cCodUF;
	static private String cPastaConfig;

	private static String SerieDaNFe;
	/**
	 * Parsed from SerieDaNFe in setSerieNFE.
	 */
	private static int intSerieNFe;
	private static int TpEmisNF;
	private static int TpAmbienteNF;

	static PrintArqValida Log = new PrintArqValida();
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;
	/**
	 * Folder where ConsultaSituacao writes the error reply file named after the key.
	 */
	private static String cPastaGravaLog = null;

	/**
	 * Values are handed unchanged to SocketFactoryDinamico on every later ConsultaSituacao call.
	 */
	public void setDadosProxy(final String UtilizaProxy,final String Server,final String Porta,final String User,final String Senha){
		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy =  User;
		SenhaProxy = Senha;
	}

	public void setSenhaCertificado(final String senha) {
		senhaDoCertificadoDoCliente = senha;
	}

	/**
	 * The key needs at least two characters, or substring throws; a key starting "35" gives cCodUF
	 * "35", which selects the matching endpoint below.
	 */
	public void setChaveNFE(final String chave) {
		chaveDaNFe = chave;
		cCodUF = chave.substring(0,2);
	}

	public void setCaminhoCertificado(final String caminho) {
		caminhoDoCertificadoDoCliente = caminho;
	}
	/**
	 * A non-numeric series makes parseInt throw here; "001" gives 1.
	 */
	public void setSerieNFE(final String serie) {
		SerieDaNFe = serie;
		intSerieNFe = Integer.parseInt(SerieDaNFe);
	}
	/**
	 * The Integer is unboxed on assignment, so null throws NullPointerException.
	 */
	public void setTpEmissao(final Integer tipo) {
		TpEmisNF = tipo;

	}
	public void setTpAmbiente(final Integer tipo) {
		TpAmbienteNF = tipo;
	}

	public void setPastaConfig(final String pasta) {
		cPastaConfig = pasta;
	}

	public void setPastaReturn(final String pasta) {
		cPastaGravaLog = pasta;
	}

	public static void main(final String[] args) {
	}

	/**
	 * args is not read; all input comes from the static fields. Returns the reply XML on success
	 * and "Error" after writing an error file.
	 */
	public static String ConsultaSituacao(final String[] args) throws IOException {
		try  {
			// If setChaveNFE was never called this is null, and the equals calls below throw into
			// the outer catch.
			String codigoDoEstado = cCodUF;
			String urlAdders = null;
			// Emission types 6 and 7 ignore the two-digit code and use fixed endpoint pairs; in
			// every branch TpAmbienteNF 1 picks the first URL and any other value the second.
			if (TpEmisNF == 6 || TpEmisNF ==7){
				if (TpEmisNF == 6)
					if (TpAmbienteNF == 1) urlAdders = "https://www.svc.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
					else urlAdders = "https://hom.svc.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
				else
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
					else urlAdders = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
			} else {
				// These are independent ifs rather than else-if, but the codes tested are all
				// distinct, so at most one assigns; a code matched by none leaves urlAdders null
				// and new URL then throws into the outer catch.
				if (codigoDoEstado.equals("13"))
					if (TpAmbienteNF == 1)	urlAdders = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
					else urlAdders = "https://homnfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
				if (codigoDoEstado.equals("29"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
					else urlAdders = "https://hnfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
				if (codigoDoEstado.equals("23"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?wsdl";
					else urlAdders = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?WSDL";
				if (codigoDoEstado.equals("52"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
					else urlAdders = "https://homolog.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
				if (codigoDoEstado.equals("31"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
					else urlAdders = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
				if (codigoDoEstado.equals("50"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.fazenda.ms.gov.br/ws/NFeStatusServico4";
					else urlAdders = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeStatusServico4";
				if (codigoDoEstado.equals("51"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
					else urlAdders = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
				if (codigoDoEstado.equals("26"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
					else urlAdders = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
				if (codigoDoEstado.equals("41"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
					else urlAdders = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
				if (codigoDoEstado.equals("43"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
					else urlAdders = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
				if (codigoDoEstado.equals("35"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";
					else urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";

				// Two codes share one endpoint pair.
				if (codigoDoEstado.equals("21")|| codigoDoEstado.equals("15"))
					if (TpAmbienteNF == 1) urlAdders = "https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
					else  urlAdders = "https://hom.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";

				// These codes share the same endpoint pair that emission type 7 uses.
				if (codigoDoEstado.equals("32")||codigoDoEstado.equals("12")||codigoDoEstado.equals("27")
						||codigoDoEstado.equals("16")||codigoDoEstado.equals("53")||codigoDoEstado.equals("25")
						||codigoDoEstado.equals("33")||codigoDoEstado.equals("11")||codigoDoEstado.equals("14")
						||codigoDoEstado.equals("42")||codigoDoEstado.equals("28")||codigoDoEstado.equals("17")
						||codigoDoEstado.equals("24")||codigoDoEstado.equals("22"))
					if (TpAmbienteNF == 1) urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
					else urlAdders = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
			}
			final URL url = new URL(urlAdders);
			// Trust store file read by the socket factory, built from the config folder.
			final String arquivoCacertsGeradoParaCadaEstado = cPastaConfig+"/"+"NFeCacertsAll";

			// Definimos qual certificado será utilizado na conexão
			// Carregar o certificado do cliente
			final InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			// The client certificate file must be PKCS#12.
			final KeyStore ks = KeyStore.getInstance("pkcs12");
			String alias = "";
			try {
				// A wrong password or unreadable file surfaces here as IOException and gets its
				// own message; other load failures reach the outer catch.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			}
			catch (final IOException e) {
				StringBuilder xmlStatConsulta = new StringBuilder();
				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
				.append("<RetornoStatus>")
				.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>")
				.append("<cStat>").append("999").append("</cStat>")
				.append("<xMotivo>").append("Senha do Certificado Digital esta incorreta ou Certificado inv\u00E1lido").append("</xMotivo>").append("</RetornoStatus>");
				xmlStatConsulta.append("</retStatus>");
				// The reply file is <return folder>/<key>.xml; any existing file with that name is
				// deleted before being rewritten.
				File returnStatConsulta = new File(cPastaGravaLog+"/"+chaveDaNFe+".xml");
				if (returnStatConsulta.exists() && returnStatConsulta.isFile())
					returnStatConsulta.delete();

				FileWriter     writer = new FileWriter(returnStatConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlStatConsulta);
				saida.close();
				writer.close();
				Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");

				return "Error";
			}
			// Obtem certificado do cliente para ser usado na autenticação
			final Enumeration<String> aliasesEnum = ks.aliases();
			// Stops at the first alias holding a key. With no key entry, alias ends as the last
			// alias, or stays "" for an empty store. getCertificate may then return null, and
			// checkValidity below throws into the outer catch.
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}
			final X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			// The private key is read with the same password as the store.
			final PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());        
			try{
				// Only expiry is caught here; a certificate not yet valid throws
				// CertificateNotYetValidException, which the outer catch reports with its own
				// text.
				certificate.checkValidity(); 
			} catch(final CertificateExpiredException e){
				StringBuilder xmlStatConsulta = new StringBuilder();
				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
				.append("<RetornoStatus>")
				.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>")
				.append("<cStat>").append("999").append("</cStat>")
				.append("<xMotivo>").append("Certificado Expirado!").append("</xMotivo>").append("</RetornoStatus>");
				xmlStatConsulta.append("</retStatus>");
				File returnStatConsulta = new File(cPastaGravaLog+"/"+chaveDaNFe+".xml");
				if (returnStatConsulta.exists() && returnStatConsulta.isFile())
					returnStatConsulta.delete();

				FileWriter     writer = new FileWriter(returnStatConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlStatConsulta);
				saida.close();
				writer.close();
				Log.GeraLog("Erro## Certificado Expirado!");
				return "Error";
			}
			// Definimos o SSL Factory Dinâmico informando o certificado a ser
			// utilizado na conexão
			final SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			socketFactoryDinamico.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);
			// Configuramos o protocolo de conexão, informando nossa classe
			// customizada
			final Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// Registration is global to commons-httpclient in this JVM, so every later https
			// connection made through it uses this certificate until another call re-registers. It
			// must happen before the stub call.
			Protocol.registerProtocol("https", protocol);

			// Corpo da Mensagem
			StringBuilder xml = new StringBuilder();
			// The request carries the environment and the two-digit code from the key.
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
			.append("<tpAmb>").append(TpAmbienteNF).append("</tpAmb>")
			.append("<cUF>").append(codigoDoEstado).append("</cUF>")
			.append("<xServ>STATUS</xServ>")
			.append("</consStatServ>");

			// The request string is parsed into an AXIOM element so it can be attached as the
			// message body.
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());

			NFeStatusServico4Stub.NfeDadosMsg  dadosMsg = new NFeStatusServico4Stub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);
			// The stub is bound to the endpoint chosen above.
			NFeStatusServico4Stub stub = new NFeStatusServico4Stub(url.toString());

			NFeStatusServico4Stub.NfeResultMsg result = stub.nfeStatusServicoNF(dadosMsg);

			// toString serializes the reply element back to XML text.
			StatusServ = result.getExtraElement().toString();

		}
		catch (final Exception e) {
			// Catches anything thrown above, including stub, URL and keystore errors, and turns it
			// into a cStat 999 reply.
			StringBuilder xmlStatConsulta = new StringBuilder();
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
			.append("<RetornoStatus>")
			.append("<ChaveDoc>").append(chaveDaNFe).append("</ChaveDoc>")
			.append("<cStat>").append("999").append("</cStat>")
			.append("<xMotivo>").append(replacingAllAccents(e.toString()).replace("&", "&amp;").replace("<", "&lt;")).append("</xMotivo>").append("</RetornoStatus>");
			xmlStatConsulta.append("</retStatus>");
			File returnStatConsulta = new File(cPastaGravaLog+"/"+chaveDaNFe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile())
				returnStatConsulta.delete();

			FileWriter     writer = new FileWriter(returnStatConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlStatConsulta);
			saida.close();
			writer.close();
			// The log gets the raw exception text, without the accent removal or escaping used in
			// the file.
			Log.GeraLog("Erro##"+e.toString());

			return "Error";
		}
		// Reached only on success, after StatusServ was assigned in the try.
		return StatusServ;
	}
	 /**
	  * Replaces accented Latin letters (acute, grave, tilde, diaeresis, circumflex, cedilla) with
	  * their plain letter, keeping case, and leaves other characters unchanged; "Situação" becomes
	  * "Situacao". replaceAll treats each pattern as a regex, but each is a single character with
	  * no special meaning, so it matches literally.
	  */
	 public static  String replacingAllAccents(String textReturn) {
			textReturn = textReturn.replaceAll("á","a");
			textReturn = textReturn.replaceAll("é","e");
			textReturn = textReturn.replaceAll("í","i");
			textReturn = textReturn.replaceAll("ó","o");
			textReturn = textReturn.replaceAll("ú","u");
			textReturn = textReturn.replaceAll("ý","y");

			textReturn = textReturn.replaceAll("ç","c");

			textReturn = textReturn.replaceAll("Á","A");
			textReturn = textReturn.replaceAll("É","E");
			textReturn = textReturn.replaceAll("Í","I");
			textReturn = textReturn.replaceAll("Ó","O");
			textReturn = textReturn.replaceAll("Ú","U");
			textReturn = textReturn.replaceAll("Ý","Y");

			textReturn = textReturn.replaceAll("Ç","C");

			textReturn = textReturn.replaceAll("à","a");
			textReturn = textReturn.replaceAll("è","e");
			textReturn = textReturn.replaceAll("ì","i");
			textReturn = textReturn.replaceAll("ò","o");
			textReturn = textReturn.replaceAll("ù","u");

			textReturn = textReturn.replaceAll("À","A");
			textReturn = textReturn.replaceAll("È","E");
			textReturn = textReturn.replaceAll("Ì","I");
			textReturn = textReturn.replaceAll("Ò","O");
			textReturn = textReturn.replaceAll("Ù","U");

			textReturn = textReturn.replaceAll("ã","a");
			textReturn = textReturn.replaceAll("õ","o");
			textReturn = textReturn.replaceAll("ñ","n");

			textReturn = textReturn.replaceAll("ä","a");
			textReturn = textReturn.replaceAll("ë","e");
			textReturn = textReturn.replaceAll("ï","i");
			textReturn = textReturn.replaceAll("ö","o");
			textReturn = textReturn.replaceAll("ü","u");
			textReturn = textReturn.replaceAll("ÿ","y");

			textReturn = textReturn.replaceAll("Ä","A");
			textReturn = textReturn.replaceAll("Ë","E");
			textReturn = textReturn.replaceAll("Ï","I");
			textReturn = textReturn.replaceAll("Ö","O");
			textReturn = textReturn.replaceAll("Ü","U");

			textReturn = textReturn.replaceAll("Ã","A");
			textReturn = textReturn.replaceAll("Õ","O");
			textReturn = textReturn.replaceAll("Ñ","N");

			textReturn = textReturn.replaceAll("â","a");
			textReturn = textReturn.replaceAll("ê","e");
			textReturn = textReturn.replaceAll("î","i");
			textReturn = textReturn.replaceAll("ô","o");
			textReturn = textReturn.replaceAll("û","u");

			textReturn = textReturn.replaceAll("Â","A");
			textReturn = textReturn.replaceAll("Ê","E");
			textReturn = textReturn.replaceAll("Î","I");
			textReturn = textReturn.replaceAll("Ô","O");
			textReturn = textReturn.replaceAll("Û","U");
			return textReturn;
		}
}
