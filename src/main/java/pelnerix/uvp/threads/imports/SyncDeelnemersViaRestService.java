/*
 * Downloads runs, categories, groups and participants from the uvponline REST services and merges
 * them into the local database for one run. run() fetches all four lists first and then writes in
 * a fixed order: the run, then its categories and groups, then the participants (inserted or
 * updated), then start groups built from their start numbers. The Start, Abort and Close buttons
 * and the progress bar of the parent page are updated on the SWT display thread. The progress
 * counters curAantal and maxAantal come from the superclass and are shared with the page through
 * transferred().
 */
package pelnerix.uvp.threads.imports;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.IBANUtil;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.rest.CategorieDownloadService;
import pelnerix.uvp.rest.DeelnemerDownloadService;
import pelnerix.uvp.rest.GroepDownloadService;
import pelnerix.uvp.rest.RunDownloadService;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

public class SyncDeelnemersViaRestService extends AbstractUvpLongRunningJob implements UvpLongRunningJob {

    private final Logger LOG = Logger.getLogger(SyncDeelnemersViaRestService.class);


    public SyncDeelnemersViaRestService(PageLongRunningJob page) {
        super(page);

    }

    @Override
    public void run() {

        // Runs on the display thread without waiting; this job's thread goes on to the downloads
        // straight away.
        download_start();
        try {

            // All four lists are fetched before anything is written locally.
            List<TRun> importedRuns = RunDownloadService.getinstance().getRuns();
            List<TCategorie> importedCategorieen = CategorieDownloadService.getinstance().getCategorieen();
            List<TGroep> importedGroepen = GroepDownloadService.getinstance().getGroepen();
            List<TDeelnemer> importedDeelnemers = DeelnemerDownloadService.getinstance().getDeelnemers();

            download_end();

            // The progress maximum is the number of downloaded participants, not the number that
            // will actually be saved.
            import_start(importedDeelnemers);

            // voorlopig maar een run gebruiken
            if (importedRuns.isEmpty()) {
                setMelding("Er is geen run ontvangen.");
                stop();
                return;
            }
            // The run is stored first because the categories, groups and participants that follow
            // are looked up or saved under its id.
            TRun selrun = importRun(importedRuns.get(0));
            InstellingService.getinstance().writeLastRunId(selrun.get_run_id());
            TModel.getinstance().refreshModel();

            importeerCategorieen(selrun, importedCategorieen);
            importeerGroepen(selrun, importedGroepen);

            // Keyed by participant id; this map decides for each downloaded participant whether it
            // is inserted or updated.
            Map<String, TDeelnemer> bestaandeDeelnemers = DeelnemerService.getinstance().loadDeelnemersBijRun(selrun);
            importeerDeelnemers(selrun, importedDeelnemers,bestaandeDeelnemers);
            // genereerStartgroepen filters and sorts importedDeelnemers in place, so it has to
            // come after importeerDeelnemers, which needs the full list.
            genereerStartgroepen(selrun, importedDeelnemers);

            transferred(curAantal);
            // Runs after all inserts that carried server-side primary keys, so that later local
            // inserts get fresh ids.
            TCreateDatabase.getinstance().resetAutoIncrementValues();

            TModel.getinstance().loadRuns();

            TModel.getinstance().setSelRun(selrun);
            TModel.getinstance().refreshModel();
            TModel.getinstance().refreshDeelnemers();

            import_end();

        } catch (UvpSysteemException ex) {
            setMelding(ex.getMessage());
        } catch (IllegalStateException ex) {
            // A failed lookup of the database, e.g. whether a group exists.
            LOG.error(ex.getMessage(), ex);
            setMelding(ex.getMessage());
        }
        stop();
    }

    /**
     * Inserts each category the run does not have yet, keeping its downloaded primary key so that
     * participants' category ids match; categories that already exist are left unchanged.
     */
    private void importeerCategorieen(TRun run, List<TCategorie> categorieen) {
        for (TCategorie cat : categorieen) {
            if (!CategorieService.getinstance().categorieBestaat(run, cat)) {
                boolean withPrimaryKey = true;
                CategorieService.getinstance().saveInsert(cat, withPrimaryKey);
            }
        }


    }

