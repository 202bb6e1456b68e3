/*
 * Queries the status of a CT-e key at a web service chosen from the key's first two characters and
 * the environment type, and returns the response XML as a string. Setter methods on an instance
 * store every input in static fields, which the static ConsultaSituacaoCTe then reads, so all
 * instances share one configuration and the setters must run before the query. The query loads a
 * PKCS#12 client certificate, registers a client-certificate socket factory for https, builds a
 * consSitCTe request and sends it through a generated stub. On handled failures it writes a
 * retStatus XML with cStat 999 to the return folder under the key's name, logs the message and
 * returns "Error".
 */
package syraFen;

import br.inf.portalfiscal.www.cte.wsdl.cteconsulta.CteConsultaStub;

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

public class ValidaChaveCTe {

	/**
	 * Default port for the https protocol that ConsultaSituacaoCTe registers.
	 */
	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente = null;
	private static String chaveDaCTe = null;
	/**
	 * Holds the last response text; being static, it is shared by every caller.
	 */
	private static String StatusCte = null;
	private static String caminhoDoCertificadoDoCliente = null;
	/**
	 * Two-character code that setChaveCTE cuts from the key; it selects the endpoint and goes into
	 * the request header as cUF.
	 */
	private static String cCodUF = null;
	private static String cPastaConfig = null;

	static PrintArqValida Log = new PrintArqValida();
	
	private static String UsaProxy      = null;
	private static String ServerProxy   = null;
	private static String PortaProxy    = null;
	private static String UserProxy     = null;
	private static String SenhaProxy    = null;

	private static String cPastaGravaLog = null;

	        
	/**
	 * Environment type: 1 selects the first URL in each code branch and any other value selects
	 * the second; the value is also sent as tpAmb.
	 */
	private static int TpAmbienteNF;



