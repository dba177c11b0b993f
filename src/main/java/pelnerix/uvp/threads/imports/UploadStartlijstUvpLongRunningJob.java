/*
 * Builds the start list of the selected run as XML and uploads it by XML-RPC to the uvponline
 * server, using the stored username, password, host and season. run() first sets up progress from
 * the participant count, then exports, and uploads only if the export returned a document. Upload
 * failures are turned into UvpSysteemException codes whose message is shown on the page. stop() is
 * always called at the end.
 */
package pelnerix.uvp.threads.imports;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;
import org.jdom.Document;

import pelnerix.uvp.data.TBatchMoveXML;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;

public class UploadStartlijstUvpLongRunningJob extends AbstractUvpLongRunningJob implements UvpLongRunningJob {


    private final Logger LOG = Logger.getLogger(UploadStartlijstUvpLongRunningJob.class);


    public UploadStartlijstUvpLongRunningJob(ILongRunningPage parentpage) {
        super(parentpage);
    }


    @Override
    public void run() {
        export_start();

        try {
            // This job is passed to the export. A null document ends the job without an upload.
            Document doc = TBatchMoveXML.getinstance().exportStartLijstToDoc(this);

            export_end();

            if (doc != null) {
                upload_start(doc);
                upload_end();
            }

        } catch (UvpSysteemException e) {
            setMelding(e.getMessage());
        }

        stop();
    }

    private void export_end() {

        if (UVP4j.getShell().isDisposed()) {
            return;
        }

        UVP4j.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {

                if (parentpage.getProgressBar().isDisposed()) {
                    return;
                }

                parentpage.getButStart().setEnabled(false);
                parentpage.getButAbort().setEnabled(false);
                parentpage.getButClose().setEnabled(true);
                parentpage.setMelding("De startlijst is aangemaakt, aantal deelnemers: " + getMaxAantal());
            }
        });

    }

    /**
     * Waits on the display thread and leaves the page alone if its progress bar is already
     * disposed.
     */
    protected void upload_end() {


        UVP4j.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                if (parentpage.getProgressBar().isDisposed()) {
                    return;
                }
                parentpage.getButStart().setEnabled(false);
                parentpage.getButAbort().setEnabled(false);
                parentpage.getButClose().setEnabled(true);
            }
        });
    }


    private void export_start() {

        // The progress maximum is the number of participants in the selected run, and the bar
        // starts at 1.
        int countDeelnemers = DeelnemerService.getinstance().countDeelnemers(TModel.getinstance().getSelRun());
        setMaxAantal(countDeelnemers);
        transferred(1);

        setMelding("Start export startlijst");

        UVP4j.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {

                parentpage.getProgressBar().setMaximum(getMaxAantal());
                parentpage.getProgressBar().update();


            }
        });


    }


    /**
     * Server texts about a wrong password, an unknown username or unknown race data become codes
     * 127, 128 and 129; any other XML-RPC error becomes 130, and a malformed URL becomes 131.
     */
    private void upload_start(Document doc) throws UvpSysteemException {
        setMelding("Maak verbinding met de uvponline server van de pelnerix.");
        String result;
        try {
            setMelding("Bezig met uploaden van de startlijst ...");
            result = uploadXML(doc);
        } catch (XmlRpcException e) {
            if (e.getMessage().contains("Password is onjuist")) {
                throw new UvpSysteemException("127", e.getMessage());
            } else if (e.getMessage().contains("Username is onbekend")) {
                throw new UvpSysteemException("128", e.getMessage());

            } else if (e.getMessage().contains("Gegevens wedstrijd onbekend")) {
                throw new UvpSysteemException("129", e.getMessage());
            }

            throw new UvpSysteemException("130", "Kan geen verbinding maken met uvponline server");
        } catch (MalformedURLException e) {
            throw new UvpSysteemException("131", "Fout tijdens downloaden xml " + e);
        }
        setMelding("Klaar met uploaden van de startlijst, responsecode: " + result);

    }


    /**
     * The endpoint is the host setting followed by a fixed connector path. The XML text is
     * generated again from the start list and cut so that it starts at the first "<survivalrun";
     * if that tag is missing, indexOf gives -1 and substring throws.
     */
    private String uploadXML(Document doc) throws XmlRpcException, MalformedURLException {
        String username = InstellingService.getinstance().readUsername();
        String password = InstellingService.getinstance().readPassword();
        String url = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/index.php/xmlrpc_server";
        String uploadXml = TBatchMoveXML.getinstance().getStartlijstXml(this);
        int pos = uploadXml.indexOf("<survivalrun");
        uploadXml = uploadXml.substring(pos);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        XmlRpcClient client = new XmlRpcClient();
        client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
        client.setConfig(config);
        String jaar = RunService.getinstance().getSeason();
        // The parameter order is username, password, season, XML; the server's reply is cast to
        // String and returned as the response code.
        Object[] params = new Object[]{username, password, jaar, uploadXml};
        String xml = (String) client.execute("sbn_startlijst_upload_ws", params);
        return xml;
    }


}
