package pelnerix.uvp.service;

import java.util.List;

import pelnerix.uvp.data.TKosten;
import pelnerix.uvp.data.TNota;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;

/**
 * Builds invoices (nota) and outstanding amounts for individual participants and for teams.
 */
public class ClieopService {
    
    /**
     * Fixed surcharge added to the line of each non-member, both on individual and on team
     * invoices.
     */
    public static final double OPSLAG = 5.0;
    
    private static ClieopService instance;  
    
    /**
     * Created on the first call; the private constructor leaves this as the only way to get an
     * instance.
     */
    public static ClieopService getinstance(){
        if ( instance != null ) return instance;
        instance = new ClieopService();
        return instance;
    }
    
    private ClieopService() {}
    
    
    /**
     * Bepaal het openstaande bedrag van een deelnemer.
     * 
     * @param d deelnemer
     * @return bedrag dat nog betaald moet worden.
     */
    private double getOpenstaandBedrag(TDeelnemer d) {
        
        double openstaand = 0D;
        // Team members other than the captain get 0, because the whole team invoice is charged to
        // the captain.
        if ( d.isGroepsLid() ) {
            
            // dan bepalen we de openstaande kosten pas als we bij de captain zijn
            if ( d.isTeamCaptain() ) {
                openstaand = doGetOpenstaandBedrag(d);
            }
        } else {
            // Deelnemer is niet groepslid --> openstaande bedrag wordt bepaald door de deelnemer zelf.
            openstaand = doGetOpenstaandBedrag(d);
        }
        return openstaand;
    }
    
    /**
     * 
     * @param d deelnemer
     * @return Openstaande bedrag op basis van de nota van de deelnemer
     */
    private double doGetOpenstaandBedrag(TDeelnemer d) {
        TNota nota = getNota(d);
        TKosten kosten = nota.getTotaalKosten();
        // A positive result means money is still owed; zero or negative means paid in full or
        // overpaid. Only this participant's betaalbedrag is subtracted, even when the nota covers
        // the whole team.
        return kosten.getTotaleKosten() - d.get_betaalbedrag();
    }

    /**
     * Bepaalt de nota voor deelnemer.
     * Als de categorie van de deelnemer een groepsrun is dan wordt de nota bepaald voor het totale team van de deelnemer.
     * Anders wordt alleen voor deelnemer de nota bepaald.
     * 
     * @param d deelnemer
     * @return nota
     */
    public TNota getNota(TDeelnemer d) {
        
        TCategorie cat = d.getCategorieBijDeelnemer();
        
        // A participant without a category gets an empty nota.
        if ( cat == null ) return new TNota();
        
        if ( cat.get_groepsrun() ) {
            return getGroepsNota(d, cat);
        } else {
            return getIndividueleNota(d, cat);
        }
        
    }
    
    /**
     * Bepaalt de nota voor deelnemer.
     * @param d deelnemer
     * @param cat categorie van de deelnemer
     * @return nota
     */
    private TNota getIndividueleNota(TDeelnemer d, TCategorie cat) {
        
        boolean lateInschrijving  = RunService.getinstance().isLateInschrijving(d.get_inschrijfdatum());
        
        TNota result = new TNota();
        result.addDeelnemer(d);
        
        TKosten kosten = result.getDeelnemerKosten(d);
        kosten.setBasis(cat.get_kosten());
        
        if ( lateInschrijving ) {
            kosten.setOpslagLateInschrijving(cat.get_extrakosten());
        }
        
        if (!d.isLid() ) {
            kosten.setOpslageNietLeden(OPSLAG);
        }
        return result;
    }
    
    /**
     * Bepaalt de nota voor het team van deelnemer captain.
     * @param captain deelnemer
     * @param cat categorie van het team
     * @return nota
     */
    private TNota getGroepsNota(TDeelnemer captain, TCategorie cat) {
        
        // Late registration is decided by the captain's registration date and then applied to
        // every team member.
        boolean lateInschrijving  = RunService.getinstance().isLateInschrijving(captain.get_inschrijfdatum());
        
        TGroep groep  = captain.getGroepBijDeelnemer();
        // A captain without a group gets an empty nota.
        if ( groep == null ) return new TNota();
        
        List<TDeelnemer> teamleden = DeelnemerService.getinstance().loadDeelnemersBijGroep(groep);

        double regelKostenBasis;
        double regelKostenExtra;
        
        // In a variable group each member pays the full category amount. Otherwise the amount is
        // split evenly, e.g. kosten 60 over 4 members gives 15 each. An empty team skips the loop
        // and yields an empty nota.
        if ( cat.get_variabelegroep() ) {
            regelKostenBasis = cat.get_kosten();
            regelKostenExtra = cat.get_extrakosten();
        } else {
            regelKostenBasis = cat.get_kosten() / teamleden.size();
            regelKostenExtra = cat.get_extrakosten() / teamleden.size();
        }
        
        TNota result = new TNota();
        
        for ( TDeelnemer d : teamleden ) {
            result.addDeelnemer(d);
            
            TKosten kosten = result.getDeelnemerKosten(d);
            kosten.setBasis(regelKostenBasis);
            
            if ( lateInschrijving ) {
                kosten.setOpslagLateInschrijving(regelKostenExtra);
            }
            
            if (!d.isLid() ) {
                kosten.setOpslageNietLeden(OPSLAG);
            }
        }
        
        return result;
    }
    
    public boolean heeftDeelnemerBetaald(TDeelnemer d) {
        
        TCategorie cat = d.getCategorieBijDeelnemer();
        if ( cat == null ) return false;
        
        if ( cat.get_groepsrun() ) {
            if ( d.isTeamCaptain() ) {
                return getOpenstaandBedrag(d) <= 0;
            } else {
                // kijk of de captain heeft betaald
                TGroep grp = d.getGroepBijDeelnemer();
                TDeelnemer dCaptain = GroepService.getinstance().getTeamCaptainDeelnemer( grp );
                // A non-captain counts as paid only when the group's captain has paid. A group
                // without a captain counts as unpaid.
                return dCaptain != null && heeftDeelnemerBetaald(dCaptain);
            }
        } else {
            return getOpenstaandBedrag(d) <= 0;
        }
        
    }
    
}
