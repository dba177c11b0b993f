/*
 * Downloads the member list with LedenDownloadService and replaces the contents of UVP_LEDEN with
 * it. run takes these steps in order: disable Start, download, update the buttons, empty the table
 * and set the progress maximum, insert each member, then refresh the shared member list and
 * report. A UvpSysteemException from any step ends the job and shows its message on the page. A
 * single member that fails to insert is logged and skipped.
 */
package pelnerix.uvp.threads.imports;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.rest.LedenDownloadService;
import pelnerix.uvp.service.LedenService;

public class DownloadLedenUvpLongRunningJob extends AbstractUvpLongRunningJob implements UvpLongRunningJob {

	final private Logger LOG = Logger.getLogger(DownloadLedenUvpLongRunningJob.class);

	
	public DownloadLedenUvpLongRunningJob(PageLongRunningJob parentpage) {
		super(parentpage);
	}

	public void run(){

		download_start();
		
		try {
			List<TLid> leden = LedenDownloadService.getinstance().getLeden();
			download_end();
			import_start(leden);
			importeerleden(leden);
			import_end();
		} catch (UvpSysteemException ex) {
			setMelding(ex.getMessage());
		}
		
	   stop();
	}

	
	private void importeerleden(List<TLid> leden) {		 
		String s;
		PreparedStatement ps = null;

		try {
			s = "INSERT INTO UVP_LEDEN(LIDNR, LICENTIE) VALUES(?,?)";
			// A single prepared statement is reused for every member and closed after the loop. If
			// preparing it fails, the exception is thrown after import_start has already emptied
			// the table.
			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
		} catch (SQLException e1) { 
			throw new UvpSysteemException("133","Er is een fout opgetreden tijdens het inlezen van de DBN ledenlijst."+e1);
		}

		for (TLid l:leden) {		
			try {
				insertLid(l, ps);
				curAantal++;
				// Progress is pushed after every 100 successful inserts to limit blocking display
				// calls, then once more after the loop with the final count.
				if((curAantal%100)==0)transferred(curAantal);
			} catch (Exception e) {
				LOG.info("Error 108: fout bij inserten van lid met lidnr: "+l.lidnr);
				LOG.info( e.getMessage());
			}
		}
		transferred(curAantal);		
		try {
			ps.close();
		} catch (SQLException e) {
			LOG.info(e.getMessage());
		}

	}

	   
	 private void insertLid(TLid l, PreparedStatement ps) throws NumberFormatException, SQLException{
	 	 // A non-numeric lidnr throws NumberFormatException, which the loop catches, so curAantal
	 	 // is not incremented for that member.
	 	 ps.setInt(1,Integer.parseInt(l.lidnr));		
	 	 ps.setString(2, l.licentie);
	 	 ps.executeUpdate();
	 	 LOG.info("Melding 000: SBN lid met lidnr "+l.lidnr+" is geimporteerd.");
	 }

	private void import_end() {
		if ( UVP4j.getShell().isDisposed()) return;
		// Leden in het model verversen
		 TModel.getinstance().refreshLeden();
		 LOG.info("Het ledenbestand is ingelezen, aantal geimporteerde leden: "+getMaxAantal());
		 UVP4j.getDisplay().syncExec(() -> {
				if (parentpage.getProgressBar().isDisposed()) return;
				parentpage.getButStart().setEnabled(false);
				parentpage.getButAbort().setEnabled(false);
				parentpage.getButClose().setEnabled(true);
				parentpage.setMelding("Het ledenbestand is ingelezen, aantal geimporteerde leden: "+getMaxAantal());
		 });
	}

	private void download_end() {
		UVP4j.getDisplay().syncExec(() -> {
			if (parentpage.getProgressBar().isDisposed()) return;
			parentpage.getButStart().setEnabled(false);
			parentpage.getButAbort().setEnabled(false);
			parentpage.getButClose().setEnabled(true);
		});
	}

	private void import_start(List<TLid> leden) {
		// Starting at 0 means that after n successful inserts curAantal is n.
		setCurAantal(0);
		LedenService.getinstance().emptyTable(new TLid());
		setMaxAantal(leden.size());
		// asyncExec queues these page updates without waiting for them, unlike the syncExec calls
		// in the rest of the job.
		UVP4j.getDisplay().asyncExec(() -> {
			parentpage.setMelding("Start inlezen ledenbestand, aantal leden is "+leden.size());
			parentpage.getProgressBar().setMaximum(getMaxAantal());
			parentpage.getProgressBar().update();
			parentpage.getButStart().setEnabled(false);
			parentpage.getButAbort().setEnabled(true);
		});
	}

	private void download_start() {
		UVP4j.getDisplay().asyncExec(() -> {
			parentpage.getButStart().setEnabled(false);
			parentpage.getButAbort().setEnabled(true);
		});

	}
}
