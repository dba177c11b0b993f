package pelnerix.uvp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages of a start number generation over all categories.
 */
public class GenerateStartNummerStatus {

	private final List<String> meldingen = new ArrayList<String>();

	public void addMelding(String melding) {
		meldingen.add(melding);
	}

	public boolean isOk() {
		return meldingen.isEmpty();
	}

	public String getErrors() {
		return String.join("\n", meldingen);
	}
}
