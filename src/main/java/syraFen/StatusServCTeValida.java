/*
 * Asks a state tax authority's CT-e status web service whether it is running, and returns its
 * reply XML as a string. The setters keep every setting in static fields, so all instances share
 * one configuration, and they must run before the static ConsultaSituacao reads them.
 * ConsultaSituacao picks the endpoint from the state code and the environment, loads the client's
 * PKCS12 certificate, binds it to HTTPS, sends a consStatServCte request through the generated
 * stub and returns the reply. On each failure it writes a retStatus file with cStat 999 under the
 * return folder, logs the error and returns "Error".
 */
package syraFen;

import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub;
import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsg;
import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsgE;
import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteDadosMsg;
import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteStatusServicoCTResult;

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

public class StatusServCTeValida {
    
    /**
     * Default port given to the https Protocol that ConsultaSituacao registers.
     */
    private static final int SSL_PORT = 443;

    private static String senhaDoCertificadoDoCliente;
    /**
     * Error paths write through GeraLog, which prints to the writer that IniciaLOG opened, so the
     * log must be started before ConsultaSituacao can fail.
     */
    static PrintArqValida Log = new PrintArqValida();
    private static String caminhoDoCertificadoDoCliente;
    /**
     * Two-digit state code cut from the key; ConsultaSituacao compares it with literal codes to
     * choose the endpoint and sends it in the message header.
     */
    private static String cCodUF; 
    private static String cPastaConfig; 
    
    private static String StatusServCte;
    private static String SerieDaCTe; 
    private static String chaveDaCTe;    
    
    /**
     * Passed unchanged to SocketFactoryDinamico when the https protocol is built.
     */
    private static String UsaProxy = null;   
    private static String ServerProxy = null;   
    private static String PortaProxy = null;   
    private static String UserProxy = null; 
    private static String SenhaProxy = null; 
    
    /**
     * Folder where each error result is written as <key>.xml.
     */
    private static String cPastaGravaLog = null;
    
    /**
     * A value of 1 selects the production endpoints and any other value selects homologation; the
     * same number is sent as tpAmb in the request.
     */
    private static int TpAmbienteNF;
    
    /**
     * Although these are called on an instance, each assignment writes a static field shared by
     * every instance.
     */
    public void setDadosProxy(String UtilizaProxy,String Server,String Porta,String User,String Senha) {
        this.UsaProxy = UtilizaProxy;
        this.ServerProxy = Server;
        this.PortaProxy = Porta;
        this.UserProxy = User;
        this.SenhaProxy = Senha;
    }
    
    public void setSenhaCertificado(String senha) {
        this.senhaDoCertificadoDoCliente = senha;
    }    
    
    /**
     * The key's first two characters become the state code, so a key starting with 35 routes to
     * the SP endpoints; a key shorter than two characters throws StringIndexOutOfBoundsException
     * here.
     */
    public void setChaveCTE(String chave) {  
        this.chaveDaCTe = chave;
        this.cCodUF = chave.substring(0, 2); 
    }

    public void setCaminhoCertificado(String caminho) {  
        this.caminhoDoCertificadoDoCliente = caminho;
    }
    
    public void setSerieCTE(String serie) {  
        this.SerieDaCTe = serie;  
        // The parsed value is dropped; the call only makes a non-numeric series throw
        // NumberFormatException at set time.
        Integer.parseInt(SerieDaCTe);
    }    
    public void setPastaReturn(String pasta) {  
        this.cPastaGravaLog  = pasta;
    }    
    public void setTpAmbiente(Integer tipo) {  
        this.TpAmbienteNF = tipo;
    }
    public void setPastaConfig(String pasta) {  
        this.cPastaConfig   = pasta;
    }  
    
    public static void main(String[] args) {
        
    }
    
