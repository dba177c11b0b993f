package pelnerix.uvp.service;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.uvp.dao.FinishDao;
import pelnerix.uvp.dao.GroepDao;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;

/**
 * Business Service voor alle groep acties
 */
public class GroepService {

	private static final Logger LOG = Logger.getLogger(GroepService.class);
	private static GroepService instance;

	public static GroepService getinstance() {
		if (instance != null) return instance;
		instance = new GroepService();
		return instance;
	}

	public Map<String, TGroep> loadGroepenBijRun(TRun run) {
		return getGroepDao().loadGroepenBijRun(run);
	}

	public List<TGroep> loadGroepenBijCat(TCategorie cat) {
		return getGroepDao().loadGroepenBijCat(cat);
	}

	public List<TGroep> loadGroepenBijStartgroep(TStartGroep sg) {
		return getGroepDao().loadGroepenBijStartgroep(sg);
	}

	public Map<String, TGroep> loadStartNumberMapByRun(TRun run) {
		return getGroepDao().loadStartNumberMapByRun(run);
	}

	public TGroep loadGroepByNaam(TRun run, String naam) {
		return getGroepDao().loadGroepByNaam(run, naam);
	}

	public TGroep loadGroepByID(TRun run, String groepid) {
		return getGroepDao().loadGroepByID(run, groepid);
	}

	public TGroep loadGroepBijStartnummer(TRun run, String startnummer) {
		return getGroepDao().loadGroepByStartnummer(run, startnummer);
	}

	public boolean groepBestaat(TRun run, TGroep grp) {
		try {
			return getGroepDao().groepBestaat(run, grp);
		} catch (SQLException e) {
			LOG.error("Fout tijdens controle of groep bestaat: " + e);
			throw new IllegalStateException("Fout tijdens controle of groep bestaat", e);
		}
	}

	public boolean startNummerIsBezet(TRun run, String startnummer) {
		return loadGroepBijStartnummer(run, startnummer) != null;
	}

	public void saveDelete(TGroep grp) {
		getGroepDao().saveDelete(grp);
	}

	public void saveUpdate(TGroep grp) {
		getGroepDao().saveUpdate(grp);
	}

	/**
	 * The generated key is stored back in the group, as CategorieService does.
	 */
	public void saveInsert(TGroep grp, boolean withPrimaryKey) {
		int res = getGroepDao().saveInsert(grp, withPrimaryKey);
		if (!withPrimaryKey) grp.set_groep_id("" + res);
	}

	/**
	 * Saves the finish fields of the group and of each of its loaded members.
	 */
	public void saveUpdateFinishInfo(TGroep grp) {
		FinishDao.getinstance().saveFinishActie(grp);
		for (TDeelnemer d : grp.getDeelnemers()) {
			FinishDao.getinstance().saveFinishActie(d);
		}
	}

	public int getMaxStartnummerBijCategorie(TRun run, TCategorie cat) {
		return getGroepDao().getStartnummerBijCategorie(run, cat);
	}

	public void schuifdoorNaarAchteren(TRun run, int start, int end) {
		getGroepDao().schuifdoorNaarAchteren(run, start, end);
	}

	public void schuifdoorNaarVoren(TRun run, int start, int end) {
		getGroepDao().schuifdoorNaarVoren(run, start, end);
	}

	public int getAantalDeelnemersBijGroep(TGroep grp) {
		return DeelnemerService.getinstance().loadDeelnemersBijGroep(grp).size();
	}

	/**
	 * The team captain of the group, or null when the group is null or has none.
	 */
	public TDeelnemer getTeamCaptainDeelnemer(TGroep grp) {
		if (grp == null) return null;
		for (TDeelnemer d : DeelnemerService.getinstance().loadDeelnemersBijGroep(grp)) {
			if (d.isTeamCaptain()) return d;
		}
		return null;
	}

	/**
	 * A relay group is valid when its number of members equals the number of relay rows.
	 */
	public boolean isValidEstafetteGroup(TGroep grp) {
		return grp != null && getAantalDeelnemersBijGroep(grp) == RunService.getinstance().getEstafetteGroepsGrootte();
	}

	/**
	 * A group has no member number, so its shirt carries the start number.
	 */
	public String getShirtnummer(TGroep grp) {
		return grp.getStartnummer();
	}

	public String get_naam(TGroep grp) {
		return grp.get_groep_oms();
	}

	public String get_naam2(TGroep grp) {
		return grp.get_groep_oms();
	}

	private GroepDao getGroepDao() {
		return GroepDao.getinstance();
	}
}
