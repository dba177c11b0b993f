/*
 * Assigns start numbers to participants, or to groups in a group run, within one category's
 * start-number range, and later swaps a number or inserts a participant at another place.
 * generateStartNummers picks the group path or the individual path. Free numbers are the values
 * from the category's startvan to starttm that are not keys in the start-number map loaded from
 * DeelnemerService; each path takes them in ascending order. Every assigned number is also written
 * as a chip code: the number left-padded with zeros to seven characters. The service is a single
 * instance, created lazily by getinstance.
 */
package pelnerix.uvp.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.uvp.data.GenerateStartNummerStatus;
import pelnerix.uvp.data.LicentieType;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;

/**
 * De volgorde bij het automatisch toekennen van startnummers voor wedstrijdatleten is als volgt:
 * 1. Eerste batch heren
 * 2. Eerste groep dames
 * 3. Overig op volgorde van ranking
 */
public class StartnummerService
{
	/**
	 * Size of the first women's group per licence type, read by getFirstDamesBatchSize: JSRA, JSRB
	 * and JSRC use the 15_17, 12_14 and 10_11 values.
	 */
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_JSR_15_17 		= 5;
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_JSR_12_14 		= 8;
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_JSR_10_11 		= 6;

	/**
	 * The KSR value is also used for BSR. The KSR, MSR and LSR values are replaced by the open NK
	 * value when the category is open NK.
	 */
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_KSR 	= 7;
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_MSR 	= 6;
	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_LSR 	= 5;

	private static final int AANTAL_DAMES_EERSTE_STARTGROEP_ONK 	= 15;

	/**
	 * Highest start number the first women's group may reach; bepaalEersteStartgroepDames uses 60
	 * by default, 30 for JSR categories and 80 for other open NK categories.
	 */
	private static final int MAX_STARTNR_DAMES_EERSTE_STARTGROEP 	= 60;
	private static final int MAX_STARTNR_DAMES_EERSTE_STARTGROEP_ONK 	= 80;
	private static final int MAX_STARTNR_DAMES_EERSTE_STARTGROEP_JSR = 30;

	/**
	 * Highest start group index at which the first women's group may begin; youth categories use 3
	 * instead of 5.
	 */
	private static final int MAX_GROEPNR_DAMES 						= 5;	
	private static final int MAX_GROEPNR_DAMES_JEUGD 				= 3;

	/**
	 * Fixed start group size for open NK categories that are not youth; other categories take the
	 * size from their stored start groups.
	 */
	private static final int STARTGROEP_SIZE_OPENNK 				= 20;

	
	private static StartnummerService instance;

