/*
 * Reads and writes the program settings under fixed keys, from two stores. The shared settings go
 * through the InstellingDao, with a default per key kept in DEFAULTS. voegDefaultWaardenToe seeds
 * the missing keys, read falls back to the default, and write updates or inserts. The
 * hoofdcomputer, hostname and port settings go to the ConfigService instead, each with its own
 * default in code. DatabasePropertiesH2 reads them before a connection exists. Yes/no settings are
 * stored as "J" or "N". The latest version is fetched from the VersionService, with the built-in
 * version as fallback.
 */
package pelnerix.uvp.service;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dao.InstellingDao;
import pelnerix.uvp.dto.TInstelling;
import pelnerix.uvp.rest.VersionService;

/**
 * Business service for the settings. The shared settings live in uvp_instelling through the
 * InstellingDao; the settings of this PC that are needed before the database is opened, and the
 * ports that the timing software dials, live in uvp4j.properties through the ConfigService.
 */
public class InstellingService {

	private static final Logger LOG = Logger.getLogger(InstellingService.class);
	/**
	 * Made on the first getinstance call and reused after that.
	 */
	private static InstellingService instance;

	/**
	 * Keys of the rows in uvp_instelling. Each one has an entry in DEFAULTS.
	 */
	private static final String IBAN = "IBAN";
	private static final String BIC = "BIC";
	private static final String INCASSANTID = "INCASSANTID";
	private static final String OPDRACHTGEVER = "OPDRACHTGEVER";
	private static final String SEPAGROEPVERWERKING = "SEPAGROEPVERWERKING";
	private static final String USERNAME = "USERNAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String UVPONLINEHOSTNAME = "UVPONLINEHOSTNAME";
	private static final String QUARTZINTERVAL = "QUARTZINTERVAL";
	private static final String PRESENTATIEINTERVAL = "PRESENTATIEINTERVAL";
	private static final String PRESENTATIEGROOTTE = "PRESENTATIEGROOTTE";
	private static final String PRESENTATIEFONTSIZE = "PRESENTATIEFONTSIZE";
	private static final String AANTALFINISHREGELS = "AANTALFINISHREGELS";
	private static final String IMPORTFINISHINFO = "IMPORTFINISHINFO";
	private static final String FINISHHERKENNING = "FINISHHERKENNING";
	private static final String LASTRUNID = "LASTRUNID";
	private static final String STARTGROEPENFREQUENTIE = "STARTGROEPENFREQUENTIE";
	private static final String STARTGROEPENAANTAL = "STARTGROEPENAANTAL";
	private static final String UITSLAGENTYPE = "UITSLAGENTYPE";

	// keys in uvp4j.properties
	private static final String HOOFDCOMPUTER = "hoofdcomputer";
	/**
	 * Kept in the properties file and never passed to the dao.
	 */
	private static final String HOSTNAME = "hostname";
	private static final String TCPPORT = "tcpport";
	private static final String PORT = "port";

	/**
	 * Returned by getVersie, and by getLATESTVERSION when the latest version cannot be fetched.
	 */
	private static final String VERSIE = "5.13";