    /**
     * args is not read; everything comes from the static settings. Returns the service reply XML,
     * or the literal Error after writing an error file.
     */
    public static String ConsultaSituacao(String[] args) throws IOException {
    
    try {                
        // Stays null when the state code matches none of the blocks below; new URL then throws,
        // and the outer catch writes the error file.
        String urlAdders = null;  
        
        if (cCodUF.equals("31")) {
            //MG
            if (TpAmbienteNF==1) {
                //producao
                urlAdders = "https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico";      
            } else {
                //homologacao
                urlAdders = "https://hcte.fazenda.mg.gov.br/cte/services/CteStatusServico?wsdl";
            }      
        }         
        
        if (cCodUF.equals("35")) {                    
            if (TpAmbienteNF==1) {
                //producao
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
            } else {    
                //homologacao                
                urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
            }
        }
        
        if (cCodUF.equals("43")) {      
            //RS
            if (TpAmbienteNF==1) {                  
                //producao
                urlAdders = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";                 
            } else {    
                //homologacao
                urlAdders = "https://cte-homologacao.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";                 
            }                                                
        }
        
        if (cCodUF.equals("50")) {                    
            //MS                               
            if (TpAmbienteNF==1) {
                //producao|                
                urlAdders = "https://producao.cte.ms.gov.br/ws/CteStatusServico";
            } else {    
                //homologacao
                urlAdders = "https://homologacao.cte.ms.gov.br/ws/CteStatusServico";
            }                       
        }
        
        if (cCodUF.equals("51")) {                             
            //MT                                             
            if (TpAmbienteNF==1) {
                //producao|                
                urlAdders = "https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico";
            } else {    
                //homologacao
                urlAdders = "https://homologacao.sefaz.mt.gov.br/ctews/services/CteStatusServico";
            }                                                
        }   
        
        if (cCodUF.equals("41")) {                
            //PR                   
            if (TpAmbienteNF==1) {
                //producao|                
                urlAdders = "https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";
            } else {    
                //homologacao                
                urlAdders = "https://homologacao.cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";                                   
            } 
        }         
                    
        // These three codes share the SP-hosted endpoints also used for code 35.
        if (cCodUF.equals("26") || cCodUF.equals("14") || cCodUF.equals("16")) {//PE/RR/AP
            if (TpAmbienteNF==1) {
                //producao                   
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
            } else {
                //homologacao                                              
                urlAdders = "https://homologacao.nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
            }
        }   
        
        // Every listed code shares the RS-hosted endpoints also used for code 43.
        if (cCodUF.equals("27") || cCodUF.equals("13") || cCodUF.equals("29")|| cCodUF.equals("23") || cCodUF.equals("32") || cCodUF.equals("52") || cCodUF.equals("21") || cCodUF.equals("25") || cCodUF.equals("22") || cCodUF.equals("33") || cCodUF.equals("24") || cCodUF.equals("11") || cCodUF.equals("42") || cCodUF.equals("28") || cCodUF.equals("17") || cCodUF.equals("12") || cCodUF.equals("53")) {//AL/AM/BA/CE/ES/GO/MA/PB/PI/RJ/RN/RO/SC/SE/TO/AC/DF
            if (TpAmbienteNF==1) { 
                //producao
                urlAdders = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx"; 
            } else {    
                //homologacao
                urlAdders = "https://cte-homologacao.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx"; 
            }                                   
        }   
        
        URL url = new URL(urlAdders);  
        
        // Path handed to SocketFactoryDinamico through setFileCacerts; only the config folder part
        // of it varies.
        String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/" + "NFeCacertsAll";        
        
        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente); 
        KeyStore ks = KeyStore.getInstance("pkcs12");
        
        // A wrong password or an unreadable PKCS12 file surfaces from load as an IOException,
        // which is reported with a fixed message instead of the raw exception text.
        try {    
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());           
        } catch (IOException ioex) {           
            StringBuilder xmlStatConsulta = new StringBuilder(); 
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");         
            xmlStatConsulta.append("<RetornoStatus>");
            xmlStatConsulta.append("<ChaveDoc>");
            xmlStatConsulta.append( chaveDaCTe );
            xmlStatConsulta.append("</ChaveDoc>");
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append("Senha do Certificado Digital esta incorreta ou Certificado inv\u00e1lido");
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
             
            xmlStatConsulta.append("</retStatus>");              
            // An earlier result for the same key is removed, so the file holds only this error.
            File returnStatConsulta = new File(cPastaGravaLog+ "/" + chaveDaCTe + ".xml");
            if (returnStatConsulta.exists() && returnStatConsulta.isFile()) { returnStatConsulta.delete(); }           
            FileWriter writer = new FileWriter(returnStatConsulta); PrintWriter saida = new PrintWriter(writer);                 
          
           saida.print(xmlStatConsulta);
           saida.close();
           writer.close();
           Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inv\u00e1lido");
           // Returns at once, since nothing below can run without a loaded keystore.
           return "Error";
        }      
               
