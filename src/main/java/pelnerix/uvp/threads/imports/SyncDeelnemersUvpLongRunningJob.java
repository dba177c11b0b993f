/*
 * Pulls the participant list for a run from a remote XML-RPC service and merges it into the local
 * database, keeping a long-running-job page informed as it goes. run drives fixed phases on a
 * worker thread: download_start and download_end set the page buttons, download_rpc fetches the
 * XML and parses it into a JDOM document, import_start sizes the progress bar, importeerDeelnemers
 * stores everything in one transaction, and import_end or cleanup settles the buttons. Inside the
 * import the run is stored first, then categories, start groups, group names and finally
 * participants, each built from XML by a convertTo method before the matching service or prepared
 * statement writes it. Progress flows through the inherited curAantal and maxAantal counters, and
 * every widget access is handed to the display thread.
 */
package pelnerix.uvp.threads.imports;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.IBANUtil;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.AgeCompensationCategorie;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.LedenService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

public class SyncDeelnemersUvpLongRunningJob extends AbstractUvpLongRunningJob implements UvpLongRunningJob {

	private final Logger LOG = Logger.getLogger(SyncDeelnemersUvpLongRunningJob.class);
	private static String DEFAULTNS = "http://uvp.example/deelnemers/xsd";
	private static String XSINS = "http://www.w3.org/2001/XMLSchema-instance";
	private static String SCHEMALOCATION = "http://pelnerix/deelnemers/xsd ../schemas/inschrijving.xsd";
	private static String SCHEMAVERSION = "1.1";
	/**
	 * Every getChild lookup in this class passes this namespace, so elements of the downloaded
	 * document must carry it; an element in no namespace or another one is not found and getChild
	 * returns null.
	 */
	private static Namespace defaultNS = Namespace.getNamespace(DEFAULTNS);

	/**
	 * The page goes to the base class and is reached later as parentpage, whose buttons, progress
	 * bar and message area the phases below update.
	 */
	public SyncDeelnemersUvpLongRunningJob(PageLongRunningJob page) {
		super(page);
	}

	/**
	 * Phases run strictly in order; if any of them throws, the later ones are skipped. A
	 * UvpSysteemException shows its own message on the page, while any other RuntimeException is
	 * logged with its stack trace and shown through toString. Both paths call cleanup so the user
	 * can start again, and stop runs after success and after either caught exception. download_end
	 * disables Abort between download and import, and import_start enables it again once the
	 * participant count is known.
	 */
	public void run() {
		this.download_start();

		try {
			Document doc = download_rpc();
			this.download_end();

			if (doc != null) {
				this.import_start(doc);
				this.importeerDeelnemers(doc);
				import_end();
			}
		} catch (UvpSysteemException e) {
			setMelding(e.getMessage());
			cleanup();
		} catch (RuntimeException e) {
			LOG.error("Fout tijdens synchronisatie", e);
			setMelding(String.valueOf(e));
			cleanup();
		}

		stop();
	}

