/*
 * Builds an XML results document for the run selected in TModel and either writes it to a file or
 * returns it as a string. getUislagenXmlDoc first adds one cat element per category, choosing
 * which sub-results it has and saving that choice on the category, then walks the categories
 * again, exporting each as individual participants or as groups with their members.
 * exportUitslagen keeps non-finishers and writes ISO-8859-1 to disk; getUitslagenXml leaves them
 * out and returns UTF-8 text. The singleton holds a progress target and running counter in fields
 * that exportUitslagen resets and the export methods report to.
 */
package pelnerix.uvp.service;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.TSubCategorie2;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.threads.exports.ExportUitslagenThread;

public class UitslagenService 
{
	private static UitslagenService INSTANCE;

	/**
	 * Progress target for the current export; null means no progress is reported.
	 */
	private ExportUitslagenThread gui;
	/**
	 * Running count of exported participants across all categories, used for the progress reports.
	 */
	private int counter;
	/**
	 * Written as the content of the schemaversion element.
	 */
	private static String SCHEMAVERSION = "1.1";	
	
	public static UitslagenService getinstance() 
	{
		if (INSTANCE != null) 
			return INSTANCE;
		INSTANCE = new UitslagenService();
		return INSTANCE;
	}

	private UitslagenService() {
	}