	/** The default of each key in uvp_instelling, in the order they are added. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<String, String>();
	static {
		// An empty default means the setting stays blank until the user fills it in.
		DEFAULTS.put(IBAN, "");
		DEFAULTS.put(BIC, "");
		DEFAULTS.put(INCASSANTID, "");
		DEFAULTS.put(OPDRACHTGEVER, "");
		DEFAULTS.put(SEPAGROEPVERWERKING, "N");
		DEFAULTS.put(USERNAME, "");
		DEFAULTS.put(PASSWORD, "");
		DEFAULTS.put(UVPONLINEHOSTNAME, "");
		DEFAULTS.put(QUARTZINTERVAL, "180");
		DEFAULTS.put(PRESENTATIEINTERVAL, "10");
		DEFAULTS.put(PRESENTATIEGROOTTE, "15");
		DEFAULTS.put(PRESENTATIEFONTSIZE, "20");
		DEFAULTS.put(AANTALFINISHREGELS, "10");
		DEFAULTS.put(IMPORTFINISHINFO, "N");
		DEFAULTS.put(FINISHHERKENNING, "1");
		DEFAULTS.put(LASTRUNID, "");
		DEFAULTS.put(STARTGROEPENFREQUENTIE, "5");
		DEFAULTS.put(STARTGROEPENAANTAL, "10");
		DEFAULTS.put(UITSLAGENTYPE, "rt");
	}

	public static InstellingService getinstance() {
		if (instance != null) return instance;
		instance = new InstellingService();
		return instance;
	}

	/**
	 * Adds each key of uvp_instelling that is still missing, with its default.
	 */
	public void voegDefaultWaardenToe() {
		// Only missing keys are inserted, so values that are already stored stay untouched.
		// Running it twice adds nothing.
		for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
			if (!getInstellingDao().keyExist(entry.getKey())) {
				getInstellingDao().saveInsert(maakInstelling(entry.getKey(), entry.getValue()));
			}
		}
	}

	/**
	 * The key's default goes to the dao with the lookup. A null answer becomes "", so callers can
	 * call equals on the result without a null check.
	 */
	private String read(String key) {
		return StringFunctions.getNullableString(getInstellingDao().readValueByKey(key, DEFAULTS.get(key)));
	}

	/**
	 * Acts as an upsert. The existence check comes first because an existing key is updated and a
	 * new one is inserted.
	 */
	private void write(String key, String value) {
		TInstelling instelling = maakInstelling(key, value);
		if (getInstellingDao().keyExist(key)) {
			getInstellingDao().saveUpdate(instelling);
		} else {
			getInstellingDao().saveInsert(instelling);
		}
	}

	private TInstelling maakInstelling(String key, String value) {
		TInstelling instelling = new TInstelling();
		instelling.set_key(key);
		instelling.set_value(value);
		return instelling;
	}

	public String readIban() { return read(IBAN); }
	public void writeIban(String value) { write(IBAN, value); }

	public String readBic() { return read(BIC); }
	public void writeBic(String value) { write(BIC, value); }

	public String readIncassantId() { return read(INCASSANTID); }
	public void writeIncassantId(String value) { write(INCASSANTID, value); }

	public String readOpdrachtgever() { return read(OPDRACHTGEVER); }
	public void writeOpdrachtgever(String value) { write(OPDRACHTGEVER, value); }

	/**
	 * True only for "J". A stored "1" reads false here, although getNullableBoolean would accept
	 * it.
	 */
	public boolean isSepaGroepVerwerking() { return read(SEPAGROEPVERWERKING).equals("J"); }
	public void writeSepaGroepVerwerking(boolean value) { write(SEPAGROEPVERWERKING, StringFunctions.convertBooleanToString(value)); }

	public String readUsername() { return read(USERNAME); }
	public void writeUsername(String value) { write(USERNAME, value); }

	public String readPassword() { return read(PASSWORD); }
	public void writePassword(String value) { write(PASSWORD, value); }

	/** The base url of uvponline, with its scheme and without a trailing slash. */
	public String readUvponlineHostName() { return read(UVPONLINEHOSTNAME); }
	/**
	 * Writes the same key that readUvponlineHostName reads.
	 */
	public void writeUvponlineConnectorUrl(String value) { write(UVPONLINEHOSTNAME, value); }

	/**
	 * For a host H and the name "versie" this gives H + "/uvponlineConnector/api/versie". A
	 * trailing slash on H would give a double slash.
	 */
	public String getRestApiServerUrl(String name) {
		return readUvponlineHostName() + "/uvponlineConnector/api/" + name;
	}

	/**
	 * Numeric settings are stored and returned as text, with no range check here.
	 */
	public String readQuartzJobIntervalInSeconds() { return read(QUARTZINTERVAL); }
	public void writeQuartzJobIntervalInSeconds(String value) { write(QUARTZINTERVAL, value); }

	public String readPresentatieInterval() { return read(PRESENTATIEINTERVAL); }
	public void writePresentatieInterval(String value) { write(PRESENTATIEINTERVAL, value); }

	public String readPresentatieGrootte() { return read(PRESENTATIEGROOTTE); }
	public void writePresentatieGrootte(String value) { write(PRESENTATIEGROOTTE, value); }

	public String readPresentatieFontsize() { return read(PRESENTATIEFONTSIZE); }

	public String readAantalFinishRegels() { return read(AANTALFINISHREGELS); }
	public void writeAantalFinishRegels(String value) { write(AANTALFINISHREGELS, value); }

	public boolean isImportFinishInfo() { return read(IMPORTFINISHINFO).equals("J"); }
	public void writeImportFinishInfo(boolean value) { write(IMPORTFINISHINFO, StringFunctions.convertBooleanToString(value)); }

	/** "1": finish by start number, "2": finish by SBN member number. */
	public String readFinishherkenning() { return read(FINISHHERKENNING); }
	/**
	 * The value is stored as given; it is not checked against "1" or "2".
	 */
	public void writeFinishherkenning(String value) { write(FINISHHERKENNING, value); }

	public String readLastRunId() { return read(LASTRUNID); }
	public void writeLastRunId(String value) { write(LASTRUNID, value); }

	/**
	 * Named get but read from uvp_instelling like the read methods, with default "5".
	 */
	public String getStartGroepenFrequentie() { return read(STARTGROEPENFREQUENTIE); }
	public void writeStartgroepenFrequentie(String value) { write(STARTGROEPENFREQUENTIE, value); }

	public String getStartGroepenAantal() { return read(STARTGROEPENAANTAL); }
	public void writeStartgroepenAantal(String value) { write(STARTGROEPENAANTAL, value); }

	/** "rt": real-time results, "final": the final results. */
	public String getUITSLAGENTYPE() { return read(UITSLAGENTYPE); }
	public void writeUITSLAGENTYPE(String value) { write(UITSLAGENTYPE, value); }

	/** True on the main PC, which holds the database; read before the database is opened. */
	public boolean readHoofdcomputer() {
		// With no key in the file this defaults to "J", so a fresh install counts as the main PC
		// and opens the local database file.
		return getConfigService().readString(HOOFDCOMPUTER, "J").equals("J");
	}

	public void writeHoofdComputer(boolean value) {
		// Stored as "J" or "N", which is what the read compares against.
		getConfigService().writeString(HOOFDCOMPUTER, StringFunctions.convertBooleanToString(value));
	}

	/** The address of the main PC, where a client PC finds the database. */
	public String readHostname() {
		// The default "localhost" makes a client point at its own PC until a host is set.
		return getConfigService().readString(HOSTNAME, "localhost");
	}

	public void writeHostname(String value) {
		getConfigService().writeString(HOSTNAME, value);
	}

	/** The port on which the passings of the timing software come in. */
	public String readTCPPort() {
		// readInt falls back to 3097 when the key is missing. The number is returned as text.
		return Integer.toString(getConfigService().readInt(TCPPORT, 3097));
	}

	public String readPort() {
		// Same pattern as readTCPPort, with default 3098.
		return Integer.toString(getConfigService().readInt(PORT, 3098));
	}

	public String getVersie() {
		return VERSIE;
	}

	public String getLATESTVERSION() {
		// On an IOException the error is logged and the running version is returned, so the caller
		// gets a version and no exception.
		try {
			return VersionService.getinstance().getLatestVersion();
		} catch (IOException e) {
			LOG.error("De laatste versie is niet op te halen. " + e);
			return VERSIE;
		}
	}

	private InstellingDao getInstellingDao() {
		return InstellingDao.getinstance();
	}

	/**
	 * The singleton is fetched on each call, not kept in a field.
	 */
	private ConfigService getConfigService() {
		return ConfigService.getinstance();
	}
}
