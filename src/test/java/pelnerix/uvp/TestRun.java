package pelnerix.uvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;
import pelnerix.uvp.threads.imports.AbstractUvpLongRunningJob;

/**
 * A run with an individual category (REC, numbers 1-99) and a group category (TEAM, pairs, numbers
 * 100-199), a start group for each, the group "De Bevers" with two members, two individual
 * participants, and finish results for all, built through the program's services. Also shows the
 * main window on a thread of its own and lets the test work it as a user does.
 */
public class TestRun {

	public static final String RUNNAAM = "testrun";

	public static TRun maak() {
		TRun run = new TRun();
		run.set_run_naam(RUNNAAM);
		run.set_run_datum(DateFunctions.stringToDateNL("04-10-2031"));
		run.set_run_datumlaat(DateFunctions.stringToDateNL("20-09-2031"));
		RunService.getinstance().saveInsert(run, false);

		TCategorie rec = categorie(run, "REC", "Recreanten", "1", "99", false, 12.5);
		TCategorie team = categorie(run, "TEAM", "Teams", "100", "199", true, 30.0);
		startgroep(run, rec, "Start recreanten", "1", "99", "10:00:00");
		startgroep(run, team, "Start teams", "100", "199", "10:30:00");

		TGroep bevers = new TGroep();
		bevers.set_run_id(run.get_run_id());
		bevers.setCatid(team.get_cat_id());
		bevers.set_groep_oms("De Bevers");
		bevers.setStartnummer("100");
		bevers.setGeslacht("M");
		GroepService.getinstance().saveInsert(bevers, false);

		TDeelnemer jan = deelnemer(run, rec, "Jan", "Jansen", "1", "0", "M1");
		TDeelnemer piet = deelnemer(run, rec, "Piet", "Pietersen", "2", "0", "M2");
		TDeelnemer kees = deelnemer(run, team, "Kees", "Kok", "0", bevers.get_groep_id(), "M3");
		TDeelnemer klaas = deelnemer(run, team, "Klaas", "Kuiper", "0", bevers.get_groep_id(), "M4");
		kees.set_teamcaptain(1);
		DeelnemerService.getinstance().saveUpdate(kees);

		InstellingService.getinstance().writeLastRunId(run.get_run_id());
		TModel.getinstance().loadRuns();
		TModel.getinstance().setSelRun(RunService.getinstance().loadRun(run.get_run_id()));
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();

		FinishService.getinstance().doFinish(jan, "1970-01-01 11:05:30.000", null, null);
		FinishService.getinstance().doFinish(piet, "1970-01-01 11:12:00.000", null, null);
		FinishService.getinstance().doFinish(GroepService.getinstance().loadGroepByID(run, bevers.get_groep_id()), "1970-01-01 11:40:00.000", null, null);
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();
		return TModel.getinstance().getSelRun();
	}

	private static TCategorie categorie(TRun run, String code, String oms, String van, String tm, boolean groep, double kosten) {
		TCategorie cat = new TCategorie();
		cat.set_run_id(run.get_run_id());
		cat.set_cat_code(code);
		cat.set_cat_oms(oms);
		cat.set_startvan(van);
		cat.set_starttm(tm);
		cat.set_groepsrun(groep);
		if (groep) cat.set_groepsaantal("2");
		cat.set_kosten(kosten);
		CategorieService.getinstance().saveInsert(cat, false);
		return cat;
	}

	private static void startgroep(TRun run, TCategorie cat, String oms, String van, String tm, String starttijd) {
		TStartGroep sg = new TStartGroep();
		sg.set_run_id(run.get_run_id());
		sg.set_cat_id(cat.get_cat_id());
		sg.set_omschrijving(oms);
		sg.set_startvan(van);
		sg.set_starttm(tm);
		sg.set_starttijd(DateFunctions.stringToTimeNL(starttijd));
		StartgroepService.getinstance().saveInsert(sg, false);
	}

	private static TDeelnemer deelnemer(TRun run, TCategorie cat, String voornaam, String achternaam, String startnummer, String groepid, String machtiging) {
		TDeelnemer d = new TDeelnemer();
		d.set_run_id(run.get_run_id());
		d.setCatid(cat.get_cat_id());
		d.set_cat_code(cat.get_cat_code());
		d.set_voornaam(voornaam);
		d.set_voorletters(voornaam.substring(0, 1) + ".");
		d.set_achternaam(achternaam);
		d.set_straatnaam("Dorpsstraat");
		d.set_huisnr("1");
		d.set_postcode("1234AB");
		d.set_woonplaats("Ede");
		d.set_geboortedatum(DateFunctions.stringToDateNL("01-02-1990"));
		d.set_inschrijfdatum(DateFunctions.stringToDateNL("01-09-2031"));
		d.setStartnummer(startnummer);
		d.set_groep_id(groepid);
		d.set_iban("NL91ABNA0417164300");
		d.set_bic("ABNANL2A");
		d.set_rekeninghouder(voornaam + " " + achternaam);
		d.set_machtigingskenmerk(machtiging);
		DeelnemerService.getinstance().saveInsertUnPrepared(d);
		return d;
	}

