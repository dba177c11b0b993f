package pelnerix.uvp.threads.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestRun;
import pelnerix.uvp.gui.PageLongRunningJob.uvpjob;

public class DatabaseImportTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.startVenster();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		TestRun.sluitVenster();
	}

	@Test
	public void exportNaarExcelEnImportInLegeDatabaseGeeftDezelfdeRun() throws Exception {
		TestRun.nieuw();
		List<String> voor = TestRun.beschrijf();
		assertEquals(10, voor.size());

		TestRun.klik("Beheer", "Exporteer naar excel");
		TestRun.wachtOpFooter("testrun_uvp4j.xls is aangemaakt");
		TestRun.doe(TestRun::leegDatabase);

		List<String> meldingen = TestRun.importeer(uvpjob.import_database_xls, new File("output/testrun_uvp4j.xls").getAbsolutePath());

		assertTrue(meldingen.toString(), meldingen.contains("Database is geimporteerd vanuit excel bestand"));
		assertEquals(voor, TestRun.beschrijf());
	}

	@Test
	public void exportNaarXmlEnImportInLegeDatabaseGeeftDezelfdeRun() throws Exception {
		TestRun.nieuw();
		List<String> voor = TestRun.beschrijf();

		TestRun.klik("Beheer", "Exporteer naar XML");
		TestRun.wachtOpFooter("testrun_uvp4j.xml is aangemaakt");
		TestRun.doe(TestRun::leegDatabase);

		List<String> meldingen = TestRun.importeer(uvpjob.import_database_xml, new File("output/testrun_uvp4j.xml").getAbsolutePath());

		assertTrue(meldingen.toString(), meldingen.contains("De uvponline synchronisatie is voltooid, aantal geimporteerde deelnemers: 4"));
		assertEquals(voor, TestRun.beschrijf());
	}
}
