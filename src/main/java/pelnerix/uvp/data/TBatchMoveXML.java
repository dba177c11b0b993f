/*
 * Builds JDOM documents describing the currently selected run from the shared TModel and service
 * singletons, and writes them out as XML. exportDatabaseToDoc produces the full export: the run
 * header, categories, each participant's registration, payment and optional finish data, sorted
 * start groups, and groups with member counts. exportStartLijstToDoc produces a smaller start list
 * with censored names and woonplaats values. getStartlijstXml turns the start list into a string,
 * and exportDatabase writes the full export to a file. Both builders refresh the model before
 * reading the selected run, and report progress to the job every 100 participants and once more at
 * the end.
 */
package pelnerix.uvp.data;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.MyEscapeStrategy;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.threads.imports.UvpLongRunningJob;

/**
 * Single shared exporter reached through getinstance; it holds no per-export state, so each export
 * method builds a fresh Document.
 */
public class TBatchMoveXML {
	private static final Logger   LOG         = Logger.getLogger(TBatchMoveXML.class);
	private static TBatchMoveXML  INSTANCE    = null;
	/**
	 * Every element is created in this default namespace, so the output has no prefix on its
	 * elements and validates against the schema namespace.
	 */
	private static String DEFAULTNS     = "http://uvp.example/deelnemers/xsd";
    private static String XSINS         = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Written as xsi:schemaLocation on the root; it pairs the namespace URI with a relative path
     * to the XSD.
     */
    private static String SCHEMALOCATION= "http://uvp.example/deelnemers/xsd ../schemas/inschrijving.xsd";
    /**
     * Goes into schemaversie in the full export but into versie in the start list.
     */
    private static String SCHEMAVERSION = "1.1";
    /**
     * Used for container elements; getNewElement builds its own Namespace from the same URI, so
     * both kinds of element end up in one namespace.
     */
    private static Namespace defaultNS  = Namespace.getNamespace(DEFAULTNS);

	/**
	 * Lazily creates the instance on the first call and returns that same object afterwards.
	 */
	static public TBatchMoveXML getinstance() {
		if (INSTANCE != null)return INSTANCE;
		INSTANCE=new TBatchMoveXML();
		return INSTANCE;
	}

