/*
 * Collects the participants charged together, in the order they are added, with the first one
 * treated as captain. Each add accumulates that member's cost parts and paid amount, so the
 * group's outstanding balance is the sum of the members' totals minus their payments. errorCode
 * starts at 0, which marks the group as fit for collection.
 */
package pelnerix.uvp.data;

import java.util.ArrayList;
import java.util.List;

public class SepaGroep {

	private List<SepaElement> sepaElements;
	private int errorCode = 0;
	private double basisKosten;
	private double opslagLateInschrijving;
	private double opslagGeenSbnLid;
	private double betaaldBedrag;
	
	
	public SepaGroep() {
		this.sepaElements = new ArrayList<SepaElement>();
	}
	
	
	public SepaElement getCaptain() {
		if ( sepaElements.size() > 0 ) {
			return sepaElements.get(0);
		}
		return null;
	}
	
	
	/**
	 * Each amount is taken at the moment of adding, so later changes to an element are not
	 * reflected in the group's sums.
	 */
	public void addSepaElement( SepaElement d ) {
		sepaElements.add(d);
		basisKosten = basisKosten + d.getKostenPP();
		opslagLateInschrijving = opslagLateInschrijving + d.getOpslagExtraKostenPP();
		opslagGeenSbnLid = opslagGeenSbnLid + d.getOpslagGeenSbnLid();
		betaaldBedrag = betaaldBedrag + d.getBetaalBedrag();
	}
	

	public boolean isGroepFlag() {
		return getCaptain() != null && getCaptain().isGroepsRun();
	}

	
	public List<SepaElement> getSepaElements() {
		return sepaElements;
	}

	
	public double getTotaleKosten() {
		return basisKosten + opslagLateInschrijving + opslagGeenSbnLid;
	}
	
	public double getBasisKosten() {
		return basisKosten;
	}
	
	public double getOpslagLateInschrijving() {
		return opslagLateInschrijving;
	}
	
	public double getOpslagGeenSbnLid() {
		return opslagGeenSbnLid;
	}

	public double getTotaalBetaaldBedrag() {
		return betaaldBedrag;
	}

	/**
	 * For example, members owing 40 and 30 who paid 10 and 0 leave 60 outstanding.
	 */
	public double getOpenstaandBedrag() {
		return getTotaleKosten() - getTotaalBetaaldBedrag();
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
