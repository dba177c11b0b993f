/*
 * Drives the settings page on a bare panel. Fields are found by tooltip prefix and filled in, then
 * applyChanges or cancelChanges is called, and the stored settings, the properties file and the
 * widgets are checked. The paneel field holds the page's root panel and must be set before tekst
 * or vinkje is used.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestFinishGegevens;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.service.InstellingService;

public class PageInstellingenTest {

	private Composite paneel;

	/** The field or check box of the page whose tooltip starts with this text. */
	private <T extends Control> T veld(Composite c, Class<T> soort, String tooltip) {
		for (Control child : c.getChildren()) {
			if (soort.isInstance(child) && child.getToolTipText() != null && child.getToolTipText().startsWith(tooltip)) {
				return soort.cast(child);
			}
			if (child instanceof Composite) {
				T res = veld((Composite) child, soort, tooltip);
				if (res != null) return res;
			}
		}
		return null;
	}

	private Text tekst(String tooltip) {
		return veld(paneel, Text.class, tooltip);
	}

	private Button vinkje(String tooltip) {
		return veld(paneel, Button.class, tooltip);
	}

	@Test
	public void okBewaartAnnuleerHersteltEnFouteInvoerWordtGeweigerd() throws Exception {
		TestOmgeving.start();
		paneel = TestFinishGegevens.paneel();
		PageInstellingen page = new PageInstellingen(null);
		page.setRootContainer1(paneel);
		page.createWidgets_new();
		InstellingService instellingen = InstellingService.getinstance();

		// An interval under 180 s, an empty interval and a wrong IBAN are refused with a message.
		tekst("Interval van de automatische").setText("179");
		TestFinishGegevens.beantwoordMelding();
		page.applyChanges();
		tekst("Interval van de automatische").setText("");
		TestFinishGegevens.beantwoordMelding();
		page.applyChanges();
		// Here the interval is valid but the IBAN is not. The stored interval still reads 180
		// afterwards, so one bad field keeps the whole apply from saving.
		tekst("Interval van de automatische").setText("300");
		// This number differs only in its last digit from the one accepted further down.
		tekst("IBAN nummer").setText("NL91ABNA0417164301");
		TestFinishGegevens.beantwoordMelding();
		page.applyChanges();
		assertEquals("180", instellingen.readQuartzJobIntervalInSeconds());
		assertEquals("", instellingen.readIban());

		tekst("IBAN nummer").setText("NL91ABNA0417164300");
		// Typed in lower case, the BIC is read back in upper case.
		tekst("BIC nummer").setText("abnanl2a");
		vinkje("Indien dit keuzevak").setSelection(true);
		vinkje("Geeft aan of tijdens de excel").setSelection(true);
		tekst("Geeft de snelheid").setText("5");
		tekst("Hostname voor de uvponline").setText("http://127.0.0.1:8088");
		// The host name is not read back through InstellingService; it is checked in
		// bin/conf/uvp4j.properties under the key hostname.
		tekst("Dit is het IP-adres").setText("hoofdpc");
		page.applyChanges();
		assertEquals("NL91ABNA0417164300", instellingen.readIban());
		assertEquals("ABNANL2A", instellingen.readBic());
		assertTrue(instellingen.isSepaGroepVerwerking());
		assertTrue(instellingen.isImportFinishInfo());
		assertEquals("5", instellingen.readPresentatieInterval());
		assertEquals("300", instellingen.readQuartzJobIntervalInSeconds());
		assertEquals("http://127.0.0.1:8088", instellingen.readUvponlineHostName());
		Properties bestand = new Properties();
		bestand.load(new FileInputStream("bin/conf/uvp4j.properties"));
		assertEquals("hoofdpc", bestand.getProperty("hostname"));

		// Annuleer puts back what is stored.
		tekst("IBAN nummer").setText("DE89370400440532013000");
		vinkje("Indien dit keuzevak").setSelection(false);
		vinkje("Geeft aan of tijdens de excel").setSelection(false);
		tekst("Interval van de automatische").setText("999");
		// cancelChanges refills the widgets from the stored values, so each of the four edits
		// above is undone.
		page.cancelChanges();
		assertEquals("NL91ABNA0417164300", tekst("IBAN nummer").getText());
		assertTrue(vinkje("Indien dit keuzevak").getSelection());
		assertTrue(vinkje("Geeft aan of tijdens de excel").getSelection());
		assertEquals("300", tekst("Interval van de automatische").getText());
	}
}