	/**
	 * The selected run as text, one line for the run and for each category, start group, group and
	 * participant, sorted, without the ids the database hands out; to compare a run with its copy.
	 */
	public static List<String> beschrijf() {
		return opUi(() -> {
			TModel m = TModel.getinstance();
			m.refreshModel();
			m.refreshDeelnemers();
			TRun run = m.getSelRun();
			List<String> r = new ArrayList<String>();
			r.add("run " + run.get_run_naam() + " " + DateFunctions.formatDate3(run.get_run_datum(), "dd-MM-yyyy")
					+ " " + DateFunctions.formatDate3(run.get_run_datumlaat(), "dd-MM-yyyy"));
			for (TCategorie c : m.getCatlist()) {
				r.add("cat " + c.get_cat_code() + " " + c.get_cat_oms() + " " + c.get_startvan() + "-" + c.get_starttm()
						+ " groep=" + c.get_groepsrun() + " kosten=" + c.get_kosten());
			}
			for (TStartGroep sg : m.getStartgroeplist()) {
				r.add("startgroep " + sg.get_omschrijving() + " " + sg.getCategorieBijStartgroep().get_cat_code() + " "
						+ sg.get_startvan() + "-" + sg.get_starttm() + " " + DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
			}
			for (TGroep g : m.getGroeplist()) {
				r.add("groep " + g.get_groep_oms() + " " + g.getCategorieBijGroep().get_cat_code() + " " + g.getStartnummer()
						+ " " + g.getGeslacht());
			}
			for (TDeelnemer d : m.getDeelnemerlist()) {
				TGroep g = d.getGroepBijDeelnemer();
				r.add("deelnemer " + d.getNaam() + " " + d.get_cat_code() + " " + d.getStartnummer() + " "
						+ (g == null ? "-" : g.get_groep_oms()) + " " + d.get_woonplaats() + " " + d.get_iban() + " "
						+ d.get_machtigingskenmerk() + " " + DateFunctions.formatDate3(d.get_geboortedatum(), "dd-MM-yyyy"));
			}
			java.util.Collections.sort(r);
			return r;
		});
	}

	/** Empties the database as Beheer's "Create Database" does, then adds the settings as a start does. */
	public static void leegDatabase() {
		TCreateDatabase.getinstance().dbdropall();
		TCreateDatabase.getinstance().dbcreate();
		RunService.getinstance().voegDefaultRunToe();
		InstellingService.getinstance().voegDefaultWaardenToe();
		TModel.getinstance().loadRuns();
		TModel.getinstance().refreshModel();
	}

	private static Thread ui;

	/**
	 * Starts the program on a thread of its own, which becomes its UI thread, and waits until the
	 * main window is shown. The test thread then works the window like a user, through opUi and klik.
	 */
	public static void startVenster() throws Exception {
		final CountDownLatch getoond = new CountDownLatch(1);
		final List<Throwable> fout = new ArrayList<Throwable>();
		ui = new Thread(() -> {
			try {
				UVP4j app = TestOmgeving.start();
				UVP4j.getDisplay().asyncExec(getoond::countDown);
				app.OnShow();
			} catch (Throwable e) {
				fout.add(e);
				getoond.countDown();
			}
		}, "ui");
		ui.start();
		getoond.await(120, TimeUnit.SECONDS);
		if (!fout.isEmpty()) throw new AssertionError(fout.get(0));
	}

	public static void sluitVenster() throws InterruptedException {
		UVP4j.getDisplay().asyncExec(() -> UVP4j.getShell().close());
		ui.join(60000);
	}

	/** An empty database with only this run in it besides the default run, selected. */
	public static TRun nieuw() {
		return opUi(() -> {
			leegDatabase();
			return maak();
		});
	}

	public static void doe(Runnable r) {
		opUi(() -> {
			r.run();
			return null;
		});
	}

	public static <T> T opUi(Callable<T> c) {
		final List<T> res = new ArrayList<T>();
		final List<Exception> fout = new ArrayList<Exception>();
		UVP4j.getDisplay().syncExec(() -> {
			try {
				res.add(c.call());
			} catch (Exception e) {
				fout.add(e);
			}
		});
		if (!fout.isEmpty()) throw new RuntimeException(fout.get(0));
		return res.get(0);
	}

	/** Selects the tab as a user does (the page is refreshed on mouse-up) and clicks the button with that text on it. */
	public static void klik(String tab, String knop) {
		doe(() -> klikNu(tab, knop));
	}

	/**
	 * Clicks as klik does, and answers each message box that the click opens with Enter, its default
	 * button, until the click's work is done.
	 */
	public static void klikEnBevestig(String tab, String knop) throws InterruptedException {
		final CountDownLatch klaar = new CountDownLatch(1);
		UVP4j.getDisplay().asyncExec(() -> {
			try {
				klikNu(tab, knop);
			} finally {
				klaar.countDown();
			}
		});
		while (!klaar.await(200, TimeUnit.MILLISECONDS)) {
			if (Arrays.stream(ui.getStackTrace()).anyMatch(e -> e.getClassName().equals(MessageBox.class.getName()) && e.getMethodName().equals("open"))) {
				Thread.sleep(300);
				UVP4j.getDisplay().asyncExec(() -> {
					for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event e = new Event();
						e.type = type;
						e.character = SWT.CR;
						e.keyCode = SWT.CR;
						UVP4j.getDisplay().post(e);
					}
				});
				Thread.sleep(500);
			}
		}
	}

