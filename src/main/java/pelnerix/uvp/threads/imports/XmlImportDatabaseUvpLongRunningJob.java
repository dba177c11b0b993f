/*
 * A sync job whose source document is an XML file the user chose on the page, instead of one
 * fetched remotely. The parsed document is returned to the inherited import flow.
 */
package pelnerix.uvp.threads.imports;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;

public class XmlImportDatabaseUvpLongRunningJob extends SyncDeelnemersUvpLongRunningJob implements UvpLongRunningJob {

	public XmlImportDatabaseUvpLongRunningJob(PageLongRunningJob page) {
		super(page);
 
	}

	
	@Override
	protected Document download_rpc() throws UvpSysteemException{
		
		String xml = parentpage.getXmlBestand();
		if ((xml == null) || (xml.equals(""))) {
			throw new UvpSysteemException("136", "Kies xml import bestand ");
		}
		setMelding("Valideer xml import bestand.");
		SAXBuilder builder = new SAXBuilder();
		// geen externe entiteiten laden uit het importbestand
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		try {
			doc = builder.build(new File(xml));
		} catch (JDOMException e) {
			throw new UvpSysteemException("132", "Fout tijdens parsen xml " + e);
		} catch (IOException e) {
			throw new UvpSysteemException("133", "Fout tijdens parsen xml " + e);
		}
		setMelding("Klaar met valideren xml import bestand.");

		return doc;
	}

	
}