    /**
     * Same pattern as for categories: only missing groups are inserted, with their downloaded
     * keys, and existing groups are not updated.
     */
    private void importeerGroepen(TRun run, List<TGroep> groepen) {
        for (TGroep groep : groepen) {
            if (!GroepService.getinstance().groepBestaat(run, groep)) {
                boolean withPrimaryKey = true;
                GroepService.getinstance().saveInsert(groep, withPrimaryKey);
            }
        }


    }

    /**
     * An existing run is only logged and then returned unchanged, so the import goes on into that
     * run.
     */
    private TRun importRun(TRun run) {
        if (RunService.getinstance().runBestaat(run)) {
            LOG.error("Melding 107: Run: " + run.get_run_id() + " [ " + run.get_run_naam() + " ]  bestaat al.");
        } else {
            boolean withPrimaryKey = true;
            RunService.getinstance().saveInsert(run, withPrimaryKey);
        }
        return run;
    }


    private void download_start() {

        UVP4j.getDisplay().asyncExec(() -> {

            parentpage.getButStart().setEnabled(false);
            parentpage.getButAbort().setEnabled(true);

        });

    }

    /**
     * syncExec makes this thread wait until the buttons are set; if the page has been closed (its
     * progress bar is disposed), nothing is touched.
     */
    private void download_end() {


        UVP4j.getDisplay().syncExec(() -> {

            if (parentpage.getProgressBar().isDisposed()) {
                return;
            }

            parentpage.getButStart().setEnabled(false);
            parentpage.getButAbort().setEnabled(false);
            parentpage.getButClose().setEnabled(true);


        });
    }


    private void import_start(final List<TDeelnemer> deelnemers) {

        // The counter starts at 1, not 0, so with 250 participants it ends at 251 after the loop
        // in importeerDeelnemers.
        setCurAantal(1);
        setMaxAantal(deelnemers.size());

        UVP4j.getDisplay().asyncExec(() -> {

            parentpage.setMelding("Start inlezen deelnemers, aantal deelnemers is " + deelnemers.size());
            parentpage.getProgressBar().setMaximum(getMaxAantal());
            parentpage.getProgressBar().update();
            parentpage.getButStart().setEnabled(false);
            parentpage.getButAbort().setEnabled(true);

        });


    }

    private void import_end() {


        // Checked before syncExec, so no work is queued on the display once the main shell is
        // gone.
        if (UVP4j.getShell().isDisposed()) {
            return;
        }

        UVP4j.getDisplay().syncExec(() -> {
            if (parentpage.getProgressBar().isDisposed()) {
                return;
            }
            parentpage.getButStart().setEnabled(false);
            parentpage.getButAbort().setEnabled(false);
            parentpage.getButClose().setEnabled(true);
            // Reports maxAantal, the number downloaded, even if some participants were skipped or
            // failed.
            parentpage.setMelding("De uvponline synchronisatie is voltooid, aantal geimporteerde deelnemers: " + getMaxAantal());
        });


    }





