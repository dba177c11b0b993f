/*
 * Mutable standing of one participant, filled by setters and then by Top3Model.calculate, which
 * writes rank, hoogstOpen and both scenario totals and adds podium places. The constructor creates
 * an empty podium set for each Field before any place is added. A non-empty veteran indicator puts
 * the same object in a second list, so both groups share these fields.
 */
package pelnerix.uvp.rest.top3;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TDeelnemerTussenstand {

	private String _sbnlicentie;

	/**
	 * Set by calculate as 1-based position after sorting on points; a participant in both SENIOR
	 * and VETERAN lists keeps the VETERAN rank, which is written later.
	 */
	private int _ranking;
	private String _lid_sbnnr;
	private String _voornaam;
	private String _achternaam;
	private String _woonplaats;
	private int _punten;
	private Date _geboortedatum;
	private String _geslacht;
	/**
	 * Points of the min-th best result, or 0 with fewer results; scenarioMin adds it to punten,
	 * scenarioMax adds 100000.
	 */
	private int hoogstOpen;
	private int scenarioMin;
	private int scenarioMax;
	private String _veteraanIndicator;
	/**
	 * One set per Field, so places are kept apart for SENIOR and VETERAN; repeats are stored once
	 * and nothing clears them.
	 */
	private Map<Field,Set<PodiumPlek>> podiumPlekken = new HashMap<Field,Set<PodiumPlek>>();
	
	public TDeelnemerTussenstand(){
		Set<PodiumPlek> podiumPlekkenSenior= new HashSet<PodiumPlek>();
		Set<PodiumPlek> podiumPlekkenVeteran = new HashSet<PodiumPlek>();
		podiumPlekken.put(Field.SENIOR, podiumPlekkenSenior);
		podiumPlekken.put(Field.VETERAN, podiumPlekkenVeteran);
	}
	
	public void addPodiumPlek(Field field,PodiumPlek plek){
		// A null field finds no set in the map and throws NullPointerException.
		podiumPlekken.get(field).add(plek);
	}
	
	public Set<PodiumPlek> getPodiumPlekken(Field field){
		return podiumPlekken.get(field);
	}
	
	public String get_sbnlicentie() {
		return _sbnlicentie;
	}

	public void set_sbnlicentie(String _sbnlicentie) {
		this._sbnlicentie = _sbnlicentie;
	}

	public int get_ranking() {
		return _ranking;
	}

	public void set_ranking(int _ranking) {
		this._ranking = _ranking;
	}

	public String get_lid_sbnnr() {
		return _lid_sbnnr;
	}

	public void set_lid_sbnnr(String _lid_sbnnr) {
		this._lid_sbnnr = _lid_sbnnr;
	}

	public String get_voornaam() {
		return _voornaam;
	}

	public void set_voornaam(String _voornaam) {
		this._voornaam = _voornaam;
	}

	public String get_achternaam() {
		return _achternaam;
	}

	public void set_achternaam(String _achternaam) {
		this._achternaam = _achternaam;
	}

	public String get_woonplaats() {
		return _woonplaats;
	}

	public void set_woonplaats(String _woonplaats) {
		this._woonplaats = _woonplaats;
	}

	public int get_punten() {
		return _punten;
	}

	public void set_punten(int _punten) {
		this._punten = _punten;
	}

	public void set_geboortedatum(Date _geboortedatum) {
		this._geboortedatum = _geboortedatum;
	}

	public Date get_geboortedatum() {
		return _geboortedatum;
	}

	public void set_geslacht(String _geslacht) {
		this._geslacht = _geslacht;
	}

	public String get_geslacht() {
		return _geslacht;
	}

	public int getHoogstOpen() {
		return hoogstOpen;
	}

	public void setHoogstOpen(int hoogstOpen) {
		this.hoogstOpen = hoogstOpen;
	}

	public int getScenarioMin() {
		return scenarioMin;
	}

	public void setScenarioMin(int scenarioMin) {
		this.scenarioMin = scenarioMin;
	}

	public int getScenarioMax() {
		return scenarioMax;
	}

	public void setScenarioMax(int scenarioMax) {
		this.scenarioMax = scenarioMax;
	}
	/**
	 * Decided from the veteran class (40+, 50+ or 60+) that Top3Service sets for the season.
	 */
	public boolean isVeteraan() {
		// Any non-null, non-empty value counts; addDeelnemer then also files the participant under
		// VETERAN.
		return _veteraanIndicator != null && !_veteraanIndicator.isEmpty();

	}
	
	public void set_veteraanIndicator(String _veteraanIndicator) {
		this._veteraanIndicator = _veteraanIndicator;
	}

	public String get_veteraanIndicator() {
		return _veteraanIndicator;
	}


}
