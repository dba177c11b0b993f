/*
 * Writes a payments list as a PDF from the rows of an SWT table and then opens it. execute calls
 * makePDFReport, which writes the selected run's name as the title, a subtitle and a ten-column
 * table to a fixed output file. makePDFReport sets _gelukt to record success, and execute then
 * either launches the file with the system's associated program or shows an error box. The fonts
 * are fields because getContent uses _font8, which makePDFReport sets, so getContent works only
 * during a makePDFReport call.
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

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.dto.TModel;

public class ReportBetalingen extends PdfPageEventHelper {
	
	private final Logger _logger = Logger.getLogger(ReportBetalingen.class);
	private Font _font8;
	private Font _font18;
	private Font _font14;
	private final String _bestandsnaam;
	/**
	 * Set to true only after the table has been added to the document.
	 */
	private boolean _gelukt;

	public ReportBetalingen() {
		super();
		// A relative path with a Windows separator. If the output directory is missing,
		// FileNotFoundException is logged and no table is written.
		_bestandsnaam = "output\\betalingen.pdf";
}

	public void execute(Table tableOverzicht){
		makePDFReport(tableOverzicht);
		// Launched only when makePDFReport succeeded.
		if (_gelukt) {
			Program.launch(_bestandsnaam);
		} else {
			MessageBox mb = new MessageBox(tableOverzicht.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Het rapport kon niet worden aangemaakt: " + _bestandsnaam);
			mb.open();
		}
	}

	public void makePDFReport(Table tableOverzicht ) {

		// Reset on each call so an earlier success does not cause a stale or partial file to be
		// launched.
		_gelukt = false;
		String titel1 = "";
		String titel2 = "";

		titel1 = TModel.getinstance().getSelRun().get_run_naam();
		titel2 = "Betalingen lijst";

		Document doc = new Document();
		PdfWriter docWriter = null;

		try {

			// FileOutputStream throws FileNotFoundException when the file cannot be created, and
			// that is caught below.
			docWriter = PdfWriter.getInstance(doc, new FileOutputStream(_bestandsnaam));
			docWriter.setPageEvent(new ReportDeelnemers());
			doc.open();

			_font18 = new Font(Font.HELVETICA, 18, Font.BOLD);
			_font14 = new Font(Font.HELVETICA, 14, Font.BOLD);

			Paragraph p1 = new Paragraph();
			p1.setAlignment(Paragraph.ALIGN_CENTER);
			p1.add(new Chunk(titel1, _font18));
			doc.add(p1);
			doc.add( Chunk.NEWLINE );

			Paragraph p2 = new Paragraph();
			p2.add(new Chunk(titel2, _font14));
			doc.add(p2);
			doc.add( Chunk.NEWLINE );

			_font8 = FontFactory.getFont("Helvetica", 8);

			int NumColumns = 10;
			PdfPTable datatable = new PdfPTable(NumColumns);

			// Ten relative widths that add up to 100, one per column. setWidths throws
			// DocumentException if the count differs from NumColumns.
			int headerwidths[] = {5, 5, 13, 15, 8, 15, 8, 8, 15, 8}; // percentage
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			datatable.getDefaultCell().setPadding(3);
			datatable.getDefaultCell().setBorderWidth(2);
			datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

			datatable.addCell("startnr");
			datatable.addCell("cat.");
			datatable.addCell("naam");
			datatable.addCell("adres");
			datatable.addCell("pc");
			datatable.addCell("woonplaats");

			datatable.addCell("te bet");
			datatable.addCell("bet.");
			datatable.addCell("omschrijving");
			datatable.addCell("open");

			// Marks the first row as the header so it repeats on every page. The header cells were
			// added with border 2, and the data cells below use border 1.
			datatable.setHeaderRows(1);
			datatable.getDefaultCell().setBorderWidth(1);

			// Counting starts at 1, so the first data row is grey.
			int k=0;
			TableItem[] items = tableOverzicht.getItems();
			for (TableItem element : items) {
				k++;
				getContent(k, element, datatable);
			}
			
			doc.add(datatable);
			_gelukt = true;

		} catch (FileNotFoundException e) {
			_logger.error("Rapport kon niet worden geschreven: " + _bestandsnaam, e);
		} catch (DocumentException e) {
			_logger.error("Rapport kon niet worden opgebouwd: " + _bestandsnaam, e);
		}
		// Runs after a caught exception as well. The writer is closed only if getInstance returned
		// one.
		doc.close();

		if (docWriter != null) {
			docWriter.close();
		}
	}

	/**
	 * Sets the grey fill on the default cell, which affects the cells added after it: odd k gets
	 * 0.9 and even k gets 1 (white), so k=1 is grey and k=2 is white. The code copies table
	 * columns 2 to 8 and 12 to 14 into the ten PDF columns, skipping 0, 1 and 9 to 11. The order
	 * must match the header cells.
	 */
	public void getContent( int k, TableItem dln ,	PdfPTable datatable ){
		if (k % 2 == 1){
			datatable.getDefaultCell().setGrayFill(0.9f);
		} else {
			datatable.getDefaultCell().setGrayFill(1f);
		}
		datatable.addCell(new Phrase(dln.getText(2),_font8));
		datatable.addCell(new Phrase(dln.getText(3),_font8));
		datatable.addCell(new Phrase(dln.getText(4),_font8));
		datatable.addCell(new Phrase(dln.getText(5),_font8));
		datatable.addCell(new Phrase(dln.getText(6),_font8));
		datatable.addCell(new Phrase(dln.getText(7),_font8));
		datatable.addCell(new Phrase(dln.getText(8),_font8));
		datatable.addCell(new Phrase(dln.getText(12),_font8));
		datatable.addCell(new Phrase(dln.getText(13),_font8));
		datatable.addCell(new Phrase(dln.getText(14),_font8));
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