	/**
	 * The constructor is protected, so a subclass can supply another StartgroepService through
	 * getStartgroepenService.
	 */
	protected StartnummerService()
	{
	}

	
	public static StartnummerService getinstance()
	{
		// The first call creates the instance and later calls return that same object; the check
		// is not synchronized.
		if ( instance != null ) { return instance; }
		instance = new StartnummerService();
		
		return instance;
	}

	
	/**
	 * Genereer startnummers, per groep bij een groepsrun, anders per deelnemer.
	 * 
	 * @param deelnemers 	De deelnemers waarop het algoritme wordt toegepast
	 */
	void generateStartNummers( TRun selrun, TCategorie selcat, List<TDeelnemer> deelnemers, GenerateStartNummerStatus status )
	{
		// Dispatches on the category's group-run flag. Both paths report problems through status
		// and return early instead of throwing.
		if ( selcat.get_groepsrun() )
		{
			generateStartNummersVoorGroepsRun( selrun, selcat, deelnemers, status );
		}
		else
		{
			generateStartNummersVoorIndividueleRun( selrun, selcat, deelnemers, status );
		}
	}
	
	
	private void generateStartNummersVoorGroepsRun( TRun selrun, TCategorie selcat, List<TDeelnemer> deelnemers, GenerateStartNummerStatus status )
	{
		// Computed once and consumed from the front, so groups receive ascending numbers in
		// numeric group-id order.
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( selcat );

		List<TGroep> groepen = listGroepenBijDeelnemers( selrun, deelnemers );
		// Counts every group of the given participants, including groups that already have a
		// number, against the category maximum.
		if ( groepen.size() > selcat.getMaxAantal() )
		{
			status.addMelding( "Categorie " + selcat.get_cat_code() + ": Aantal groepen [" + groepen.size() + "] groter dan maximum aantal [ " + selcat.getMaxAantal() + "]" );
			return;
		}

		for ( TGroep grp : groepen )
		{
			// Groups for which isIngeschreven is true keep their number and use up no free number.
			if ( !grp.isIngeschreven() )
			{
				if ( vrijeStartNummers.isEmpty() )
				{
					status.addMelding( "Startnummertoekenning voortijdig afgebroken bij categorie " + selcat.get_cat_code() + ": Er zijn niet genoeg vrije startnummers aanwezig" );
					return;
				}

				// The group stores the number itself; its members only receive it as a chip code,
				// via listDeelnemersBijGroep.
				grp.setStartnummer( "" + vrijeStartNummers.get( 0 ) );
				GroepService.getinstance().saveUpdate( grp );

				// Haal alle bijbehorende deelnemers op en ken deze hetzelfde startnummer toe
				List<TDeelnemer> dlns = listDeelnemersBijGroep( selrun, grp );
				for ( TDeelnemer d : dlns )
				{
					d.set_chipcode( bepaalTagCode( "" + vrijeStartNummers.get( 0 ) ) );
					DeelnemerService.getinstance().saveUpdate( d );
				}
				// Removed only after the member loop, because the group and every member all read
				// get(0).
				vrijeStartNummers.remove( 0 );
			}
		}
	}

	
	private void generateStartNummersVoorIndividueleRun( TRun selrun, TCategorie selcat, List<TDeelnemer> deelnemers, GenerateStartNummerStatus status )
	{
		// Start groups must exist before numbering; bepaalStartGroepSize also takes its size from
		// the first stored group.
		List<TStartGroep> startgroepen = getStartgroepenService().loadStartGroepenBijCat( selcat );
		if ( startgroepen.isEmpty() )
		{
			// Passing null restores the shell's default cursor before the message is shown.
			UVP4j.getShell().setCursor( null );
			status.addMelding( "Voordat startnummers automatisch kunnen worden toegekend, dienen eerst de startgroepen te worden aangemaakt !" );
			return;
		}

		// Vul het startnummer in de voorgedefinieerde categorieen
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( selcat );

		// The sort methods take numbers with get(0) from their own free-number list. This check
		// makes sure the selection does not outnumber the free numbers before sorting starts.
		if ( deelnemers.size() > vrijeStartNummers.size() )
		{
			UVP4j.getShell().setCursor( null );
			status.addMelding( "Er zijn meer deelnemers geselecteerd dan beschikbare vrije startnummers. \nAutomatische startnummertoekenning is afgebroken." );
			return;
		}

		List<TDeelnemer> selected;

		if ( selcat.isWedstrijd() )
		{
			// Both sort methods set start number and chip code on the participant objects in
			// memory only. Nothing is saved until the loop at the end.
			selected = sorteerWedstrijdAtleten( selrun, deelnemers, selcat );
		}
		else
		{
			selected = sorteerRecreanten( deelnemers, selcat );
		}

		// Compares the number of the last participant in the returned list with the category's
		// starttm. Both lists end with the highest number assigned. If it is exceeded, nothing is
		// saved.
		if ( isGreaterThen( selected.get( selected.size() - 1 ).getStartnummer(), selcat.get_starttm() ) )
		{
			UVP4j.getShell().setCursor( null );
			status.addMelding( "Categorie " + selcat.get_cat_code() + ": Deelnemer met hoogste startnummer overschrijdt maximale startnummer in categorie, Automatische startnummertoekenning is afgebroken." );
			return;
		}

		for ( TDeelnemer d : selected )
		{
			DeelnemerService.getinstance().saveUpdate( d );
		}
	}

	
	private boolean isGreaterThen( String startnr1, String startnr2 )
	{
		// Both values are parsed as decimal ints; a non-numeric value throws
		// NumberFormatException.
		int nr1 = Integer.parseInt( startnr1 );
		int nr2 = Integer.parseInt( startnr2 );
		return ( nr1 > nr2 );
	}


