/*
 * Appends text lines to a log file named <key>.log in a given folder. IniciaLOG must run first: it
 * opens the shared static writer that GeraLog prints to and FinalizaLOG closes.
 */
package syraFen;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PrintArqValida {//gera arq.de log    
        
    private static PrintWriter xmlRetorno; 
    private static String pNomArq;     
  
    public void IniciaLOG(String PastaDestino, String cChaveDoc) throws IOException {
        // Append mode keeps the lines from earlier runs for the same key.
        xmlRetorno = new PrintWriter(new FileWriter(PastaDestino+ "/" + cChaveDoc + ".log",true));
        pNomArq = PastaDestino+ "/" + cChaveDoc + ".log";        
    }
    public void FinalizaLOG(String cParte) throws IOException {  
        xmlRetorno.close();    
    }
    public String GeraLog(String mensagem) throws IOException {//linha log          
        xmlRetorno.println(mensagem);
        return null;
    }
    
    public String NomArq(String cDado) throws IOException {//retorna nome arq. de log         
       return(pNomArq);
    }
  
}
