package pelnerix.uvp.data;

import java.util.ArrayList;
import java.util.List;

import pelnerix.utils.IBANUtil;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.service.InstellingService;

public class SepaContext {
	
	private long totaalbedrag = 0L;
	private long totaalposten;
	
	private List<SepaGroep> sepagroepen = new ArrayList<>();
	private long sequenceNumber;
	
	
	public long getTotaalbedrag() {
		return totaalbedrag;
	}
	
	public long getTotaalposten() {
		return totaalposten;
	}
	
	
	public List<SepaGroep> getSepagroepen() {
		return sepagroepen;
	}
	

	/**
	 * The checks run in a fixed order, and the first failing check sets its code and returns. Only
	 * a group still at 0 is added to the totals. A code set earlier is kept and the group is never
	 * totalled.
	 */
	public void closeSepaGroup( SepaGroep sepaGroep ) {

		SepaElement captain = sepaGroep.getCaptain();
		
		if ( sepaGroep.getErrorCode() == 0 && ! needSepa(sepaGroep) ) {
			sepaGroep.setErrorCode(4);
			return;
		}

		if ( sepaGroep.getErrorCode() == 0 && "".equals(captain.getMachtigingskenmerk()) ) {
			sepaGroep.setErrorCode(1);
			return;
		}

		if ( sepaGroep.getErrorCode() == 0 && ! IBANUtil.isValidIban(captain.getIban()) ) {
			sepaGroep.setErrorCode(3);
			return;
		}

		if ( sepaGroep.getErrorCode() == 0 ) {
			totaliseerSepa( sepaGroep );
		}
		
	}
	

	private boolean needSepa(SepaGroep grp) {
		return grp.getOpenstaandBedrag() > 0;
	}


	

	public void addSepaGroep(SepaGroep sepaGroep) {
		sepagroepen.add(sepaGroep);
	}


	/**
	 * Must count the same way SepaBuilder writes. For example, a group of 3 without group
	 * processing adds a post for each of the 3 who still owes.
	 */
	public void totaliseerSepa( SepaGroep grp ) {
		if ( grp.isGroepFlag() && ! InstellingService.getinstance().isSepaGroepVerwerking() ) {
			// Each member is a post of its own amount, rounded to cents as SepaBuilder writes it.
			// A member who has nothing left to pay gets no post, so is taken off the count below.
			for ( SepaElement elm : grp.getSepaElements() ) {
				if ( elm.getOpenstaandBedrag() > 0 )
					totaalbedrag += IBANUtil.convertToCents( elm.getOpenstaandBedrag() );
				else
					totaalposten--;
			}
		} else {
			totaalbedrag += IBANUtil.convertToCents( grp.getOpenstaandBedrag() ); // tel bedrag op in centen
		}
		int aantalposten = 1;
		if ( ! InstellingService.getinstance().isSepaGroepVerwerking() ) {
			aantalposten = grp.getSepaElements().size();
		}
		totaalposten += aantalposten; // aantal posten in sepa, als je geen groepsverwerking hebt zijn dit er meerdere
	}


	/**
	 * Zero-padded to 4 digits, for example 12 becomes "0012".
	 */
	public String getSequenceNumberAsString() {
		return StringFunctions.padLeft( Long.toString(sequenceNumber), 4, '0' );
	}


	public void incrementSequenceNumber() {
		sequenceNumber += 1;
	}


	public void initializeSequenceNumber() {
		sequenceNumber = 0;
	}

	



}
