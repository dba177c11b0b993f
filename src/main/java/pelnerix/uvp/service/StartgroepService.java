/*
 * Thin service over StartgroepDao for start groups: most methods hand their call straight to the
 * DAO singleton, saveInsert copies the DAO-returned key into the DTO as its id, and
 * startgroepBestaat logs a lookup failure before rethrowing it wrapped in a RuntimeException.
 */
package pelnerix.uvp.service;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.uvp.dao.StartgroepDao;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;

public class StartgroepService {
	private static final Logger LOG = Logger.getLogger(StartgroepService.class);

	private static StartgroepService instance;

	/**
	 * Lazy singleton: the instance is built on the first call and returned on each later one.
	 */
	public static final StartgroepService getinstance() {
		if (instance != null)
			return instance;
		instance = new StartgroepService();
		return instance;
	}

	public void saveDelete(TStartGroep sg) {
		getStartgroepDao().saveDelete(sg);
	}

	public void saveUpdate(TStartGroep sg) {
		getStartgroepDao().saveUpdate(sg);
	}

	public void saveInsert(TStartGroep sg, boolean withPrimaryKey) {
		// The DAO's return value is taken as the new key and stored as a string, e.g. 17 becomes
		// "17".
		int res = getStartgroepDao().saveInsert(sg, withPrimaryKey);
		sg.set_startgroep_id("" + res);
	}

	public TStartGroep loadStartGroepByStartnummer(TRun selRun,
			String startnummer) {
		return getStartgroepDao().loadStartGroepBijStartnummer(selRun,
				startnummer);
	}

	public TStartGroep loadStartGroepByOmschrijving(TRun selRun,
			String oms) {
		return getStartgroepDao().loadStartGroepBijOmschrijving(selRun,
				oms);
	}
	
	public StartgroepDao getStartgroepDao() {
		return StartgroepDao.getinstance();
	}

	public List<TStartGroep> loadStartGroepenBijCat(TCategorie cat) {
		return getStartgroepDao().loadStartGroepenBijCat(cat);
	}

	public Map<String, TStartGroep> loadStartGroepenBijRun(TRun run) {
		return getStartgroepDao().loadStartGroepenBijRun(run);
	}
	
	public List<TStartGroep> loadStartGroepenBijRunAsList(TRun run) 
	{
		return getStartgroepDao().loadStartGroepenBijRunAsList(run);
	}

	public boolean startgroepBestaat(TRun run, TStartGroep sg) {
		boolean bestaat = false;
		try {
			// An exception is logged with the group description and passed on to the caller, so
			// false only means the group was not found.
			bestaat = true && getStartgroepDao().StartgroepBestaat(run, sg);
		} catch (Exception e) {
			LOG.error("Melding 103: Fout tijdens ophalen startgroep: "
					+ sg.get_omschrijving() + " " + e.getMessage());
			throw new RuntimeException(e);
		}
		return bestaat;
	}

	public void deleteStartgroepenBijCategorie(TCategorie cat) {
		getStartgroepDao().deleteStartgroepenBijCategorie(cat);
	}
	
}
