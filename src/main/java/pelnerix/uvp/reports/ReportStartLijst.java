/*
 * Builds a PDF start list for a run, a category, a single start group or a single group, writes it
 * to output\startlijst.pdf and opens it with the desktop's default program. If building fails, it
 * shows an SWT error box instead. execute clears _mislukt, then makePDFReport picks the title and
 * the start groups from the subject's concrete type. It prints one table per start group, or a
 * single table for a group. Each table's first row carries the start group's or group's own
 * details and repeats as a header, and the rows below list participants or groups with alternating
 * shading.
 */
package pelnerix.uvp.reports;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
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
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.StartgroepService;

public class ReportStartLijst extends PdfPageEventHelper {

	private final String _bestandsnaam;

	/**
	 * Set only when opening the file or adding content throws; execute reads it after
	 * makePDFReport returns.
	 */
	private boolean _mislukt;

	public ReportStartLijst() {
		_bestandsnaam = "output\\startlijst.pdf";
	}

	public void execute(ISubject controler) {
		_mislukt = false;
		makePDFReport(controler);
		if (_mislukt) {
			toonFout();
			return;
		}
		Program.launch(_bestandsnaam);
	}

	private void toonFout() {
		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_ERROR | SWT.OK);
		box.setMessage("Startlijst kon niet worden aangemaakt: " + _bestandsnaam);
		box.open();
	}

	private void makePDFReport(final ISubject controler) {
		// Each instanceof check stands alone; a subject of none of these types leaves an empty
		// title and an empty list, so the PDF holds only a blank title.
		String titel = "";

		List<TStartGroep> startgroepen = new ArrayList<TStartGroep>();
		TGroep grp = null;
		if (controler instanceof TRun) {
			TRun run = (TRun) controler;
			titel = "Startlijst bij run: " + run.get_run_naam();
			startgroepen = StartgroepService.getinstance().loadStartGroepenBijRunAsList(run);
		}

		if (controler instanceof TCategorie) {
			TCategorie cat = (TCategorie) controler;
			titel = "Startlijst bij categorie: " + cat.get_cat_oms();
			startgroepen = StartgroepService.getinstance().loadStartGroepenBijCat(cat);
		}

		if (controler instanceof TStartGroep) {
			TStartGroep sgp = (TStartGroep) controler;
			titel = "Startlijst bij startgroep: " + sgp.get_omschrijving();
			// A single start group goes into the empty list created above instead of being loaded
			// from the service.
			startgroepen.add(sgp);
		}

		if (controler instanceof TGroep) {
			// A group subject sets grp, and a non-null grp later skips the start-group loop
			// entirely.
			grp = (TGroep) controler;
			titel = "Startlijst bij groep: " + grp.get_groep_oms();
		}

		Document doc = new Document();
		PdfWriter docWriter = null;

		try {
			docWriter = PdfWriter.getInstance(doc, new FileOutputStream(_bestandsnaam));
			// Page events go to a separate ReportDeelnemers instance, not to this object.
			docWriter.setPageEvent(new ReportDeelnemers());

			// open the document
			doc.open();

			// create a paragraph
			Font font1 = new Font(Font.HELVETICA, 18, Font.BOLD);
			Paragraph p1 = new Paragraph();
			p1.add(new Chunk(titel, font1));
			doc.add(p1);
			doc.add(Chunk.NEWLINE);

			if (grp == null) {
				for (TStartGroep sg : startgroepen) {
					printStartgroep(sg, doc);
				}
			} else {
				printGroep(grp, doc);
			}

		} catch (FileNotFoundException | DocumentException e) {
			// On failure the error flag is raised, so execute shows the message instead of
			// launching the file.
			_mislukt = true;
			e.printStackTrace();
		}

		// close the document
		doc.close();
		if (docWriter != null) {
			docWriter.close();
		}

	}

	/**
	 * The header row shows the start time as HH:mm, the description and the number range, for
	 * example "startnummers: 101-150", followed by the labels of the last two columns.
	 */
	private void printStartgroep(TStartGroep sg, Document doc) throws DocumentException {
		Font reportfont = FontFactory.getFont("Helvetica", 8);
		int NumColumns = 5;
		final PdfPTable datatable = new PdfPTable(NumColumns);

		int[] headerwidths = { 10, 30, 20, 20, 10 };
		datatable.setWidths(headerwidths);

		datatable.setWidthPercentage(100);
		datatable.getDefaultCell().setPadding(3);
		datatable.getDefaultCell().setBorderWidth(1.0f);
		datatable.getDefaultCell().setHorizontalAlignment(0);
		datatable.addCell(new Phrase(DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"), reportfont));
		datatable.addCell(new Phrase(sg.get_omschrijving(), reportfont));
		datatable.addCell(new Phrase("startnummers: " + sg.get_startvan() + "-" + sg.get_starttm(), reportfont));
		datatable.addCell(new Phrase("categorie", reportfont));
		datatable.addCell(new Phrase("gemeld", reportfont));
		// The first row repeats on each page the table spans; the data rows then use border width
		// 1.
		datatable.setHeaderRows(1);
		datatable.getDefaultCell().setBorderWidth(1);

		TCategorie cat = sg.getCategorieBijStartgroep();
		// A start group without a category still appears, as a table with only its header row.
		if (cat == null) {
			doc.add(datatable);
			doc.add(Chunk.NEWLINE);
			return;
		}
		// Group-run categories list their groups and other categories list their individual
		// participants.
		if (cat.get_groepsrun()) {
			List<TGroep> groepen = GroepService.getinstance().loadGroepenBijStartgroep(sg);
			toonStartlijstVanGroepsrun(groepen, reportfont, datatable);
		} else {
			List<TDeelnemer> deelnemers = getDeelnemerService().loadDeelnemersBijStartgroep(sg);
			toonStartlijstVanIndividueleRun(deelnemers, reportfont, datatable);
		}

		doc.add(datatable);
		doc.add(Chunk.NEWLINE);
	}

	private void printGroep(TGroep grp, Document doc) throws DocumentException {
		Font reportfont = FontFactory.getFont("Helvetica", 8);
		int NumColumns = 5;
		final PdfPTable datatable = new PdfPTable(NumColumns);

		int[] headerwidths = { 10, 30, 20, 20, 10 };
		datatable.setWidths(headerwidths);

		datatable.setWidthPercentage(100);
		datatable.getDefaultCell().setPadding(3);
		datatable.getDefaultCell().setBorderWidth(1.0f);
		datatable.getDefaultCell().setHorizontalAlignment(0);
		datatable.addCell(new Phrase(DateFunctions.formatDate3(grp.getStarttijd(), "HH:mm"), reportfont));
		datatable.addCell(new Phrase(grp.get_groep_oms(), reportfont));
		// A group has one start number, so the third header cell shows that number instead of a
		// range.
		datatable.addCell(new Phrase("startnummer: " + GroepService.getinstance().getShirtnummer(grp), reportfont));
		datatable.addCell(new Phrase("categorie", reportfont));
		datatable.addCell(new Phrase("gemeld", reportfont));
		datatable.setHeaderRows(1);
		datatable.getDefaultCell().setBorderWidth(1);

		List<TDeelnemer> groepsdeelnemers = getDeelnemerService().loadDeelnemersBijGroep(grp);
		// Group members are listed with the same row layout as an individual run.
		toonStartlijstVanIndividueleRun(groepsdeelnemers, reportfont, datatable);

		doc.add(datatable);
		doc.add(Chunk.NEWLINE);

	}

	/**
	 * Shades odd rows: the fill is set to grey before the row's five cells and back to white
	 * after, so rows 1, 3 and 5 are grey and rows 2 and 4 white. The last column is always written
	 * empty.
	 */
	private void toonStartlijstVanIndividueleRun(List<TDeelnemer> deelnemers, Font reportfont, PdfPTable datatable) {
		int k = 0;
		for (TDeelnemer dln : deelnemers) {
			k++;
			if ((k % 2) == 1) {
				datatable.getDefaultCell().setGrayFill(0.9f);
			}
			datatable.addCell(new Phrase(DeelnemerService.getinstance().getShirtnummer(dln), reportfont));
			datatable.addCell(new Phrase(dln.getNaamCensureer(), reportfont));
			datatable.addCell(new Phrase(dln.get_woonplaatsCensureer(), reportfont));
			// getCategorieBijDeelnemer must return a category here, or the call to get_cat_code
			// throws.
			datatable.addCell(new Phrase(dln.getCategorieBijDeelnemer().get_cat_code(), reportfont));
			datatable.addCell(new Phrase("", reportfont));
			if ((k % 2) == 1) {
				datatable.getDefaultCell().setGrayFill(1f);
			}
		}
	}

	/**
	 * Uses the same shading as the individual list; the name comes from getNaam2 and the residence
	 * column stays empty.
	 */
	private void toonStartlijstVanGroepsrun(List<TGroep> deelnemers, Font reportfont, PdfPTable datatable) {
		int k = 0;
		for (TGroep dln : deelnemers) {
			k++;
			if ((k % 2) == 1) {
				datatable.getDefaultCell().setGrayFill(0.9f);
			}
			datatable.addCell(new Phrase(GroepService.getinstance().getShirtnummer(dln), reportfont));
			datatable.addCell(new Phrase(dln.getNaam2(), reportfont));
			datatable.addCell(new Phrase("", reportfont));
			datatable.addCell(new Phrase(dln.getCategorieBijDeelnemer().get_cat_code(), reportfont));
			datatable.addCell(new Phrase("", reportfont));
			if ((k % 2) == 1) {
				datatable.getDefaultCell().setGrayFill(1f);
			}

		}
	}

	/**
	 * Empty handler: makePDFReport registers a ReportDeelnemers instance as the page event, so
	 * this class draws nothing per page.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
	}

	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}
}
