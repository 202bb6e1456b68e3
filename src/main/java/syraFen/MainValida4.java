/*
 * Runs as a command-line job for one fiscal document key. It asks a tax web service for its status
 * and, only when that status reads 107, asks for the document's own situation; the outcome is a
 * small retStatus XML file named after the key in the return folder. main reads positional
 * arguments, pulls Base64-encoded settings from a parameter XML through readXmlParam, decodes them
 * in descriptoGrafaArquivo, sets or clears the HTTPS proxy system properties, then takes an NFe or
 * a CTe path chosen by the type argument. Every method shares the class's static fields, and the
 * parsing helpers read chaveDanfe and cPastaReturn to name the output file. Those helpers write
 * that file themselves: the status readers only when parsing fails, the other readers on success
 * as well.
 */
package syraFen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import biz.source_code.base64Coder.Base64Coder;

/**
 * All state lives in static fields, so one run handles one key, and the later helpers rely on main
 * having set the fields in its fixed order.
 */
public class MainValida4 {

	/**
	 * Shared logger: main opens it with IniciaLOG once the settings are decoded and calls
	 * FinalizaLOG on each of its return paths; the helpers append lines with GeraLog.
	 */
	static PrintArqValida Log = new PrintArqValida();
	
	
	/**
	 * Plain-text settings built by descriptoGrafaArquivo from the matching Cripto fields, with
	 * control characters and literal &#0; sequences removed.
	 */
	static String DeCriptohost=null;
	static String DeCriptouser=null;
	static String DeCriptopassword=null;
	static String DeCriptocPastaSalvaXml=null;
	static String DeCriptoTipoCertif=null;
	static String DeCriptoSenhaCertif=null;
	static String DeCriptoCaminhoCert=null;
	static String DeCriptocPastaErro=null;
	static String DeCriptocPastaConf=null;
	static String DeCriptocEpCodigo=null;
	static String DeCriptocEstabCodigo=null;
	static String DeCriptocIdFeder=null;
	static String DeCriptoTipoMail=null;
	static String DeCriptoUsaProxy=null;
	static String DeCriptoServerProxy=null;
	static String DeCriptoPortaProxy=null;
	static String DeCriptoUserProxy=null;
	static String DeCriptoSenhaProxy=null;
	
	/**
	 * Raw Base64 settings as read from the parameter file; each one that descriptoGrafaArquivo
	 * decodes must be non-null by then, because it calls toString on it.
	 */
	static String Criptohost=null;
	static String Criptouser=null;
	static String Criptopassword=null;
	static String CriptocPastaSalvaXml=null;
	static String CriptoTipoCertif=null;
	static String CriptoSenhaCertif=null;
	static String CriptoCaminhoCert=null;
	static String CriptocPastaErro=null;
	static String CriptocPastaConf=null;
	static String CriptocEpCodigo=null;
	static String CriptocEstabCodigo=null;
	static String CriptocIdFeder=null;
	static String CriptoTipoMail=null;
	static String CriptoUsaProxy=null;
	static String CriptoServerProxy=null;
	static String CriptoPortaProxy=null;
	static String CriptoUserProxy=null;
	static String CriptoSenhaProxy=null;
	
	/**
	 * Positional command-line values; chaveDanfe also names the output file, and its first two
	 * characters pick the unavailability message.
	 */
	static String cTipoArq = null;
	static String serieDanfe = null;
	static String chaveDanfe = null;
	
	/**
	 * Working copies of the decoded settings that main hands to the query classes.
	 */
	static String SenhaCertif = null;
	static String CaminhoCert = null;
	static String NomeArq = null;
	static String cUFExtenso = null;
	static File XmlParam = null;	
	static String cPastaConf = null;
	
	/**
	 * StatusServico holds the cStat of the status query, SitNfe or SitCte the cStat of the
	 * document query, and contRetorno the raw reply of whichever query ran last.
	 */
	static String SitNfe = null;
	static String StatusServico = null;
	static String SitCte = null;
	static String contRetorno = null;
	
	/**
	 * Folder that receives the <key>.xml result file; each writing helper builds its path from
	 * this and chaveDanfe.
	 */
	static String cPastaReturn = null;
	/**
	 * Parsed from argument index 5; stays null when fewer than six arguments are given.
	 */
	static Integer TipoEmissao = null;	
	
	static String TipoEmail = null;	
	
	/**
	 * UsaProxy equal to "S" turns the https.proxy* system properties on; any other value clears
	 * them.
	 */
	static String UsaProxy = null;
	static String ServerProxy = null;
	static String PortaProxy = null;
	static String UserProxy = null;
	static String SenhaProxy = null;
	
	/**
	 * Parsed from argument index 6 and passed as the environment to each query class.
	 */
	static Integer iAmbiente = null;
	