	public boolean exportUitslagen(String filename, ExportUitslagenThread gui) {
		// Both fields are reset before the document is built, so each file export counts from
		// zero.
		this.gui = gui;
		this.counter = 0;
		
		boolean includeDNF = true; //er wordt altijd inclusief dnf gecomuniceerd
		Document doc = this.getUislagenXmlDoc(includeDNF);

        try
        {
            XMLOutputter outputter = new XMLOutputter();
            Format format = Format.getPrettyFormat();
            // The declared encoding and the writer's charset are both ISO-8859-1, so the XML
            // declaration matches the bytes written.
            format.setEncoding("iso-8859-1");
            outputter.setFormat(format);
            Writer writer = new OutputStreamWriter(new FileOutputStream(filename), "iso-8859-1");
            outputter.output(doc, writer);
            outputter.outputString(doc);

            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

		return true;
	}

	public String getUitslagenXml() {
		// gui and counter are left as the last file export set them.
		boolean includeDNF = false; //hier worden DNF deelnemers niet meegenomen

		Document doc = this.getUislagenXmlDoc(includeDNF);

		XMLOutputter outputter = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		format.setEncoding("UTF-8");
		outputter.setFormat(format);
		return outputter.outputString(doc);
	}

	private Document getUislagenXmlDoc(boolean includeDNF) {
		TRun selRun = TModel.getinstance().getSelRun();

		Element root = new Element("survivalrun");
		Document myDocument = new Document(root);

		root.setAttribute("naam", selRun.get_run_naam());
		root.setAttribute("jaar", String.valueOf(selRun.getSeason()) );
		
		Element schemaversion = new Element("schemaversion");
		schemaversion.addContent(SCHEMAVERSION);
		root.addContent(schemaversion);

		Element version = new Element("version");
		version.addContent(InstellingService.getinstance().getVersie());
		root.addContent(version);

		Element cats = new Element("cats");
		root.addContent(cats);
		
        // Categories come from TModel's category map; each is wrapped once, and the same wrapped
        // collection is walked again for the participants below.
        Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		Collection<TCategorieUitslag> catUitslagItems = getCatUitSlagItems(catitems);
		// The results type setting is compared with "final" to pick the third branch below.
		String uitslagenType = InstellingService.getinstance().getUITSLAGENTYPE();

		// eerst catrgorieen doen
        
        
		for (TCategorieUitslag catUitslag : catUitslagItems) 
		{
			Element categorie = new Element("cat");
			TCategorie cat = catUitslag.getCategory();
			
			// The branches are tried in order and the first match wins: isWedstrijd categories
			// always get separate women and men lists, adults also veterans; in a final, a
			// category with qualification points other than "" or "0" gets all three; otherwise a
			// group run gets only a total and the rest get total plus women and men. Example: a
			// group-run category with isWedstrijd true matches the second branch and is exported
			// per sex.
			boolean isWedstrijd = cat.isWedstrijd();
			boolean isWedstrijdVolwassenen = cat.isWedstrijdVolwassenen();

			categorie.setAttribute("id", catUitslag.get_cat_id());
			categorie.setAttribute("naam", cat.get_cat_oms());
			categorie.setAttribute("omssbn", catUitslag.get_cat_code());
			
			// Wedstrijdcategorie voor volwassenen
			if (isWedstrijdVolwassenen && isWedstrijd)
			{
				categorie.setAttribute("totaal", "N");
				categorie.setAttribute("dames", "J");
				categorie.setAttribute("heren", "J");
				categorie.setAttribute("veteranen", "J");
				cat.set_damesheren(true);
				cat.set_veteranen(true);			
			}
			// Wedstrijdcategorie, niet voor volwassenen
			else if (!isWedstrijdVolwassenen && isWedstrijd)
			{
				categorie.setAttribute("totaal", "N");
				categorie.setAttribute("dames", "J");
				categorie.setAttribute("heren", "J");
				categorie.setAttribute("veteranen", "N");
				cat.set_damesheren(true);
				cat.set_veteranen(false);
			}
			// Final Results
			else if (uitslagenType.equals("final") && !catUitslag.get_kwalpunten().equals("0") && !catUitslag.get_kwalpunten().equals("")) 
			{
				categorie.setAttribute("totaal", "N");
				categorie.setAttribute("dames", "J");
				categorie.setAttribute("heren", "J");
				categorie.setAttribute("veteranen", "J");
				cat.set_damesheren(true);
				cat.set_veteranen(true);			
			}
			// Groepsrun: alleen een totaaluitslag
			else if (cat.get_groepsrun()) 
			{
				categorie.setAttribute("totaal", "J");
				categorie.setAttribute("dames", "N");
				categorie.setAttribute("heren", "N");
				categorie.setAttribute("veteranen", "N");
				cat.set_damesheren(false);
				cat.set_veteranen(false);			
			} else {
				categorie.setAttribute("totaal", "J");
				categorie.setAttribute("dames", "J");
				categorie.setAttribute("heren", "J");
				categorie.setAttribute("veteranen", "N");
				cat.set_damesheren(true);
				cat.set_veteranen(false);			
			}
			
			categorie.setAttribute("groepsrun", StringFunctions.convertBooleanToString(cat.get_groepsrun()));	
			categorie.setAttribute("estafettegroep", StringFunctions.convertBooleanToString(cat.get_estafettegroep()));
			
			cats.addContent(categorie);
			
			// The damesheren and veteranen flags set above are saved with the category and read
			// again by the participant loop below, so building the document also changes stored
			// data.
			CategorieService.getinstance().saveUpdate(cat);

		}

		Element deelnemers = new Element("deelnemers");
		root.addContent(deelnemers);

		// daarna deelnemers
		for (TCategorieUitslag cat : catUitslagItems) 
		{
			// Group categories are exported per sex when the first loop set damesheren, otherwise
			// as one total list; individual categories get the wrapper, which supplies the id and
			// code written on each entry.
			if (cat.getCategory().get_groepsrun()) {

				if (cat.getCategory().get_damesheren()) 
				{
					this.exportSubCatGroep(selRun, cat.getCategory(),TSubCategorie2.MAN, deelnemers, includeDNF);
		            this.exportSubCatGroep(selRun, cat.getCategory(),TSubCategorie2.VROUW, deelnemers, includeDNF);
				} else {
					exportSubCatGroep(selRun, cat.getCategory(),TSubCategorie2.TOTAAL, deelnemers, includeDNF);
				}
              
			} else {
				exportSubCatIndividueel(selRun, cat, deelnemers, includeDNF);
			}
		}

		return myDocument;
	}
	
	public Collection<TCategorieUitslag> getCatUitSlagItems(Collection<TCategorie> catitems)
	{
		// Wraps each category in a TCategorieUitslag in input order; an empty input gives an empty
		// list.
		Collection<TCategorieUitslag> cats = new ArrayList<TCategorieUitslag>();
		for (TCategorie cat : catitems) {
			cats.add(new TCategorieUitslag(cat));
		}
		return cats;
	}

	private void exportSubCatIndividueel(TRun selrun, TCategorieUitslag cat, Element deelnemers,boolean includeDNF) {
		List<IFinishable> deelnemers_man;
		List<IFinishable> deelnemers_vrouw;
		List<IFinishable> deelnemers_totaal;

		if (cat.getCategory().get_damesheren()) 
		{
			// Individueel wedstrijd voor dames en heren gescheiden
			// eerst de mannen
            deelnemers_man = FinishService.getinstance().loadFinishRegels(selrun, cat, TSubCategorie2.MAN, false);
            deelnemers_man = FinishService.getinstance().berekenPunten(deelnemers_man);
            this.doExportSubCatIndividueel(deelnemers_man, cat, deelnemers, includeDNF);			// doe eerst de heren

            // daarna pas de vrouwen
            deelnemers_vrouw = FinishService.getinstance().loadFinishRegels(selrun, cat, TSubCategorie2.VROUW, false);
            deelnemers_vrouw = FinishService.getinstance().berekenPunten(deelnemers_vrouw);

            // Overall punten van de vrouwen worden berekend ten opzichte van de winnaar bij de mannen
            if (deelnemers_man.size() > 0 ) {
                // The first entry of the men's list after berekenPunten is the reference for the
                // women's overall points; with no men this step is skipped.
                IFinishable winnaar_man = deelnemers_man.get(0);
                deelnemers_vrouw = FinishService.getinstance().berekenPunten_overall(deelnemers_vrouw, winnaar_man);
            }

            this.doExportSubCatIndividueel(deelnemers_vrouw, cat, deelnemers, includeDNF);			// doe als laatste de vrouwen

		} else
			{
            // Totaal
            deelnemers_totaal = FinishService.getinstance().loadFinishRegels(selrun, cat, TSubCategorie2.TOTAAL, false);
            deelnemers_totaal = FinishService.getinstance().berekenPunten(deelnemers_totaal);

            this.doExportSubCatIndividueel(deelnemers_totaal, cat, deelnemers, includeDNF);

		}
	}

	private void doExportSubCatIndividueel(List<IFinishable> deelnemers, TCategorieUitslag cat, Element elmDeelnemers, boolean includeDNF)
	{
		int positie = 0;

		for (IFinishable k : deelnemers) {
			// The cast assumes every entry in these finish lists is a TDeelnemer.
			TDeelnemer d = (TDeelnemer) k;
			// The position counts every entry, including non-finishers skipped below, so if the
			// first entry is skipped the next exported one still gets getPositieOms(2).
			positie++;
			d.setPositie(d.getPositieOms(positie));

			if (this.gui != null) {
				// Progress is counted before the DNF check, so skipped entries count too; a report
				// is sent only when the counter reaches a multiple of 100.
				this.counter++;
				if ((this.counter%100)==0)
					this.gui.transferred(this.counter);
			}

			// Status 0 marks a non-finisher; it is left out only when includeDNF is false.
			if (d.getStatus()==0 && !includeDNF)
				continue;
			
			Element deelnemer = new Element("deelnemer");
			
			deelnemer.setAttribute("positie",
					d.getPositie());
			deelnemer.setAttribute("startnummer", d.getStartnummer());
			deelnemer.setAttribute("punten", String.valueOf(d.getPunten()));
			deelnemer.setAttribute("punten_overall", String.valueOf(d.getPunten_overall()));
			deelnemer.setAttribute("punten_vet40", String.valueOf(d.getPunten_vet40()));
			deelnemer.setAttribute("punten_vet50", String.valueOf(d.getPunten_vet50()));
			deelnemer.setAttribute("looptijd", FinishService.getinstance().getLooptijdString(d));
			deelnemer.setAttribute("hindernis", d.getHindernissen());
			deelnemer.setAttribute("catid", cat.get_cat_id());
			deelnemer.setAttribute("catoms", cat.get_cat_code());
			deelnemer.setAttribute("groepnaam", "");
			deelnemer.setAttribute("groepnummer", "");
			deelnemer.setAttribute("voornaam", d.get_voornaam());
			// Surname, infix and place come from the Censureer getters, while first name and
			// initials are written as stored.
			deelnemer.setAttribute("achternaam", d.get_achternaamCensureer());
			deelnemer.setAttribute("voorletters", d.get_voorletters());
			deelnemer.setAttribute("tussenvoegsel", d.get_tussenvoegselCensureer());
			deelnemer.setAttribute("woonplaats", d.get_woonplaatsCensureer());
			deelnemer.setAttribute("lidnr", d.get_lid_sbnnr());
			deelnemer.setAttribute("geslacht", d.getGeslacht());
            deelnemer.setAttribute("estafettenummer", d.get_estafettenummer());
			deelnemer.setAttribute("geboortedatum", DateFunctions.formatDate3(d.get_geboortedatum(), "dd-MM-yyyy"));
			elmDeelnemers.addContent(deelnemer);

		}

		// A last report after the loop passes the count reached, including any remainder below the
		// next multiple of 100.
		if (this.gui != null) {
			this.gui.transferred(this.counter);
		}
	}

	private void exportSubCatGroep(TRun selrun, TCategorie cat, TSubCategorie2 subcat, Element deelnemers, boolean includeDNF) 
	{

            // Groups come back with their points already computed by FinishService.
            List<IFinishable> groepInfo = FinishService.getinstance().loadAndBerekenPuntenGroep(selrun, cat, subcat, false);

            int positie = 0;
            for (IFinishable kdeelnemer : groepInfo) {

                TGroep g = (TGroep) kdeelnemer;
                List<TDeelnemer> groepsdeelnemers = this.getDeelnemerService().loadDeelnemersBijGroep(g);

                // The counter grows by the whole group's member count, so the multiple-of-100 test
                // fires only when a sum lands exactly on one: 98 plus a group of 4 gives 102 and
                // no report.
                this.counter += groepsdeelnemers.size();
                if (this.gui != null)
                {
	                if ((this.counter%100)==0)
	                    this.gui.transferred(this.counter);
                }
                // Unlike the individual export, the position is increased only after the DNF
                // check, so skipped groups do not use up a position.
                if (g.getStatus()==0 && !includeDNF)
					continue;
                
                g.setDeelnemers(groepsdeelnemers);
                positie++;
                g.setPositie(g.getPositieOms(positie));

                // Groep node
                Element elmGroep = new Element("groep");
                elmGroep.setAttribute("positie",g.getPositie());
                elmGroep.setAttribute("startnummer", g.getStartnummer());
                elmGroep.setAttribute("punten", String.valueOf(g.getPunten()));

                String sLooptijdGroep = FinishService.getinstance().getLooptijdString(g);
                elmGroep.setAttribute("looptijd", sLooptijdGroep);
                elmGroep.setAttribute("hindernis", g.getHindernissen());
                elmGroep.setAttribute("catid", g.getCatid());

                boolean isEstafetteGroep = false;
                // Without a category on the group, catoms is written empty and the group is
                // treated as not being a relay group.
                TCategorie catBijGroep = g.getCategorieBijGroep() ;
                if (catBijGroep!=null)
                {
                    elmGroep.setAttribute("catoms", g.getCategorieBijGroep().get_cat_oms());
                    isEstafetteGroep = catBijGroep.get_estafettegroep();
                }
                else
                    elmGroep.setAttribute("catoms", "");

                elmGroep.setAttribute("groepnaam", g.get_groep_oms());
                elmGroep.setAttribute("groepnummer", g.getStartnummer());
                deelnemers.addContent(elmGroep);

                Element elmGroepsdeelnemers = new Element("groepsdeelnemers");
                elmGroep.addContent(elmGroepsdeelnemers);

                // Per deelnemer
                for (TDeelnemer d : groepsdeelnemers) {

                    Element deelnemer = new Element("deelnemer");
                    // Each member repeats the group's position, start number and points; overall
                    // points are fixed at "0".
                    deelnemer.setAttribute("positie",g.getPositie());
                    deelnemer.setAttribute("startnummer", g.getStartnummer());
                    deelnemer.setAttribute("punten", String.valueOf(g.getPunten()));
                    deelnemer.setAttribute("punten_overall", "0");

                    String sLooptijdDeelnemer = sLooptijdGroep;
                    // In a relay group each member shows their own time as HH:mm:ss; otherwise all
                    // members show the group's time.
                    if (isEstafetteGroep) {
                        sLooptijdDeelnemer = DateFunctions.formatDate3(d.getLooptijd(), "HH:mm:ss");
                    }
                    deelnemer.setAttribute("looptijd", sLooptijdDeelnemer);
                    deelnemer.setAttribute("hindernis", g.getHindernissen());
                    deelnemer.setAttribute("catid", g.getCatid());
                    // Member catoms is the member's own category code, while the group element
                    // carries the category description.
                    deelnemer.setAttribute("catoms", d.get_cat_code());
                    deelnemer.setAttribute("groepnaam", g.get_groep_oms());
                    deelnemer.setAttribute("groepnummer", g.getStartnummer());
                    deelnemer.setAttribute("voornaam", d.get_voornaam());
                    deelnemer.setAttribute("achternaam", d.get_achternaamCensureer());
                    deelnemer.setAttribute("voorletters", d.get_voorletters());
                    deelnemer.setAttribute("tussenvoegsel", d.get_tussenvoegselCensureer());
                    deelnemer.setAttribute("woonplaats", d.get_woonplaatsCensureer());
                    deelnemer.setAttribute("lidnr", d.get_lid_sbnnr());
                    deelnemer.setAttribute("geslacht", d.getGeslacht());
                	deelnemer.setAttribute("geboortedatum", DateFunctions.formatDate3(d.get_geboortedatum(), "dd-MM-yyyy"));
                    deelnemer.setAttribute("estafettenummer", d.get_estafettenummer());
                    
                    elmGroepsdeelnemers.addContent(deelnemer);

                }


            }

            // A last report after all groups passes the count reached, since the in-loop test can
            // miss multiples of 100.
            if (this.gui != null) {
                this.gui.transferred(this.counter);
            }
	}

	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}
}