	/**
	 * These values are passed unchanged to SocketFactoryDinamico.setDadosProxy during the query.
	 */
	public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
		ValidaChaveCTe.UsaProxy = UtilizaProxy;
		ValidaChaveCTe.ServerProxy = Server;
		ValidaChaveCTe.PortaProxy = Porta;
		ValidaChaveCTe.UserProxy = User;
		ValidaChaveCTe.SenhaProxy = Senha;
	}

	public void setSenhaCertificado(String senha) {
		ValidaChaveCTe.senhaDoCertificadoDoCliente = senha;
	}

	
	/**
	 * The key must be non-null and at least two characters long, or substring throws here. For
	 * example, a key starting with 35 sets cCodUF to "35".
	 */
	public void setChaveCTE(String chave) {
		ValidaChaveCTe.chaveDaCTe = chave;
		ValidaChaveCTe.cCodUF = chave.substring(0, 2);
	}
	
	public void setCaminhoCertificado(String caminho) {
		ValidaChaveCTe.caminhoDoCertificadoDoCliente = caminho;
	}
	
	public void setSerieCTE(String serie) {
	}
	
	public void setTpAmbiente(Integer tipo) {
		TpAmbienteNF = tipo;

	}	
	/**
	 * Folder holding the NFeCacertsAll file that is handed to the socket factory.
	 */
	public void setPastaConfig(String pasta) {
		cPastaConfig = pasta;
	}


	/**
	 * Folder where the error XML files, named after the key, are written.
	 */
	public void setPastaReturn(String pasta) {
		cPastaGravaLog = pasta;
	}
	
	
	public static void main(String[] args) {
	}


	/**
	 * args is not read; all input comes from the static fields set beforehand.
	 */
	public static String ConsultaSituacaoCTe(String[] args) throws java.io.IOException {
		URL url;
		try {
			String codigoDoEstado = cCodUF;
			String urlAdders = null;

			// Every if is tested in turn, so a later matching branch would overwrite an earlier
			// URL; a code not listed leaves urlAdders null.
			if (codigoDoEstado.equals("31")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://cte.fazenda.mg.gov.br/cte/services/CteConsulta";
				} else {
					urlAdders = "https://hcte.fazenda.mg.gov.br/cte/services/CteConsulta?wsdl";
				}
			}

			if (codigoDoEstado.equals("35")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx";
				} else {
					urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx";
				}
			}
			
			
			if (codigoDoEstado.equals("43")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://cte.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";
				} else {
					urlAdders = "https://cte-homologacao.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";
				}
			}

			if (codigoDoEstado.equals("50")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://producao.cte.ms.gov.br/ws/CteConsulta";
				} else {
					urlAdders = "https://homologacao.cte.ms.gov.br/ws/CteConsulta";
				}
			}

			if (codigoDoEstado.equals("51")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://cte.sefaz.mt.gov.br/ctews/services/CteConsulta";
				} else {
					urlAdders = "https://homologacao.sefaz.mt.gov.br/ctews/services/CteConsulta";
				}
			}

			if (codigoDoEstado.equals("41")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://cte.fazenda.pr.gov.br/cte/CteConsulta?wsdl";
				} else {
					urlAdders = "https://homologacao.cte.fazenda.pr.gov.br/cte/CteConsulta?wsdl";
				}
			}

			// These three codes use the same host as code 35.
			if (codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")) {
				if (TpAmbienteNF == 1) {
					urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteConsulta.asmx";
				} else {
					urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx";
				}
			}

			// These codes share the URLs of code 43.
			if (codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || codigoDoEstado.equals("29")
					|| codigoDoEstado.equals("23") || codigoDoEstado.equals("32") || codigoDoEstado.equals("52")
					|| codigoDoEstado.equals("21") || codigoDoEstado.equals("25") || codigoDoEstado.equals("22")
					|| codigoDoEstado.equals("33") || codigoDoEstado.equals("24") || codigoDoEstado.equals("11")
					|| codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17")
					|| codigoDoEstado.equals("12") || codigoDoEstado.equals("53")) {

				if (TpAmbienteNF == 1) {
					urlAdders = "https://cte.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";
				} else {
					urlAdders = "https://cte-homologacao.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";
				}
			}

			// A null urlAdders makes this throw MalformedURLException, which the outer catch turns
			// into the error file and "Error".
			url = new URL(urlAdders);

			// Arquivo cacerts localizado na pasta de configuração.

			String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/" + "NFeCacertsAll"; 
			// Carrega o certificado digital do cliente.
			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks = KeyStore.getInstance("pkcs12");

			// Only IOException, which a wrong password or an unreadable file produces, is handled
			// here; a null password throws NullPointerException, and the outer catch handles that
			// instead.
			try {
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} catch (IOException e) {
				StringBuilder xmlStatConsulta = new StringBuilder();

				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
				xmlStatConsulta.append("<RetornoStatus>");
				xmlStatConsulta.append("<ChaveDoc>").append(chaveDaCTe).append("</ChaveDoc>");
				xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
				xmlStatConsulta.append("<xMotivo>").append("Senha do Certificado Digital esta incorreta ou Certificado inválido").append("</xMotivo>");
				xmlStatConsulta.append("</RetornoStatus>");

				xmlStatConsulta.append("</retStatus>");

			    // Any older file for the same key is deleted before the new one is written.
			    File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaCTe + ".xml");
			    if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
			      returnStatConsulta.delete();
			    }	    	

		    	FileWriter writer = new FileWriter(returnStatConsulta);
		        PrintWriter saida = new PrintWriter(writer);
		        saida.print(xmlStatConsulta);
		        saida.close();
		        writer.close();

				Log.GeraLog("Erro##"+ "Senha do Certificado Digital esta incorreta ou Certificado inválido");

				return "Error";
			}

			// Picks the first alias that holds a key. If none does, alias ends as the last alias
			// listed, or stays empty when the store has no entries.
			String alias = "";
			for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}

			final X509Certificate certificate = ((X509Certificate) ks.getCertificate(alias));
			// Reads the key with the same password used to open the store.
			final PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

			// Inicia a integração com o WS do FISCO.
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);

			// Only expiry is caught here; a certificate that is not yet valid throws
			// CertificateNotYetValidException, which reaches the outer catch.
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				StringBuilder xmlStatConsulta = new StringBuilder();

				xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
				xmlStatConsulta.append("<RetornoStatus>");
				xmlStatConsulta.append("<ChaveDoc>").append(chaveDaCTe).append("</ChaveDoc>");
				xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
				xmlStatConsulta.append("<xMotivo>").append("Certificado expirado").append("</xMotivo>");
				xmlStatConsulta.append("</RetornoStatus>");

				xmlStatConsulta.append("</retStatus>");

			    File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaCTe + ".xml");
			    if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
			      returnStatConsulta.delete();
			    }	    	

		    	FileWriter writer = new FileWriter(returnStatConsulta);
		        PrintWriter saida = new PrintWriter(writer);
		        saida.print(xmlStatConsulta);
		        saida.close();
		        writer.close();

				// No return follows, so after the expiry file is written the query still goes on
				// to the service.
				Log.GeraLog("Erro## Certificado Expirado!");

			}

			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);

			// Registering replaces the https handler that commons-httpclient uses across the JVM,
			// so the client certificate and proxy settings apply to later https connections made
			// through that library. This must happen before the stub sends.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);

			// tpAmb repeats the environment type, and versao 3.00 matches the header's
			// versaoDados.
			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consSitCTe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xml.append("<tpAmb>").append(TpAmbienteNF).append("</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			xml.append("<chCTe>").append(chaveDaCTe).append("</chCTe>");

			xml.append("</consSitCTe>");

			// Parses the text into an Axiom element so it can be attached as the extra element of
			// the message body.
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());

			CteConsultaStub.CteDadosMsg dadosMsg = new CteConsultaStub.CteDadosMsg();
			dadosMsg.setExtraElement(ome);

			CteConsultaStub.CteCabecMsg cteCabecMsg = new CteConsultaStub.CteCabecMsg();
			cteCabecMsg.setCUF(codigoDoEstado);
			cteCabecMsg.setVersaoDados("3.00");

			CteConsultaStub.CteCabecMsgE cteCabecMsgE = new CteConsultaStub.CteCabecMsgE();
			cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

			CteConsultaStub stub = new CteConsultaStub(url.toString());

			CteConsultaStub.CteConsultaCTResult result = stub.cteConsultaCT(dadosMsg, cteCabecMsgE);
			// The whole response element is serialized to text; it is not parsed or checked for a
			// status code here.
			StatusCte = result.getExtraElement().toString();

		} catch (Exception e) {
			StringBuilder xmlStatConsulta = new StringBuilder();

			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDaCTe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			// Escaping & before < keeps the new entities intact: a<b&c becomes a&lt;b&amp;c, while
			// the reverse order would give a&amp;lt;b&amp;c.
			xmlStatConsulta.append("<xMotivo>").append(e.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");

			xmlStatConsulta.append("</retStatus>");

		    File returnStatConsulta = new File(cPastaGravaLog + "/" + chaveDaCTe + ".xml");
		    if (returnStatConsulta.exists() && returnStatConsulta.isFile()) {
		      returnStatConsulta.delete();
		    }	    	

	    	FileWriter writer = new FileWriter(returnStatConsulta);
	        PrintWriter saida = new PrintWriter(writer);
	        saida.print(xmlStatConsulta);
	        saida.close();
	        writer.close();


			Log.GeraLog("Erro##" + e.toString());
			return "Error";
		}

		// Reached on success, and also after the expiry branch when the service call succeeds.
		return StatusCte;
	}

}
