/*
 * Builds a PDF finish overview, either for one category result or for all categories of a run. It
 * writes the file to output\finish.pdf, then opens it with the desktop's default program or shows
 * an SWT error box. execute and executeAll each start a fresh two-level cache, so each ranking
 * list from FinishService is fetched once per report and reused by the veteran passes.
 * doMakePDFReport walks the category results and, for each, calls makePdfTable once per gender and
 * veteran combination. makePdfTable picks the individual or the group table builder from the
 * category's group-run flag, and the _gelukt flag carries the outcome from building to displaying.
 */
package pelnerix.uvp.reports;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.uvp.data.TSubCategorie;
import pelnerix.uvp.data.TSubCategorie2;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.UitslagenService;

public class ReportFinish extends PdfPageEventHelper {

	/**
	 * The three fonts are created again at the start of every build in doMakePDFReport, so they
	 * stay null until a report is made.
	 */
	private Font _font9;

	private Font _font18;

	private Font _font14;

	private final String _bestandsnaam;

	/**
	 * Per-build cache with the category result as outer key and the gender subcategory as inner
	 * key; the category's group-run flag decides whether an entry holds participants or groups.
	 */
	private Map<TCategorieUitslag, Map<TSubCategorie2, List<IFinishable>>> uitslagenCache;

	/**
	 * Counts the subtables written in the current build; it is reset to 0 in doMakePDFReport so
	 * the first subtable gets no page break before it.
	 */
	private int page;

	/**
	 * True only when doMakePDFReport reached the end of its try block; toonRapport uses it to
	 * choose between launching the PDF and showing the error.
	 */
	private boolean _gelukt;

	public ReportFinish() {
		// Relative path with a Windows separator, resolved against the working directory; if the
		// output folder is missing, FileOutputStream throws FileNotFoundException and the user
		// sees the error box.
		_bestandsnaam = "output\\finish.pdf";
	}

	public void execute(TRun selrun, TCategorieUitslag uitslag) {
		// A new cache per call means rankings are loaded again for each report and never carried
		// over between reports.
		uitslagenCache = new HashMap<TCategorieUitslag, Map<TSubCategorie2, List<IFinishable>>>();
		makePDFReport(selrun, uitslag);
		toonRapport();
	}

	/**
	 * With top3 set, every subtable is cut off after three ranked rows and subtables follow each
	 * other without page breaks.
	 */
	public void executeAll(TRun selrun, boolean top3) {
		uitslagenCache = new HashMap<TCategorieUitslag, Map<TSubCategorie2, List<IFinishable>>>();
		makePDFReportAll(selrun, top3);
		toonRapport();
	}

