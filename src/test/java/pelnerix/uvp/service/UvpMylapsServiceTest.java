package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.database.TCPServer;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.main.UVP4j;

public class UvpMylapsServiceTest {

	private final List<String> getoond = new ArrayList<String>();

	@Test
	public void startvensterOnbekendeChipEnCheckpointRonden() throws Exception {
		TestOmgeving.start();
		TestGegevens.deelnemersMetStarttijd(); // start 10:00:00, chips 0000001..0000003
		TCPServer server = new TCPServer(13097);
		server.subscribe((locatie, passings) -> getoond.add(passings.get(0)[11]));

		// start passing within 3 minutes of the start time: started (9); ten minutes late: not
		assertEquals("AckPassing@1@$", passing(server, "Start", "10:01:00.000", "0000001", 1));
		assertEquals(9, TestGegevens.deelnemer("1").getStatus());
		passing(server, "Start", "10:10:00.000", "0000002", 2);
		assertEquals("afwijkende starttijd", getoond.get(1));
		assertEquals(0, TestGegevens.deelnemer("2").getStatus());

		// a chip of nobody is acked and shown, and changes nothing
		assertEquals("AckPassing@3@$", passing(server, "Finish", "10:25:30.123", "0009999", 3));
		assertEquals("onbekende deelnemer", getoond.get(2));

		// a checkpoint counts a lap per passing, not a second read within a second
		passing(server, "Checkpoint", "10:10:00.000", "0000003", 4);
		passing(server, "Checkpoint", "10:10:00.500", "0000003", 5);
		passing(server, "Checkpoint", "10:20:00.000", "0000003", 6);
		assertEquals(2, TestGegevens.deelnemer("3").getLap());
		assertEquals("doorkomst", getoond.get(5));

		// a started passings server that is stopped ends and frees its port
		TCPServer gestart = new TCPServer(13098);
		gestart.startServer();
		gestart.stopServer();
		gestart.join(2000);
		assertTrue(gestart.hostAvailabilityCheck());

		// a participant whose name is censored, with the external id that synchronisation gives
		UVP4j.getDbhandle().getConnection().createStatement().executeUpdate("update uvp_deelnemer set censureer = 1, external_id = 1003 where startnummer = 3");
		// saving after the censored name was shown, as Wijzig does, keeps the real name, the laps
		// and the last lap time
		TDeelnemer d = TestGegevens.deelnemer("3");
		assertEquals("Deelnemer3 van Leeuwarden", d.getNaamCensureer());
		DeelnemerService.getinstance().saveUpdate(d);
		d = TestGegevens.deelnemer("3");
		assertEquals("Test 2 10:20:00", d.get_achternaam() + " " + d.getLap() + " " + DateFunctions.formatDate3(d.getTussentijd(), "HH:mm:ss"));

		// the update with placeholders, bound by bindSql, writes each column to its own place
		PreparedStatement ps = UVP4j.getDbhandle().getConnection().prepareStatement(d.getSqlUpdateWithPlaceHolders());
		d.bindSql(ps);
		assertEquals(1, ps.executeUpdate());
		d = TestGegevens.deelnemer("3");
		assertEquals("Test 1 2 10:20:00", d.get_achternaam() + " " + d.get_censureer() + " " + d.getLap() + " " + DateFunctions.formatDate3(d.getTussentijd(), "HH:mm:ss"));
	}

	private String passing(TCPServer server, String locatie, String tijd, String chip, int nr) throws Exception {
		return server.ProcesStream(locatie + "@Passing@t=" + tijd + "|c=" + chip + "|ct=UH|d=310614|l=1|dv=1|re=0|an=00000001|g=0|b=" + nr + "|n=" + nr + "@" + nr + "@$",
				TModel.getinstance().getSelRun().get_run_id());
	}
}