	/**
	 * The full export; a run must be selected, because selRun is dereferenced without a check.
	 * Element order in the output is the addContent order, not the order in which locals are
	 * created.
	 */
	public Document exportDatabaseToDoc(UvpLongRunningJob gui) {
	    // Refreshing first makes the selected run, category list, start group map and group list
	    // current before any of them is read.
	    TModel.getinstance().refreshModel();
	    TRun   selRun = TModel.getinstance().getSelRun();
	    
	    // Declaring the namespace with the prefix "xsi" makes the output carry xmlns:xsi for the
	    // schemaLocation attribute.
	    Namespace xsiNS= Namespace.getNamespace("xsi", XSINS);
	    Element root= new Element("survivalrun", defaultNS);
	    Document myDocument= new Document(root);
	    root.setAttribute(new Attribute("schemaLocation", SCHEMALOCATION, xsiNS));
	    Element runid       = getNewElement("runid",        selRun.get_run_id());
        Element runnaam     = getNewElement("naam",         selRun.get_run_naam());
        // Dates are written as two-digit day, two-digit month and four-digit year, separated by
        // dashes.
        Element rundatum    = getNewElement("rundatum",     DateFunctions.formatDate3(selRun.get_run_datum(),    "dd-MM-yyyy"));
        Element rundatumlaat= getNewElement("rundatumlaat", DateFunctions.formatDate3(selRun.get_run_datumlaat(),"dd-MM-yyyy"));
        Element schemaversie= getNewElement("schemaversie", SCHEMAVERSION);
        // Here versie holds the program version from InstellingService, while the schema version
        // goes into its own schemaversie element.
        Element versie      = getNewElement("versie",       InstellingService.getinstance().getVersie());
        root.addContent(runid);
        root.addContent(runnaam);
        root.addContent(rundatum);
        root.addContent(rundatumlaat);
        root.addContent(schemaversie);
        root.addContent(versie);
        Element cats= new Element("cats", defaultNS);
        root.addContent(cats);
        Collection<TCategorie> catitems=TModel.getinstance().getCatlist();
        for (TCategorie cat: catitems) {
            Element categorie= new Element("cat", defaultNS);
            // Category data is written as attributes, not as child elements; booleans become text
            // through StringFunctions.convertBooleanToString.
            categorie.setAttribute("catid",         cat.get_cat_id());
            categorie.setAttribute("catcode",       cat.get_cat_code());
            categorie.setAttribute("omschrijving",  cat.get_cat_oms());
            categorie.setAttribute("startvan",      cat.get_startvan());
            categorie.setAttribute("starttm",       cat.get_starttm());
            categorie.setAttribute("damesheren",    StringFunctions.convertBooleanToString(cat.get_damesheren()));
            categorie.setAttribute("veteranen",     StringFunctions.convertBooleanToString(cat.get_veteranen()));
            categorie.setAttribute("open_nk",       StringFunctions.convertBooleanToString(cat.get_open_nk()));
            categorie.setAttribute("groepsrun",     StringFunctions.convertBooleanToString(cat.get_groepsrun()));
            // groepsaantal is only present for group-run categories, so readers must treat it as
            // optional.
            if (cat.get_groepsrun()==true)categorie.setAttribute("groepsaantal", cat.get_groepsaantal());
            // String concatenation turns the numeric cost into its Java string form.
            categorie.setAttribute("kosten",        ""+cat.get_kosten());
            categorie.setAttribute("extrakosten",   ""+cat.get_extrakosten());
            categorie.setAttribute("variabelegroep",StringFunctions.convertBooleanToString(cat.get_variabelegroep()));
            categorie.setAttribute("estafettegroep",StringFunctions.convertBooleanToString(cat.get_estafettegroep()));
            // The age-compensation category is written as its numeric index, not as a name.
            categorie.setAttribute("leeftijdcompensatiecategorie", Integer.toString(cat.get_leeftijdcompensatiecategorie().getIndex()) );
            categorie.setAttribute("shirtkleur",    cat.get_shirt_kleur());
            cats.addContent(categorie);
        }
        Element deelnemers= new Element("deelnemers", defaultNS);
        root.addContent(deelnemers);
        // Participants come from DeelnemerService for the selected run, not from TModel.
        List<TDeelnemer>deelnemerList=getDeelnemerService().loadDeelnemersBijRunAsList(selRun);
        int counter=0;
        for (TDeelnemer d:deelnemerList) {
        	// counter is incremented before the check, so progress is reported at 100, 200 and so
        	// on. For 250 participants the job sees 100 and 200 here, then 250 after the loop.
        	counter++;
        	if (counter%100==0)gui.transferred(counter);
            Element deelnemer= new Element("deelnemer", defaultNS);
            deelnemer.addContent(getNewElement("deelnemerid",       d.get_deelnemer_id()));
            deelnemer.addContent(getNewElement("voornaam",          d.get_voornaam()));
            deelnemer.addContent(getNewElement("achternaam",        d.get_achternaam()));
            deelnemer.addContent(getNewElement("voorletters",       d.get_voorletters()));
            deelnemer.addContent(getNewElement("tussenvoegsel",     d.get_tussenvoegsel()));
            deelnemer.addContent(getNewElement("straatnaam",        d.get_straatnaam()));
            deelnemer.addContent(getNewElement("huisnummer",        d.get_huisnr()));
            deelnemer.addContent(getNewElement("huistoevoeging",    d.get_huistoev()));
            deelnemer.addContent(getNewElement("postcode",          d.get_postcode()));
            deelnemer.addContent(getNewElement("woonplaats",        d.get_woonplaats()));
            deelnemer.addContent(getNewElement("land",              d.get_land()));
            deelnemer.addContent(getNewElement("lidnummer",         d.get_lid_sbnnr()));
            deelnemer.addContent(getNewElement("sbnlicentie",       d.get_sbnlicentie()));
            deelnemer.addContent(getNewElement("geslacht",          d.getGeslacht()));
            // The birth date uses the same day-month-year pattern as the run dates.
            deelnemer.addContent(getNewElement("geboortedatum",     DateFunctions.formatDate3(d.get_geboortedatum(), "dd-MM-yyyy")));
            // The censureer flag is written in its Java string form via concatenation.
            deelnemer.addContent(getNewElement("censureer",         ""+d.get_censureer()));
            deelnemer.addContent(getNewElement("email",             d.get_email()));
            deelnemer.addContent(getNewElement("telefoonnummer",    d.get_telefoonnummer()));
            deelnemer.addContent(getNewElement("ice",               d.get_ice()));
            deelnemer.addContent(getNewElement("iban",              d.get_iban()));
            deelnemer.addContent(getNewElement("bic",               d.get_bic()));
            deelnemer.addContent(getNewElement("machtigingskenmerk",d.get_machtigingskenmerk()));
            deelnemer.addContent(getNewElement("rekeninghouder",    d.get_rekeninghouder()));
            deelnemer.addContent(getNewElement("notitie",           d.get_notitie()));
            deelnemer.addContent(getNewElement("chipcode",          d.get_chipcode()));
            
            // Registration data is grouped under its own inschrijving child, separate from the
            // personal fields above.
            Element inschrijving= new Element("inschrijving", defaultNS);
            // inschrijfdatum is only written when a registration date is set; the other
            // registration children are always present.
            if (d.get_inschrijfdatum()!=null){
            	Element inschrijfdatum= getNewElement("inschrijfdatum", DateFunctions.formatDate3(d.get_inschrijfdatum(), "dd-MM-yyyy"));
                inschrijving.addContent(inschrijfdatum);
            }
            Element catid= getNewElement("catid",   d.getCatid());                    inschrijving.addContent(catid);
            Element catcode= getNewElement("catcode", d.get_cat_code());              inschrijving.addContent(catcode);
            Element startranking= getNewElement("startranking", ""+d.get_startranking());    inschrijving.addContent(startranking);
            Element shirtmaat= getNewElement("shirtmaat", d.get_shirtmaat());         inschrijving.addContent(shirtmaat);
            Element startnummer= getNewElement("startnummer", d.getStartnummer());    inschrijving.addContent(startnummer);
            Element samenloopnummer= getNewElement("samenloopnummer", d.get_samenloopnummer());    inschrijving.addContent(samenloopnummer);
            Element estafettenummer= getNewElement("estafettenummer", d.get_estafettenummer());    inschrijving.addContent(estafettenummer);
            Element teamcaptain= getNewElement("teamcaptain",   ""+d.get_teamcaptain());       inschrijving.addContent(teamcaptain);
            Element groepid= getNewElement("groepid", d.get_groep_id());              inschrijving.addContent(groepid);
            deelnemer.addContent(inschrijving);

            Element betaling= new Element("betaling", defaultNS);
            // betaaldatum is likewise optional and only appears when a payment date exists.
            if (d.get_betaaldatum()!=null){
				Element betaaldatum= getNewElement("betaaldatum", DateFunctions.formatDate3(d.get_betaaldatum(), "dd-MM-yyyy"));
               betaling.addContent(betaaldatum);
            }
           Element betaalbedrag= getNewElement("betaalbedrag", ""+d.get_betaalbedrag());
           Element betaaloms= getNewElement("betaaloms", d.get_betaalomschrijving());
           Element nogtebetalen= getNewElement("nogtebetalen", "0.0");
           // extrakostenind records whether RunService judges the registration date to be late, as
           // text produced by the boolean converter.
           Element extrakostenind= getNewElement("extrakostenind", StringFunctions.convertBooleanToString(RunService.getinstance().isLateInschrijving(d.get_inschrijfdatum())));
           betaling.addContent(betaalbedrag);
           betaling.addContent(betaaloms);
           betaling.addContent(nogtebetalen);
           betaling.addContent(extrakostenind);
           deelnemer.addContent(betaling);
            // The finish block only appears for participants marked as finished. Its children are
            // written as finishtijd, both corrections, looptijd, hindernis, punten, punten_overall
            // and then status, even though status is built before the points.
            if (d.isGefinished()) {
               Element  finish= new Element("finish", defaultNS);
                // Times and corrections are formatted as hours, minutes and seconds on a 24-hour
                // clock.
                Element finishtijd= getNewElement("finishtijd", DateFunctions.formatDate3(d.getFinishtijd(), "HH:mm:ss"));
                Element starttijd_correctie=getNewElement("starttijd_correctie", DateFunctions.formatDate3(d.getStartTijdCorrectie(), "HH:mm:ss"));
               Element finishtijd_correctie=getNewElement("finishtijd_correctie", DateFunctions.formatDate3(d.getFinishTijdCorrectie(), "HH:mm:ss"));
               // The net run time comes from getLooptijd and is formatted like a time of day, so
               // the output shows it in HH:mm:ss form.
               Date nettoLooptijd = d.getLooptijd();
               Element looptijd= getNewElement("looptijd", DateFunctions.formatDate3(nettoLooptijd, "HH:mm:ss"));
               Element hindernis= getNewElement("hindernis", d.getHindernissen());
               Element status= getNewElement("status", ""+d.getStatus());
               Element punten= getNewElement("punten", ""+d.get_punten());
               Element punten_overall= getNewElement("punten_overall", ""+d.get_punten_overall());
               finish.addContent(finishtijd);
               finish.addContent(starttijd_correctie);
               finish.addContent(finishtijd_correctie);
               finish.addContent(looptijd);
               finish.addContent(hindernis);
               finish.addContent(punten);
               finish.addContent(punten_overall);
               finish.addContent(status);
               deelnemer.addContent(finish);
            }
            
            deelnemers.addContent(deelnemer);
        }
        // A final report after the loop gives the exact total, because the in-loop reports only
        // fire on multiples of 100.
        gui.transferred(counter);
		Element startgroepen= new Element("startgroepen", defaultNS);		root.addContent(startgroepen);        
		// The map values are copied into a list and sorted with TStartGroep's natural ordering, so
		// the output order does not depend on the map's iteration order.
		Map<String, TStartGroep>sgmap=TModel.getinstance().getStartgroepmap();
		List<TStartGroep> sglist = new ArrayList<TStartGroep>(sgmap.values());
		Collections.sort(sglist);
	   for (TStartGroep sg:sglist) {
		   TCategorie cat=TModel.getinstance().getCatmap().get(sg.get_cat_id());
           // Start groups whose category id is missing from the category map are left out of the
           // output.
           if (cat==null) continue;
           Element startgroep= new Element("startgroep", defaultNS);
           startgroep.setAttribute("catcode",       cat.get_cat_code());
           startgroep.setAttribute("startvan",      sg.get_startvan());
           startgroep.setAttribute("starttm",       sg.get_starttm());
           // The full export keeps seconds in the start time; the start list writes only hours and
           // minutes.
           startgroep.setAttribute("starttijd",     DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm:ss"));
           startgroep.setAttribute("omschrijving",  sg.get_omschrijving());
           startgroepen.addContent(startgroep);
	 }
        Element groepen= new Element("groepnamen", defaultNS);
        root.addContent(groepen);
        // Groups are written under groepnamen, one groepnaam element per group in the model's
        // group list.
        Collection<TGroep>groepitems=TModel.getinstance().getGroeplist();
        for (TGroep grp: groepitems) {
			// GroepService is asked once per group for its member count. The count is written as
			// aantaldeelnemers, placed after teamnaam and before geslacht.
			int aantalDeelemersBijGroep = GroepService.getinstance().getAantalDeelnemersBijGroep(grp);
			Element                       aantalDeelnemersPerGroep=getNewElement("aantaldeelnemers",Integer.toString(aantalDeelemersBijGroep));
            Element groep= new Element("groepnaam", defaultNS);
                Element groepid=getNewElement("groepid", grp.get_groep_id());
                Element teamnaam=getNewElement("teamnaam", grp.get_groep_oms());
                Element geslacht=getNewElement("geslacht", grp.getGeslacht());
                // A group's inschrijving holds only catid and startnummer, a subset of the
                // participant version.
                Element inschrijving= new Element("inschrijving", defaultNS);
                Element catid= getNewElement("catid", grp.getCatid());
                Element startnummer= getNewElement("startnummer", grp.getStartnummer());
                inschrijving.addContent(catid);
                inschrijving.addContent(startnummer);
            groep.addContent(groepid);
            groep.addContent(teamnaam);
            groep.addContent(aantalDeelnemersPerGroep);
            groep.addContent(geslacht);
            groep.addContent(inschrijving);
            // The group finish block mirrors the participant one but has no points elements.
            if (grp.isGefinished()) {
               Element  finish= new Element("finish", defaultNS);
                Element finishtijd= getNewElement("finishtijd", DateFunctions.formatDate3(grp.getFinishtijd(), "HH:mm:ss"));
                Element starttijd_correctie=getNewElement("starttijd_correctie", DateFunctions.formatDate3(grp.getStartTijdCorrectie(), "HH:mm:ss"));
               Element finishtijd_correctie=getNewElement("finishtijd_correctie", DateFunctions.formatDate3(grp.getFinishTijdCorrectie(), "HH:mm:ss"));
               Element looptijd= getNewElement("looptijd", DateFunctions.formatDate3(grp.getLooptijd(), "HH:mm:ss"));
               Element hindernis= getNewElement("hindernis", grp.getHindernissen());
               Element status= getNewElement("status", ""+grp.getStatus());
               finish.addContent(finishtijd);
               finish.addContent(starttijd_correctie);
               finish.addContent(finishtijd_correctie);
               finish.addContent(looptijd);
               finish.addContent(hindernis);
               finish.addContent(status);
               groep.addContent(finish);
            }
            groepen.addContent(groep);
        }
        return myDocument;
	}

	/**
	 * The start-list export reads the same model and selected run as the full export, but writes
	 * most data as attributes and leaves out personal, payment and finish details.
	 */
	public Document exportStartLijstToDoc(UvpLongRunningJob gui) {
		TModel.getinstance().refreshModel();
		TRun   selRun = TModel.getinstance().getSelRun();
		Namespace xsiNS= Namespace.getNamespace("xsi", XSINS);
		Element root= new Element("survivalrun", defaultNS);
		Document myDocument= new Document(root);
		root.setAttribute(new Attribute("schemaLocation", SCHEMALOCATION, xsiNS));
		Element runid       = getNewElement("runid",        selRun.get_run_id());
		Element runnaam     = getNewElement("naam",         selRun.get_run_naam());
		Element rundatum    = getNewElement("rundatum",     DateFunctions.formatDate3(selRun.get_run_datum(),    "dd-MM-yyyy"));
		Element rundatumlaat= getNewElement("rundatumlaat", DateFunctions.formatDate3(selRun.get_run_datumlaat(),"dd-MM-yyyy"));
		// In this document versie carries the schema version, and there is no schemaversie
		// element.
		Element versie      = getNewElement("versie",       SCHEMAVERSION);
		root.addContent(runid);
		root.addContent(runnaam);
		root.addContent(rundatum);
		root.addContent(rundatumlaat);
		root.addContent(versie);
		Element cats= new Element("cats", defaultNS);
		root.addContent(cats);
		Collection<TCategorie> catitems=TModel.getinstance().getCatlist();
		for (TCategorie cat: catitems) {
			Element categorie= new Element("cat", defaultNS);
			categorie.setAttribute("catid",         cat.get_cat_id());
			categorie.setAttribute("catcode",       cat.get_cat_code());
			categorie.setAttribute("omschrijving",  cat.get_cat_oms());
			categorie.setAttribute("startvan",      cat.get_startvan());
			categorie.setAttribute("starttm",       cat.get_starttm());
			// The attribute names isgroep and shirt_kleur differ from groepsrun and shirtkleur in
			// the full export, so the two formats are not interchangeable.
			categorie.setAttribute("isgroep",       StringFunctions.convertBooleanToString(cat.get_groepsrun()));
			categorie.setAttribute("shirt_kleur",   cat.get_shirt_kleur());
			cats.addContent(categorie);
		}
		Element deelnemers= new Element("deelnemers", defaultNS);
		root.addContent(deelnemers);
		List<TDeelnemer>deelnemerList=getDeelnemerService().loadDeelnemersBijRunAsList(selRun);
		int counter=0;
		for (TDeelnemer d:deelnemerList) {
			counter++;
			if (counter%100==0)gui.transferred(counter);
			// Participants whose category id has no entry in the category map are skipped. They
			// still count towards the progress total, so the reported count can exceed the number
			// of elements written.
			TCategorie cat=TModel.getinstance().getCatmap().get(d.getCatid());
			if (cat==null) continue;
			Element deelnemer= new Element("deelnemer", defaultNS);
			deelnemer.setAttribute("catcode",           cat.get_cat_code());
			// The censoring variants of the name and woonplaats getters are used here, while the
			// full export writes the raw fields.
			deelnemer.setAttribute("naam",              d.getNaamCensureer());
			deelnemer.setAttribute("woonplaats",        d.get_woonplaatsCensureer());
			deelnemer.setAttribute("startnummer",       d.getStartnummer());
			deelnemer.setAttribute("estafettenummer",   d.get_estafettenummer());
			deelnemer.setAttribute("lidnr",             d.get_lid_sbnnr());
			deelnemers.addContent(deelnemer);
		}
		gui.transferred(counter);
		Element startgroepen= new Element("startgroepen", defaultNS);		root.addContent(startgroepen);        
		Map<String, TStartGroep>sgmap=TModel.getinstance().getStartgroepmap();
		List<TStartGroep> sglist = new ArrayList<TStartGroep>(sgmap.values());
		Collections.sort(sglist);
		for (TStartGroep sg:sglist) {
			TCategorie cat=TModel.getinstance().getCatmap().get(sg.get_cat_id());
			if (cat==null) continue;
			Element startgroep= new Element("startgroep", defaultNS);
			startgroep.setAttribute("catcode",       cat.get_cat_code());
			startgroep.setAttribute("startvan",      sg.get_startvan());
			startgroep.setAttribute("starttm",       sg.get_starttm());
			// The start time is written as hours and minutes only.
			startgroep.setAttribute("starttijd",     DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
			startgroep.setAttribute("omschrijving",  sg.get_omschrijving());
			startgroepen.addContent(startgroep);
		}
		Element groepen= new Element("groepnamen", defaultNS);
		root.addContent(groepen);
		Collection<TGroep>groepitems=TModel.getinstance().getGroeplist();
		for (TGroep grp: groepitems) {
			// The category is looked up by the group's catid, and only its code is written.
			TCategorie cat=TModel.getinstance().getCatmap().get(grp.getCatid());
			Element groep= new Element("groepnaam", defaultNS);
			groep.setAttribute("catcode",       cat.get_cat_code());
			groep.setAttribute("teamnaam",      grp.get_groep_oms());
			groep.setAttribute("startnummer",   grp.getStartnummer());
			groepen.addContent(groep);
		}
		return myDocument;
	}

	/**
	 * Builds the start list and returns it pretty-printed with a UTF-8 declaration. It uses JDOM's
	 * default escaping, unlike the file export.
	 */
	public String getStartlijstXml(UvpLongRunningJob gui)
	{
		Document doc=exportStartLijstToDoc(gui);
		XMLOutputter outputter = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		format.setEncoding("UTF-8");
		outputter.setFormat(format);
		String xml = outputter.outputString(doc);
		return xml;
	}


	/**
	 * Writes the full export to filename with the custom escape strategy. The result is false when
	 * writing fails, and the IOException is printed.
	 */
	public boolean exportDatabase(String filename, UvpLongRunningJob gui)  {
		// The document is built before the try block, so only IOExceptions from writing or closing
		// lead to a false result.
		Document doc=exportDatabaseToDoc(gui);
		try {
			XMLOutputter outputter = new XMLOutputter();
			Format format=Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			// Escaping of characters in text and attributes is delegated to MyEscapeStrategy for
			// this file output.
			format.setEscapeStrategy(new MyEscapeStrategy());
			outputter.setFormat(format);
			FileWriter writer = new FileWriter(filename);
			try {
				outputter.output(doc,writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
			}
		return true;
		}
	

    /**
     * Short accessor for the participant service singleton, used by both export methods.
     */
    private DeelnemerService getDeelnemerService() { return DeelnemerService.getinstance();}


    /**
     * Creates a text-only element in the default namespace. The value becomes its single content
     * node, and every leaf element in both exports is built this way.
     */
    private Element getNewElement(String naam, String value) {
        Namespace ns=Namespace.getNamespace(DEFAULTNS);
        Element elm=new Element(naam, ns);
        elm.addContent(value);
        return elm;
    }
}