    /**
     * A participant absent from the local map is inserted, and if it has a group id other than "0"
     * and a non-empty start number other than "0", that group takes over this start number. A
     * known participant keeps its local start number and payment amount, date and description; all
     * other fields come from the download.
     */
    private void processDeelnemer(TRun run, TDeelnemer deelnemer, PreparedStatement psInsert, PreparedStatement psUpdate, Map<String, TDeelnemer> bestaandeDeelnemers) {

        TDeelnemer persistentDeelnemer = bestaandeDeelnemers.get(deelnemer.get_deelnemer_id());
        if (persistentDeelnemer == null) {
            processDeelnemerInsert(deelnemer, psInsert,run);
            if ((!deelnemer.get_groep_id().equals("0")) && (!deelnemer.getStartnummer().isEmpty()) &&  (!deelnemer.getStartnummer().equals("0"))) {

                TGroep grp = GroepService.getinstance().loadGroepByID(run, deelnemer.get_groep_id());
                grp.setStartnummer(deelnemer.getStartnummer());
                GroepService.getinstance().saveUpdate(grp);

            }
            } else {
            deelnemer.setStartnummer(persistentDeelnemer.getStartnummer());
            // onderstaande velden niet bijwerken
            deelnemer.set_betaalbedrag(persistentDeelnemer.get_betaalbedrag());
            deelnemer.set_betaaldatum(persistentDeelnemer.get_betaaldatum());
            deelnemer.set_betaalomschrijving(persistentDeelnemer.get_betaalomschrijving());
            processDeelnemerUpdate(deelnemer, psUpdate,run);
        }
    }

    /**
     * A participant whose category is unknown in this run is logged and skipped. SQL errors are
     * logged and not rethrown, so one bad row does not stop the rest.
     */
    private void processDeelnemerInsert(TDeelnemer d, PreparedStatement ps, TRun selrun) {

        TCategorie c1 = CategorieService.getinstance().loadCategorieById(selrun, d.getCatid());
        if (c1 == null) {
            LOG.error("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  heeft onbekende categorie: [ " + d.getCatid() + " ]");
            return;
        }

        String iban = d.get_iban();
        if (!IBANUtil.isValidIban(iban)) {
        }

        String bic = d.get_bic();
        if (!IBANUtil.isValidBic(bic)) {
        }

        try {
            // The same prepared statement is reused for every participant; bindSql fills its
            // placeholders from this object.
            d.bindSql(ps);
            ps.executeUpdate();
            LOG.debug("Melding 001: Deelnemer " + d.getNaam() + " is geimporteerd.");
        } catch (Exception e) {
            LOG.error("Melding 108: Fout tijdens toevoegen deelnemer: " + d.getNaam() + " " + e.getMessage());
        }
    }


    /**
     * Same category check and error handling as the insert path, but it executes the update
     * statement.
     */
    private void processDeelnemerUpdate(TDeelnemer d, PreparedStatement ps,TRun selrun) {

        TCategorie c1 = CategorieService.getinstance().loadCategorieById(selrun, d.getCatid());
        if (c1 == null) {
            LOG.error("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  heeft onbekende categorie: [ " + d.getCatid() + " ]");
            return;
        }

        try {
            d.bindSql(ps);
            ps.executeUpdate();
            LOG.debug("Melding 001: Deelnemer " + d.getNaam() + " is bijgewerkt.");
        } catch (Exception e) {
            LOG.error("Melding 109: Fout tijdens bijwerken deelnemer: " + d.getNaam() + " " + e.getMessage());
        }
    }


    /**
     * Prepares one insert statement (with primary key) and one update statement, and reuses both
     * for every participant. If preparing fails, the error is logged and the loop still runs.
     */
    private void importeerDeelnemers(TRun run, List<TDeelnemer> deelnemers, Map<String, TDeelnemer> bestaandeDeelnemers) {
        TDeelnemer d = new TDeelnemer();
        PreparedStatement ps = null;
        boolean withPrimaryKey = true;
        try {
            String s = d.getSqlInsert(withPrimaryKey);
            ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
        } catch (SQLException e1) {
            LOG.error("E310: Er is een fout opgetreden tijdens het inlezen van een xml bestand.", e1);
        }
        PreparedStatement psUpdate = null;
        try {
            String s = d.getSqlUpdateWithPlaceHolders();
            psUpdate = UVP4j.getDbhandle().getConnection().prepareStatement(s);
        } catch (SQLException e1) {
            LOG.error("E311: Er is een fout opgetreden tijdens het inlezen van een xml bestand.", e1);
        }
        for (TDeelnemer deelnemer : deelnemers) {
            try {
                // The run id is set on each participant before binding, whatever value the
                // download carried.
                deelnemer.set_run_id(run.get_run_id());

                processDeelnemer(run, deelnemer, ps,psUpdate, bestaandeDeelnemers);

                curAantal++;
                // The page is updated every 100 participants. Starting from 1, the first update
                // comes after 99 participants, when the count reaches 100.
                if ((curAantal % 100) == 0) {
                    transferred(curAantal);
                }

            } catch (Exception e) {
                // Any exception for one participant is logged and the loop goes on to the next.
                LOG.info("Error 108: fout bij inserten van deelnemer met naam " + deelnemer.getNaam());
                LOG.info(e.getMessage());
            }

        }
        transferred(curAantal);
        TSqlExecute.closeStatement(ps);
        TSqlExecute.closeStatement(psUpdate);
    }

