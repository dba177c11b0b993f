/*
 * Two fields a participant is ranked in; Top3Model.calculate loops over both.
 */
package pelnerix.uvp.rest.top3;

public enum Field {
	SENIOR, VETERAN
}