	/*
	 * Recreanten krijgen startnummers op volgorde van deelnemer-id. Op verzoek
	 * worden samenlopers direct achter elkaar gezet.
	 */
	List<TDeelnemer> sorteerRecreanten( List<TDeelnemer> deelnemers, TCategorie selcat )
	{
		// Sorts the caller's list in place by numeric participant id, so "10" comes after "9".
		deelnemers.sort( Comparator.comparing( elm -> Integer.parseInt( elm.get_deelnemer_id() ) ) );

		// Selecteer de vrije startnummers uit de gekozen categorie.
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( selcat );

		// Modal yes/no dialog; the method blocks until it is answered.
		MessageBox box = new MessageBox( UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO );
		box.setText( UVP4j.getShell().getText() );
		box.setMessage( "Rekening houden met samenlopers tijdens toekennen voor " + selcat.get_cat_code() + " ? \n(samenlopers worden bij elkaar gezet)" ); //$NON-NLS-1$
		int choice = box.open();
		if ( choice == SWT.YES )
		{
			List<TDeelnemer> sortdeelnemersnew = new ArrayList<TDeelnemer>();

			List<TDeelnemer> addedSamenlopers = new ArrayList<TDeelnemer>();

			// Zoek de samenlopers uit de categorie.
			List<TDeelnemer> samenlopers = getSamenlopers( selcat );

			// Pool of samenlopers loaded for the whole category. Each participant is removed from
			// the pool when it is visited, and partners are removed once appended, so nobody is
			// added twice. Example: ids 1 and 3 share a samenloopnummer and 2 has none. Visiting 1
			// gives [1,3], visiting 2 gives [1,3,2], and 3 is skipped because it is already
			// placed.
			for ( TDeelnemer d : deelnemers )
			{
				String dlnid = d.get_deelnemer_id();

				Predicate<TDeelnemer> condition = n -> n.get_deelnemer_id().equals( dlnid );
				samenlopers.removeIf( condition );

				// A participant already appended as someone's partner is not added again at its
				// own id position.
				int check = checkDeelnemerInSamenlopersList( sortdeelnemersnew, dlnid );
				if ( check == 1 ) continue;

				if ( d.get_samenloopnummer().isEmpty() )
				{
					sortdeelnemersnew.add( d );
				}
				else
				{
					sortdeelnemersnew.add( d );
					String samenloopnr = d.get_samenloopnummer();

					// Every pool member with the same samenloopnummer is appended directly after
					// d, whether or not it was in deelnemers.
					for ( TDeelnemer samenloper : samenlopers )
					{
						if ( samenloper.get_samenloopnummer().equals( samenloopnr ) )
						{
							sortdeelnemersnew.add( samenloper );
							addedSamenlopers.add( samenloper );
						}
					}
					samenlopers.removeAll( addedSamenlopers );
				}
			}

			// Numbers are handed out in the new order, so partners get consecutive free numbers.
			for ( TDeelnemer sortd : sortdeelnemersnew )
			{
				sortd.setStartnummer( "" + vrijeStartNummers.get( 0 ) );
				sortd.set_chipcode( bepaalTagCode( "" + vrijeStartNummers.get( 0 ) ) );
				vrijeStartNummers.remove( 0 );
			}

			return sortdeelnemersnew;
		}

		// Ken de startnummers toe.
		for ( TDeelnemer d : deelnemers )
		{
			// Without grouping, free numbers follow the id order from the sort above.
			d.setStartnummer( "" + vrijeStartNummers.get( 0 ) );
			d.set_chipcode( bepaalTagCode( "" + vrijeStartNummers.get( 0 ) ) );
			vrijeStartNummers.remove( 0 );
		}

		return deelnemers;
	}
	
	
	/*
	 * De stappen zijn als volgt:
	 * 1. Bepaal het aantal dames en heren in de categorie.
	 * 2. Bepaal de startgroepgrootte en het aantal startgroepen voor dames, heren en totaal.
	 * 3. Zijn er alleen heren of alleen dames, of past alles in een startgroep, dan wordt op ranking toegekend.
	 * 4. Anders eerst een batch heren, daarna de eerste groep dames en vervolgens de rest op ranking.
	 */
	List<TDeelnemer> sorteerWedstrijdAtleten( TRun selrun, List<TDeelnemer> deelnemers, TCategorie selcat )
	{
		// 1. Bepaal het aantal dames in de categorie
		int countDlnPerCatD = DeelnemerService.getinstance().countDeelnemersPerCatPerGeslacht( selrun, selcat, "V" );

		// 2. Bepaal het aantal heren in de categorie
		int countDlnPerCatH = DeelnemerService.getinstance().countDeelnemersPerCatPerGeslacht( selrun, selcat, "M" );

		// 3. Dames en heren gescheiden...
		List<TDeelnemer> dames = filterDeelnemersOpGeslacht( deelnemers, "V" );
		// Sorts competition athletes and assigns them numbers. The counts of women and men come
		// from DeelnemerService for the whole category in the run, while dames and heren hold only
		// the selected participants. Participants whose geslacht is neither "V" nor "M" fall into
		// neither list and get no number here.
		List<TDeelnemer> heren = filterDeelnemersOpGeslacht( deelnemers, "M" );

		// Selecteer de vrije startnummers uit de gekozen categorie.
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( selcat );

		// Carries on across the batches. After each batch it holds the number just past the last
		// one assigned, and the remaining participants continue from there.
		int currentStartNummer = 0;

		sorteerOpRankingReversedEnDeelnemerId( heren );
		sorteerOpRankingReversedEnDeelnemerId( dames );

		// 4. Bepaal de startgroepgrootte
		int startgroepSize = bepaalStartGroepSize( selcat );

		// 5. Bepaal cielings
		int ceilHeren = (int) Math.ceil( heren.size() / (double) startgroepSize );
		// Number of start groups each part would fill; for example, 25 men with group size 10
		// gives 3.
		int ceilDames = (int) Math.ceil( dames.size() / (double) startgroepSize );


		int totaalAantalDeelnemers = dames.size() + heren.size();
		int ceilTotaal = (int) Math.ceil( totaalAantalDeelnemers / (double) startgroepSize );

		// With only one sex present, or with everyone fitting in one start group, all participants
		// get free numbers in ranking order.
		if ( ( ceilHeren == 0 || ceilDames == 0 ) || ( ceilTotaal == 1 ) )
		{
			// Alle deelnemers op ranking
			List<TDeelnemer> totaal = new ArrayList<TDeelnemer>();
			totaal.addAll( heren );
			totaal.addAll( dames );
			sorteerOpRankingReversedEnDeelnemerId( totaal );

			for ( TDeelnemer deelnemer : totaal )
			{
				deelnemer.setStartnummer( "" + vrijeStartNummers.get( 0 ) );
				deelnemer.set_chipcode( bepaalTagCode( "" + vrijeStartNummers.get( 0 ) ) );
				vrijeStartNummers.remove( 0 );
			}

			return totaal;
		}
		else
		{
			// 6. Bepaal de eerste startgroep voor dames...
			sorteerOpRankingReversedEnDeelnemerId( heren );
			sorteerOpRankingReversedEnDeelnemerId( dames );
			// Example: group size 10, 25 men, 12 women, KSR, not open NK. This gives group index
			// 4, so the men's batch is 3*10=30, capped below at the 25 men in the category.
			int eersteStartGroepDames = bepaalEersteStartgroepDames( selcat, startgroepSize, countDlnPerCatH, countDlnPerCatD );

			// 7. Bepaal alle bezette startnummers tot het batchtal
			int sizeFirstHerenBatch = ( eersteStartGroepDames - 1 ) * startgroepSize;
			// The batch never covers more numbers than there are men in the category.
			if ( sizeFirstHerenBatch > countDlnPerCatH )
			{
				sizeFirstHerenBatch = countDlnPerCatH;
			}

			// The men's batch covers the numbers from startvan up to startvan+batch-1. Numbers
			// already taken in that range are counted and skipped.
			List<TDeelnemer> firstHerenBatch = new ArrayList<TDeelnemer>();

			List<Integer> bezetteStartNummersBatch = getBezetteStartNummerListBatch( selcat, Integer.parseInt( selcat.get_startvan() ), sizeFirstHerenBatch );

			List<Integer> vrijeStartNummersBatch = getVrijeStartNummerListBatch( selcat, Integer.parseInt( selcat.get_startvan() ), sizeFirstHerenBatch );

			int sizeBezetteStartnummerBatch = bezetteStartNummersBatch.size();

			if ( !vrijeStartNummersBatch.isEmpty() )
			{
				int i = 0;
				currentStartNummer = vrijeStartNummersBatch.get( 0 );

				// Places sizeFirstHerenBatch minus the count of numbers already taken in that
				// range. The numbers are the free ones in that range, in ascending order.
				for ( int k = sizeBezetteStartnummerBatch; k < sizeFirstHerenBatch; k++ )
				{
					// The index i runs over both the ranking-sorted men and the free numbers of
					// the range. The k-loop runs once per free slot, so the top-ranked men get
					// those numbers in ascending order.
					if ( k < heren.size() )
					{
						TDeelnemer deelnemer = heren.get( i );
						currentStartNummer = vrijeStartNummersBatch.get( i );
						deelnemer.setStartnummer( "" + currentStartNummer );
						deelnemer.set_chipcode( bepaalTagCode( "" + currentStartNummer ) );
						firstHerenBatch.add( deelnemer );
						currentStartNummer++;
						i++;
					}
				}
			}

			// The top-ranked women (the list is sorted by ranking); their count depends on licence
			// type, capped at the number of women.
			List<TDeelnemer> firstDamesBatch = listDamesEersteStartgroep( dames, selcat );
			int sizeFirstDamesBatch = firstDamesBatch.size();
			// The women's range starts directly after the men's batch range; for example, startvan
			// 1 and a batch of 25 gives 26.
			int startvanFirstDamesBatch = Integer.parseInt( selcat.get_startvan() ) + sizeFirstHerenBatch;
			List<Integer> bezetteStartNummersBatchD = getBezetteStartNummerListBatch( selcat, startvanFirstDamesBatch, sizeFirstDamesBatch );

			List<Integer> vrijeStartNummersBatchD = getVrijeStartNummerListBatch( selcat, startvanFirstDamesBatch, sizeFirstDamesBatch );
			int sizeBezetteStartnummerBatchD = bezetteStartNummersBatchD.size();

			// De firstBatchDames worden aangepast op basis van de vrije startnummers.
			List<TDeelnemer> restDamesBatch = new ArrayList<TDeelnemer>();

			// With no free number in the women's range, the first women's group is emptied, so
			// these women join the rest. The numbering then continues after the last taken number
			// of that range.
			if ( vrijeStartNummersBatchD.isEmpty() )
			{
				firstDamesBatch.removeAll( firstDamesBatch );
				currentStartNummer = bezetteStartNummersBatchD.get( sizeBezetteStartnummerBatchD - 1 ); //-1 omdat lijst bij 0 begint
				currentStartNummer++;
			}

			if ( !vrijeStartNummersBatchD.isEmpty() )
			{
				int j = 0;
				currentStartNummer = vrijeStartNummersBatchD.get( 0 );

				// Same pattern as the men's batch: j indexes both the selected women and the free
				// numbers of their range. restDamesBatch records the women who actually received a
				// number.
				for ( int k = sizeBezetteStartnummerBatchD; k < sizeFirstDamesBatch; k++ )
				{
					TDeelnemer deelnemer = firstDamesBatch.get( j );
					currentStartNummer = vrijeStartNummersBatchD.get( j );
					deelnemer.setStartnummer( "" + currentStartNummer );
					deelnemer.set_chipcode( bepaalTagCode( "" + currentStartNummer ) );
					restDamesBatch.add( deelnemer );
					currentStartNummer++;
					j++;
				}
			}

			// Zet de overige dames en heren samen in een lijst
			heren.removeAll( firstHerenBatch );
			// Removes everyone who already has a number, so the rest list contains only unplaced
			// men and women.
			dames.removeAll( restDamesBatch );
			List<TDeelnemer> restBatch = new ArrayList<TDeelnemer>();
			restBatch.addAll( heren );
			restBatch.addAll( dames );

			// Sorteer deze lijst op basis van ranking en ken de volgende vrije startnummers toe.
			sorteerOpRankingReversedEnDeelnemerId( restBatch );

			// The rest are merged and sorted by ranking, then numbered from currentStartNummer
			// onwards.
			for ( TDeelnemer deelnemer : restBatch )
			{
				// Skips numbers that were not free at the start. If it passes starttm, the number
				// is still assigned, and the caller's starttm check on the last participant then
				// stops the save.
				while ( vrijeStartNummers.contains( currentStartNummer ) == false && currentStartNummer <= Integer.parseInt( selcat.get_starttm() ) )
				{
					currentStartNummer++;
				}

				deelnemer.setStartnummer( "" + currentStartNummer );
				deelnemer.set_chipcode( bepaalTagCode( "" + currentStartNummer ) );
				currentStartNummer++;
			}

			// Concatenated in assignment order (men's batch, women's batch, rest), so the last
			// element holds the highest number for the caller's check.
			List<TDeelnemer> totaal = new ArrayList<TDeelnemer>();
			totaal.addAll( firstHerenBatch );
			totaal.addAll( firstDamesBatch );
			totaal.addAll( restBatch );

			return totaal;
		}
	}