    /**
     * Maps a start number to its integer value, with Integer.MAX_VALUE as the marker for an empty
     * or non-numeric one: "12" gives 12 and "" gives MAX_VALUE. A real start number of 2147483647
     * is treated the same way.
     */
    private static int startnummerWaarde(String startnummer) {
        try {
            return Integer.parseInt(startnummer);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Sorts the given list in place by numeric startnummer. A participant with an empty or
     * non-numeric startnummer is first taken out, as no start group can hold him.
     */
    private void genereerStartgroepen(TRun run, List<TDeelnemer> deelnemers) {
        deelnemers.removeIf(elm -> startnummerWaarde(elm.getStartnummer()) == Integer.MAX_VALUE);
        deelnemers.sort(Comparator.comparingInt(elm -> startnummerWaarde(elm.getStartnummer())));
        // A single TStartGroep object is reused. A change of start time inserts it as a new group,
        // and each following participant with the same time widens its range with an update. For
        // example, numbers 1, 2 and 3 at 10:00 and 4 at 10:05 give one insert and two updates for
        // group 1–3, then one insert for group 4–4.
        TStartGroep sg = new TStartGroep();
        String runid = run.get_run_id();
        String catid = "";
        // This initial time means the first participant with any other start time opens a new
        // group.
        Date starttijd = DateFunctions.stringToTimeNL("00:00:01");
        sg.set_run_id(runid);
        for (TDeelnemer deelnemer: deelnemers) {
            Date starttijddln = deelnemer.get_starttijd();
            // Participants without a start time are not put in any start group.
            if (starttijddln != null) {
                try {
                    if (!deelnemer.get_starttijd().equals(starttijd)) {
                        starttijd = deelnemer.get_starttijd();
                        String startvan = deelnemer.getStartnummer();
                        String starttm = deelnemer.getStartnummer();
                        // The description becomes the category code plus one more than the number
                        // of start groups already stored for that category: with two groups for
                        // code "A", it becomes "A-3".
                        if (!deelnemer.get_cat_code().equals(catid)) {
                            catid = deelnemer.getCatid();
                            TCategorie cat = CategorieService.getinstance().loadCategorieById(run,catid);
                            String catcode = cat.get_cat_code();
                            List<TStartGroep> sglist = StartgroepService.getinstance().loadStartGroepenBijCat(cat);
                            int aantal = sglist.size() + 1;
                            String sgomschr = catcode + "-" + aantal;
                            sg.set_omschrijving(sgomschr);
                            sg.set_cat_id(catid);
                        }

                        sg.set_starttijd(starttijd);
                        sg.set_startvan(startvan);
                        sg.set_starttm(starttm);
                        // Inserted without a primary key, so the database assigns the id.
                        StartgroepService.getinstance().saveInsert(sg,false);
                    } else { // zelfde sg als vorige runner
                        String starttm = deelnemer.getStartnummer();
                        sg.set_starttm(starttm);
                        StartgroepService.getinstance().saveUpdate(sg);
                    }
                } catch (Exception e) {
                    LOG.info("Error 108: fout bij inserten van startgroep voor deelnemer met naam " + deelnemer.getNaam());
                    LOG.info(e.getMessage());
                }
            }
        }
    }

}
