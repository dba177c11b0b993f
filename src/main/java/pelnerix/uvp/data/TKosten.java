package pelnerix.uvp.data;

/**
 * Bevat de kosten van deelnemers
 * Bevat:
 * - kosten basis (inschrijfgeld). Deze kosten zijn afhankelijk van de categorie.
 * - inschrijftoeslag: als men zich later aanmeld.
 * - inschrijftoeslag: als men niet lid is.
 */
public class TKosten {

    /**
     * All three amounts are 0 until set.
     */
    private double basis;                   // basis kosten
    private double opslagLateInschrijving;  // inschrijf toeslag
    private double opslageNietLeden;        // toeslag voor nietleden


    public double getBasis() {
        return basis;
    }

    public void setBasis(double basis) {
        this.basis = basis;
    }

    public double getOpslagLateInschrijving() {
        return opslagLateInschrijving;
    }

    public void setOpslagLateInschrijving(double opslagLateInschrijving) {
        this.opslagLateInschrijving = opslagLateInschrijving;
    }

    public double getOpslageNietLeden() {
        return opslageNietLeden;
    }

    public void setOpslageNietLeden(double opslageNietLeden) {
        this.opslageNietLeden = opslageNietLeden;
    }

    /**
     * Sum of the three parts, e.g. 10 + 2.5 + 5 = 17.5.
     */
    public double getTotaleKosten() {
        return getBasis()+getOpslageNietLeden()+getOpslagLateInschrijving();
    }

}