	private void sorteerOpRankingReversedEnDeelnemerId( List<TDeelnemer> deelnemers )
	{
		// Sorts by start ranking descending, then by numeric participant id ascending to break
		// ties.
		deelnemers.sort( Comparator.comparing( TDeelnemer::get_startranking ).reversed().thenComparing( elm -> Integer.parseInt( elm.get_deelnemer_id() ) ) );
	}


	protected StartgroepService getStartgroepenService()
	{
		return StartgroepService.getinstance();
	}
	

	/**
	 * Returns the 1-based start group index where the first women's group begins. The index is one
	 * after the groups the men fill, and is capped by the group limit, by the total group count
	 * and by the start-number limit. Youth is checked before open NK, so youth open NK categories
	 * use the youth limits.
	 */
	int bepaalEersteStartgroepDames( TCategorie selcat, int startgroepSize, int aantalHeren, int aantalDames )
	{
		int ceilHeren = (int) Math.ceil( aantalHeren / (double) startgroepSize );
		int ceilTotaal = (int) Math.ceil( ( aantalHeren + aantalDames ) / (double) startgroepSize );

		int maxGroep = MAX_GROEPNR_DAMES;
		int max = MAX_STARTNR_DAMES_EERSTE_STARTGROEP;

		if ( isJeugd( selcat ) )
		{
			max = MAX_STARTNR_DAMES_EERSTE_STARTGROEP_JSR;
			maxGroep = MAX_GROEPNR_DAMES_JEUGD;
		}
		else if ( selcat.get_open_nk() )
		{
			max = MAX_STARTNR_DAMES_EERSTE_STARTGROEP_ONK;
		}

		// For example, limit 60 with size 10 gives ceil(60/10)=6, which is then capped at 5.
		int startGroepNummerDames = (int) Math.ceil( max / (double) startgroepSize );
		if ( startGroepNummerDames > maxGroep )
		{
			startGroepNummerDames = maxGroep;
		}

		int result = ceilHeren + 1;

		if ( result > startGroepNummerDames ) result = startGroepNummerDames;
		if ( result > ceilTotaal ) result = ceilTotaal;

		// Check of de eerste damesbatch binnen het maximale startnummer past
		int firstDamesBatchSize = getFirstDamesBatchSize( aantalDames, selcat );
		// Continuing the example above: (4-1)*10+7=37 is at most 60, so the result stays 4. When
		// the limit is exceeded, the index drops by one, once only.
		int maxStartnr = ( result - 1 ) * startgroepSize + firstDamesBatchSize;

		if ( maxStartnr > max )
		{
			result--;
		}

		return result;
	}


