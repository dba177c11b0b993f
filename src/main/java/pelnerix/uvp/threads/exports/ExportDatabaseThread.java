/*
 * Exports the selected run's database to an XML or XLS file on a worker thread, keeping a page's
 * progress bar and the footer caption current. run() counts participants to size the bar, builds
 * the file name and passes itself to the matching exporter, which can report progress through
 * transferred(). Widget calls go through the SWT display because only the UI thread may touch
 * widgets.
 */
package pelnerix.uvp.threads.exports;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.data.TBatchMoveXML;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.threads.imports.AbstractUvpLongRunningJob;
import pelnerix.uvp.threads.imports.UvpLongRunningJob;

public class ExportDatabaseThread extends AbstractUvpLongRunningJob implements UvpLongRunningJob {
	private String exportFormat;

	/**
	 * exportFormat must be non-null because run() calls equals on it; only "xml" and "xls" produce
	 * a file.
	 */
	public ExportDatabaseThread(ILongRunningPage page, String exportFormat) {
		super(page);
		this.exportFormat = exportFormat;
	}

	public void run() {
		int countDeelnemers = DeelnemerService.getinstance().countDeelnemers(TModel.getinstance().getSelRun());

		this.setMaxAantal(countDeelnemers);
		transferred(1);

		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TApplication.getInstance().getFooter().setCaption("Start export database");

				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
			}
		});

		// The folder is joined without adding a separator: folder "out/", run "Run1" and format
		// "xls" give "out/Run1_uvp4j.xls".
		String sFileName = parentpage.getOutputmap() + TModel.getinstance().getSelRun().get_run_naam() + "_uvp4j." + this.exportFormat;

		boolean result = false;
		if (exportFormat.equals("xml")) {
			result = TBatchMoveXML.getinstance().exportDatabase(sFileName, this);
		}
		if (exportFormat.equals("xls")) {
			result = TBatchMoveXLS.getinstance().exportDatabase(sFileName, this);
		}
		if (result == true) {
			UVP4j.getDisplay().syncExec(new Runnable() {
				public void run() {
					TApplication.getInstance().getFooter().setCaption("Het bestand: " + sFileName + " is aangemaakt.");
				}
			});
		}

		this.stop();
	}

	/**
	 * syncExec blocks the caller until the UI thread has applied the value; the disposed check
	 * skips a page that was closed.
	 */
	public void transferred(int length) {
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed())
					return;

				parentpage.getProgressBar().setSelection(length);
				parentpage.getProgressBar().update();
			}
		});
	}
}
