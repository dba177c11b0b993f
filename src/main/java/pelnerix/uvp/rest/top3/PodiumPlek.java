/*
 * Podium places stored per field; NONE is added when a place is pushed below bronze.
 */
package pelnerix.uvp.rest.top3;

public enum PodiumPlek {
	GOLD, SILVER, BRONZE, NONE
}