	private int getFirstDamesBatchSize( int aantalDames, TCategorie selcat )
	{
		// The licence type is looked up from the category code; any type not listed in the switch
		// gets a first women's group of 0.
		LicentieType licentie = LicentieType.getByCode( selcat.get_cat_code() );
		int result;
		switch ( licentie )
		{
		case BSR:
		case KSR:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_KSR;
			if ( selcat.get_open_nk() )
			{
				result = AANTAL_DAMES_EERSTE_STARTGROEP_ONK;
			}
			break;
		case MSR:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_MSR;
			if ( selcat.get_open_nk() )
			{
				result = AANTAL_DAMES_EERSTE_STARTGROEP_ONK;
			}
			break;
		case LSR:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_LSR;
			if ( selcat.get_open_nk() )
			{
				result = AANTAL_DAMES_EERSTE_STARTGROEP_ONK;
			}
			break;
		case JSRA:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_JSR_15_17;
			break;
		case JSRB:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_JSR_12_14;
			break;
		case JSRC:
			result = AANTAL_DAMES_EERSTE_STARTGROEP_JSR_10_11;
			break;
		default:
			result = 0;
			break;
		}
		// Never more than the number of women available, so callers can index that many women
		// safely.
		if ( result > aantalDames ) result = aantalDames;
		return result;
	}


