/*
 * Inserts a fixed category, its start group and three participants directly into the database for
 * the selected run, then has RunService assign chip codes and reloads the model so its lists
 * include the new rows. The program must be started with a run selected first; deelnemer then
 * looks up one of those participants by start number in that same run.
 */
package pelnerix.uvp;

import java.sql.Connection;
import java.sql.PreparedStatement;

import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.RunService;

/**
 * Test data in the selected run: category LSR (numbers 1-10) with one start group that starts at
 * 10:00:00, and the participants 1, 2 and 3, who get their chip codes 0000001..0000003 from the
 * Tagcodes action.
 */
public class TestGegevens {

	/**
	 * Set by hand, not handed out by the database; it links the start group and participant rows
	 * to the category row.
	 */
	public static final String CAT_ID = "500";

	public static void deelnemersMetStarttijd() throws Exception {
		TRun run = TModel.getinstance().getSelRun();
		Connection conn = UVP4j.getDbhandle().getConnection();
		PreparedStatement ps = conn.prepareStatement("insert into uvp_categorie (cat_id, run_id, cat_code, cat_oms, startvan, starttm, groepsrun, groepsaantal,"
				+ " variabelegroep, estafettegroep, leeftijdcompensatiecategorie, damesheren, veteranen, open_nk, skip_presentatie, kosten, extrakosten, shirt_kleur)"
				+ " values (?, ?, 'LSR', 'Lange Survivalrun', 1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 5, '')");
		ps.setString(1, CAT_ID);
		ps.setString(2, run.get_run_id());
		ps.executeUpdate();
		// The group's range 1-10 matches the category's, so start numbers 1-3 fall inside it.
		ps = conn.prepareStatement("insert into uvp_startgroep (run_id, cat_id, omschrijving, starttijd, startvan, starttm) values (?, ?, 'LSR-1', '10:00:00', 1, 10)");
		ps.setString(1, run.get_run_id());
		ps.setString(2, CAT_ID);
		ps.executeUpdate();
		ps = conn.prepareStatement("insert into uvp_deelnemer (run_id, lid_sbnnr, startnummer, cat_id, cat_code, voornaam, achternaam, woonplaats, geslacht,"
				+ " status, hindernissen, estafettenummer, groep_id, teamcaptain, censureer, lap) values (?, 0, ?, ?, 'LSR', ?, 'Test', 'Arnhem', 'M', 0, 0, 0, 0, 0, 0, 0)");
		for (String nr : new String[] { "1", "2", "3" }) {
			ps.setString(1, run.get_run_id());
			ps.setString(2, nr);
			ps.setString(3, CAT_ID);
			ps.setString(4, "Deelnemer" + nr);
			ps.executeUpdate();
		}
		// Runs after the inserts, so the three participants exist when their codes are assigned.
		RunService.getinstance().genereerTagcodes(run);
		// The model is refreshed because the rows were written past the services.
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers();
	}

	public static pelnerix.uvp.dto.TDeelnemer deelnemer(String startnummer) {
		return DeelnemerService.getinstance().loadDeelnemerBijStartNummer(TModel.getinstance().getSelRun().get_run_id(), startnummer);
	}
}
