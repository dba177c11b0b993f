/*
 * Quartz job that sends the current results XML to the uvponline server over XML-RPC. Each run
 * reads the username, password and host from the settings and trims the XML to start at its
 * survivalrun element. It then calls the remote upload method with the season. Server faults
 * become a UvpSysteemException whose code is chosen by matching the fault message.
 */
package pelnerix.uvp.job;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.UitslagenService;

public class UitslagenUploadJob implements Job {

    private final Logger logger = Logger.getLogger(UitslagenUploadJob.class);

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // upload logs its answer string, and execute discards it.
        upload();
    }

    private String upload() throws UvpSysteemException {
        String answer = "";

        try {
            answer = uploadUitslagen();
            logger.debug(answer);
            return answer;
        } catch (XmlRpcException e) {
            // The checks run in order and match substrings of the server message, so a message
            // containing several phrases gets the code of the first match. Anything unmatched,
            // including connection failures, falls to the last branch.
            if (e.getMessage().contains("Password is onjuist")){
                throw new UvpSysteemException("127",e.getMessage());
            } else if (e.getMessage().contains("Username is onbekend")){
                throw new UvpSysteemException("128",e.getMessage());
            } else if (e.getMessage().contains("Gegevens wedstrijd onbekend")){
                throw new UvpSysteemException("129",e.getMessage());
            } else if (e.getMessage().contains("This is not a known method for this XML-RPC Server")){
                throw new UvpSysteemException("132","Fout tijdens uploaden uitslagen. Methode niet beschikbaar.");
            } else {
                throw new UvpSysteemException("130","Kan geen verbinding maken met uvponline server " + e);
            }
        } catch (MalformedURLException e) {
            // Raised when the host setting plus the connector path does not form a valid URL.
            throw new UvpSysteemException("131","Fout tijdens uploaden uitslagen " + e);
        }
    }

    private String uploadUitslagen() throws XmlRpcException, MalformedURLException {
        String xml = "";

        String username = InstellingService.getinstance().readUsername();
        String password = InstellingService.getinstance().readPassword();
        String downloadurl = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/index.php/xmlrpc_server";

        String uploadXml = UitslagenService.getinstance().getUitslagenXml();
        // Drops anything before the first <survivalrun tag, such as an XML declaration. If the tag
        // is absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        int pos = uploadXml.indexOf("<survivalrun");
        uploadXml = uploadXml.substring(pos);

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(downloadurl));
        XmlRpcClient client = new XmlRpcClient();
        client.setTransportFactory( new XmlRpcCommonsTransportFactory(client) );
        client.setConfig(config);

        String jaar = RunService.getinstance().getSeason();
        // The remote method takes its arguments by position: username, password, season, then the
        // XML.
        Object[] params = new Object[] {username, password, jaar, uploadXml};
        // The cast assumes the server answers with a string; any other type raises
        // ClassCastException.
        xml = (String)client.execute("sbn_uitslagen_upload_ws",params);
        logger.debug("\n"+ xml);

        return xml;
    }
}