	private boolean isJeugd( TCategorie selcat )
	{
		// Youth is decided only by the "JSR" prefix of the category code.
		return selcat.get_cat_code().startsWith( "JSR" );
	}


	/**
	 * Selecteer de dames uit de eerste GROEP
	 */
	List<TDeelnemer> listDamesEersteStartgroep( List<TDeelnemer> dames, TCategorie selcat )
	{
		// Capped at dames.size() by getFirstDamesBatchSize, so the loop stays inside the list.
		int aantalDames = getFirstDamesBatchSize( dames.size(), selcat );
		List<TDeelnemer> firstDamesBatch = new ArrayList<TDeelnemer>();

		for ( int k = 0; k <= aantalDames - 1; k++ )
		{
			TDeelnemer d = dames.get( k );
			firstDamesBatch.add( d );
		}

		return firstDamesBatch;
	}


	private int bepaalStartGroepSize( TCategorie selcat )
	{
		// Open NK categories that are not youth use the fixed size; all others use the inclusive
		// range of their first stored start group.
		if ( selcat.get_open_nk() && !isJeugd( selcat ) )
		{
			return STARTGROEP_SIZE_OPENNK;
		}
		else
		{
			List<TStartGroep> startgroepen = getStartgroepenService().loadStartGroepenBijCat( selcat );

			// Alle groepen zijn even groot.
			if ( startgroepen.isEmpty() ) return 0;

			TStartGroep sg1 = startgroepen.get( 0 );
			// The range is inclusive, so start group 1..20 gives a size of 20. A category with no
			// stored start groups returns 0 above.
			return Integer.parseInt( sg1.get_starttm() ) - Integer.parseInt( sg1.get_startvan() ) + 1;
		}
	}


	private List<TDeelnemer> filterDeelnemersOpGeslacht( List<TDeelnemer> deelnemers, String geslacht )
	{
		List<TDeelnemer> result = new ArrayList<TDeelnemer>();
		for ( TDeelnemer d : deelnemers )
		{
			if ( d.getGeslacht().equals( geslacht ) )
			{
				result.add( d );
			}
		}
		return result;
	}


	private void sorteerGroepen( List<TGroep> groepen )
	{
		// Numeric order by group id, which sets the order in which groups get their numbers.
		groepen.sort( Comparator.comparing( elm -> Integer.parseInt( elm.get_groep_id() ) ) );
	}


	List<TGroep> listGroepenBijDeelnemers( TRun selrun, List<TDeelnemer> deelnemers )
	{
		// Haal de groepen op waartoe de deelnemers behoren, elke groep eenmaal.
		 Set<String> groepIds = new HashSet<String>(); 
		 // The set keeps each group id once, so every group is loaded and returned only once,
		 // however many of its members are passed in.
		 List<TGroep> result = new ArrayList<TGroep>(); 
		 
		 for ( TDeelnemer d : deelnemers )
		 { 
			 String groepid = d.get_groep_id(); 
			 if(!groepIds.contains(groepid)) 
			 { 
				 groepIds.add(groepid);
				 TGroep groep = GroepService.getinstance().loadGroepByID( selrun, groepid );
				 result.add(groep);
			 } 
		}
		 
		 sorteerGroepen( result );
		 
		 return result;
	}
	


	List<TDeelnemer> listDeelnemersBijGroep( TRun selrun, TGroep groep )
	{
		List<TDeelnemer> result = new ArrayList<TDeelnemer>();
		// Copies the service's list of the group's members into a new list.
		List<TDeelnemer> deelnemers = DeelnemerService.getinstance().loadDeelnemersBijGroep( groep );

		for ( TDeelnemer d : deelnemers )
		{
			result.add( d );
		}

		return result;
	}


	private List<Integer> getVrijeStartNummerList( TCategorie cat )
	{
		List<Integer> result = new ArrayList<Integer>();

		// The range is inclusive at both ends. For example, 101..105 with map keys "102" and "104"
		// gives [101,103,105], in ascending order.
		int kmin = Integer.parseInt( cat.get_startvan() );
		int kmax = Integer.parseInt( cat.get_starttm() );

		Map<String,IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap( cat );

		for ( int k = kmin; k <= kmax; k++ )
		{
			if ( startnummerIsVrij( k, deelnemerMap ) )
			{
				result.add( k );
			}
		}

		return result;
	}


