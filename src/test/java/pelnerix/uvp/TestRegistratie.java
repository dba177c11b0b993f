package pelnerix.uvp;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Test data built through the program's services, and a user's hands on the main window: the test
 * body runs on the UI thread inside the window's event loop, a dialog that a button opens is
 * filled from a timer, and each message box the program shows is answered with Enter (its OK)
 * and counted.
 */
public class TestRegistratie {

	public interface Stap {
		void doe() throws Exception;
	}

	private static int meldingen;
	private static long laatsteEnter;

	/** Starts the program on a new database, runs the body in its window, closes the window. */
	public static void inVenster(Stap body) throws Throwable {
		UVP4j app = TestOmgeving.start();
		final List<Throwable> fout = new ArrayList<Throwable>();
		beantwoordMeldingen();
		UVP4j.getDisplay().asyncExec(() -> {
			try {
				body.doe();
			} catch (Throwable t) {
				fout.add(t);
			} finally {
				UVP4j.getShell().close();
			}
		});
		app.OnShow();
		if (!fout.isEmpty()) throw fout.get(0);
	}

	/** Answers every message box with Enter while the program waits in it. */
	private static void beantwoordMeldingen() {
		meldingen = 0;
		UVP4j.getDisplay().timerExec(200, new Runnable() {
			public void run() {
				if (UVP4j.getShell().isDisposed()) return;
				if (inMeldingbox() && System.currentTimeMillis() - laatsteEnter > 1000) {
					laatsteEnter = System.currentTimeMillis();
					meldingen++;
					for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event e = new Event();
						e.type = type;
						e.character = SWT.CR;
						e.keyCode = SWT.CR;
						UVP4j.getDisplay().post(e);
					}
				}
				UVP4j.getDisplay().timerExec(200, this);
			}
		});
	}

	private static boolean inMeldingbox() {
		return inAanroep(MessageBox.class, "open");
	}

	/** Whether the UI thread is inside this method, e.g. waiting in a message box or a shell being opened. */
	private static boolean inAanroep(Class<?> klasse, String methode) {
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			if (e.getClassName().equals(klasse.getName()) && e.getMethodName().equals(methode)) return true;
		}
		return false;
	}

	/** The number of message boxes answered since the window was started. */
	public static int meldingen() {
		return meldingen;
	}

	/** Selects the tab as a user does: the page is refreshed on mouse-up. */
	public static Composite tab(String naam) {
		TabFolder folder = (TabFolder) ((Composite) UVP4j.getShell().getChildren()[0]).getChildren()[0];
		for (int i = 0; i < folder.getItemCount(); i++) {
			if (folder.getItem(i).getText().equals(naam)) {
				folder.setSelection(i);
				folder.notifyListeners(SWT.MouseUp, new Event());
				return (Composite) folder.getItem(i).getControl();
			}
		}
		throw new AssertionError("geen tab " + naam);
	}

	/**
	 * Fills the dialog whose title contains the given text as soon as it is open; call this before
	 * the click that opens it.
	 */
	public static void inDialoog(String titel, Consumer<Shell> vul) {
		UVP4j.getDisplay().timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : UVP4j.getDisplay().getShells()) {
					if (s != UVP4j.getShell() && !s.isDisposed() && s.isVisible() && s.getText().contains(titel) && !inAanroep(Shell.class, "setVisible")) {
						vul.accept(s);
						return;
					}
				}
				UVP4j.getDisplay().timerExec(100, this);
			}
		});
	}

	public static void klik(Composite c, String tekst) {
		Button b = zoek(c, Button.class, k -> tekst.equals(k.getText().trim()));
		if (b == null) throw new AssertionError("geen knop " + tekst);
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** The text field or combo right after the label with the given text. */
	public static Control veld(Composite c, String label) {
		for (Control k : c.getChildren()) {
			if (k instanceof Label && label.equals(((Label) k).getText().trim())) {
				Control[] broers = c.getChildren();
				for (int i = 0; i < broers.length - 1; i++) {
					if (broers[i] == k) return broers[i + 1];
				}
			}
			if (k instanceof Composite) {
				Control v = veld((Composite) k, label);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Types the value in the field after the label, picks it in the combo after the label, or
	 * ticks ("J") or clears the check box after the label.
	 */
	public static void zet(Composite c, String label, String waarde) {
		Control v = veld(c, label);
		if (v instanceof Text) ((Text) v).setText(waarde);
		else if (v instanceof Button) {
			((Button) v).setSelection(waarde.equals("J"));
			v.notifyListeners(SWT.Selection, new Event());
		}
		else if (v instanceof Combo) {
			((Combo) v).setText(waarde);
			v.notifyListeners(SWT.Selection, new Event());
		} else throw new AssertionError("geen veld " + label);
	}

	public static Table tabel(Composite c) {
		return zoek(c, Table.class, t -> t.isVisible());
	}

	public static <T extends Control> T zoek(Composite c, Class<T> soort, java.util.function.Predicate<T> past) {
		for (Control k : c.getChildren()) {
			if (soort.isInstance(k) && past.test(soort.cast(k))) return soort.cast(k);
			if (k instanceof Composite) {
				T t = zoek((Composite) k, soort, past);
				if (t != null) return t;
			}
		}
		return null;
	}

	// ---- data, through the program's services

	/** A new run, made the selected one as the Run page does. */
	public static TRun run(String naam) {
		TRun run = new TRun();
		run.set_run_naam(naam);
		run.set_run_datum(DateFunctions.stringToDateNL("04-10-2031"));
		run.set_run_datumlaat(DateFunctions.stringToDateNL("20-09-2031"));
		RunService.getinstance().saveInsert(run, false);
		InstellingService.getinstance().writeLastRunId(run.get_run_id());
		TModel.getinstance().loadRuns();
		TModel.getinstance().setSelRun(TModel.getinstance().getRunmap().get(run.get_run_id()));
		ververs();
		return TModel.getinstance().getSelRun();
	}

	public static void ververs() {
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();
		TModel.getinstance().refreshLeden();
	}

	public static TCategorie categorie(String code, String van, String tm, int groepsaantal) {
		TCategorie cat = new TCategorie();
		cat.set_run_id(TModel.getinstance().getSelRun().get_run_id());
		cat.set_cat_code(code);
		cat.set_cat_oms(code + " run");
		cat.set_startvan(van);
		cat.set_starttm(tm);
		cat.set_groepsrun(groepsaantal > 0);
		if (groepsaantal > 0) cat.set_groepsaantal("" + groepsaantal);
		cat.set_kosten(30.0);
		cat.set_extrakosten(10.0);
		CategorieService.getinstance().saveInsert(cat, false);
		ververs();
		return cat;
	}

	public static TStartGroep startgroep(TCategorie cat, String van, String tm, String starttijd) {
		TStartGroep sg = new TStartGroep();
		sg.set_run_id(cat.get_run_id());
		sg.set_cat_id(cat.get_cat_id());
		sg.set_omschrijving(cat.get_cat_code() + "-" + van);
		sg.set_startvan(van);
		sg.set_starttm(tm);
		sg.set_starttijd(DateFunctions.stringToTimeNL(starttijd));
		StartgroepService.getinstance().saveInsert(sg, false);
		ververs();
		return sg;
	}

	public static TGroep groep(TCategorie cat, String naam, String startnummer) {
		TGroep g = new TGroep();
		g.set_run_id(cat.get_run_id());
		g.setCatid(cat.get_cat_id());
		g.set_groep_oms(naam);
		g.setStartnummer(startnummer);
		g.setGeslacht("T");
		GroepService.getinstance().saveInsert(g, false);
		ververs();
		return g;
	}

	public static TDeelnemer deelnemer(TCategorie cat, TGroep groep, String voornaam, String lidnr, String geslacht, String startnummer) {
		TDeelnemer d = new TDeelnemer();
		d.set_run_id(cat.get_run_id());
		d.setCatid(cat.get_cat_id());
		d.set_cat_code(cat.get_cat_code());
		d.set_voornaam(voornaam);
		d.set_achternaam("Modder");
		d.set_woonplaats("Ede");
		d.set_lid_sbnnr(lidnr);
		d.setGeslacht(geslacht);
		d.setStartnummer(startnummer);
		d.set_groep_id(groep == null ? "0" : groep.get_groep_id());
		d.set_inschrijfdatum(DateFunctions.stringToDateNL("01-09-2031"));
		DeelnemerService.getinstance().saveInsertUnPrepared(d);
		ververs();
		return TModel.getinstance().getDeelnemermap().get(d.get_deelnemer_id());
	}

	/** A member in the downloaded member list, as Beheer > Download SBN-leden stores it. */
	public static void lid(String lidnr, String licentie) throws Exception {
		PreparedStatement ps = UVP4j.getDbhandle().getConnection()
				.prepareStatement("insert into uvp_leden (record_id, lidnr, voornaam, achternaam, licentie) values (?, ?, 'Lid', 'Van de bond', ?)");
		ps.setInt(1, Integer.parseInt(lidnr));
		ps.setInt(2, Integer.parseInt(lidnr));
		ps.setString(3, licentie);
		ps.executeUpdate();
		ps.close();
		ververs();
	}
}
