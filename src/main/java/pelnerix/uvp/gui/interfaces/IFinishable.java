/*
 * Describes a participant who can finish a run. It holds identity fields such as name, start
 * number, gender and category, along with the start, finish and correction times. It also holds
 * the running time as a Date, a string or a long, points for several rankings, and a status. Each
 * kind of change has its own getter that returns an SQL update statement: obstacles, finish,
 * disqualification and lap. Callers therefore set the values first and then fetch the matching SQL
 * to store them.
 */
package pelnerix.uvp.gui.interfaces;

import java.util.Date;

import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TStartGroep;

public interface IFinishable {

    public boolean isGefinished();

    public String getNaam();

    public String getStartnummer();

    public String get_lid_sbnnr();

    public String getGeslacht();

    public void setGeslacht(String geslacht);

    public String getCatid();

    public String getHindernissen();

    public void setHindernissen(String hindernissen);

    public int getStatus();

    public void setStatus(int status);

    public Date getStarttijd();

    public Date getFinishtijd();

    public void setFinishtijd(Date finishtijd);

    public Date getFinishTijdCorrectie();

    public void setFinishTijdCorrectie(Date finishtijd);

    public Date getStartTijdCorrectie();

    public void setStartTijdCorrectie(Date starttijd);

    public Date getLooptijd();

    public String getLooptijdAsString();

    public void setLooptijdAsString(String looptijd);

    public void setLooptijd(Date looptijd);

    public void setLooptijdRelatief(long looptijd);

    public String getSqlUpdateHindernissen();

    public String getSqlUpdateFinish();

    public String getSqlUpdateDiskwalificatie();

    public TCategorie getCategorieBijDeelnemer();

    public TStartGroep getStartGroepBijDeelnemer();

    public void setPunten(long punten);

    public long getPunten();

    public void setPunten_overall(long punten);

    public long getPunten_overall();

    public void setPunten_vet40(long punten);

    public long getPunten_vet40();

    public void setPunten_vet50(long punten);

    public long getPunten_vet50();

    public String getPositieOms(int n);

    public void setPositie(String positie);

    public void setStartnummer(String startnummer);

	public void setCatid(String catid);

    public boolean isIngeschreven();

    public String getSqlUpdateLap();
}