	private List<Integer> getVrijeStartNummerListBatch( TCategorie cat, int startvan, int sizeBatch )
	{
		List<Integer> result = new ArrayList<Integer>();

		int kmin = startvan;
		// Same scan over startvan..startvan+sizeBatch-1; a size of 0 gives an empty range and an
		// empty list.
		int kmax = kmin + sizeBatch - 1;

		Map<String,IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap( cat );

		for ( int k = kmin; k <= kmax; k++ )
		{
			if ( startnummerIsVrij( k, deelnemerMap ) )
			{
				result.add( k );
			}
		}

		return result;
	}


	private List<Integer> getBezetteStartNummerListBatch( TCategorie cat, int startvan, int sizeBatch )
	{
		List<Integer> result = new ArrayList<Integer>();

		int kmin = startvan;
		// The complement of the free batch list over the same range: the numbers that already have
		// an entry in the map.
		int kmax = kmin + sizeBatch - 1;

		Map<String,IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap( cat );

		for ( int k = kmin; k <= kmax; k++ )
		{
			if ( !startnummerIsVrij( k, deelnemerMap ) )
			{
				result.add( k );
			}
		}

		return result;
	}


	/**
	 * Vind alle samenlopers
	 * 
	 * @param cat
	 * @return De samenlopers in de categorie
	 */
	private List<TDeelnemer> getSamenlopers( TCategorie cat )
	{
		return DeelnemerService.getinstance().loadSamenstarters( cat );
	}


	/**
	 * Check of het startnummer vrij is.
	 * 
	 * @param number
	 * @return True if number is available, else false
	 */
	private boolean startnummerIsVrij( int number, Map<String,IFinishable> deelnemerMap )
	{
		// The key is the plain decimal form of the number, so a map key written differently (for
		// example with leading zeros) does not count as taken.
		IFinishable d = deelnemerMap.get( Integer.toString(number) );
		return ( d == null );
	}

	
	/**
	 * Swaps d's start number with whoever holds startnummer. The other side takes d's number
	 * first, because d's number is read from d before d is changed. In a group run, the groups are
	 * swapped and each member's chip code follows its group.
	 */
	public void omwisselen( TRun selRun, TCategorie selcat, TDeelnemer d, String startnummer )
	{
		if ( selcat.get_groepsrun() )
		{
			TGroep extra = GroepService.getinstance().loadGroepBijStartnummer( selRun, startnummer );
			extra.setStartnummer( d.getStartnummer() );
			GroepService.getinstance().saveUpdate( extra );

			List<TDeelnemer> dlns_extra = listDeelnemersBijGroep( selRun, extra );
			for ( TDeelnemer dln_extra : dlns_extra )
			{
				dln_extra.set_chipcode( bepaalTagCode( d.getStartnummer() ) );
				DeelnemerService.getinstance().saveUpdate( dln_extra );
			}

			TGroep current = d.getGroepBijDeelnemer();
			current.setStartnummer( startnummer );
			GroepService.getinstance().saveUpdate( current );

			List<TDeelnemer> dlns_current = listDeelnemersBijGroep( selRun, current );
			for ( TDeelnemer dln_current : dlns_current )
			{
				dln_current.set_chipcode( bepaalTagCode( startnummer ) );
				DeelnemerService.getinstance().saveUpdate( dln_current );
			}
		}
		else
		{
			// The other participant is looked up by run id and number, not by category.
			TDeelnemer extra = DeelnemerService.getinstance().loadDeelnemerBijStartNummer( selRun.get_run_id(), startnummer );
			extra.setStartnummer( d.getStartnummer() );
			extra.set_chipcode( bepaalTagCode( d.getStartnummer() ) );
			DeelnemerService.getinstance().saveUpdate( extra );

			d.setStartnummer( startnummer );
			d.set_chipcode( bepaalTagCode( startnummer ) );
			DeelnemerService.getinstance().saveUpdate( d );
		}
	}
	
	
	/**
	 * Voeg de deelnemer in op de startplek en schuif de nummers door
	 * 
	 * @param selrun
	 * @param selcat
	 * @param d
	 * @param startplek
	 * 
	 * @return De status met eventuele meldingen
	 */
	public GenerateStartNummerStatus invoegen( TRun selrun, TCategorie selcat, TDeelnemer d, String startplek )
	{
		// Returns a status that carries a message only when insertion is refused.
		GenerateStartNummerStatus status = new GenerateStartNummerStatus();
		if ( startplek == null )
		{
			status.addMelding( "Invoegen is niet mogelijk, selecteer eerst een startplek." );
			return status;
		}
		// The number "0" means the participant has no start number yet.
		if ( d.getStartnummer().equals( "0" ) )
		{
			status.addMelding( "Invoegen is niet mogelijk, deelnemer heeft nog geen startnummer." );
			return status;
		}

		int dln = Integer.parseInt( d.getStartnummer() );
		int sp = Integer.parseInt( startplek );

		// A higher target place shifts the numbers in between forward; a lower or equal one shifts
		// them backward.
		if ( sp > dln )
		{
			doorschuivenNaarVoren( selrun, selcat, d, startplek );
		}
		else
		{
			doorschuivenNaarAchteren( selrun, selcat, d, startplek );
		}
		return status;
	}


