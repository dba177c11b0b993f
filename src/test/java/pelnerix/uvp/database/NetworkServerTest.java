package pelnerix.uvp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;

import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.InstellingService;

public class NetworkServerTest {

	@Test
	public void clientPcZietDeDatabaseVanDeHoofdPcTotDeServerStopt() throws Exception {
		// The environment is started as the main PC first. The participant is inserted through
		// that side before switching to client settings.
		TestOmgeving.start();
		TDeelnemer deelnemer = new TDeelnemer();
		deelnemer.set_run_id(TModel.getinstance().getSelRun().get_run_id());
		deelnemer.set_achternaam("Netwerk");
		DeelnemerService.getinstance().saveInsertUnPrepared(deelnemer);

		// Turning off the main-computer setting and setting the host name makes the properties
		// build a TCP URL instead of a local file path.
		InstellingService.getinstance().writeHoofdComputer(false);
		InstellingService.getinstance().writeHostname("127.0.0.1");
		DBHandleH2 client = new DBHandleH2();
		DatabasePropertiesH2 props = new DatabasePropertiesH2();
		assertEquals("tcp://127.0.0.1:9092/dbuvp", props.getDatabaseFileNameExtended());
		client.dbconnect(props);
		ResultSet rs = client.getConnection().createStatement()
				.executeQuery("select r.run_naam, d.achternaam from uvp_run r join uvp_deelnemer d on d.run_id = r.run_id");
		assertTrue(rs.next());
		assertEquals("voorbeeldrun", rs.getString(1));
		assertEquals("Netwerk", rs.getString(2));
		client.dbdisconnect();

		// After shutdown, connecting must throw IllegalStateException, and its message must name
		// the TCP URL it tried.
		NetworkServer.getinstance().shutdown();
		try {
			client.dbconnect(props);
			fail("de server van de hoofd PC is gestopt");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("tcp://127.0.0.1:9092/dbuvp"));
		}
	}
}