	private static void klikNu(String tab, String knop) {
		TabFolder folder = (TabFolder) ((Composite) UVP4j.getShell().getChildren()[0]).getChildren()[0];
		for (int i = 0; i < folder.getItemCount(); i++) {
			if (folder.getItem(i).getText().equals(tab)) {
				folder.setSelection(i);
				folder.notifyListeners(SWT.MouseUp, new Event());
				Button b = zoek(folder.getItem(i).getControl(), knop);
				if (b == null) throw new AssertionError("geen knop " + knop + " op " + tab);
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("geen tab " + tab);
	}

	private static Button zoek(Control c, String tekst) {
		if (c instanceof Button && ((Button) c).getText().trim().equals(tekst)) return (Button) c;
		if (c instanceof Composite) {
			for (Control k : ((Composite) c).getChildren()) {
				Button b = zoek(k, tekst);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Opens the window of an import job as Beheer's button does, with the file the user would pick
	 * in its file dialog, presses Start, waits until the job has ended, closes the window and
	 * returns the job's messages.
	 */
	public static List<String> importeer(PageLongRunningJob.uvpjob soort, String bestand) throws InterruptedException {
		final PageLongRunningJob job = new PageLongRunningJob(soort) {
			@Override
			public String getXmlBestand() {
				return bestand;
			}
		};
		UVP4j.getDisplay().asyncExec(() -> {
			job.createNewShell(UVP4j.getShell());
			job.setControler(TModel.getinstance().getSelRun());
			job.openShell(-1);
		});
		while (opUi(() -> job.getButStart() == null)) Thread.sleep(50);
		doe(() -> job.getButStart().notifyListeners(SWT.Selection, new Event()));
		for (int i = 0; i < 600 && jobLoopt(); i++) Thread.sleep(100);
		return opUi(() -> {
			List<String> meldingen = new ArrayList<String>();
			for (Control c : job.getShell().getChildren()) meldingen.addAll(meldingen(c));
			job.getButClose().notifyListeners(SWT.Selection, new Event());
			return meldingen;
		});
	}

	private static boolean jobLoopt() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof AbstractUvpLongRunningJob && t.isAlive()) return true;
		}
		return false;
	}

	private static List<String> meldingen(Control c) {
		List<String> res = new ArrayList<String>();
		if (c instanceof org.eclipse.swt.widgets.List) res.addAll(Arrays.asList(((org.eclipse.swt.widgets.List) c).getItems()));
		if (c instanceof Composite) {
			for (Control k : ((Composite) c).getChildren()) res.addAll(meldingen(k));
		}
		return res;
	}

	/** Waits (at most 30 s) until a footer label shows a text that contains the given part, and returns it. */
	public static String wachtOpFooter(String deel) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			String tekst = opUi(() -> label(UVP4j.getShell(), deel));
			if (tekst != null) return tekst;
			Thread.sleep(100);
		}
		throw new AssertionError("de footer toont geen " + deel);
	}

	private static String label(Composite c, String deel) {
		for (Control k : c.getChildren()) {
			if (k instanceof CLabel && ((CLabel) k).getText() != null && ((CLabel) k).getText().contains(deel)) return ((CLabel) k).getText();
			if (k instanceof Composite) {
				String s = label((Composite) k, deel);
				if (s != null) return s;
			}
		}
		return null;
	}
}