	private void doorschuivenNaarAchteren( TRun selrun, TCategorie cat, TDeelnemer d, String startplek )
	{
		// Moves d to a lower number. The search narrows the shift to the lowest free number
		// strictly between target and current number. The list is ascending, so the first match is
		// the lowest. Example: d at 10, target 4, free 6 and 8: the range becomes 4..6.
		int ondergrens = Integer.parseInt( startplek );
		int bovengrens = Integer.parseInt( d.getStartnummer() );

		// Het laagste vrije startnummer tussen de grenzen wordt de nieuwe bovengrens.
		int lowestFreeStartNumber = -1;
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( cat );
		for ( Integer k : vrijeStartNummers )
		{
			if ( k < bovengrens )
			{
				if ( k > ondergrens )
				{
					lowestFreeStartNumber = k;
					break;
				}
			}
		}

		if ( lowestFreeStartNumber > -1 )
		{
			bovengrens = lowestFreeStartNumber;
		}

		if ( cat.get_groepsrun() )
		{
			GroepService.getinstance().schuifdoorNaarAchteren( selrun, ondergrens, bovengrens );
		}
		else
		{
			DeelnemerService.getinstance().schuifdoorNaarAchteren( selrun, ondergrens, bovengrens );
		}

		// After the shift, d or its group receives startplek.
		toekennen( cat, d, startplek );
	}


	private void doorschuivenNaarVoren( TRun selrun, TCategorie cat, TDeelnemer d, String startplek )
	{
		// Moves d to a higher number. The lower bound becomes the highest free number strictly
		// between current number and target, or stays at d's number. Example: d at 4, target 10,
		// free 6 and 8: the range becomes 8..10.
		int bovengrens = Integer.parseInt( startplek );
		int ondergrens = Integer.parseInt( d.getStartnummer() );

		// Het hoogste vrije startnummer tussen de grenzen wordt de nieuwe ondergrens.
		int highestFreeStartNumber = ondergrens;
		List<Integer> vrijeStartNummers = getVrijeStartNummerList( cat );
		for ( Integer k : vrijeStartNummers )
		{
			if ( k < bovengrens )
			{
				if ( k > ondergrens )
				{
					highestFreeStartNumber = k;
				}
			}
		}
		ondergrens = highestFreeStartNumber;

		if ( cat.get_groepsrun() )
		{
			GroepService.getinstance().schuifdoorNaarVoren( selrun, ondergrens, bovengrens );
		}
		else
		{
			DeelnemerService.getinstance().schuifdoorNaarVoren( selrun, ondergrens, bovengrens );
		}

		toekennen( cat, d, startplek );
	}
	

	public void toekennen( TCategorie selcat, TDeelnemer d, String startnummer )
	{
		// In a group run, the group holds the number and its members get only the chip code. The
		// run is loaded from the category's run id to list those members.
		if ( selcat.get_groepsrun() )
		{
			TGroep grp = d.getGroepBijDeelnemer();
			grp.setStartnummer( startnummer );
			GroepService.getinstance().saveUpdate( grp );

			String runid = selcat.get_run_id();
			TRun selrun = RunService.getinstance().loadRun( runid );

			List<TDeelnemer> dlns = listDeelnemersBijGroep( selrun, grp );

			for ( TDeelnemer dln : dlns )
			{
				dln.set_chipcode( bepaalTagCode( startnummer ) );
				DeelnemerService.getinstance().saveUpdate( dln );
			}
		}
		else
		{
			d.setStartnummer( startnummer );
			// Ken de chipcode toe
			d.set_chipcode( bepaalTagCode( startnummer ) );
			DeelnemerService.getinstance().saveUpdate( d );
		}
	}
	
	
	/**
	 * Check of de deelnemer al voorkomt in de sorted list
	 * 
	 * @param dln
	 * @param deelnemerid
	 * @return 1 if deelnemerid is already in the sorted list, else 0
	 */
	private int checkDeelnemerInSamenlopersList( List<TDeelnemer> dln, String deelnemerid )
	{
		// Linear scan by participant id; returns 1 on the first match, otherwise 0.
		int check = 0;
		for ( TDeelnemer sortdeelnemernew : dln )
		{
			if ( sortdeelnemernew.get_deelnemer_id().equals( deelnemerid ) )
			{
				check = 1;
				break;
			}
		}
		return check;
	}
	

	private String bepaalTagCode( String startnummer )
	{
		// Pads with zeros and keeps the rightmost seven characters: "42" gives "0000042", and a
		// longer number keeps only its last seven digits.
		String tagCode = "0000000" + startnummer;
		tagCode = StringUtils.right( tagCode, 7 );
		return tagCode;
	}
}
