/*
 * Exports the raw Mylaps timing rows for the selected run's date to an XLS file on a worker
 * thread. run() fetches the run and counts the stored rows for its date to size the progress bar.
 * It then hands itself to the XLS exporter, which can call transferred() as it goes, and the
 * footer caption shows the start and the success. Only the "xls" format writes anything.
 */
package pelnerix.uvp.threads.exports;

import java.text.SimpleDateFormat;
import java.util.Date;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.UvpMylapsService;

public class ExportRawMylapsDataThread extends Thread {

	private final ILongRunningPage parentpage;
	private int _maxAantal;
	private String exportFormat;
	/**
	 * Selected run, captured at the start of run().
	 */
	private TRun _selRun;

	public ExportRawMylapsDataThread(ILongRunningPage page, String exportFormat) {
		this.parentpage = page;
		this.exportFormat = exportFormat;
	}

	public int getMaxAantal() {
		return this._maxAantal;
	}

	public void setMaxAantal(int aantal) {
		this._maxAantal = aantal;
	}

	public void run() {
		SimpleDateFormat newdate = new SimpleDateFormat("yyyy-MM-dd");
		_selRun = TModel.getinstance().getSelRun();
		Date run_datum = _selRun.get_run_datum();
		// The row count is requested with this "yyyy-MM-dd" date text alone, not with the run
		// object.
		String runDatum = newdate.format(run_datum);
		int Aantal = UvpMylapsService.getinstance().getCountMylapsDataRows(runDatum);
		this.setMaxAantal(Aantal);

		transferred(1);

		// Posted asynchronously, so the export below starts without waiting for the caption and
		// maximum to be applied.
		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TApplication.getInstance().getFooter().setCaption("Start export ruwe meetdata mylaps");

				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
			}
		});

		boolean result = false;
		if (exportFormat.equals("xls")) {

			String sFileName = parentpage.getOutputmap() + TModel.getinstance().getSelRun().get_run_naam() + "_RawUVPMylapData.xls";
			result = TBatchMoveXLS.getinstance().exportRawMylapsDataXLS(sFileName, this);
			if (result == true) {

				UVP4j.getDisplay().syncExec(new Runnable() {
					public void run() {
						TApplication.getInstance().getFooter().setCaption("Het report met ruwe data is aangemaakt: " + sFileName);
					}
				});
			}
		}
		this.stop();
	}

	/**
	 * Blocks the worker until the UI thread has moved the bar; a disposed bar is left alone.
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
