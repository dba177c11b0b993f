/*
 * Tests the SEPA direct-debit export against the test run. Each test adjusts participants or
 * settings on the UI thread, exports a file, and reads counts, amounts and mandate ids back from
 * the XML with simple regexes. It then checks what the export wrote back as payments. The window
 * is started once per class, and each test begins from a fresh run with the creditor settings
 * filled in.
 */
package pelnerix.uvp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestRun;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.InstellingService;

/**
 * Costs of the test run: REC 12.50 and TEAM 30.00 for a pair (15.00 each), plus 5.00 for each
 * participant without a member number; no late registrations. So Jan and Piet owe 17.50 each, and
 * Kees (captain) and Klaas of De Bevers 20.00 each.
 */
public class SepaBuilderTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.startVenster();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		TestRun.sluitVenster();
	}

	@Before
	public void nieuw() {
		// Resets to a fresh test run before each test, so payments written by an earlier export do
		// not leak into the next test.
		TestRun.nieuw();
		// Each test starts with creditor IBAN, BIC, creditor id and name written to the settings.
		InstellingService.getinstance().writeIban("NL02ABNA0123456789");
		InstellingService.getinstance().writeBic("ABNANL2A");
		InstellingService.getinstance().writeIncassantId("NL00ZZZ123456780000");
		InstellingService.getinstance().writeOpdrachtgever("Survivalclub");
	}

	@Test
	public void sepaBestandTeltDeOpenstaandeBedragenEnZetDeDeelnemersOpBetaald() throws Exception {
		// Jan paid 10.00 in cash already: the file collects the rest and he ends fully paid.
		TestRun.doe(() -> {
			for (TDeelnemer d : TModel.getinstance().getDeelnemerlist()) {
				if (d.get_achternaam().equals("Jansen")) d.set_betaalbedrag(10.0);
				DeelnemerService.getinstance().saveUpdate(d);
			}
		});

		String sepa = sepa();

		// Jan owes 17.50 and has paid 10.00, leaving 7.50 open, so the four amounts are 7.50 +
		// 17.50 + 20.00 + 20.00 = 65.00.
		assertEquals("4", tag(sepa, "NbOfTxs"));
		assertEquals("65.0", tag(sepa, "CtrlSum"));
		assertEquals("[7.5, 17.5, 20.0, 20.0]", alle(sepa, "InstdAmt Ccy=\"EUR\"", "InstdAmt").toString());
		assertEquals("[M1, M2, M3, M3-1]", alle(sepa, "MndtId", "MndtId").toString());
		// The export records each participant as fully paid, with the mandate id as the payment
		// description.
		assertEquals("{Jansen=17.5 M1, Kok=20.0 M3, Kuiper=20.0 M3-1, Pietersen=17.5 M2}", betaald().toString());

		// A second export finds nothing open, so it has zero transactions and a zero sum.
		String nogmaals = sepa();
		assertEquals("0", tag(nogmaals, "NbOfTxs"));
		assertEquals("0.0", tag(nogmaals, "CtrlSum"));
	}

	@Test
	public void sepaBestandZonderGroepsverwerkingSlaatEenTeamlidOverDatAlBetaaldHeeft() throws Exception {
		TestRun.doe(() -> {
			for (TDeelnemer d : TModel.getinstance().getDeelnemerlist()) {
				// Kuiper has already paid his full 20.00, so he is left out: 17.50 + 17.50 + 20.00
				// = 55.00 over three transactions.
				if (d.get_achternaam().equals("Kuiper")) d.set_betaalbedrag(20.0);
				DeelnemerService.getinstance().saveUpdate(d);
			}
		});

		String sepa = sepa();

		assertEquals("3", tag(sepa, "NbOfTxs"));
		assertEquals("55.0", tag(sepa, "CtrlSum"));
		assertEquals("[17.5, 17.5, 20.0]", alle(sepa, "InstdAmt Ccy=\"EUR\"", "InstdAmt").toString());
		assertEquals("[M1, M2, M3]", alle(sepa, "MndtId", "MndtId").toString());
	}

	@Test
	public void sepaBestandMetGroepsverwerkingInDeGroepEenmaalBijDeCaptain() throws Exception {
		// With group processing, the captain Kok is charged for the whole team: 2 × 20.00 = 40.00.
		// Kuiper gets 0.0 and an empty description, giving 17.50 + 17.50 + 40.00 = 75.00.
		InstellingService.getinstance().writeSepaGroepVerwerking(true);

		String sepa = sepa();

		assertEquals("3", tag(sepa, "NbOfTxs"));
		assertEquals("75.0", tag(sepa, "CtrlSum"));
		assertEquals("[17.5, 17.5, 40.0]", alle(sepa, "InstdAmt Ccy=\"EUR\"", "InstdAmt").toString());
		assertEquals("{Jansen=17.5 M1, Kok=40.0 M3, Kuiper=0.0 , Pietersen=17.5 M2}", betaald().toString());
	}

	@Test
	public void sepaBestandSlaatDeelnemersZonderMachtigingOfMetFouteIbanOver() throws Exception {
		TestRun.doe(() -> {
			for (TDeelnemer d : TModel.getinstance().getDeelnemerlist()) {
				// Jansen loses his mandate and Pietersen gets an IBAN that the test name calls
				// wrong. Only Kok and Kuiper remain, at 20.00 + 20.00 = 40.00.
				if (d.get_achternaam().equals("Jansen")) d.set_machtigingskenmerk("");
				if (d.get_achternaam().equals("Pietersen")) d.set_iban("NL91ABNA0417164301");
				DeelnemerService.getinstance().saveUpdate(d);
			}
		});

		String sepa = sepa();

		assertEquals("2", tag(sepa, "NbOfTxs"));
		assertEquals("40.0", tag(sepa, "CtrlSum"));
		assertEquals("{Jansen=0.0 , Kok=20.0 M3, Kuiper=20.0 M3-1, Pietersen=0.0 }", betaald().toString());
	}

	@Test
	public void sepaBestandRondtEenOnevenTeambedragPerPersoonAfOpCenten() throws Exception {
		// TEAM becomes 40.00 for a fixed group of three: 13.333... each, plus 5.00 without a member number.
		TestRun.doe(() -> {
			// With 40.00 spread over a group of three, each member pays 40 / 3 = 13.333…. Adding
			// 5.00 gives 18.333…, printed as 18.33. The sum is 17.50 + 17.50 + 18.33 + 18.33 =
			// 71.66.
			for (TCategorie c : TModel.getinstance().getCatlist()) {
				if (c.get_cat_code().equals("TEAM")) {
					c.set_kosten(40.0);
					c.set_groepsaantal("3");
					CategorieService.getinstance().saveUpdate(c);
				}
			}
		});

		String sepa = sepa();

		// Each member's amount is printed in whole cents, and CtrlSum is their sum.
		assertEquals("[17.5, 17.5, 18.33, 18.33]", alle(sepa, "InstdAmt Ccy=\"EUR\"", "InstdAmt").toString());
		assertEquals("71.66", tag(sepa, "CtrlSum"));
	}

	/** What Betalingen > Sepa bestand does once its backup question is answered with Yes. */
	private static String sepa() throws Exception {
		// The timestamp keeps the file name apart from other exports. The file is deleted after
		// reading, so the output folder does not fill up.
		String bestand = "output/sepa_" + DateFunctions.now2() + ".xml";
		// The export runs on the UI thread, and it must return true.
		assertTrue(TestRun.opUi(() -> SepaBuilder.getinstance().export(bestand)));
		String sepa = new String(Files.readAllBytes(Paths.get(bestand)), StandardCharsets.UTF_8);
		Files.delete(Paths.get(bestand));
		return sepa;
	}

	/**
	 * Returns only the first match. It throws IndexOutOfBoundsException if the tag is absent.
	 */
	private static String tag(String xml, String naam) {
		return alle(xml, naam, naam).get(0);
	}

	/**
	 * Opening and closing names are passed separately because the opening tag may carry
	 * attributes, as in `InstdAmt Ccy="EUR"`. `[^<]*` only matches text content, so elements with
	 * child elements are never matched.
	 */
	private static List<String> alle(String xml, String open, String sluit) {
		List<String> res = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + open + ">([^<]*)</" + sluit + ">").matcher(xml);
		while (m.find()) res.add(m.group(1).trim());
		return res;
	}

	/**
	 * Maps surname to "amount description" as read back from the database. The TreeMap sorts by
	 * surname, so the printed order is stable. An empty description leaves a trailing space, as in
	 * "0.0 ".
	 */
	private static Map<String, String> betaald() {
		return TestRun.opUi(() -> {
			Map<String, String> res = new TreeMap<String, String>();
			for (TDeelnemer d : DeelnemerService.getinstance().loadDeelnemersBijRunAsList(TModel.getinstance().getSelRun())) {
				res.put(d.get_achternaam(), d.get_betaalbedrag() + " " + d.get_betaalomschrijving());
			}
			return res;
		});
	}
}
