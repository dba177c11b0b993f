/*
 * Builds PDF reports through the buttons of the running window and checks their text. BeforeClass
 * opens the window once and fills a new test run for all tests, and AfterClass closes it. Each
 * test clicks one button and searches the extracted text for names and headings from that run.
 */
package pelnerix.uvp.reports;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import pelnerix.uvp.TestRun;

/**
 * The PDF buttons write output\<name>.pdf relative to the working directory (a Windows path; on
 * Linux that is one file name in the working directory).
 */
public class ReportTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.startVenster();
		TestRun.nieuw();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		TestRun.sluitVenster();
	}

	@Test
	public void deelnemersPrintHoudtDeDeelnemers() throws Exception {
		String tekst = pdf("Deelnemers", "Print", "output\\deelnemers.pdf");
		// The extracted text is the failure message, so a failed check prints what the PDF did
		// hold.
		assertTrue(tekst, tekst.contains("Deelnemers bij run: testrun") && tekst.contains("Jansen") && tekst.contains("Kuiper"));
	}

	@Test
	public void deelnemersPrintStartlijstHoudtStartgroepenEnDeelnemers() throws Exception {
		String tekst = pdf("Deelnemers", "Print startlijst", "output\\startlijst.pdf");
		assertTrue(tekst, tekst.contains("Start recreanten") && tekst.contains("Pietersen") && tekst.contains("De Bevers"));
	}

	@Test
	public void betalingenPrintHoudtDeDeelnemers() throws Exception {
		String tekst = pdf("Betalingen", "Print", "output\\betalingen.pdf");
		assertTrue(tekst, tekst.contains("Betalingen lijst") && tekst.contains("Jansen") && tekst.contains("Kok"));
	}

	@Test
	public void finishOverzichtPrintHoudtDeGekozenCategorie() throws Exception {
		String tekst = pdf("Finish overzicht", "Print", "output\\finish.pdf");
		assertTrue(tekst, tekst.contains("Finish overzicht testrun") && tekst.contains("Jansen"));
	}

	@Test
	public void finishOverzichtPrintAllHoudtAlleCategorieen() throws Exception {
		// Print, Print all and Print top3 all write finish.pdf, so each of these tests depends on
		// pdf deleting that file first.
		String tekst = pdf("Finish overzicht", "Print all", "output\\finish.pdf");
		assertTrue(tekst, tekst.contains("Categorie REC") && tekst.contains("Pietersen") && tekst.contains("Categorie TEAM") && tekst.contains("De Bevers"));
	}

	@Test
	public void finishOverzichtPrintTop3HoudtAlleCategorieen() throws Exception {
		String tekst = pdf("Finish overzicht", "Print top3", "output\\finish.pdf");
		assertTrue(tekst, tekst.contains("Categorie REC") && tekst.contains("Jansen") && tekst.contains("De Bevers"));
	}

	private static String pdf(String tab, String knop, String bestand) throws Exception {
		// Deleting first means a file left by an earlier click cannot pass the check. If the click
		// writes nothing, PdfReader fails on the missing file.
		new File(bestand).delete();
		TestRun.klik(tab, knop);
		PdfReader pdf = new PdfReader(bestand);
		StringBuilder tekst = new StringBuilder();
		// Pages count from 1, and the text of every page is joined into one string.
		for (int p = 1; p <= pdf.getNumberOfPages(); p++) tekst.append(new PdfTextExtractor(pdf).getTextFromPage(p));
		pdf.close();
		return tekst.toString();
	}
}