	/**
	 * Fixed sequence: parse the arguments, read and decode the settings, open the log, configure
	 * the proxy, then run the NFe or CTe path. An "Error" reply from either status query ends the
	 * run early after the log is closed. Exceptions from integer parsing or from the query classes
	 * propagate out of main, since it declares throws Exception.
	 */
	public static void main(String[] args) throws Exception {
		
		// Arguments are positional: 0 document type, 1 series, 2 key, 3 parameter file path, 4
		// return folder, 5 emission type, 6 environment. Missing trailing arguments leave their
		// fields null and extra ones are ignored; a non-numeric value at 5 or 6 makes
		// Integer.parseInt throw NumberFormatException.
		for (int i = 0; i < args.length; i++) {				
			if (i == 0)
				cTipoArq = args[i];
			if (i == 1)
				serieDanfe = args[i];
			if (i == 2)
				chaveDanfe = args[i];
			if (i == 3)
				XmlParam = new File(args[i]);	
			if (i == 4)
				cPastaReturn = args[i];
			if (i == 5)
				TipoEmissao = Integer.parseInt(args[i]);
			if (i == 6)
				iAmbiente = Integer.parseInt(args[i]);						
		}  		
		
		// Each call parses the parameter file again and maps an index to a param_N tag; for
		// example index 1 reads param_6 and index 4 reads param_3.
		Criptohost = readXmlParam(XmlParam,1);
		Criptouser = readXmlParam(XmlParam,2);
		Criptopassword = readXmlParam(XmlParam,3);
		
		CriptocPastaSalvaXml = readXmlParam(XmlParam,4);
		
		CriptoTipoCertif = readXmlParam(XmlParam,5);
		
		CriptoSenhaCertif = readXmlParam(XmlParam,6);
		CriptoCaminhoCert = readXmlParam(XmlParam,7);
		

		CriptocPastaErro = readXmlParam(XmlParam,8);
		
		CriptocPastaConf = readXmlParam(XmlParam,9);
		
		CriptocEpCodigo = readXmlParam(XmlParam,10);
		
		CriptocEstabCodigo = readXmlParam(XmlParam,11);
		
		CriptocIdFeder = readXmlParam(XmlParam,13);
		
		CriptoTipoMail = readXmlParam(XmlParam,14);
		
		CriptoUsaProxy = readXmlParam(XmlParam,15);
		CriptoServerProxy = readXmlParam(XmlParam,16);
		CriptoPortaProxy = readXmlParam(XmlParam,17);
		CriptoUserProxy = readXmlParam(XmlParam,18);
		CriptoSenhaProxy = readXmlParam(XmlParam,19);
		
		// Must run after all the reads above: it decodes every Cripto field except CriptocIdFeder,
		// and it throws NullPointerException on any of them that is null.
		descriptoGrafaArquivo(null);		
		
		// Only these decoded values are used further on; the rest stay in their DeCripto fields.
		SenhaCertif = DeCriptoSenhaCertif;
		CaminhoCert = DeCriptoCaminhoCert;
		cPastaConf = DeCriptocPastaConf;	
		TipoEmail = DeCriptoTipoMail;		
		UsaProxy = DeCriptoUsaProxy;
		ServerProxy = DeCriptoServerProxy;
		PortaProxy = DeCriptoPortaProxy;
		UserProxy = DeCriptoUserProxy;
		SenhaProxy = DeCriptoSenhaProxy;

		// The log is opened here, after the settings are read, so a getTagValue failure during
		// those reads calls Log.GeraLog before this point.
		Log.IniciaLOG(cPastaReturn,chaveDanfe);				
		
		// System properties are JVM-wide, so they apply to HTTPS connections made later in this
		// run that look up the standard https.proxyHost and https.proxyPort settings.
		if (UsaProxy.equals("S")){
			System.setProperty("https.proxyHost", ServerProxy);
			System.setProperty("https.proxyPort", PortaProxy);
			System.setProperty("https.proxyUser", UserProxy);
			System.setProperty("https.proxyPassword", SenhaProxy);
		}
		else{
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("https.proxyUser");
			System.clearProperty("https.proxyPassword");
		}		
						
		// The NFe path runs only when a key is present and the type is exactly "Nfe"
		// (case-sensitive); any other type, such as "nfe" or "Cte", takes the CTe path below.
		if( null != chaveDanfe && "Nfe".equals(cTipoArq)){
			// The first two characters of the key are kept so the right message can be chosen if
			// the service turns out to be unavailable.
			cUFExtenso  = chaveDanfe.substring(0,2);
			StatusServNFeValida4 ConsultaStatus = new StatusServNFeValida4();
			ConsultaStatus.setChaveNFE(chaveDanfe);							
			ConsultaStatus.setSenhaCertificado(SenhaCertif);
			ConsultaStatus.setCaminhoCertificado(CaminhoCert);
			ConsultaStatus.setSerieNFE(serieDanfe);
			ConsultaStatus.setTpEmissao(TipoEmissao);
			ConsultaStatus.setPastaConfig(cPastaConf);		
			ConsultaStatus.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);
			ConsultaStatus.setPastaReturn(cPastaReturn);
			ConsultaStatus.setTpAmbiente(iAmbiente);
			// ConsultaSituacao is called on the class once the instance above is filled in; its
			// reply is compared with "Error" and otherwise parsed as XML.
			contRetorno = StatusServNFeValida4.ConsultaSituacao(null);				
			// An "Error" reply ends the run after the log is closed, and no result file is written
			// here.
			if("Error".equals(contRetorno)){
				Log.FinalizaLOG("");				
				return ;
			}
			// Yields the cStat of the last retConsStatServ element, or null when the reply has
			// none or fails to parse; in the failure case a 999 file has already been written.
			StatusServico = readXmlFromStringStatus(contRetorno);		
			// Three outcomes from cStat: "107" goes on to the document query; 200 or more writes
			// the service's own xMotivo to the result file; any other number, for example "108",
			// writes a 999 file with a fixed unavailability text. A null status skips all three,
			// and a non-numeric one makes parseInt throw.
			if ("107".equals(StatusServico)){
				ValidaChaveNFe4 ConsultaNFe = new ValidaChaveNFe4();
				ConsultaNFe.setChaveNFE(chaveDanfe);
				ConsultaNFe.setSerieNFE(serieDanfe);
				ConsultaNFe.setTpEmissao(TipoEmissao);
				ConsultaNFe.setSenhaCertificado(SenhaCertif);
				ConsultaNFe.setCaminhoCertificado(CaminhoCert);
				ConsultaNFe.setPastaConfig(cPastaConf);
				ConsultaNFe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);							
				ConsultaNFe.setPastaReturn(cPastaReturn);
				ConsultaNFe.setTpAmbiente(iAmbiente);
				contRetorno = ValidaChaveNFe4.ConsultaSituacao(null);	
				// On a non-"Error" reply, readXmlFromString writes the result file and returns the
				// document's cStat; on "Error" no result file is written here.
				if (!"Error".equals(contRetorno)) SitNfe = readXmlFromString(contRetorno);				
			}else if (StatusServico != null){
				if ( Integer.parseInt(StatusServico) >=200) {
					// readXmlFromStringDesc writes the result file and returns the motive text,
					// which is then logged.
					Log.GeraLog(readXmlFromStringDesc(contRetorno));
				}
				else{	
					// The fallback file reports cStat 999 under version 4.00 with the key, so a
					// result file exists even though no document query ran.
					StringBuilder xmlStatConsulta = new StringBuilder();							
					xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					xmlStatConsulta.append("<retStatus versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
					xmlStatConsulta.append("<RetornoStatus>");
					xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
					xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
					xmlStatConsulta.append("<xMotivo>");		
					
							// The key prefix picks one message. The prefix lists do not overlap,
							// so at most one text is appended, and a prefix in none of them leaves
							// xMotivo empty; for example a key starting with "35" appends the SP
							// text and logs the same line.
							if(cUFExtenso.equals("13")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ AM");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ AM");
							}
							if(cUFExtenso.equals("29")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ BA");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ BA");
							}
							if(cUFExtenso.equals("23")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ CE");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ CE");
							}	
							if(cUFExtenso.equals("52")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ GO");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ GO");
							}
							if(cUFExtenso.equals("31")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ MG");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ MG");
							}
							if(cUFExtenso.equals("50")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ MS");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ MS");
							}
							if(cUFExtenso.equals("51")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ MT");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ MT");
							}
							if(cUFExtenso.equals("26")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ PE");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ PE");
							}
							if(cUFExtenso.equals("41")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ PR");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ PR");
							}
							if(cUFExtenso.equals("43")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ RS");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ RS");
							}
							if(cUFExtenso.equals("35")){	
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ SP");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ SP");
							}		
							if(cUFExtenso.equals("21") || cUFExtenso.equals("15") || cUFExtenso.equals("22")){
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");
							}						
							if(cUFExtenso.equals("32") || cUFExtenso.equals("12") || cUFExtenso.equals("27") || cUFExtenso.equals("16")
									|| cUFExtenso.equals("53") || cUFExtenso.equals("25") || cUFExtenso.equals("33") || cUFExtenso.equals("11")
									|| cUFExtenso.equals("14") || cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17") 
									|| cUFExtenso.equals("24")){				
								xmlStatConsulta.append("Servico NFE Indisponivel SEFAZ VIRTUAL RS (SVRS)");
								Log.GeraLog("Erro##Servico NFE Indisponivel SEFAZ VIRTUAL RS (SVRS)");
							}					
											
						
					xmlStatConsulta.append("</xMotivo>");
					xmlStatConsulta.append("</RetornoStatus>");
					xmlStatConsulta.append("</retStatus>");
					
					
					// The result file is <return folder>/<key>.xml; any earlier file for the same
					// key is deleted before the new one is written.
					File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
					if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
						  returnStatConsulta.delete(); 
					}	
					
					// Closing the PrintWriter flushes the XML and closes the FileWriter under it,
					// so the later writer.close() has no further effect.
					FileWriter writer = new FileWriter(returnStatConsulta);	
					PrintWriter saida = new PrintWriter (writer);				
					saida.print(xmlStatConsulta);		
					saida.close ();		
					writer.close();						
				}
			}
		}		
		else{
			// Mirrors the NFe path with the CTe query classes; unlike the NFe path, no emission
			// type is passed to them.
			cUFExtenso  = chaveDanfe.substring(0,2);
			StatusServCTeValida ConsultaStatusCTe = new StatusServCTeValida();
			ConsultaStatusCTe.setChaveCTE(chaveDanfe);							
			ConsultaStatusCTe.setSenhaCertificado(SenhaCertif);
			ConsultaStatusCTe.setCaminhoCertificado(CaminhoCert);
			ConsultaStatusCTe.setSerieCTE(serieDanfe);
			ConsultaStatusCTe.setPastaConfig(cPastaConf);
			ConsultaStatusCTe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);
			ConsultaStatusCTe.setPastaReturn(cPastaReturn);
			
			ConsultaStatusCTe.setTpAmbiente(iAmbiente);
				
			// Same contract as the NFe status query: "Error" ends the run, anything else is parsed
			// as XML.
			contRetorno = StatusServCTeValida.ConsultaSituacao(null);				
			if("Error".equals(contRetorno)){
				Log.FinalizaLOG("");				
				return ;
			}
			// Reads cStat from the last retConsStatServCte element; null when that element is
			// absent or the reply does not parse.
			StatusServico = readXmlFromStringStatusCte(contRetorno);	
			
			// Same three-way split as the NFe path: 107 runs the document query, 200 and above
			// logs the service's motive, and lower values write a 999 file.
			if ("107".equals(StatusServico)){
				ValidaChaveCTe ConsultaCTe = new ValidaChaveCTe();
				ConsultaCTe.setChaveCTE(chaveDanfe);
				ConsultaCTe.setSerieCTE(serieDanfe);				
				ConsultaCTe.setSenhaCertificado(SenhaCertif);
				ConsultaCTe.setCaminhoCertificado(CaminhoCert);				
				ConsultaCTe.setPastaConfig(cPastaConf);
				ConsultaCTe.setPastaReturn(cPastaReturn);
				ConsultaCTe.setTpAmbiente(iAmbiente);
				ConsultaCTe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);
				// readXmlFromStringCTe parses this reply, writes the result file and returns its
				// cStat.
				contRetorno = ValidaChaveCTe.ConsultaSituacaoCTe(null);	
				if (!"Error".equals(contRetorno)) SitCte = readXmlFromStringCTe(contRetorno);	
				
			}else if (StatusServico != null)
			{
				if ( Integer.parseInt(StatusServico) >=200) {
					Log.GeraLog(readXmlFromStringDescCTe(contRetorno));
				}
				else{					
					// Same fallback as the NFe branch but under version 2.00; the CTe prefix lists
					// differ from the NFe ones and also do not overlap, so at most one text is
					// appended.
					StringBuilder xmlStatConsulta = new StringBuilder();							
					xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
					xmlStatConsulta.append("<RetornoStatus>");
					xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
					xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
					xmlStatConsulta.append("<xMotivo>");		
					
							if(cUFExtenso.equals("31")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ MG");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ MG");
							}
							if(cUFExtenso.equals("35")){	
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ VIRTUAL SP (SVSP)");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ SP");
							}		
							if(cUFExtenso.equals("43")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ RS");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ RS");
							}
							if(cUFExtenso.equals("50")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ MS");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ MS");
							}
							if(cUFExtenso.equals("51")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ MT");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ MT");
							}
							if(cUFExtenso.equals("41")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ PR");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ PR");
							}
							if(cUFExtenso.equals("26") || cUFExtenso.equals("14") || cUFExtenso.equals("16")){
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ VIRTUAL SP (SVSP)");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ VIRTUAL SP (SVSP)");
							}						
							if(cUFExtenso.equals("27") || cUFExtenso.equals("13") || cUFExtenso.equals("29") || cUFExtenso.equals("23")
									|| cUFExtenso.equals("32") || cUFExtenso.equals("52") || cUFExtenso.equals("21") 
									|| cUFExtenso.equals("25") || cUFExtenso.equals("22") || cUFExtenso.equals("33") 
									|| cUFExtenso.equals("24") || cUFExtenso.equals("11") || cUFExtenso.equals("42") 
									|| cUFExtenso.equals("28") || cUFExtenso.equals("17") ){				
								xmlStatConsulta.append("Servico CTe Indisponivel SEFAZ VIRTUAL RS (SVRS)");
								Log.GeraLog("Erro##Servico CTe Indisponivel SEFAZ VIRTUAL RS (SVRS)");
							}					
											
						
					xmlStatConsulta.append("</xMotivo>");
					xmlStatConsulta.append("</RetornoStatus>");
					xmlStatConsulta.append("</retStatus>");
					
					
					File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
					if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
						  returnStatConsulta.delete(); 
					}	
					
					FileWriter writer = new FileWriter(returnStatConsulta);	
					PrintWriter saida = new PrintWriter (writer);				
					saida.print(xmlStatConsulta);		
					saida.close ();		
					writer.close();	
				}
			}
			
		}
		// Normal end of the run for both paths; the log is closed whether or not a result file was
		// written.
		Log.FinalizaLOG("");			

	}	
	
	
	/**
	 * Called when the NFe status is 200 or more. Takes xMotivo from the last retConsStatServ
	 * element, writes it without accents under cStat 999 to the result file, and returns it. If
	 * xMotivo is missing, cMotivoOFF stays null, replacingAllAccents throws NullPointerException,
	 * and the catch writes that exception text instead and returns null.
	 */
	private static String readXmlFromStringDesc(String contRetorno) throws ParserConfigurationException, SAXException, IOException{
		String cMotivoOFF = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);			
		// DOCTYPE declarations are refused, so a reply carrying one fails to parse and goes to the
		// catch block. This call sits outside the try, so a parser without the feature throws
		// ParserConfigurationException to main.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try{
			// Trimming first matters because the parser rejects any content, whitespace included,
			// before an XML declaration.
			org.w3c.dom.Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream( contRetorno.trim().getBytes("UTF8")));
			
			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
				Node nNode = nlConsulta.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;					
					// Each matching element overwrites the value, so with several retConsStatServ
					// elements the last one's xMotivo is kept.
					cMotivoOFF = getTagValue("xMotivo", eElement);
				}
			}
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(cMotivoOFF));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();			
			return cMotivoOFF;	
		}
		catch(Exception e){
			// Any exception from parsing, lookup or writing above ends up here, and its toString
			// text becomes xMotivo.
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();	
			Log.GeraLog(e.toString());
			Log.GeraLog("Função readXmlFromStringDesc");				
		}
		// Reached only through the catch, where cMotivoOFF holds whatever was set before the
		// failure, or null if parsing failed.
		return cMotivoOFF;		
	}
	
	/**
	 * Returns the cStat text of the last retConsStatServ element in the NFe status reply, or null
	 * when there is none. A parse failure writes a 999 file with the exception text, logs it with
	 * an Erro#### prefix and returns null; on success no file is written.
	 */
	private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		String cStatus = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);			
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		
		try{
		// Parsed from the trimmed reply as UTF-8 bytes, like readXmlFromStringDesc.
		org.w3c.dom.Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream( contRetorno.trim().getBytes("UTF8")));
		
		// getElementsByTagName matches the tag name as written, so even with namespace awareness
		// on, a prefixed element would not match this plain name.
		NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
			Node nNode = nlConsulta.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				cStatus = getTagValue("cStat", eElement);
				
			}
		}
		// Success returns directly without writing a file, leaving that to the later steps in
		// main.
		return cStatus;
		
		}catch(Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();			
			Log.GeraLog("Erro####" +e.toString());
		}
		
		return cStatus;
	}
	
	/**
	 * Parses the parameter file on each call and returns the text of one param_N element inside
	 * the first ttDadosXMLLoader element, with iTipo choosing N: 1→6, 2→7, 3→8, 4→3, 5→12, 6→11,
	 * 7→9, 8→4, 9→5, 10→1, 11→2, 12→10, and 13 to 19 map to the same number. An iTipo outside
	 * 1..19, a file without that element, or any exception yields null.
	 */
	public static String readXmlParam(File cArquivo,int iTipo) throws IOException{	
		try{
			if  (cArquivo.getName() != "null") {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// A missing or malformed file throws here and is caught below.
				Document doc = dBuilder.parse(cArquivo);
				// normalize merges adjacent text nodes, so getTagValue's first-child read sees the
				// whole value.
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;	
						// Every case returns, so when iTipo is in range the loop never goes past
						// the first element node.
						switch (iTipo) {
				            case 1: return getTagValue("param_6", eElement);				            
				            case 2: return getTagValue("param_7", eElement);
				            case 3: return getTagValue("param_8", eElement);
				            case 4: return getTagValue("param_3", eElement);
				            case 5: return getTagValue("param_12", eElement);
				            case 6: return getTagValue("param_11", eElement);
				            case 7: return getTagValue("param_9", eElement);
				            case 8: return getTagValue("param_4", eElement);
				            case 9: return getTagValue("param_5", eElement);
				            case 10: return getTagValue("param_1", eElement);
				            case 11: return getTagValue("param_2", eElement);
				            case 12: return getTagValue("param_10", eElement);
				            case 13: return getTagValue("param_13", eElement);
				            case 14: return getTagValue("param_14", eElement);
				            case 15: return getTagValue("param_15", eElement);
				            case 16: return getTagValue("param_16", eElement);
				            case 17: return getTagValue("param_17", eElement);
				            case 18: return getTagValue("param_18", eElement);
				            case 19: return getTagValue("param_19", eElement);
				            		
				        }								
							
					}
				}				
			}
			// Reached for an unmatched iTipo or when no ttDadosXMLLoader element exists.
			return null;
		}catch (Exception e){
			// Errors are printed to standard output; main calls this method before Log.IniciaLOG.
			System.out.println("readXmlParam: " + e.toString());
			return null;
		}	
	}	
	
	/**
	 * Returns the node value of the first child of the first descendant named sTag, e.g. "107" for
	 * <cStat>107</cStat>. A missing tag or an empty element throws NullPointerException, which is
	 * caught: a 999 result file is written with the exception text and null is returned. If the
	 * first child is an element, getNodeValue returns null without any error. A caller that writes
	 * its own file afterwards replaces this one.
	 */
	private static String getTagValue(String sTag, Element eElement) throws IOException {
		String cRetorno = null;
		try{
			// getElementsByTagName searches all descendants, not just direct children, in document
			// order.
			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			Node nValue = nlList.item(0);
			
			cRetorno = nValue.getNodeValue();
		}
		catch (Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();	
			
			Log.GeraLog("Erro##" +e.toString());	
			
		}
		
		return cRetorno;
	}
	/**
	 * Parses the NFe document-query reply, takes cStat and xMotivo from the last retConsSitNFe
	 * element, writes them to the result file, logs them, and returns cStat. On any failure,
	 * including a null xMotivo reaching replacingAllAccents, it writes a 999 file with the
	 * exception text, logs it, and returns cStatus as far as it was set.
	 */
	private static String readXmlFromString(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		
		String cStatus = null;
		String cMotivo = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the surrounding text node, and dropping comments
		// keeps a comment from being the first child, so getTagValue's first-child read gets the
		// real text.
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		DocumentBuilder db = dbf.newDocumentBuilder();
		db.isValidating();
		// Unlike the status readers the reply is not trimmed, so whitespace before an XML
		// declaration makes parsing fail and lands in the catch.
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
		try{
		org.w3c.dom.Document strXML = db.parse(is);		
		
		// The factory is not namespace-aware, so this matches the element's tag exactly as
		// written, prefix included.
		NodeList nlConsulta = strXML.getElementsByTagName("retConsSitNFe");		
		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
			Node nNode = nlConsulta.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				cStatus = getTagValue("cStat", eElement);
				cMotivo = getTagValue("xMotivo", eElement);
				
			}
		}
		StringBuilder xmlStatConsulta = new StringBuilder();							
		xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xmlStatConsulta.append("<RetornoStatus>");
		xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
		// cStatus is appended as is, so a missing cStat writes the text null into the file.
		xmlStatConsulta.append("<cStat>").append(cStatus).append("</cStat>");
		xmlStatConsulta.append("<xMotivo>");					
		xmlStatConsulta.append(replacingAllAccents(cMotivo));						
		xmlStatConsulta.append("</xMotivo>");
		xmlStatConsulta.append("</RetornoStatus>");					
		xmlStatConsulta.append("</retStatus>");
		File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
		if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
			  returnStatConsulta.delete(); 
		}	
		
		FileWriter writer = new FileWriter(returnStatConsulta);	
		PrintWriter saida = new PrintWriter (writer);				
		saida.print(xmlStatConsulta);		
		saida.close ();		
		writer.close();	
		
		// The log line separates key, cStat and motive with ##, and the motive keeps its accents
		// here.
		Log.GeraLog("Retorno##" +chaveDanfe + "##" +cStatus+ "##" +cMotivo);
		return cStatus;
		}
		catch(Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();	
			
			Log.GeraLog("Erro##" +e.toString());
			
		}
		return cStatus;
		
		
	}
	
	/**
	 * CTe counterpart of readXmlFromString: reads cStat and xMotivo from the last retConsSitCTe
	 * element, writes them to the result file, logs them and returns cStat. The success file uses
	 * version 2.00 and the nfe namespace, while the failure file uses 3.00 and the cte namespace.
	 */
	private static String readXmlFromStringCTe(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		
		String cStatus = null;
		String cMotivo = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
		
		try{
		org.w3c.dom.Document strXML = db.parse(is);		
		
		NodeList nlConsulta = strXML.getElementsByTagName("retConsSitCTe");		
		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
			Node nNode = nlConsulta.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				cStatus = getTagValue("cStat", eElement);
				cMotivo = getTagValue("xMotivo", eElement);			
			}
		}
		StringBuilder xmlStatConsulta = new StringBuilder();							
		xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xmlStatConsulta.append("<RetornoStatus>");
		xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
		xmlStatConsulta.append("<cStat>").append(cStatus).append("</cStat>");
		xmlStatConsulta.append("<xMotivo>");					
		xmlStatConsulta.append(replacingAllAccents(cMotivo));						
		xmlStatConsulta.append("</xMotivo>");
		xmlStatConsulta.append("</RetornoStatus>");					
		xmlStatConsulta.append("</retStatus>");
		File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
		if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
			  returnStatConsulta.delete(); 
		}	
		
		FileWriter writer = new FileWriter(returnStatConsulta);	
		PrintWriter saida = new PrintWriter (writer);				
		saida.print(xmlStatConsulta);		
		saida.close ();		
		writer.close();	
		
		// There is no early return here, so both the success and failure paths reach the single
		// return below.
		Log.GeraLog("Retorno##" +chaveDanfe + "##" +cStatus+ "##" +cMotivo);
		}
		catch(Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();	
			
			Log.GeraLog("Erro##" +e.toString());	
		}
		return cStatus;		
	}	
	
	/**
	 * Called when the CTe status is 200 or more. Reads cStat and xMotivo from the last
	 * retConsStatServCte element and writes both under version 3.00 and the cte namespace; unlike
	 * the NFe version it keeps the service's cStat rather than 999. Returns the motive for main to
	 * log; on failure it writes a 999 file with the exception text and returns the motive as far
	 * as it was set.
	 */
	private static String readXmlFromStringDescCTe(String contRetorno) throws ParserConfigurationException, SAXException, IOException{
		String cMotivoOFF = null;
		String cStatusOFF = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);			
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try{
					
			org.w3c.dom.Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream( contRetorno.trim().getBytes("UTF8")));
			
			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");
			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
				Node nNode = nlConsulta.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;	
					cStatusOFF = getTagValue("cStat", eElement);
					cMotivoOFF = getTagValue("xMotivo", eElement);
				}
			}
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append(cStatusOFF).append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(cMotivoOFF));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();		   
			return cMotivoOFF;	
		}
		catch(Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();	
			
			Log.GeraLog(e.toString());
			Log.GeraLog("Função readXmlFromStringDesc");		
		}
		return cMotivoOFF;		
	}
	
	/**
	 * Returns the cStat text of the last retConsStatServCte element in the CTe status reply, or
	 * null when none exists. The reply is parsed untrimmed and without namespace awareness; a
	 * failure writes a 999 file under version 3.00 and the cte namespace, logs it and returns
	 * null.
	 */
	private static String readXmlFromStringStatusCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		String cStatus = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

		try{
		org.w3c.dom.Document strXML = db.parse(is);		
		
		NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");
		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
			Node nNode = nlConsulta.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				cStatus = getTagValue("cStat", eElement);				
			}
		}
		}catch(Exception e){
			StringBuilder xmlStatConsulta = new StringBuilder();							
			xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlStatConsulta.append("<RetornoStatus>");
			xmlStatConsulta.append("<ChaveDoc>").append(chaveDanfe).append("</ChaveDoc>");
			xmlStatConsulta.append("<cStat>").append("999").append("</cStat>");
			xmlStatConsulta.append("<xMotivo>");					
			xmlStatConsulta.append(replacingAllAccents(e.toString()));					
			xmlStatConsulta.append("</xMotivo>");
			xmlStatConsulta.append("</RetornoStatus>");					
			xmlStatConsulta.append("</retStatus>");
			
			
			File returnStatConsulta = new File(cPastaReturn + "/" +chaveDanfe+".xml");
			if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
				  returnStatConsulta.delete(); 
			}	
			
			FileWriter writer = new FileWriter(returnStatConsulta);	
			PrintWriter saida = new PrintWriter (writer);				
			saida.print(xmlStatConsulta);		
			saida.close ();		
			writer.close();		   
			Log.GeraLog("Erro####" +e.toString());
		}
		// Null when parsing failed or no retConsStatServCte element exists; main then skips both
		// the document query and the fallback file.
		return cStatus;
	}		
		
	
	/**
	 * Base64-decodes every Cripto field except CriptocIdFeder into its DeCripto counterpart, then
	 * cleans each result in two passes. A null Cripto field makes toString throw
	 * NullPointerException, which is not caught here, so the order in main (all reads first, then
	 * this call) is required.
	 */
	public static void descriptoGrafaArquivo(String[] args) throws IOException {
		
		DeCriptohost = Base64Coder.decodeString(Criptohost.toString());
		DeCriptouser = Base64Coder.decodeString(Criptouser.toString());
		DeCriptopassword = Base64Coder.decodeString(Criptopassword.toString());
		DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml.toString());
		DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif.toString());
		DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif.toString());
		DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert.toString());
		DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro.toString());
		DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf.toString());
		DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo.toString());
		DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo.toString());
		DeCriptoTipoMail = Base64Coder.decodeString(CriptoTipoMail.toString());
		DeCriptoUsaProxy = Base64Coder.decodeString(CriptoUsaProxy.toString());
		DeCriptoServerProxy = Base64Coder.decodeString(CriptoServerProxy.toString());
		DeCriptoPortaProxy = Base64Coder.decodeString(CriptoPortaProxy.toString());
		DeCriptoUserProxy = Base64Coder.decodeString(CriptoUserProxy.toString());
		DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy.toString());
		
		// The first pass removes every Unicode control character (category Cc, which includes NUL,
		// tabs and line breaks), so padding or trailing newlines left in the decoded values never
		// reach paths, ports or passwords.
		DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
		DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
		DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
		
		// The second pass removes the literal five-character text &#0;, the XML
		// character-reference spelling of NUL, wherever it survives as plain text.
		DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
		DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
		DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("&#0;", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("&#0;", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("&#0;", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("&#0;", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("&#0;", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");
	}
	
    /**
     * Replaces a fixed set of accented Latin letters with their base letters, e.g. "Serviço não
     * disponível" becomes "Servico nao disponivel"; letters not listed, such as ß or å, pass
     * through unchanged. Each pattern is a single literal character, so replaceAll's regex reading
     * does not change what matches. A null argument throws NullPointerException, which the
     * callers' catch blocks turn into a 999 result file.
     */
    public static String replacingAllAccents(String textReturn) {
        textReturn = textReturn.replaceAll("ç", "c");
        textReturn = textReturn.replaceAll("Ç", "C");
            
        textReturn = textReturn.replaceAll("á", "a");
        textReturn = textReturn.replaceAll("é", "e");
        textReturn = textReturn.replaceAll("í", "i");
        textReturn = textReturn.replaceAll("ó", "o");
        textReturn = textReturn.replaceAll("ú", "u");
        textReturn = textReturn.replaceAll("ý", "y");
            
        textReturn = textReturn.replaceAll("Á", "A");
        textReturn = textReturn.replaceAll("É", "E");
        textReturn = textReturn.replaceAll("Í", "I");
        textReturn = textReturn.replaceAll("Ó", "O");
        textReturn = textReturn.replaceAll("Ú", "U");
        textReturn = textReturn.replaceAll("Ý", "Y");
            
        textReturn = textReturn.replaceAll("à", "a");
        textReturn = textReturn.replaceAll("è", "e");
        textReturn = textReturn.replaceAll("ì", "i");
        textReturn = textReturn.replaceAll("ò", "o");
        textReturn = textReturn.replaceAll("ù", "u");
            
        textReturn = textReturn.replaceAll("À", "A");
        textReturn = textReturn.replaceAll("È", "E");
        textReturn = textReturn.replaceAll("Ì", "I");
        textReturn = textReturn.replaceAll("Ò", "O");
        textReturn = textReturn.replaceAll("Ù", "U");
            
        textReturn = textReturn.replaceAll("ã", "a");
        textReturn = textReturn.replaceAll("õ", "o");
        textReturn = textReturn.replaceAll("ñ", "n");
            
            
        textReturn = textReturn.replaceAll("ä", "a");
        textReturn = textReturn.replaceAll("ë", "e");
        textReturn = textReturn.replaceAll("ï", "i");
        textReturn = textReturn.replaceAll("ö", "o");
        textReturn = textReturn.replaceAll("ü", "u");
        textReturn = textReturn.replaceAll("ÿ", "y");
            
        textReturn = textReturn.replaceAll("Ä", "A");
        textReturn = textReturn.replaceAll("Ë", "E");
        textReturn = textReturn.replaceAll("Ï", "I");
        textReturn = textReturn.replaceAll("Ö", "O");
        textReturn = textReturn.replaceAll("Ü", "U");
            
        textReturn = textReturn.replaceAll("Ã", "A");
        textReturn = textReturn.replaceAll("Õ", "O");
        textReturn = textReturn.replaceAll("Ñ", "N");
            
        textReturn = textReturn.replaceAll("â", "a");
        textReturn = textReturn.replaceAll("ê", "e");
        textReturn = textReturn.replaceAll("î", "i");
        textReturn = textReturn.replaceAll("ô", "o");
        textReturn = textReturn.replaceAll("û", "u");
            
        textReturn = textReturn.replaceAll("Â", "A");
        textReturn = textReturn.replaceAll("Ê", "E");
        textReturn = textReturn.replaceAll("Î", "I");
        textReturn = textReturn.replaceAll("Ô", "O");
        textReturn = textReturn.replaceAll("Û", "U");

        return textReturn;
    }

}
