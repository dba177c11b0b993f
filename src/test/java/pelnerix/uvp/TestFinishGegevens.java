package pelnerix.uvp;

import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.Footer;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Test data for the finish jobs, made through the program's own services in the run that a new
 * database starts with: a category MSR (men and women, numbers 1-100) with participants 1-4, a
 * group category TEAM (101-200) with group 101 of two members, and a relay category ESTA
 * (201-300, two legs) with groups 201 and 202 of two members each. Every start group starts at
 * 10:00:00.
 */
public class TestFinishGegevens {

	public final TRun run;
	public final TCategorie msr;
	public final TCategorie team;
	public final TCategorie esta;

	/**
	 * Starts the program on a new database, as UVP4j.main does, and builds the data. The program
	 * computes running times for the Dutch zone (FinishService shifts them by one hour), so the
	 * tests run in that zone.
	 */
	public static TestFinishGegevens start() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		TestOmgeving.start();
		return new TestFinishGegevens();
	}

	private TestFinishGegevens() {
		run = TModel.getinstance().getSelRun();
		msr = categorie("MSR", "Middellange Survivalrun", "1", "100", false, false);
		team = categorie("TEAM", "Teamrun", "101", "200", true, false);
		esta = categorie("ESTA", "Estafette", "201", "300", true, true);
		startgroep(msr, "1", "100");
		startgroep(team, "101", "200");
		startgroep(esta, "201", "300");
		deelnemer(msr, "Anna", "V", "1", null, "0");
		deelnemer(msr, "Bert", "M", "2", null, "0");
		deelnemer(msr, "Cees", "M", "3", null, "0");
		deelnemer(msr, "Daan", "M", "4", null, "0");
		TGroep bikkels = groep(team, "De Bikkels", "101");
		deelnemer(team, "Dirk", "M", "101", bikkels, "0");
		deelnemer(team, "Eva", "V", "101", bikkels, "0");
		TGroep wissel = groep(esta, "Snelle Wissel", "201");
		deelnemer(esta, "Frank", "M", "201", wissel, "1");
		deelnemer(esta, "Gina", "V", "201", wissel, "2");
		TGroep sprint = groep(esta, "Sprinters", "202");
		deelnemer(esta, "Hans", "M", "202", sprint, "1");
		deelnemer(esta, "Ilse", "V", "202", sprint, "2");
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();
	}

	private TCategorie categorie(String code, String oms, String van, String tm, boolean groepsrun, boolean estafette) {
		TCategorie cat = new TCategorie();
		cat.set_run_id(run.get_run_id());
		cat.set_cat_code(code);
		cat.set_cat_oms(oms);
		cat.set_startvan(van);
		cat.set_starttm(tm);
		cat.set_groepsrun(groepsrun);
		cat.set_groepsaantal(groepsrun ? "2" : "0");
		cat.set_estafettegroep(estafette);
		cat.set_damesheren(!groepsrun);
		CategorieService.getinstance().saveInsert(cat, false);
		return cat;
	}

	private void startgroep(TCategorie cat, String van, String tm) {
		TStartGroep sg = new TStartGroep();
		sg.set_run_id(run.get_run_id());
		sg.set_cat_id(cat.get_cat_id());
		sg.set_omschrijving(cat.get_cat_code() + "-1");
		sg.set_startvan(van);
		sg.set_starttm(tm);
		sg.set_starttijd(DateFunctions.stringToTimeNL("10:00:00"));
		StartgroepService.getinstance().saveInsert(sg, false);
	}

	private TGroep groep(TCategorie cat, String naam, String startnummer) {
		TGroep grp = new TGroep();
		grp.set_run_id(run.get_run_id());
		grp.setCatid(cat.get_cat_id());
		grp.set_cat_code(cat.get_cat_code());
		grp.set_groep_oms(naam);
		grp.setStartnummer(startnummer);
		GroepService.getinstance().saveInsert(grp, false);
		return grp;
	}

	private void deelnemer(TCategorie cat, String voornaam, String geslacht, String startnummer, TGroep grp, String estafettenummer) {
		TDeelnemer d = new TDeelnemer();
		d.set_run_id(run.get_run_id());
		d.setCatid(cat.get_cat_id());
		d.set_cat_code(cat.get_cat_code());
		d.set_voornaam(voornaam);
		d.set_achternaam("Test");
		d.setGeslacht(geslacht);
		d.setStartnummer(startnummer);
		d.set_starttijd(DateFunctions.stringToTimeNL("10:00:00"));
		d.set_estafettenummer(estafettenummer);
		if (grp != null) d.set_groep_id(grp.get_groep_id());
		DeelnemerService.getinstance().saveInsertUnPrepared(d);
	}

	/** The participant or group member with this start number, as stored now. */
	public TDeelnemer deelnemer(String startnummer) {
		return DeelnemerService.getinstance().loadDeelnemerBijStartNummer(run.get_run_id(), startnummer);
	}

	/** The group with this start number, as stored now. */
	public TGroep groep(String startnummer) {
		return GroepService.getinstance().loadGroepBijStartnummer(run, startnummer);
	}

	/**
	 * A composite in the main window to build a page in, and the footer that the pages write
	 * their messages to (PageMain makes it when the window is built).
	 */
	public static Composite paneel() {
		Composite c = new Composite(UVP4j.getShell(), SWT.NONE);
		c.setLayout(new GridLayout(13, false));
		if (TApplication.getInstance().getFooter() == null) {
			TApplication.getInstance().setFooter(new Footer(UVP4j.getShell()));
		}
		return c;
	}

	/**
	 * Answers the next message box of the program with Enter, as a user would, so that a page
	 * method that ends with a message can be called from a test.
	 */
	public static void beantwoordMelding() {
		final Display display = UVP4j.getDisplay();
		display.timerExec(500, new Runnable() {
			public void run() {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event();
					e.type = type;
					e.character = SWT.CR;
					e.keyCode = SWT.CR;
					display.post(e);
				}
			}
		});
	}
}
