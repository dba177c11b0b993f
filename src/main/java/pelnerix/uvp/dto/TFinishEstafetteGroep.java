/*
 * Pairs one finishable group with the list of its team members; both stay null until set, and the
 * setter keeps the given list itself rather than a copy.
 */
package pelnerix.uvp.dto;

import java.util.List;

import pelnerix.uvp.gui.interfaces.IFinishable;

public class TFinishEstafetteGroep {

    private IFinishable groep;
    private List<IFinishable> teamleden;

    public IFinishable getGroep() {
        return groep;
    }

    public void setGroep(IFinishable groep) {
        this.groep = groep;
    }

    public List<IFinishable> getTeamleden() {
        return teamleden;
    }

    public void setTeamleden(List<IFinishable> teamleden) {
        this.teamleden = teamleden;
    }
}
