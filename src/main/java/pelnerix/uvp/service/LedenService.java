/*
 * Passes the member calls straight to the LedenDao singleton and returns its answers unchanged,
 * adding no checks.
 */
package pelnerix.uvp.service;

import java.util.Map;

import pelnerix.uvp.dao.LedenDao;
import pelnerix.uvp.dto.TLid;

/**
 * Business Service voor de SBN-leden
 */
public class LedenService {

	/**
	 * Made on the first getinstance call and reused after that.
	 */
	private static LedenService instance;

	public static LedenService getinstance() {
		if (instance != null) return instance;
		instance = new LedenService();
		return instance;
	}

	public Map<String, TLid> loadLeden(String in, String filterlicentie) {
		return getLedenDao().loadLeden(in, filterlicentie);
	}

	public TLid getLidBijLidnummer(String lidnr) {
		return getLedenDao().getLidBijLidnummer(lidnr);
	}

	public void emptyTable(TLid lid) {
		getLedenDao().emptyTable(lid);
	}

	public int getMaxId() {
		return getLedenDao().getMaxId();
	}

	/**
	 * Fetched on each call, not kept in a field.
	 */
	private LedenDao getLedenDao() {
		return LedenDao.getinstance();
	}
}