	// Launched only when the report was written.
	private void toonRapport() {
		if (_gelukt) {
			Program.launch(_bestandsnaam);
		} else {
			MessageBox mb = new MessageBox(UVP4j.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Het rapport kon niet worden aangemaakt: " + _bestandsnaam);
			mb.open();
		}
	}

	/**
	 * Returns the ranked individual list for one category result and gender, calling FinishService
	 * only on the first request; a null result is stored as null and therefore fetched again on
	 * the next request.
	 */
	private List<IFinishable> loadAndBerekenPunten(TRun selrun, TCategorieUitslag uitslag, TSubCategorie2 subcat) {
		Map<TSubCategorie2, List<IFinishable>> resultMap = uitslagenCache.computeIfAbsent(uitslag, k -> new HashMap<TSubCategorie2, List<IFinishable>>());
		List<IFinishable> deelnemers = resultMap.get(subcat);
		if (deelnemers == null) {
			deelnemers = FinishService.getinstance().loadAndBerekenPunten(selrun, uitslag, subcat, true);
			resultMap.put(subcat, deelnemers);
		}
		return deelnemers;
	}

	/**
	 * Same caching as the individual variant, but for group runs; the service receives the
	 * category itself rather than the category result.
	 */
	private List<IFinishable> loadAndBerekenPuntenGroep(TRun selrun, TCategorieUitslag uitslag, TSubCategorie2 subcat) {
		Map<TSubCategorie2, List<IFinishable>> resultMap = uitslagenCache.computeIfAbsent(uitslag, k -> new HashMap<TSubCategorie2, List<IFinishable>>());
		List<IFinishable> deelnemers = resultMap.get(subcat);
		if (deelnemers == null) {
			deelnemers = FinishService.getinstance().loadAndBerekenPuntenGroep(selrun, uitslag.getCategory(), subcat, true);
			resultMap.put(subcat, deelnemers);
		}
		return deelnemers;
	}

	/**
	 * Decides whether a participant belongs in the current subtable: V40 accepts only the
	 * indicator 40+, V50 accepts 50+ and 60+, and the default subcategory accepts everyone,
	 * including participants with a null indicator.
	 */
	private boolean matchVeteranenFilter(TSubCategorie subcat, TDeelnemer dln) {
		if (subcat.isVeteranen40() || subcat.isVeteranen50()) {
			String veteranenIndicator = dln.getVeteranenIndicator();
			if (subcat.isVeteranen40()) {
				return "40+".equals(veteranenIndicator);
			} else if (subcat.isVeteranen50()) {
				return "50+".equals(veteranenIndicator) || "60+".equals(veteranenIndicator);
			} else {
				// NOOP
				return false;
			}
		}
		// no filter
		return true;
	}

	private void makePdfTable(TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, boolean top3, Document doc) throws DocumentException {
		// The heading is built from the category code, the gender description and the veteran
		// suffix of the current subcategory.
		String titel2 = "Categorie " + uitslag.get_cat_code() + " " + subcat.getGeslachtOms();
		titel2 += subcat.getVeteranenTitle();
		page++;
		// Outside top-3 mode, every subtable after the first starts on a new page.
		if (top3 == false && page > 1) {
			doc.newPage();
		}
		Paragraph p2 = new Paragraph();
		p2.add(new Chunk(titel2, _font14));
		doc.add(p2);
		doc.add(Chunk.NEWLINE);

		// The category's group-run flag selects the table builder; both builders write their table
		// into the same document.
		if (uitslag.getCategory().get_groepsrun()) {
			doMakePdfTableGroep(selrun, uitslag, subcat, top3, doc);
		} else {
			doMakePdfTable(selrun, uitslag, subcat, top3, doc);

		}

		doc.add(Chunk.NEWLINE);
	}

	private void doMakePdfTable(TRun selrun, TCategorieUitslag cat, TSubCategorie subcat, boolean top3, Document doc) throws DocumentException {

		int numColumns = 8;
		final PdfPTable datatable = new PdfPTable(numColumns);

		// Relative widths (sum 90) spread over the full page width; the name column gets twice the
		// width of most other columns.
		int[] headerwidths = { 10, 10, 10, 10, 20, 5, 15, 10 };
		datatable.setWidths(headerwidths);

		datatable.setWidthPercentage(100);
		datatable.getDefaultCell().setPadding(3);
		datatable.getDefaultCell().setBorderWidth(2);
		datatable.getDefaultCell().setHorizontalAlignment(0);
		datatable.addCell("positie");
		datatable.addCell("punten");
		datatable.addCell("looptijd");
		datatable.addCell("shirtnr");
		datatable.addCell("naam");
		datatable.addCell("vet");
		datatable.addCell("woonplaats");
		datatable.addCell("hind");
		// The first row is marked as header, so iText repeats it at the top of each page the table
		// spans.
		datatable.setHeaderRows(1);
		// Header cells were added with border width 2; resetting the default cell to 1 gives the
		// data rows a thinner border.
		datatable.getDefaultCell().setBorderWidth(1);

		// The cache key is only the gender, so the default, V40 and V50 passes for one gender
		// share one loaded list and differ only through matchVeteranenFilter.
		List<IFinishable> deelnemers = loadAndBerekenPunten(selrun, cat, subcat.getGeslacht());
		int positie = 0;
		for (IFinishable deelnemer : deelnemers) {
			TDeelnemer dln = (TDeelnemer) deelnemer;
			if (matchVeteranenFilter(subcat, dln) == false) {
				continue;
			}
			// Only rows that pass the filter are counted, so veteran tables are numbered afresh.
			// With the ranked list A(40+), B(no indicator), C(40+), the V40 table shows A as 1 and
			// C as 2, while the default table shows A, B and C as 1, 2 and 3.
			positie++;
			if (top3 && positie > 3) {
				break;
			}
			// Odd positions get a light grey fill and even positions white, which alternates the
			// row shading.
			if ((positie % 2) == 1) {
				datatable.getDefaultCell().setGrayFill(0.9f);
			} else {
				datatable.getDefaultCell().setGrayFill(1);
			}
			datatable.addCell(new Phrase("" + positie, _font9));
			// The stored points are divided by 100 before they are printed.
			datatable.addCell(new Phrase(Double.toString(dln.getPunten() / 100), _font9));
			datatable.addCell(new Phrase(dln.getLooptijdAsString(), _font9));
			datatable.addCell(new Phrase(DeelnemerService.getinstance().getShirtnummer(dln), _font9));
			datatable.addCell(new Phrase(dln.getNaamCensureer(), _font9));
			datatable.addCell(new Phrase(dln.getVeteranenIndicator(), _font9));
			datatable.addCell(new Phrase(dln.get_woonplaatsCensureer(), _font9));
			datatable.addCell(new Phrase(dln.getHindernissen(), _font9));
		}
		doc.add(datatable);
	}

	private void doMakePdfTableGroep(TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, boolean top3, Document doc) throws DocumentException {

		int numColumns = 8;
		final PdfPTable datatable = new PdfPTable(numColumns);

		int[] headerwidths = { 10, 10, 10, 10, 20, 5, 15, 10 };
		datatable.setWidths(headerwidths);

		datatable.setWidthPercentage(100);
		datatable.getDefaultCell().setPadding(3);
		datatable.getDefaultCell().setBorderWidth(2);
		datatable.getDefaultCell().setHorizontalAlignment(0);
		datatable.addCell("positie");
		datatable.addCell("punten");
		datatable.addCell("looptijd");
		datatable.addCell("startnr");
		datatable.addCell("naam");
		datatable.addCell("vet");
		datatable.addCell("woonplaats");
		datatable.addCell("hind");
		datatable.setHeaderRows(1);
		datatable.getDefaultCell().setBorderWidth(1);

		List<IFinishable> groepen = loadAndBerekenPuntenGroep(selrun, uitslag, subcat.getGeslacht());
		int positie = 0;

		for (IFinishable groep : groepen) {
			TGroep grp = (TGroep) groep;

			// Each group's members are loaded and stored on the group, so the member loop below
			// can print them.
			List<TDeelnemer> groepsdeelnemers = getDeelnemerService().loadDeelnemersBijGroep(grp);
			grp.setDeelnemers(groepsdeelnemers);

			positie++;
			if (top3 && positie > 3) {
				break;
			}
			// Every group row is shaded; its member rows follow in white, because
			// getContentGroepsDeelnemer resets the fill.
			datatable.getDefaultCell().setGrayFill(0.9f);
			datatable.addCell(new Phrase("" + positie, _font9));
			datatable.addCell(new Phrase(Double.toString(grp.getPunten() / 100), _font9));
			datatable.addCell(new Phrase(grp.getLooptijdAsString(), _font9));
			datatable.addCell(new Phrase(GroepService.getinstance().getShirtnummer(grp), _font9));
			datatable.addCell(new Phrase(grp.get_groep_oms(), _font9));
			// The veteran and residence columns stay blank on the group row and are filled on the
			// member rows below it.
			datatable.addCell(new Phrase("", _font9));
			datatable.addCell(new Phrase("", _font9));
			datatable.addCell(new Phrase(grp.getHindernissen(), _font9));

			for (TDeelnemer deelnemer : grp.getDeelnemers()) {
				// Copies the group's position and points onto each member object, which changes
				// those TDeelnemer instances in memory.
				deelnemer.setPositie("" + positie);
				deelnemer.setPunten(grp.getPunten());
				getContentGroepsDeelnemer(deelnemer, datatable);
			}
		}
		doc.add(datatable);
	}

	private void makePDFReport(TRun selRun, TCategorieUitslag uitslag) {
		// Wraps the single category result in a collection, so both report variants go through
		// doMakePDFReport.
		Collection<TCategorieUitslag> items = new ArrayList<TCategorieUitslag>();
		items.add(uitslag);
		doMakePDFReport(selRun, items, false);
	}

	private void makePDFReportAll(TRun selRun, boolean top3) {
		// Takes every category in the model; UitslagenService turns them into category results.
		Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		Collection<TCategorieUitslag> catUitslagItems = UitslagenService.getinstance().getCatUitSlagItems(catitems);
		doMakePDFReport(selRun, catUitslagItems, top3);
	}

	/**
	 * For each category result, writes up to six subtables: men and women (or one combined table)
	 * for the default pass and, when the category has veterans, the same again for V40 and V50.
	 */
	private void doMakePDFReport(TRun selRun, Collection<TCategorieUitslag> catUitslagItems, boolean top3) {

		_font18 = new Font(Font.HELVETICA, 18, Font.BOLD);
		_font14 = new Font(Font.HELVETICA, 14, Font.BOLD);
		_font9 = FontFactory.getFont("Helvetica", 9);
		page = 0;

		Document doc = new Document();

		// write the document content
		PdfWriter docWriter = null;
		// Cleared before writing, so an earlier successful build cannot hide a failure in this
		// one.
		_gelukt = false;

		try {
			docWriter = PdfWriter.getInstance(doc, new FileOutputStream(_bestandsnaam));
			// Page events go to a separate ReportDeelnemers instance, not to this object.
			docWriter.setPageEvent(new ReportDeelnemers());

			// open the document
			doc.open();

			// create a paragraph
			String titel1 = "Finish overzicht " + TModel.getinstance().getSelRun().get_run_naam();
			Paragraph p1 = new Paragraph();
			p1.setAlignment(Element.ALIGN_CENTER);
			p1.add(new Chunk(titel1, _font18));
			doc.add(p1);
			doc.add(Chunk.NEWLINE);

			// One subcategory object is reused and reset before every call. makePdfTable reads it
			// only during the call and the cache keys on its gender value, so one table's settings
			// do not carry into the next.
			TSubCategorie subcat = new TSubCategorie();
			for (TCategorieUitslag uitslag : catUitslagItems) {

				// print volwassenen
				subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.DEFAULT);
				if (uitslag.getCategory().get_damesheren()) {
					subcat.setGeslacht(TSubCategorie2.MAN);
					makePdfTable(selRun, uitslag, subcat, top3, doc);

					subcat.setGeslacht(TSubCategorie2.VROUW);
					makePdfTable(selRun, uitslag, subcat, top3, doc);
				} else {
					subcat.setGeslacht(TSubCategorie2.TOTAAL);
					makePdfTable(selRun, uitslag, subcat, top3, doc);
				}

				// print veteranen
				if (uitslag.getCategory().get_veteranen()) {

					subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
					if (uitslag.getCategory().get_damesheren()) {
						subcat.setGeslacht(TSubCategorie2.MAN);
						makePdfTable(selRun, uitslag, subcat, top3, doc);

						subcat.setGeslacht(TSubCategorie2.VROUW);
						makePdfTable(selRun, uitslag, subcat, top3, doc);
					} else {
						subcat.setGeslacht(TSubCategorie2.TOTAAL);
						makePdfTable(selRun, uitslag, subcat, top3, doc);
					}

					subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V50);
					if (uitslag.getCategory().get_damesheren()) {
						subcat.setGeslacht(TSubCategorie2.MAN);
						makePdfTable(selRun, uitslag, subcat, top3, doc);

						subcat.setGeslacht(TSubCategorie2.VROUW);
						makePdfTable(selRun, uitslag, subcat, top3, doc);
					} else {
						subcat.setGeslacht(TSubCategorie2.TOTAAL);
						makePdfTable(selRun, uitslag, subcat, top3, doc);
					}
				}
			}

			_gelukt = true;

		} catch (FileNotFoundException | DocumentException e) {
			// On failure the stack trace is printed and _gelukt stays false, so toonRapport shows
			// the error box.
			e.printStackTrace();
		}

		// close the document
		doc.close();
		if (docWriter != null) {
			docWriter.close();
		}

	}

	/**
	 * Writes one member row under its group row: the first four columns and the last column stay
	 * empty, so the member's name, veteran indicator and residence line up in their columns.
	 */
	private void getContentGroepsDeelnemer(TDeelnemer dln, PdfPTable datatable) {

		datatable.getDefaultCell().setGrayFill(1);

		datatable.addCell(new Phrase("", _font9));
		datatable.addCell(new Phrase("", _font9));
		datatable.addCell(new Phrase("", _font9));
		datatable.addCell(new Phrase("", _font9));
		datatable.addCell(new Phrase(dln.getNaamCensureer(), _font9));
		datatable.addCell(new Phrase(dln.getVeteranenIndicator(), _font9));
		datatable.addCell(new Phrase(dln.get_woonplaatsCensureer(), _font9));
		datatable.addCell(new Phrase("", _font9));

	}

	/**
	 * Only reads the page size and wraps any failure in iText's unchecked ExceptionConverter.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			document.getPageSize();
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}

	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}
}