	/** download start fase. main thread */
	protected void download_start() {
		// asyncExec only queues the button change on the display thread and returns at once, so
		// the worker starts downloading without waiting for the page to repaint.
		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				parentpage.getButStart().setEnabled(false);
				parentpage.getButAbort().setEnabled(true);
			}
		});
	}

	/**
	 * Turns the XML-RPC result into a JDOM document, or throws a UvpSysteemException with a
	 * numeric code. Server faults are matched by substring in a fixed order: a message containing
	 * the password text gives "127", the username text "128", the contest-data text "129"; any
	 * other fault gives "130" and a generic connection message that replaces the server text. A
	 * host setting that does not form a valid URL ends in "131".
	 */
	protected Document download_rpc() throws UvpSysteemException {
		setMelding("Maak verbinding met de SBN uvponline server.");

		String xml = "";
		try {
			setMelding("Bezig met downloaden van het uvponline synchronisatiebestand ...");
			xml = downloadXML();
		} catch (XmlRpcException e) {
			if (e.getMessage().contains("Password is onjuist")) {
				throw new UvpSysteemException("127", e.getMessage());
			} else if (e.getMessage().contains("Username is onbekend")) {
				throw new UvpSysteemException("128", e.getMessage());
			} else if (e.getMessage().contains("Gegevens wedstrijd onbekend")) {
				throw new UvpSysteemException("129", e.getMessage());
			} else {
				throw new UvpSysteemException("130", "Kan geen verbinding maken met uvponline server");
			}
		} catch (MalformedURLException e) {
			throw new UvpSysteemException("131", "Fout tijdens downloaden xml " + e);
		}

		// parse XML to JDOM
		Document res;
		SAXBuilder builder;
		builder = new SAXBuilder();
		// no external entities from the downloaded document
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are switched off too, because they can pull in external DTD content
		// on their own; both features have to be set before build is called.
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			// The document is built from the in-memory string; malformed XML raises a
			// JDOMException (code "132"), and a read failure raises an IOException (code "133").
			res = builder.build(new StringReader(xml));
		} catch (JDOMException e) {
			throw new UvpSysteemException("132", "Fout tijdens parsen xml " + e);
		} catch (IOException e) {
			throw new UvpSysteemException("133", "Fout tijdens parsen xml " + e);
		}

		setMelding("Klaar met downloaden uvponline synchronisatiebestand.");

		return res;
	}

	/** download finish fase. waits for main thread */
	protected void download_end() {
		// syncExec blocks the worker until the buttons are set, so the page reaches its
		// after-download state before import_start queues its own update.
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				// A disposed progress bar means the page has been closed while the download ran;
				// the method then leaves all buttons alone instead of touching disposed widgets.
				if (parentpage.getProgressBar().isDisposed()) {
					return;
				}

				parentpage.getButStart().setEnabled(false);
				parentpage.getButAbort().setEnabled(false);
				parentpage.getButClose().setEnabled(true);
			}
		});
	}

	/**
	 * Sets the progress range before any participant is stored. The counter starts at 1, and
	 * do_importeerDeelnemers raises it once for each participant that is processed without an
	 * exception.
	 */
	protected void import_start(final Document doc) {
		setCurAantal(1);
		Element root = doc.getRootElement();
		Element deelnemers = root.getChild("deelnemers", defaultNS);
		// getChildren with no arguments returns every child element, so the maximum counts all
		// children of deelnemers. If the root has no deelnemers element in the default namespace,
		// getChild returns null and this line throws a NullPointerException, which run catches as
		// a RuntimeException.
		final List<Element> deelnemerlist = deelnemers.getChildren();

		setMaxAantal(deelnemerlist.size());

		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The list is final so the anonymous Runnable can capture it; the maximum is read
				// through getMaxAantal when the display thread runs the update, not when it is
				// queued.
				parentpage.setMelding("Start inlezen uvp synchronisatie bestand, aantal deelnemers is " + deelnemerlist.size());
				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
				parentpage.getButStart().setEnabled(false);
				parentpage.getButAbort().setEnabled(true);
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// processor for SyncDeelnemers
	// ///////////////////////////////////////////////////////////////////////////////

	private void importeerDeelnemers(Document doc) {
		// The transaction covers whatever is written through the connection from
		// UVP4j.getDbhandle(), which is the same connection the prepared statements in
		// do_importeerDeelnemers are created on.
		try {
			// Auto-commit is turned off so the whole import runs as one transaction, committed
			// below. If the import throws first, it is rolled back and auto-commit is switched back on.
			UVP4j.getDbhandle().getConnection().setAutoCommit(false);
		} catch (SQLException e) {
			// Failing here ends the job before any row is written, because the import below is
			// never reached.
			throw new UvpSysteemException("134", "Fout tijdens uitzetten autocommit " + e);
		}

		LOG.info("");
		LOG.info("***************************************************************");
		LOG.info("*** ");
		LOG.info("***   Importeer Deelnemers ");
		LOG.info("*** ");
		LOG.info("***************************************************************");
		LOG.info("");

		// laadrun: create categorie, startgroep if not exists, create deelnemers
		try {
			// Only an exception that leaves do_importeerDeelnemers undoes the work. Errors for a
			// single participant are caught inside its loop, so one bad participant element is
			// logged and skipped without rolling back the others, while a bad run, category, start
			// group or group element aborts the whole import.
			do_importeerDeelnemers(doc);
		} catch (RuntimeException e) {
			try {
				UVP4j.getDbhandle().getConnection().rollback();
				UVP4j.getDbhandle().getConnection().setAutoCommit(true);
			} catch (SQLException e2) {
				// A failed rollback is only logged; the original exception is still rethrown
				// below, so run reports the import error rather than the rollback error.
				LOG.error("Fout tijdens rollback", e2);
			}
			throw e;
		}

		try {
			// Commit and the switch back to auto-commit happen only after every step of
			// do_importeerDeelnemers has returned.
			UVP4j.getDbhandle().getConnection().commit();
			UVP4j.getDbhandle().getConnection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new UvpSysteemException("132", "Fout tijdens commit " + e);
		}
	}

	/**
	 * Order matters: the run must exist before anything that carries its id, and categories must
	 * be stored before start groups, because convertToStartGroeppVO looks each start group's
	 * category up by code in the database. Participants come last, since their insert and update
	 * both look up their category by id in the same run.
	 */
	private void do_importeerDeelnemers(Document doc) {
		PreparedStatement psInsert = null;
		PreparedStatement psUpdate = null;
		TDeelnemer d;

		Element root = doc.getRootElement();
		Element runid = root.getChild("runid", defaultNS);
		// The run id from the XML decides whether this is a first import of the run or a repeat; a
		// missing runid element throws a NullPointerException here and rolls back the transaction.
		TRun selrun = RunService.getinstance().loadRun(runid.getText());

		if (selrun == null) {
			selrun = voegRunToe(root);
		}

		// The imported run's id is written to the settings as the last run used.
		InstellingService.getinstance().writeLastRunId(selrun.get_run_id());

		TModel.getinstance().refreshModel();

		Element cats = root.getChild("cats", defaultNS);
		List<Element> catlist = cats.getChildren();
		// Each category is inserted only if it does not exist yet, so repeating the import leaves
		// the existing categories unchanged.
		Iterator<Element> it1 = catlist.iterator();
		while (it1.hasNext()) {
			Element cat = it1.next();
			voegCategorieToe(selrun, cat);
		}

		Element startgroepen = root.getChild("startgroepen", defaultNS);
		List<Element> sglist = startgroepen.getChildren();
		Iterator<Element> it2 = sglist.iterator();
		while (it2.hasNext()) {
			Element startgroep = it2.next();
			voegStartGroepToe(selrun, startgroep);
		}

		Element groepen = root.getChild("groepnamen", defaultNS);
		List<Element> groepenlist = groepen.getChildren();
		// it1 is reused for the group-name list now that the category loop is finished.
		it1 = groepenlist.iterator();
		while (it1.hasNext()) {
			Element groep = it1.next();
			voegGroepNaamToe(selrun, groep);
		}

		// This participant object exists only to supply the SQL text; both statements are prepared
		// once and reused for every participant, with bindSql filling in the values for each row.
		d = new TDeelnemer();
		try {
			boolean withPrimaryKey = true;
			String s = d.getSqlInsert(withPrimaryKey);
			psInsert = UVP4j.getDbhandle().getConnection().prepareStatement(s);
		} catch (SQLException e1) {
			// When preparing fails the error is only logged, and the import continues with this
			// statement left null.
			LOG.error("E310: Er is een fout opgetreden tijdens het inlezen van een xml bestand.", e1);
		}

		// create update prepared statemenet
		try {
			String s = d.getSqlUpdateWithPlaceHolders();
			psUpdate = UVP4j.getDbhandle().getConnection().prepareStatement(s);
		} catch (SQLException e1) {
			LOG.error("E311: Er is een fout opgetreden tijdens het inlezen van een xml bestand.", e1);
		}

		try {
			// Existing participants of the run are loaded once into a map, and processDeelnemer
			// looks each XML participant up in it by participant id to choose between insert and
			// update.
			Map<String, TDeelnemer> bestaandeDeelnemers = DeelnemerService.getinstance().loadDeelnemersBijRun(selrun);

			Element deelnemers = root.getChild("deelnemers", defaultNS);
			List<Element> deelnemerlist = deelnemers.getChildren();
			// Each participant has its own try block, so a missing required child
			// (NullPointerException) or a non-numeric field (NumberFormatException) is logged with
			// the first and last name and the loop moves on; the counter is raised only when
			// processDeelnemer returns normally.
			for (Element dln : deelnemerlist) {
				try {
					processDeelnemer(selrun, dln, psInsert, psUpdate, bestaandeDeelnemers);
					curAantal++;
					// The page is refreshed only every 100 participants to keep display-thread
					// traffic low; with a counter of 250 it is refreshed at 100 and 200, and the
					// call after the loop reports 250.
					if (curAantal % 100 == 0) {
						this.transferred(curAantal);
					}
				} catch (Exception e) {
					LOG.error("Error 108: fout bij toevoegen deelnemer: " + dln.getChildText("voornaam", defaultNS) + " " + dln.getChildText("achternaam", defaultNS));
					LOG.error(e.getMessage());
				}
			}
		} finally {
			// The finally block closes both statements even when loading the existing participants
			// or reading the deelnemers element throws.
			TSqlExecute.closeStatement(psInsert);
			TSqlExecute.closeStatement(psUpdate);
		}
		// This final report covers counts that are not a multiple of 100, so the progress bar ends
		// at the real counter value.
		transferred(curAantal);

		// bijwerken autoincrement waardes
		TCreateDatabase.getinstance().resetAutoIncrementValues();

		// laad de wijzigingen in het model en refresh
		TModel.getinstance().loadRuns();
		// The imported run becomes the selected run before the model and participant views are
		// refreshed.
		TModel.getinstance().setSelRun(selrun);
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();
	}

	/** import finish fase. waits for main thread */
	private void import_end() {
		// When the main shell has been closed there is no page left to update, so the final step
		// is skipped.
		if (UVP4j.getShell().isDisposed()) {
			return;
		}

		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed()) {
					return;
				}

				parentpage.getButStart().setEnabled(false);
				parentpage.getButAbort().setEnabled(false);
				parentpage.getButClose().setEnabled(true);
				// The reported number is maxAantal, the count of participant elements in the file
				// as set by import_start.
				parentpage.setMelding("De uvponline synchronisatie is voltooid, aantal geimporteerde deelnemers: " + getMaxAantal());
			}
		});
	}

	/** restores the buttons after an error. waits for main thread */
	protected void cleanup() {
		// Runs after a failed download or import; it re-enables Start so the job can be retried
		// and leaves Close enabled.
		if (UVP4j.getShell().isDisposed()) {
			return;
		}

		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed()) {
					return;
				}
				parentpage.getButStart().setEnabled(true);
				parentpage.getButAbort().setEnabled(false);
				parentpage.getButClose().setEnabled(true);
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// functional methods
	// ///////////////////////////////////////////////////////////////////////////////

	private String downloadXML() throws XmlRpcException, MalformedURLException {
		// Credentials and host come from the settings, and a fixed connector path is appended to
		// the host. The remote method "downloadxml" receives username and password as positional
		// parameters, and its result is cast to String; a result of another type throws a
		// ClassCastException, which run catches as a RuntimeException.
		String xml = "";
		String username = InstellingService.getinstance().readUsername();
		String password = InstellingService.getinstance().readPassword();
		String downloadurl = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/index.php/xmlrpc_server";

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// A host setting with no protocol makes new URL throw MalformedURLException, which
		// download_rpc turns into code "131".
		config.setServerURL(new URL(downloadurl));

		XmlRpcClient client = new XmlRpcClient();
		// The commons transport factory sends the call through the Apache Commons HTTP client
		// instead of the default URL-connection transport.
		client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
		client.setConfig(config);

		Object[] params = new Object[] { username, password };
		xml = (String) client.execute("downloadxml", params);

		LOG.debug("\n" + xml);

		return xml;
	}

	private TRun voegRunToe(Element elm) {
		// This is reached only when loadRun found no run for the id; if runBestaat still reports
		// the run as existing, the error is logged and the object built from XML is returned
		// unsaved, so the import goes on with it.
		TRun run = convertToRunVO(elm);
		if (RunService.getinstance().runBestaat(run)) {
			LOG.error("Melding 107: Run: " + run.get_run_id() + " [ " + run.get_run_naam() + " ]  bestaat al.");
		} else {
			boolean withPrimartKey = true;
			RunService.getinstance().saveInsert(run, withPrimartKey);
		}

		return run;
	}

	/**
	 * Op basis van uvpcategorie van uvponline uit xml file wordt in de database, tabel categorie, deze categorie toegevoegd. Indien de categorie al bestaat, wordt er geen actie ondernomen.
	 * 
	 * @param run
	 * @param elm
	 * @return
	 */
	private TCategorie voegCategorieToe(TRun run, Element elm) {
		// The returned category is the one built from the XML, not a row read back from the
		// database, even when an existing category was kept.
		TCategorie uvpcat = convertToCategorieVO(run, elm);
		if (!CategorieService.getinstance().categorieBestaat(run, uvpcat)) {
			// Categorie bestaat nog niet dus posten
			boolean withPrimaryKey = true;
			CategorieService.getinstance().saveInsert(uvpcat, withPrimaryKey);
		}

		return uvpcat;
	}

	/**
	 * Op basis van uvpstartgroep van uvponline wordt in de database, tabel startgroep, deze startgroep toegevoegd. Indien de startgroep al bestaat, wordt er geen actie ondernomen.
	 * 
	 * @param run
	 * @param elm
	 * @return
	 */
	private TStartGroep voegStartGroepToe(TRun run, Element elm) {
		// Unlike categories and groups, start groups are inserted with withPrimaryKey set to
		// false.
		TStartGroep sg = convertToStartGroeppVO(run, elm);
		if (!StartgroepService.getinstance().startgroepBestaat(run, sg)) {
			// Startgroep bestaat nog niet dus posten
			boolean withPrimaryKey = false;
			StartgroepService.getinstance().saveInsert(sg, withPrimaryKey);
		}

		return sg;
	}

	/**
	 * Op basis van uvpgroep van uvponline wordt in de database deze groepnaam toegevoegd.
	 * 
	 * @param run
	 * @param root
	 */
	private void voegGroepNaamToe(TRun run, Element root) {
		// A group whose existence check succeeds is left as it is, so finish data for it from the
		// XML is not written again on a repeated import.
		TGroep grp = convertToGroepVO(run, root);
		if (!GroepService.getinstance().groepBestaat(run, grp)) {
			boolean withPrimaryKey = true;
			GroepService.getinstance().saveInsert(grp, withPrimaryKey);
		}
	}

	private void processDeelnemer(TRun run, Element root, PreparedStatement psInsert, PreparedStatement psUpdate, Map<String, TDeelnemer> bestaandeDeelnemers) {
		// When the participant already exists, the database copy keeps its start number and
		// payment data: the XML values for those four fields are replaced before the update. A
		// participant id that appears twice in one file takes the insert path both times, because
		// the map is never updated after an insert.
		TDeelnemer d = convertToDeelnemerVO(run, root);

		TDeelnemer persistentDeelnemer = bestaandeDeelnemers.get(d.get_deelnemer_id());
		if (persistentDeelnemer == null) {
			processDeelnemerInsert(d, psInsert, run);
		} else {
			// er zijn een aantal velden die in de database onderhouden worden.
			d.setStartnummer(persistentDeelnemer.getStartnummer());
			d.set_betaalbedrag(persistentDeelnemer.get_betaalbedrag());

			d.set_betaaldatum(persistentDeelnemer.get_betaaldatum());
			d.set_betaalomschrijving(persistentDeelnemer.get_betaalomschrijving());
			processDeelnemerUpdate(d, psUpdate, run);
		}
	}

	/** insert prepared statement */
	private void processDeelnemerInsert(TDeelnemer d, PreparedStatement ps, TRun selrun) {
		// The member, licence, IBAN and BIC checks below only log messages; an unknown category is
		// the only check that prevents the insert. The member number is parsed as an int, so a
		// value such as "12a" throws NumberFormatException, which the caller's loop logs before
		// skipping the participant; a value of 0 skips the member lookup.
		if (!d.get_lid_sbnnr().equals("")) {
			int lidnr = Integer.parseInt(d.get_lid_sbnnr());
			if (lidnr != 0) {
				TLid lid = LedenService.getinstance().getLidBijLidnummer(d.get_lid_sbnnr());
				if (lid == null) {
					LOG.error("Melding 118: Lidnummer: " + lidnr + " - " + d.getNaam() + " komt niet voor in ledenbestand.");
				} else if (!(lid.getNaam().toUpperCase().equals(d.getNaam().toUpperCase())) || !lid.postcode.toUpperCase().replace(" ", "").equals(d.get_postcode().toUpperCase().replace(" ", ""))) {
					LOG.error("Melding 119: naam/postcode van lidnummer: " + d.get_lid_sbnnr() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  wijken af van ledenbestand  [ " + lid.getNaam() + "/" + lid.postcode + " ] ");
				}
			}
		}

		// The category is looked up by id within the selected run; without it the participant is
		// not inserted.
		TCategorie c1 = CategorieService.getinstance().loadCategorieById(selrun, d.getCatid());
		// check categorie
		if (c1 == null) {
			LOG.error("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  heeft onbekende categorie: [ " + d.getCatid() + " ]");
			return;
		}

		// controle licentie ok
		if (c1.isWedstrijd()) {
			TLid objLid = LedenService.getinstance().getLidBijLidnummer(d.get_lid_sbnnr());
			if (objLid == null || !objLid.licentie.equals(c1.get_cat_code())) {
				LOG.error("Melding 107: Deelnemer " + d.getNaam() + " heeft geen licentie voor de " + c1.get_cat_code());
			}
		}

		String iban = d.get_iban();
		// The IBAN was stripped of spaces in convertToDeelnemerVO, so only the characters are
		// checked here.
		if (!IBANUtil.isValidIban(iban)) {
			LOG.error("Melding 116: Bij deelnemer " + d.getNaam() + " is het iban nummer " + "onjuist");
		}

		String bic = d.get_bic();
		if (!IBANUtil.isValidBic(bic)) {
			LOG.error("Melding 117: Bij deelnemer " + d.getNaam() + " is het bic nummer " + "onjuist");
		}

		boolean withPrimaryKey = true;
		try {
			// A failing bind or execute is logged and not rethrown, so the caller still counts
			// this participant as processed.
			d.bindSql(ps);
			ps.executeUpdate();
			LOG.debug("Melding 001: Deelnemer " + d.getNaam() + " is geimporteerd.");
		} catch (Exception e) {
			LOG.error("Melding 108: Fout tijdens toevoegen deelnemer: " + d.getNaam() + " " + e.getMessage());
		}
	}

	/**
	 * Does the same category and licence checks as the insert, but no member, IBAN or BIC checks;
	 * only an unknown category stops the update.
	 */
	private void processDeelnemerUpdate(TDeelnemer d, PreparedStatement ps, TRun selrun) {
		// check categorie
		TCategorie c1 = CategorieService.getinstance().loadCategorieById(selrun, d.getCatid());
		if (c1 == null) {
			LOG.error("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  heeft onbekende categorie: [ " + d.getCatid() + " ]");
			return;
		}

		if (c1.isWedstrijd()) {
			TLid objLid = LedenService.getinstance().getLidBijLidnummer(d.get_lid_sbnnr());
			if (objLid == null || !objLid.licentie.equals(c1.get_cat_code())) {
				LOG.error("Melding 107: Deelnemer " + d.getNaam() + " heeft geen licentie voor de " + c1.get_cat_code());
			}
		}

		// update prepared statemenet
		try {
			d.bindSql(ps);
			ps.executeUpdate();
			LOG.debug("Melding 001: Deelnemer " + d.getNaam() + " is bijgewerkt.");
		} catch (Exception e) {
			LOG.error("Melding 109: Fout tijdens bijwerken deelnemer: " + d.getNaam() + " " + e.getMessage());
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////
	// transformer methoden
	// ///////////////////////////////////////////////////////////////////////////////

	private TRun convertToRunVO(Element elm) {
		// runid, rundatum and rundatumlaat are optional, but naam is required: without it getChild
		// returns null and the next line throws. Dates are parsed with
		// DateFunctions.stringToDateNL.
		TRun run = new TRun();

		Element runid = elm.getChild("runid", defaultNS);
		if (runid != null) {
			run.set_run_id(StringFunctions.getNullableString(runid.getText()));
		}

		Element naam = elm.getChild("naam", defaultNS);
		run.set_run_naam(StringFunctions.getNullableString(naam.getText()));

		if (elm.getChild("rundatum", defaultNS) != null) {
			String srundatum = elm.getChild("rundatum", defaultNS).getValue();
			Date rundatum = DateFunctions.stringToDateNL(srundatum);
			run.set_run_datum(rundatum);
		}

		if (elm.getChild("rundatumlaat", defaultNS) != null) {
			String srundatumlaat = elm.getChild("rundatumlaat", defaultNS).getValue();
			Date rundatumlaat = DateFunctions.stringToDateNL(srundatumlaat);
			run.set_run_datumlaat(rundatumlaat);
		}

		return run;
	}

	private TCategorie convertToCategorieVO(TRun run, Element root) {
		TCategorie uvpcat = new TCategorie();

		// attributen voor opslag in lokale database
		uvpcat.set_cat_id(StringFunctions.getNullableString(root.getAttribute("catid").getValue()));
		uvpcat.set_cat_code(StringFunctions.getNullableString(root.getAttribute("catcode").getValue()));
		uvpcat.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		if (root.getAttribute("omschrijving") != null) {
			uvpcat.set_cat_oms(StringFunctions.getNullableString(root.getAttribute("omschrijving").getValue()));
		}

		if (root.getAttribute("groepsrun") != null) {
			// Each flag is true only for the exact value "J"; any other value gives false, and an
			// absent attribute leaves the object's default.
			uvpcat.set_groepsrun(root.getAttribute("groepsrun").getValue().equals("J"));
		}

		if (root.getAttribute("damesheren") != null) {
			uvpcat.set_damesheren(root.getAttribute("damesheren").getValue().equals("J"));
		}

		if (root.getAttribute("veteranen") != null) {
			uvpcat.set_veteranen(root.getAttribute("veteranen").getValue().equals("J"));
		}

		if (root.getAttribute("open_nk") != null) {
			uvpcat.set_open_nk(root.getAttribute("open_nk").getValue().equals("J"));
		}

		if (root.getAttribute("groepsaantal") != null) {
			uvpcat.set_groepsaantal(StringFunctions.getNullableString(root.getAttribute("groepsaantal").getValue()));
		}

		if (root.getAttribute("variabelegroep") != null) {
			uvpcat.set_variabelegroep(root.getAttribute("variabelegroep").getValue().equals("J"));
		}

		if (root.getAttribute("estafettegroep") != null) {
			uvpcat.set_estafettegroep(root.getAttribute("estafettegroep").getValue().equals("J"));
		}

		if (root.getAttribute("leeftijdcompensatiecategorie") != null) {
			// The attribute is parsed as an integer index into AgeCompensationCategorie; a
			// non-numeric value throws NumberFormatException.
			AgeCompensationCategorie lcc = AgeCompensationCategorie.getByIndex(Integer.valueOf(root.getAttribute("leeftijdcompensatiecategorie").getValue()));
			uvpcat.set_leeftijdcompensatiecategorie(lcc);
		}

		if (root.getAttribute("startvan") != null) {
			uvpcat.set_startvan(StringFunctions.getNullableString(root.getAttribute("startvan").getValue()));
		} else {
			// Absent start-number bounds default to "0" for both startvan and starttm.
			uvpcat.set_startvan("0");
		}

		if (root.getAttribute("starttm") != null) {
			uvpcat.set_starttm(StringFunctions.getNullableString(root.getAttribute("starttm").getValue()));
		} else {
			uvpcat.set_starttm("0");
		}

		if (root.getAttribute("kosten") != null) {
			// Double.parseDouble needs a dot as decimal separator: "12.50" parses, while "12,50"
			// throws NumberFormatException and rolls back the import.
			uvpcat.set_kosten(Double.parseDouble(root.getAttribute("kosten").getValue()));
		}

		if (root.getAttribute("extrakosten") != null) {
			uvpcat.set_extrakosten(Double.parseDouble(root.getAttribute("extrakosten").getValue()));
		}

		if (root.getAttribute("shirtkleur") != null) {
			uvpcat.set_shirt_kleur(StringFunctions.getNullableString(root.getAttribute("shirtkleur").getValue()));
		}

		return uvpcat;
	}

	private TStartGroep convertToStartGroeppVO(TRun run, Element root) {
		TStartGroep sg = new TStartGroep();

		// The catcode attribute is required. The category is resolved by code among those already
		// stored for this run; when none matches, the start group is saved without a category id.
		String catcode = StringFunctions.getNullableString(root.getAttribute("catcode").getValue());
		TCategorie cat = CategorieService.getinstance().loadCategorieByCode(run.get_run_id(), catcode);
		if (cat != null) {
			sg.set_cat_id(cat.get_cat_id());
		}
		sg.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		if (root.getAttribute("omschrijving") != null) {
			sg.set_omschrijving(StringFunctions.getNullableString(root.getAttribute("omschrijving").getValue()));
		}
		if (root.getAttribute("startvan") != null) {
			sg.set_startvan(StringFunctions.getNullableString(root.getAttribute("startvan").getValue()));
		}
		if (root.getAttribute("starttm") != null) {
			sg.set_starttm(StringFunctions.getNullableString(root.getAttribute("starttm").getValue()));
		}
		if (root.getAttribute("starttijd") != null) {
			sg.set_starttijd(DateFunctions.stringToTimeNL(StringFunctions.getNullableString(root.getAttribute("starttijd").getValue())));
		}
		return sg;
	}

	private TGroep convertToGroepVO(TRun run, Element root) {
		TGroep uvpgroep = new TGroep();

		uvpgroep.set_run_id(StringFunctions.getNullableString(run.get_run_id()));

		// groepid, teamnaam and geslacht are required children; when inschrijving is present, its
		// startnummer and catid children are required too.
		String groepid = root.getChild("groepid", defaultNS).getValue();
		uvpgroep.set_groep_id(groepid);

		String teamnaam = root.getChild("teamnaam", defaultNS).getValue();
		uvpgroep.set_groep_oms(teamnaam);

		String geslacht = root.getChild("geslacht", defaultNS).getValue();
		uvpgroep.setGeslacht(geslacht);

		// waarden uit inschrijving
		Element inschrijving = root.getChild("inschrijving", defaultNS);
		if (inschrijving != null) {
			String startnummer = inschrijving.getChild("startnummer", defaultNS).getValue();
			uvpgroep.setStartnummer(startnummer);
			String catid = inschrijving.getChild("catid", defaultNS).getValue();
			uvpgroep.setCatid(catid);
		}

		// waarden uit finish
		if (InstellingService.getinstance().isImportFinishInfo()) {
			Element finish = root.getChild("finish", defaultNS);
			if (finish != null) {
				// When a finish element is present, finishtijd, looptijd, hindernis and status are
				// required, and status must be numeric; only the two correction times are
				// optional.
				String finishtijd = finish.getChild("finishtijd", defaultNS).getValue();
				uvpgroep.setFinishtijd(DateFunctions.stringToTimeNL(finishtijd));

				Element elm_starttijd_correctie = finish.getChild("starttijd_correctie", defaultNS);
				if (elm_starttijd_correctie != null) {
					uvpgroep.setStartTijdCorrectie(DateFunctions.stringToTimeNL(elm_starttijd_correctie.getText()));
				}
				Element elm_finishtijd_correctie = finish.getChild("finishtijd_correctie", defaultNS);
				if (elm_finishtijd_correctie != null) {
					uvpgroep.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(elm_finishtijd_correctie.getText()));
				}
				String looptijd = finish.getChild("looptijd", defaultNS).getValue();
				uvpgroep.setLooptijd(DateFunctions.stringToTimeNL(looptijd));
				String hindernis = finish.getChild("hindernis", defaultNS).getValue();
				uvpgroep.setHindernissen(hindernis);
				String status = finish.getChild("status", defaultNS).getValue();
				uvpgroep.setStatus(Integer.parseInt(status));
			}
		}
		return uvpgroep;
	}

	private TDeelnemer convertToDeelnemerVO(TRun run, Element root) {
		// Required children are voornaam, achternaam, straatnaam, huisnummer, woonplaats,
		// sbnlicentie, geboortedatum, telefoonnummer, email, rekeninghouder and geslacht; any of
		// them missing throws a NullPointerException, which the caller's loop catches so the
		// participant is skipped. Names, street, city and country pass through
		// StringFunctions.capitalize.
		TDeelnemer uvpdln = new TDeelnemer();

		uvpdln.set_run_id(run.get_run_id());

		Element deelnemerid = root.getChild("deelnemerid", defaultNS);
		if (deelnemerid != null) {
			uvpdln.set_deelnemer_id(StringFunctions.getNullableString(deelnemerid.getText()));
		}

		Element voornaam = root.getChild("voornaam", defaultNS);
		uvpdln.set_voornaam(StringFunctions.capitalize(StringFunctions.getNullableString(voornaam.getText())));

		Element achternaam = root.getChild("achternaam", defaultNS);
		uvpdln.set_achternaam(StringFunctions.capitalize(StringFunctions.getNullableString(achternaam.getText())));

		Element voorletters = root.getChild("voorletters", defaultNS);
		if (voorletters != null) {
			uvpdln.set_voorletters(StringFunctions.getNullableString(voorletters.getText()));
		}

		Element tussenvoegsel = root.getChild("tussenvoegsel", defaultNS);
		if (tussenvoegsel != null) {
			uvpdln.set_tussenvoegsel(StringFunctions.getNullableString(tussenvoegsel.getText()));
		}

		Element straatnaam = root.getChild("straatnaam", defaultNS);
		uvpdln.set_straatnaam(StringFunctions.capitalize(StringFunctions.getNullableString(straatnaam.getText())));

		Element huisnummer = root.getChild("huisnummer", defaultNS);
		uvpdln.set_huisnr(StringFunctions.getNullableString(huisnummer.getText()));

		// An empty house number is stored as "0".
		if (uvpdln.get_huisnr().equals("")) {
			uvpdln.set_huisnr("0");
		}

		Element huistoevoeging = root.getChild("huistoevoeging", defaultNS);
		if (huistoevoeging != null) {
			uvpdln.set_huistoev(StringFunctions.getNullableString(huistoevoeging.getText()));
		}

		Element woonplaats = root.getChild("woonplaats", defaultNS);
		uvpdln.set_woonplaats(StringFunctions.capitalize(StringFunctions.getNullableString(woonplaats.getText())));

		Element land = root.getChild("land", defaultNS);
		if (land != null) {
			uvpdln.set_land(StringFunctions.capitalize(StringFunctions.getNullableString(land.getText())));
		}

		Element postcode = root.getChild("postcode", defaultNS);
		if (postcode != null) {
			uvpdln.set_postcode(StringFunctions.getNullableString(postcode.getText()));
		}

		Element sbnlicentie = root.getChild("sbnlicentie", defaultNS);
		uvpdln.set_sbnlicentie(StringFunctions.getNullableString(sbnlicentie.getText()));

		Element geboortedatum = root.getChild("geboortedatum", defaultNS);
		String sGeboortedatum = geboortedatum.getText();
		Date dgeboortedatum = DateFunctions.stringToDateNL(sGeboortedatum);
		uvpdln.set_geboortedatum(dgeboortedatum);

		Element telefoonnummer = root.getChild("telefoonnummer", defaultNS);
		uvpdln.set_telefoonnummer(StringFunctions.getNullableString(telefoonnummer.getText()));

		Element ice = root.getChild("ice", defaultNS);
		if (ice != null) {
			uvpdln.set_ice(StringFunctions.getNullableString(ice.getText()));
		}

		Element email = root.getChild("email", defaultNS);
		uvpdln.set_email(StringFunctions.getNullableString(email.getText()));

		Element rekeninghouder = root.getChild("rekeninghouder", defaultNS);
		uvpdln.set_rekeninghouder(StringFunctions.getNullableString(rekeninghouder.getText()));

		Element iban = root.getChild("iban", defaultNS);
		if (iban != null) {
			// Spaces are stripped from the IBAN before it is stored and before
			// processDeelnemerInsert validates it.
			uvpdln.set_iban(StringFunctions.stripSpaces(StringFunctions.getNullableString(iban.getText())));
		}

		Element bic = root.getChild("bic", defaultNS);
		if (bic != null) {
			uvpdln.set_bic(StringFunctions.getNullableString(bic.getText()));
		}

		Element machtigingskenmerk = root.getChild("machtigingskenmerk", defaultNS);
		if (machtigingskenmerk != null) {
			uvpdln.set_machtigingskenmerk(StringFunctions.getNullableString(machtigingskenmerk.getText()));
		}

		Element geslacht = root.getChild("geslacht", defaultNS);
		uvpdln.setGeslacht(StringFunctions.getNullableString(geslacht.getText()));

		Element notitie = root.getChild("notitie", defaultNS);
		if (notitie != null) {
			uvpdln.set_notitie(StringFunctions.getNullableString(notitie.getText()));
		}

		Element censureer = root.getChild("censureer", defaultNS);
		if (censureer != null) {
			uvpdln.set_censureer(Integer.parseInt(censureer.getText()));
		}

		Element chipcode = root.getChild("chipcode", defaultNS);
		if (chipcode != null) {
			uvpdln.set_chipcode(StringFunctions.getNullableString(chipcode.getText()));
		}

		Element lidnummer = root.getChild("lidnummer", defaultNS);
		if (lidnummer != null) {
			uvpdln.set_lid_sbnnr(StringFunctions.getNullableString(lidnummer.getText()));
		}

		// An empty member number becomes "0", which processDeelnemerInsert parses to 0 and then
		// skips the member lookup.
		if (uvpdln.get_lid_sbnnr().equals("")) {
			uvpdln.set_lid_sbnnr("0");
		}

		// //////////////////////////////////////////////////////////////////////////
		// Inschrijving
		// ///////////////////////////////////////////////////////////////////////////
		Element inschrijving = root.getChild("inschrijving", defaultNS);
		if (inschrijving != null) {
			Element catid = inschrijving.getChild("catid", defaultNS);
			// When inschrijving is present, its catid child is required; the category id is taken
			// as given, without getNullableString.
			uvpdln.setCatid(catid.getText());

			Element catcode = inschrijving.getChild("catcode", defaultNS);
			if (catcode != null) {
				uvpdln.set_cat_code(StringFunctions.getNullableString(catcode.getText()));
			}

			Element inschrijfdatum = inschrijving.getChild("inschrijfdatum", defaultNS);
			if (inschrijfdatum != null) {
				String sInschrijfDatum = inschrijfdatum.getText();
				Date inschrijfDatum = DateFunctions.stringToDateNL(sInschrijfDatum);
				uvpdln.set_inschrijfdatum(inschrijfDatum);
			}

			Element startnummer = inschrijving.getChild("startnummer", defaultNS);
			if (startnummer != null) {
				uvpdln.setStartnummer(startnummer.getText());
			}

			Element startranking = inschrijving.getChild("startranking", defaultNS);
			if (startranking != null) {
				// startranking, teamcaptain and status are parsed as ints, and a non-numeric value
				// throws NumberFormatException, which skips this participant.
				uvpdln.set_startranking(Integer.parseInt(startranking.getText()));
			}

			Element samenloopnummer = inschrijving.getChild("samenloopnummer", defaultNS);
			if (samenloopnummer != null) {
				uvpdln.set_samenloopnummer(StringFunctions.getNullableString(samenloopnummer.getText()));
			}

			// The relay number defaults to "0" and is overwritten only when the element is
			// present.
			uvpdln.set_estafettenummer("0");
			Element estafettenummer = inschrijving.getChild("estafettenummer", defaultNS);
			if (estafettenummer != null) {
				uvpdln.set_estafettenummer(estafettenummer.getText());
			}

			Element elm_teamcaptain = inschrijving.getChild("teamcaptain", defaultNS);
			if (elm_teamcaptain != null) {
				if (elm_teamcaptain.getText() != null) {
					uvpdln.set_teamcaptain(Integer.parseInt(elm_teamcaptain.getText()));
				}
			}

			Element groep_id = inschrijving.getChild("groepid", defaultNS);
			// An absent or empty group id is stored as "0".
			if (groep_id == null) {
				uvpdln.set_groep_id("0");
			} else {
				uvpdln.set_groep_id(StringFunctions.getNullableString(groep_id.getText()));
			}

			if ("".equals(uvpdln.get_groep_id())) {
				uvpdln.set_groep_id("0");
			}
		}
		// //////////////////////////////////////////////////////////////////////////
		// Finish
		// ///////////////////////////////////////////////////////////////////////////
		Element finish = root.getChild("finish", defaultNS);
		// All finish children are optional; each time is parsed with DateFunctions.stringToTimeNL.
		if (finish != null) {
			Element elm_finishtijd = finish.getChild("finishtijd", defaultNS);
			if (elm_finishtijd != null) {
				uvpdln.setFinishtijd(DateFunctions.stringToTimeNL(elm_finishtijd.getText()));
			}

			Element elm_looptijd = finish.getChild("looptijd", defaultNS);
			if (elm_looptijd != null) {
				uvpdln.setLooptijd(DateFunctions.stringToTimeNL(elm_looptijd.getText()));
			}

			Element elm_starttijd_correctie = finish.getChild("starttijd_correctie", defaultNS);
			if (elm_starttijd_correctie != null) {
				uvpdln.setStartTijdCorrectie(DateFunctions.stringToTimeNL(elm_starttijd_correctie.getText()));
			}

			Element elm_finishtijd_correctie = finish.getChild("finishtijd_correctie", defaultNS);
			if (elm_finishtijd_correctie != null) {
				uvpdln.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(elm_finishtijd_correctie.getText()));
			}

			Element hindernis = finish.getChild("hindernis", defaultNS);
			if (hindernis != null) {
				uvpdln.setHindernissen(hindernis.getText());
			}

			Element status = finish.getChild("status", defaultNS);
			if (status != null) {
				uvpdln.setStatus(Integer.parseInt(status.getText()));
			}
		}
		// //////////////////////////////////////////////////////////////////////////
		// Betaling
		// ///////////////////////////////////////////////////////////////////////////
		Element betaling = root.getChild("betaling", defaultNS);
		// Payment values from the XML survive only for new participants; for existing ones
		// processDeelnemer replaces the date, amount and description with the values stored in the
		// database.
		if (betaling != null) {
			Element betaaldatum = betaling.getChild("betaaldatum", defaultNS);
			if (betaaldatum != null) {
				String sBetaalDatum = betaaldatum.getText();
				Date betaalDatum = DateFunctions.stringToDateNL(sBetaalDatum);
				uvpdln.set_betaaldatum(betaalDatum);
			}
			Element elm_betaalbedrag = betaling.getChild("betaalbedrag", defaultNS);
			if (elm_betaalbedrag != null) {
				// The amount needs a dot as decimal separator; a comma throws
				// NumberFormatException and skips the participant.
				uvpdln.set_betaalbedrag(Double.parseDouble(elm_betaalbedrag.getText()));
			}
			Element elm_betaaloms = betaling.getChild("betaaloms", defaultNS);
			if (elm_betaaloms != null) {
				uvpdln.set_betaalomschrijving(elm_betaaloms.getText());
			}
		}

		return uvpdln;
	}

	/** schema validation is switched off; every file is accepted */
	protected boolean valideerBestand(String input) {
		return true;
	}

	/**
	 * Parses the file at the given path into a DOM tree and validates it against the inschrijving
	 * schema, returning false on any parse, schema or validation error.
	 */
	protected boolean valideerBestand2(String input) {
		try {
			DocumentBuilder parser;
			parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			org.w3c.dom.Document document = parser.parse(new File(input));

			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The schema path is relative, so it is resolved against the process's working
			// directory.
			File testfile1 = new File(".//schemas//inschrijving.xsd");
			LOG.error("xsd schema: " + testfile1.getPath());
			Source schemaFile = new StreamSource(testfile1);
			LOG.error("schemafile: " + schemaFile.getSystemId());
			// newSchema throws SAXException when the schema file is missing or invalid, so that
			// case also returns false through the Melding 800 branch.
			Schema schema = factory.newSchema(schemaFile);

			// Create a Validator capable of validating XML documents
			// against the specified Schema. Validators are not
			// thread-safe and must not be used by multiple threads.
			Validator validator = schema.newValidator();
			validator.validate(new DOMSource(document));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			// A validation failure arrives here as a SAXException whose message names the problem;
			// it is logged and the file is rejected.
			LOG.error("Melding 800: " + e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
