/*
 * Writes a participant list as a PDF for a run, a category, a start group or a group, and then
 * opens it. makePDFReport picks the participant list and the title from the runtime type of
 * controler, and then writes a title and a five-column table. The four instanceof checks are
 * independent, so if more than one matches, the last one wins. execute launches the file when
 * _gelukt is true and otherwise shows an error box on the main shell.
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
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;

public class ReportDeelnemers extends PdfPageEventHelper {
	
	private final Logger _logger = Logger.getLogger(ReportDeelnemers.class);
	private final String _bestandsnaam;
	private boolean _gelukt;

	public ReportDeelnemers() {
		super();
		_bestandsnaam = "output\\deelnemers.pdf";
}

	public void execute(ISubject controler){
		makePDFReport(controler);
		if (_gelukt) {
			Program.launch(_bestandsnaam);
		} else {
			MessageBox mb = new MessageBox(UVP4j.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Het rapport kon niet worden aangemaakt: " + _bestandsnaam);
			mb.open();
		}
	}

	public void makePDFReport(ISubject controler) {

		String titel = "";
		List<TDeelnemer> deelnemers = null;
		
		// A run uses the model's participant list as it is; the other three types load their list
		// through DeelnemerService.
		if (controler instanceof TRun){
			TRun run = (TRun)controler;
			deelnemers = TModel.getinstance().getDeelnemerlist();
			titel = "Deelnemers bij run: " + run.get_run_naam();
		} 
		if (controler instanceof TCategorie){
			TCategorie cat = (TCategorie)controler;
			deelnemers = DeelnemerService.getinstance().loadDeelnemersBijCategorie(cat);
			titel = "Deelnemers bij categorie: " + cat.get_cat_oms();
		}
		if (controler instanceof TStartGroep){
			TStartGroep sgp = (TStartGroep)controler;
			deelnemers = DeelnemerService.getinstance().loadDeelnemersBijStartgroep(sgp);
			// Adds the start time formatted with the pattern HH:mm after the description.
			titel = "Deelnemers bij startgroep: " + sgp.get_omschrijving() + " - " + DateFunctions.formatDate3(sgp.get_starttijd(),"HH:mm");
		}
		if (controler instanceof TGroep){
			TGroep grp = (TGroep)controler;
			deelnemers = DeelnemerService.getinstance().loadDeelnemersBijGroep(grp);
			titel = "Deelnemers bij groep: " + grp.get_groep_oms();
		}
		Document doc = new Document();
		PdfWriter docWriter = null;
		// Reset here, after the list is chosen and before any writing, so only a complete table
		// sets it back to true.
		_gelukt = false;

		try {
			docWriter = PdfWriter.getInstance(doc, new FileOutputStream(_bestandsnaam));
			docWriter.setPageEvent(new ReportDeelnemers());

			doc.open();

			Font font1 = new Font(Font.HELVETICA, 18, Font.BOLD);
			Paragraph p1 = new Paragraph();
			p1.add(new Chunk(titel, font1));
			doc.add(p1);
			doc.add( Chunk.NEWLINE );

			Font font9 = FontFactory.getFont("Helvetica", 9);

			int NumColumns = 5;
			PdfPTable datatable = new PdfPTable(NumColumns);

			// Five relative widths that add up to 100, matching NumColumns.
			int headerwidths[] = {10, 30, 30, 20, 10}; // percentage
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			datatable.getDefaultCell().setPadding(3);
			datatable.getDefaultCell().setBorderWidth(2);
			datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

			datatable.addCell("shirtnr");
			datatable.addCell("naam");
			datatable.addCell("adres");
			datatable.addCell("woonplaats");
			datatable.addCell("cat");

			datatable.setHeaderRows(1);
			datatable.getDefaultCell().setBorderWidth(1);

			int k=0;
			for ( TDeelnemer dln : deelnemers){
				k++;
				// Odd rows switch the fill to grey before their five cells and back to white after
				// them, so even rows stay white: k=1 is grey and k=2 is white.
				if (k % 2 == 1){
					datatable.getDefaultCell().setGrayFill(0.9f);
				}
				datatable.addCell(new Phrase(DeelnemerService.getinstance().getShirtnummer(dln),font9));
				// Name and place of residence come from the getters named Censureer, while the
				// street comes from the plain getter.
				datatable.addCell(new Phrase(dln.getNaamCensureer(),font9));
				datatable.addCell(new Phrase(dln.get_straatnaam(),font9));
				datatable.addCell(new Phrase(dln.get_woonplaatsCensureer(),font9));
				TCategorie cat = dln.getCategorieBijDeelnemer();
				// A missing category still adds an empty cell, so each row keeps five cells and
				// later rows do not shift columns.
				if (cat == null){
					datatable.addCell(new Phrase("",font9));
				} else {
					datatable.addCell(new Phrase(dln.getCategorieBijDeelnemer().get_cat_code(),font9));
				}
				if (k % 2 == 1){
					datatable.getDefaultCell().setGrayFill(1f);
				}
		     }
			doc.add(datatable);
			_gelukt = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// Runs after a caught exception as well. The writer is closed only if getInstance returned
		// one.
		doc.close();

		if (docWriter != null) {
			docWriter.close();
		}
	}

	public void onEndPage(PdfWriter writer, Document document) {
		try {
			document.getPageSize();
		}
		catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}
}
