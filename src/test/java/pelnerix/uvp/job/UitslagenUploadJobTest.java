/*
 * Runs the results upload job against a local uvponline service started in setUp. Participants are
 * downloaded, one is finished and the interval is set to 1 s. The test checks that the scheduler
 * writes uploads/uitslagen_101.xml again and again until standbyJob is called. setUp and tearDown
 * bracket each test, so the scheduler and the service are stopped after it.
 */
package pelnerix.uvp.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.UvponlineStandIn;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.UvponlineConnectorService;

/**
 * Beheer > Start/Stop uitslagen service. The UI asks for an interval of at least 180 s; here it is
 * set to 1 s so that the repeat can be seen.
 */
public class UitslagenUploadJobTest {

	private static final Path UPLOAD = Paths.get("uploads", "uitslagen_101.xml");
	private UvponlineStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestOmgeving.start();
		standIn = UvponlineStandIn.start();
		UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_deelnemers);
		// Participant 1001 comes from the download just above.
		TDeelnemer anna = DeelnemerService.getinstance().loadDeelnemersBijRun(TModel.getinstance().getSelRun()).get("1001");
		FinishService.getinstance().doFinish(anna, "2024-10-12 11:23:45.000", null, null);
		InstellingService.getinstance().writeQuartzJobIntervalInSeconds("1");
	}

	@After
	public void tearDown() {
		QuartzUploadSchedular.getInstance().stopJob();
		standIn.stop();
	}

	@Test
	public void startUploadtDeUitslagenPerIntervalEnStopHoudtOp() throws Exception {
		// as the Start button: ping, type "rt", start the scheduler
		assertTrue(UvponlineConnectorService.getinstance().pingUploadService().contains("Welkom"));
		InstellingService.getinstance().writeUITSLAGENTYPE("rt");
		QuartzUploadSchedular.getInstance().startJob();

		assertTrue(wachtOpUpload());
		String uitslagen = standIn.upload("uitslagen_101.xml");
		assertTrue(uitslagen, uitslagen.startsWith("<survivalrun naam=\"Survivalrun Teststad\" jaar=\"2024\">"));
		assertTrue(uitslagen, uitslagen.contains("voornaam=\"Anna\" achternaam=\"Jansen\""));
		// Deleting the file and waiting for it again shows that the job repeats rather than
		// running once.
		Files.delete(UPLOAD);
		assertTrue(wachtOpUpload());

		// as the Stop button
		QuartzUploadSchedular.getInstance().standbyJob();
		// The pause lets an upload already running finish before the file is removed. With a 1 s
		// interval, 2.5 s without a new file shows the job has halted.
		Thread.sleep(500);
		Files.deleteIfExists(UPLOAD);
		Thread.sleep(2500);
		assertFalse(Files.exists(UPLOAD));
	}

	/**
	 * Polls every 100 ms, up to 100 times, so it gives up after about 10 s.
	 */
	private boolean wachtOpUpload() throws InterruptedException {
		for (int i = 0; i < 100 && !Files.exists(UPLOAD); i++) {
			Thread.sleep(100);
		}
		return Files.exists(UPLOAD);
	}
}
