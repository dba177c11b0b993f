/*
 * Sex part of a group key; addDeelnemer maps "M" to MALE, anything else to FEMALE.
 */
package pelnerix.uvp.rest.top3;

public enum Sex {
	MALE,FEMALE
}
