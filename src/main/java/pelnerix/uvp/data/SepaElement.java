/*
 * Holds one participant's data and derives what they still owe. A share of the run cost, a
 * late-registration surcharge and a non-member surcharge add up to a per-person total, and the
 * paid amount is subtracted to give the outstanding balance. The flag fields hold strings and
 * count as set only when equal to "1", and membership depends on sbnNr. SepaGroep sums these
 * per-person amounts, and the SEPA writer reads the name, account and mandate fields.
 */
package pelnerix.uvp.data;

import java.util.Date;

import pelnerix.uvp.service.RunService;

public class SepaElement {
	
	private String deelnemerId;
	private String sbnNr;
	private String voornaam;
	private String tussenvoegsel;
	private String achternaam;
	private String straatnaam;
	private String huisnr;
	private String huistoev;
	private String postcode;
	private String voorletters;
	private String woonplaats;
	private String iban;
	private String bic;
	private String machtigingskenmerk;
	private String rekeningnummer;
	private String rekeninghouder;
	private String startnummer;
	private String catCode;
	private String groepsRun;
	private String variabeleGroep;
	private String teamcaptain;
	private double kosten;
	private String betaalomschrijving;
	private Date betaaldatum;
	private double betaalBedrag;
	private double extraKosten;
	private int groepsAantal;
	private String countryCode;
	private Date inschrijfdatum;
	
	
	public String getDeelnemerId() {
		return deelnemerId;
	}
	public void setDeelnemerId(String deelnemerId) {
		this.deelnemerId = deelnemerId;
	}
	public String getSbnNr() {
		return sbnNr;
	}
	public void setSbnNr(String sbnNr) {
		this.sbnNr = sbnNr;
	}
	public String getVoornaam() {
		return voornaam;
	}
	public void setVoornaam(String voornaam) {
		this.voornaam = voornaam;
	}
	public void setTussenvoegsel(String tussenvoegsel) {
		this.tussenvoegsel = tussenvoegsel;
	}
	public String getAchternaam() {
		return achternaam;
	}
	public void setAchternaam(String achternaam) {
		this.achternaam = achternaam;
	}
	public void setStraatnaam(String straatnaam) {
		this.straatnaam = straatnaam;
	}
	public void setHuisnr(String huisnr) {
		this.huisnr = huisnr;
	}
	public void setHuistoev(String huistoev) {
		this.huistoev = huistoev;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public void setVoorletters(String voorletters) {
		this.voorletters = voorletters;
	}
	public String getWoonplaats() {
		return woonplaats;
	}
	public void setWoonplaats(String woonplaats) {
		this.woonplaats = woonplaats;
	}
	public String getRekeningnummer() {
		return rekeningnummer;
	}
	public void setRekeningnummer(String rekeningnummer) {
		this.rekeningnummer = rekeningnummer;
	}
	public String getRekeninghouder() {
		return rekeninghouder;
	}
	public void setRekeninghouder(String rekeninghouder) {
		this.rekeninghouder = rekeninghouder;
	}
	public String getIban() {
		return iban;
	}
	public void setIban(String iban) {
		this.iban = iban;
	}
	public String getBic() {
		return bic;
	}
	public void setBic(String bic) {
		this.bic = bic;
	}
	public String getMachtigingskenmerk() {
		return machtigingskenmerk;
	}
	public void setMachtigingskenmerk(String machtigingskenmerk) {
		this.machtigingskenmerk = machtigingskenmerk;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setStartnummer(String startnummer) {
		this.startnummer = startnummer;
	}
	public String getStartnummer() {
		return startnummer;
	}
	public String getCatCode() {
		return catCode;
	}
	public void setCatCode(String catcode) {
		this.catCode = catcode;
	}
	public void setGroepsRun(String groepsRun) {
		this.groepsRun = groepsRun;
	}
	public String getGroepsRun() {
		return groepsRun;
	}
	public String getVariabeleGroep() {
		return variabeleGroep;
	}
	public void setVariabeleGroep(String variabeleGroep) {
		this.variabeleGroep = variabeleGroep;
	}
	public String getTeamcaptain() {
		return teamcaptain;
	}
	public void setTeamcaptain(String teamcaptain) {
		this.teamcaptain = teamcaptain;
	}

	public void setKosten(double kosten) {
		this.kosten = kosten;
	}
	
	public double getKosten() {
		return kosten;
	}
	public void setBetaalOmschrijving(String betaalomschrijving) {
		this.betaalomschrijving = betaalomschrijving;
	}
	public String getBetaalOmschrijving() {
		return betaalomschrijving;
	}
	public Date getBetaaldatum() {
		return betaaldatum;
	}
	public void setBetaaldatum(Date betaaldatum) {
		this.betaaldatum = betaaldatum;
	}
	public void setBetaalBedrag(double betaalBedrag) {
		this.betaalBedrag = betaalBedrag;
	}
	
	public double getBetaalBedrag() {
		return betaalBedrag;
	}
	public void setExtraKosten(double extraKosten) {
		this.extraKosten = extraKosten;
	}
	public double getExtraKosten() {
		return extraKosten;
	}
	public void setGroepsAantal(int groepsAantal) {
		this.groepsAantal = groepsAantal;
	}
	public int getGroepsAantal() {
		return groepsAantal;
	}


	/**
	 * Uses the account holder when filled in. Otherwise it builds initials, an optional
	 * tussenvoegsel and the surname; for example "J.", "van" and "Dijk" give "J. van Dijk". Both
	 * rekeninghouder and tussenvoegsel must be non-null, since equals is called on them.
	 */
	public String getClieopnaam() {
		if ( isRekeningHouderGevuld() ) {
			return getRekeninghouder();
		} else {
			if ( tussenvoegsel.equals("") )
				return voorletters +" "+ achternaam;
			else
				return voorletters +" "+ tussenvoegsel +" "+ achternaam;
			
		}
	}

	/**
	 * Null parts print as "null", and an empty huistoev leaves a trailing space.
	 */
	public String getAdres() {
			return straatnaam +" "+ huisnr +" "+ huistoev;
	}
	
	private boolean isRekeningHouderGevuld() {
		return ! getRekeninghouder().equals("");
	}

	/**
	 * A fixed group run splits the cost evenly; for example 120 over 4 members is 30 each.
	 * Variable groups and individual runs pay the full kosten. A groepsAantal of 0 gives Infinity
	 * rather than an exception, because the division is done in double.
	 */
	public double getKostenPP() {
		if ( isGroepsRun() ) {
			if ( isVariabeleGroep() ) {
				return getKosten();
			} else {
				return getKosten() / getGroepsAantal();
			}
		} else {
			return getKosten();
		}
	}
	
	/**
	 * Zero unless RunService reports the registration as late. A late registration is split the
	 * same way as getKostenPP.
	 */
	public double getOpslagExtraKostenPP() {
		if ( ! RunService.getinstance().isLateInschrijving(getInschrijfdatum()) ) {
			return 0.00;
		}
		if ( isGroepsRun() ) {
			if ( isVariabeleGroep() ) {
				return getExtraKosten();
			} else {
				return getExtraKosten() / getGroepsAantal();
			}
		} else {
			return getExtraKosten();
		}
	}
	
	/**
	 * Anyone who is not a member pays a fixed 5.0.
	 */
	public double getOpslagGeenSbnLid() {
		if ( ! isSbnLid() ) {
			return 5.0;
		} else {
			return 0.00;
		}
	}

	/**
	 * Error codes 1 and 2 take priority. After that a group run is checked before a variable
	 * group, so a record with both flags set gets TC or TL.
	 */
	public String getColorStatus(int errorCode) {
		if ( errorCode == 1 || errorCode == 2 ) {
			return "ER";
		} else if ( isGroepsRun() ){
			if ( isTeamCaptain() ) {
				return "TC";
			} else {
				return "TL";
			}
		} else if ( isVariabeleGroep() ) {
			if ( isTeamCaptain() ) {
				return "VC";
			} else {
				return "VL";
			}
		} else if ( isSbnLid() ) {
			return "IL";
		} else {
			return "NA";
		}
	}

	public double getTotalKostenPP() {
		return getKostenPP() + getOpslagExtraKostenPP() + getOpslagGeenSbnLid();
	}

	/**
	 * For example, 30 cost, a late surcharge of 20 over 4 members (5 each) and 5 for a non-member
	 * give 40. With 15 paid this returns 25, and an overpayment gives a negative balance.
	 */
	public double getOpenstaandBedrag() {
		return getTotalKostenPP() - getBetaalBedrag();
	}

	public boolean isGroepsRun() {
		return getGroepsRun().equals("1");
	}

	/**
	 * An empty sbnNr or "0" means not a member, and a null value throws.
	 */
	public boolean isSbnLid() {
		return ! getSbnNr().equals("") && ! getSbnNr().equals("0");
	}

	public boolean isTeamCaptain() {
		return getTeamcaptain().equals("1");
	}

	public boolean isVariabeleGroep() {
		return getVariabeleGroep().equals("1");
	}

	/**
	 * Uses the first name, while getClieopnaam uses the initials.
	 */
	public String getNaam() {
		if ( this.tussenvoegsel.equals("") ) {
			return this.voornaam +" "+ this.achternaam;
		} else {
			return this.voornaam +" "+ this.tussenvoegsel +" "+ this.achternaam;
		}
	}

	@Override
	public String toString() {
		return "SepaElement{" +
				"naam='" + getNaam() + '}';
	}
	public void setInschrijfdatum(Date inschrijfdatum) {
		this.inschrijfdatum = inschrijfdatum;
	}
	public Date getInschrijfdatum() {
		return inschrijfdatum;
	}
	
}
