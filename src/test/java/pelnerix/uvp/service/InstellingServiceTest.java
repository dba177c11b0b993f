/*
 * Writes every setting through InstellingService and reads each one back with its matching reader,
 * so a writer and a reader that use different keys show up as a wrong value. It also checks the
 * REST URL derived from the connector setting. Finally, it reads the properties file from disk to
 * confirm that the per-PC settings are stored there. The test runs in the environment that
 * TestOmgeving.start prepares and leaves the written values in place.
 */
package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import pelnerix.uvp.TestOmgeving;

public class InstellingServiceTest {

	@Test
	public void elkeInstellingWordtTerugGelezenOnderDeSleutelWaaronderZeIsGeschreven() throws Exception {
		TestOmgeving.start();
		InstellingService s = InstellingService.getinstance();

		// Every setting gets a distinct value, so a reader that used another setting's key would
		// return a value that fails its assertion.
		s.writeIban("NL91ABNA0417164300");
		s.writeBic("ABNANL2A");
		s.writeIncassantId("NL00ZZZ1");
		s.writeOpdrachtgever("Club");
		s.writeSepaGroepVerwerking(true);
		s.writeUsername("organisator");
		s.writePassword("geheim");
		s.writeUvponlineConnectorUrl("http://127.0.0.1:8088");
		s.writeQuartzJobIntervalInSeconds("300");
		s.writePresentatieInterval("7");
		s.writePresentatieGrootte("12");
		s.writeAantalFinishRegels("8");
		s.writeImportFinishInfo(true);
		s.writeFinishherkenning("2");
		s.writeLastRunId("42");
		s.writeStartgroepenFrequentie("3");
		s.writeStartgroepenAantal("20");
		s.writeUITSLAGENTYPE("final");
		// False is written so the file check below can see how a false value is stored.
		s.writeHoofdComputer(false);
		s.writeHostname("hoofdpc");

		assertEquals("NL91ABNA0417164300", s.readIban());
		assertEquals("ABNANL2A", s.readBic());
		assertEquals("NL00ZZZ1", s.readIncassantId());
		assertEquals("Club", s.readOpdrachtgever());
		assertTrue(s.isSepaGroepVerwerking());
		assertEquals("organisator", s.readUsername());
		assertEquals("geheim", s.readPassword());
		// The connector URL comes back from readUvponlineHostName with scheme and port intact.
		assertEquals("http://127.0.0.1:8088", s.readUvponlineHostName());
		// The REST URL is the connector URL followed by the fixed path /uvponlineConnector/api/
		// and the resource name, here leden.
		assertEquals("http://127.0.0.1:8088/uvponlineConnector/api/leden", s.getRestApiServerUrl("leden"));
		assertEquals("300", s.readQuartzJobIntervalInSeconds());
		assertEquals("7", s.readPresentatieInterval());
		assertEquals("12", s.readPresentatieGrootte());
		assertEquals("8", s.readAantalFinishRegels());
		assertTrue(s.isImportFinishInfo());
		assertEquals("2", s.readFinishherkenning());
		assertEquals("42", s.readLastRunId());
		assertEquals("3", s.getStartGroepenFrequentie());
		assertEquals("20", s.getStartGroepenAantal());
		assertEquals("final", s.getUITSLAGENTYPE());
		assertFalse(s.readHoofdcomputer());
		assertEquals("hoofdpc", s.readHostname());

		// The settings of this PC are in the file that the next start reads, with the port that
		// was already there.
		Properties bestand = new Properties();
		// Reads the file directly, outside the service, to prove the values reached disk and are
		// not only held in memory.
		bestand.load(new FileInputStream("bin/conf/uvp4j.properties"));
		// The boolean hoofdcomputer setting is stored as the letter N for false.
		assertEquals("N", bestand.getProperty("hoofdcomputer"));
		assertEquals("hoofdpc", bestand.getProperty("hostname"));
		// This test never writes the TCP port; 3097 is the value the file already held.
		assertEquals("3097", s.readTCPPort());
	}
}
