package pelnerix.uvp.data;

import java.util.HashMap;
import java.util.Map;

import pelnerix.uvp.dto.TDeelnemer;

/**
 * De nota/rekening met aan informatie omtrent de rekening
 * Het bevat de deelnemers en de deelnemerkosten van die deelnemers
 * Het bevat ook de totaalkosten van alle deelnemers
 */

public class TNota {

    private Map<TDeelnemer, TKosten> kostenMap;
    private TKosten totaalKosten;


    public TNota() {
        // Keys rely on TDeelnemer's equals and hashCode.
        kostenMap    = new HashMap<TDeelnemer, TKosten>();
        totaalKosten = new TKosten();
    }

    public Map<TDeelnemer, TKosten> getKostenMap() {
        return kostenMap;
    }

    public void addDeelnemer(TDeelnemer d) {
        // Adding the same deelnemer again replaces its costs with a fresh all-zero TKosten.
        kostenMap.put(d, new TKosten());
    }

    public TKosten getDeelnemerKosten(TDeelnemer d) {
        // Returns null for a deelnemer that was never added.
        return kostenMap.get(d);
    }

    public TKosten getTotaalKosten() {
        // telkens opnieuw optellen
        totaalKosten = new TKosten();
        for (TDeelnemer d: kostenMap.keySet()) {
            TKosten deelnemerKosten = kostenMap.get(d);
            totaalKosten.setBasis(totaalKosten.getBasis() + deelnemerKosten.getBasis());
            totaalKosten.setOpslageNietLeden(totaalKosten.getOpslageNietLeden() + deelnemerKosten.getOpslageNietLeden());
            totaalKosten.setOpslagLateInschrijving(totaalKosten.getOpslagLateInschrijving() + deelnemerKosten.getOpslagLateInschrijving());
        }
        return totaalKosten;
    }

}
