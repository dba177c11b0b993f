/*
 * Talks to a remote XML-RPC server with credentials, host name and season read from other
 * services. pingUploadService and uploadEindUitslagen wrap the throwing do-methods and turn their
 * failures into numbered message strings. Each call builds a fresh client on a Commons transport.
 */
package pelnerix.uvp.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public class UvponlineConnectorService {
	private static final Logger LOG = Logger.getLogger(UvponlineConnectorService.class);
	/**
	 * Lazily created shared instance returned by getinstance.
	 */
	private static UvponlineConnectorService instance = null;
	
	public static final UvponlineConnectorService getinstance() {
		if(instance != null) {
			return instance;
		}
		instance = new UvponlineConnectorService();
		return instance;
	}

	/**
	 * An XmlRpcException is mapped by the text of its message: 127 for a wrong password, 128 for
	 * an unknown username, 129 and 130 for unknown entry or race data, and 131 for anything else.
	 * A malformed host name gives 132.
	 */
	public String pingUploadService() {
		String answer = "";
		try {
			answer = doPingUploadService();
			return answer;
		}
		catch(XmlRpcException e) {
			
			if(e.getMessage().contains("Password is onjuist")) {
				return "127 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Username is onbekend")) {
				return "128 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Gegevens inschrijving onbekend")) {
				return "129 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Gegevens wedstrijd onbekend")) {
				return "130 - " + e.getMessage();
			} else {
				return "131 - Kan geen verbinding maken met uvponline server.";
			}	
		}
		catch(MalformedURLException e) {
			return "132 - Fout tijdens uploaden uitslagen " + e;			
		}
		
	}
	
	/**
	 * The endpoint is the configured host name followed by a fixed connector path. The remote
	 * method receives username, password and season, and its reply must be a String, since it is
	 * cast.
	 */
	private String doPingUploadService() throws XmlRpcException, MalformedURLException {
	
		String answer = "";
		
		String username = InstellingService.getinstance().readUsername();
        String password = InstellingService.getinstance().readPassword();
        String url = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/index.php/xmlrpc_server";
        
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    	config.setServerURL(new URL(url));
    	XmlRpcClient client = new XmlRpcClient();
    	client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
    	client.setConfig(config);
    	
    	String jaar = RunService.getinstance().getSeason();
    	Object[] params = new Object[] { username, password, jaar };
    	
    	answer = (String) client.execute("sbn_uitslagen_ping_ws", params);
    	
        return answer;
	}
	
	/**
	 * Same mapping of error messages to codes as pingUploadService, with 132 worded for the final
	 * results upload.
	 */
	public String uploadEindUitslagen() {
		String answer = "";
		try {
			answer = doUploadEindUitslagen();
			return answer;
		}
		catch(XmlRpcException e) {
			
			if(e.getMessage().contains("Password is onjuist")) {
				return "127 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Username is onbekend")) {
				return "128 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Gegevens inschrijving onbekend")) {
				return "129 - " + e.getMessage();
			}
			else if(e.getMessage().contains("Gegevens wedstrijd onbekend")) {
				return "130 - " + e.getMessage();
			} else {
				return "131 - Kan geen verbinding maken met uvponline server.";
			}	
		}
		catch(MalformedURLException e) {
			return "132 - Fout tijdens uploaden einduitslagen " + e;			
		}	
	}
	
	/**
	 * Sends the results XML from UitslagenService as a fourth parameter to the upload method and
	 * returns the server's reply, logged at debug level.
	 */
	public String doUploadEindUitslagen() throws XmlRpcException, MalformedURLException {
		
		String xml = "";
		
		String username = InstellingService.getinstance().readUsername();
        String password = InstellingService.getinstance().readPassword();
        String downloadurl = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/index.php/xmlrpc_server";
       
        String uploadXml = UitslagenService.getinstance().getUitslagenXml();
        
        // xml tag voor <?xml version="1.0" ?> wordt verwijderd, alleen vanaf survivalrun wordt verstuurd.
        int pos = uploadXml.indexOf("<survivalrun");
        // The XML must contain "<survivalrun"; everything before its first occurrence is cut off.
        uploadXml = uploadXml.substring(pos);     
        
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    	config.setServerURL(new URL(downloadurl));
    	XmlRpcClient client = new XmlRpcClient();
    	client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
    	client.setConfig(config);
    	
    	String jaar = RunService.getinstance().getSeason();
    	Object[] params = new Object[] { username, password, jaar, uploadXml};
    	
    	xml = (String) client.execute("sbn_uitslagen_upload_final_ws", params);
    	
    	LOG.debug("\n" + xml);
    	
    	return xml;
	}
	
	
}