        // The loop stops at the first alias that holds a private key; if none does, alias ends as
        // the last alias listed, and with an empty keystore it stays empty, so getCertificate
        // returns null and the validity check throws into the outer catch.
        String alias = "";
        for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements(); ) {
            alias = aliasesEnum.nextElement();
            if (ks.isKeyEntry(alias)) {
                break;
            }
        }            
        X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
        // The private key is read with the same password that opened the keystore.
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
        
        // Only expiry gets its own message; a certificate that is not yet valid throws
        // CertificateNotYetValidException, which reaches the outer catch with the exception text
        // as xMotivo.
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException ceex) {
            StringBuilder xmlStatConsulta = new StringBuilder(); 
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");         
            xmlStatConsulta.append("<RetornoStatus>");
            xmlStatConsulta.append("<ChaveDoc>");
            xmlStatConsulta.append( chaveDaCTe );
            xmlStatConsulta.append("</ChaveDoc>");
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append("Certificado Expirado!");
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
           
            xmlStatConsulta.append("</retStatus>");              
            File returnStatConsulta = new File(cPastaGravaLog+ "/" + chaveDaCTe + ".xml");
            if (returnStatConsulta.exists() && returnStatConsulta.isFile()) { returnStatConsulta.delete(); }           
            FileWriter writer = new FileWriter(returnStatConsulta); PrintWriter saida = new PrintWriter(writer);                 
          
           saida.print(xmlStatConsulta);
           saida.close();
           writer.close();
           Log.GeraLog("Erro## Certificado Expirado!");
           return "Error";
        }        
        
        // The factory is built from the certificate and key, then given the trust store path and
        // proxy settings before it is registered.
        SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
        socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
        socketFactoryDinamico.setDadosProxy(UsaProxy,ServerProxy,PortaProxy,UserProxy,SenhaProxy);
        Protocol protocolValida = new Protocol("https", socketFactoryDinamico, SSL_PORT);
        // registerProtocol replaces the https handler process-wide in commons-httpclient, so later
        // https connections made through that library use this factory too.
        Protocol.registerProtocol("https", protocolValida);               
        
        try {           
            // Request body: for TpAmbienteNF 2 it carries <tpAmb>2</tpAmb> along with the fixed
            // service name STATUS.
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
             xml.append("<consStatServCte versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
              xml.append("<tpAmb>").append(TpAmbienteNF).append("</tpAmb>");
              xml.append("<xServ>STATUS</xServ>");
             xml.append("</consStatServCte>"); 
            
            OMElement omeValida = AXIOMUtil.stringToOM(xml.toString());
            CteDadosMsg dadosCteValida = new CteDadosMsg();
            dadosCteValida.setExtraElement(omeValida);
            
            // The header carries the state code and data version 3.00, matching the versao
            // attribute of the request body.
            CteCabecMsg cteCabecMsg = new CteCabecMsg();
            cteCabecMsg.setCUF(cCodUF);
            cteCabecMsg.setVersaoDados("3.00");
            
            CteCabecMsgE cteCabecMsgE = new CteCabecMsgE();
            cteCabecMsgE.setCteCabecMsg(cteCabecMsg);
            CteStatusServicoStub stub = new CteStatusServicoStub(url.toString());
            CteStatusServicoCTResult result = stub.cteStatusServicoCT(dadosCteValida, cteCabecMsgE);    
            // The reply element is serialized to text, kept in a static field and returned
            // unchanged.
            StatusServCte = result.getExtraElement().toString(); 
            return StatusServCte;
            
        } catch (Exception e) {

            // Failures from building the request or calling the service land here, and xMotivo
            // names the URL that was tried.
            System.out.println("Status: "+e.toString());              
            StringBuilder xmlStatConsulta = new StringBuilder(); 
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");         
            xmlStatConsulta.append("<RetornoStatus>");
            xmlStatConsulta.append("<ChaveDoc>");
            xmlStatConsulta.append( chaveDaCTe );
            xmlStatConsulta.append("</ChaveDoc>");
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append("consultaStatusCTe - " + "Nao foi possivel conectar ao WEBSERVICE - " + url.toString() +" - ");
            // The & is escaped before the < so the & of each new &lt; is not escaped again; for
            // example a<b&c becomes a&lt;b&amp;c.
            xmlStatConsulta.append(e.toString().replace("&", "&amp;").replace("<", "&lt;"));
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
           
            xmlStatConsulta.append("</retStatus>");              
            File returnStatConsulta = new File(cPastaGravaLog+ "/" + chaveDaCTe + ".xml");
            if (returnStatConsulta.exists() && returnStatConsulta.isFile()) { returnStatConsulta.delete(); }           
            FileWriter writer = new FileWriter(returnStatConsulta); PrintWriter saida = new PrintWriter(writer);                 
          
           saida.print(xmlStatConsulta);
           saida.close();
           writer.close();
           // There is no return here: control leaves both try blocks and reaches the final return
           // of Error.
           Log.GeraLog("Erro##" + e.toString());
        }
        
    } catch (Exception e) {
        // Catches everything thrown outside the service call, such as an unknown state code or a
        // missing certificate file, plus any exception raised while an inner handler writes its
        // error file or log line.
        StringBuilder xmlStatConsulta = new StringBuilder(); 
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");         
            xmlStatConsulta.append("<RetornoStatus>");
            xmlStatConsulta.append("<ChaveDoc>");
            xmlStatConsulta.append( chaveDaCTe );
            xmlStatConsulta.append("</ChaveDoc>");
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append(e.toString().replace("&", "&amp;").replace("<", "&lt;"));
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
           
            xmlStatConsulta.append("</retStatus>");              
            File returnStatConsulta = new File(cPastaGravaLog+ "/" + chaveDaCTe + ".xml");
            if (returnStatConsulta.exists() && returnStatConsulta.isFile()) { returnStatConsulta.delete(); }           
            FileWriter writer = new FileWriter(returnStatConsulta); PrintWriter saida = new PrintWriter(writer);                 
          
           saida.print(xmlStatConsulta);
           saida.close();
           writer.close();
           Log.GeraLog("Erro##" + e.toString());
    }
    
    // Reached from the outer catch and from the service-call catch, since neither of them returns
    // on its own.
    return("Error");
    }  
    
}
