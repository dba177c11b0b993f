/*
 * Writes a SEPA direct-debit initiation document (pain.008.001.02) for the selected run and
 * records each collected amount as paid. export opens the file and passes a UTF-8 PrintStream to
 * makeDocument, which loads a SepaContext and writes the group header and then one payment block.
 * makePaymentInfo walks the context's groups in list order and sends each error-free group to
 * verwerk_groep or verwerk_individueel; both end in maak_sepaset, which writes the XML, and
 * setDeelnemerOpBetaald, which stores the payment. Payments are stored while the file is still
 * being written, so a failure later in the document leaves earlier members already marked as paid.
 */
package pelnerix.uvp.data;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.IBANUtil;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.InstellingService;

public class SepaBuilder {
	
	private final static Logger LOG = Logger.getLogger(SepaBuilder.class);
	private static SepaBuilder INSTANCE;
	
	
	/**
	 * Creates the shared instance on first call and returns that instance afterwards; the
	 * constructor is public, so separate instances can also be made.
	 */
	public static SepaBuilder getinstance() {
		if (INSTANCE != null)
			return INSTANCE;
		INSTANCE = new SepaBuilder();
		return INSTANCE;
	}

	
	public SepaBuilder() {
	}


	// **************************************************
	// ************** EXPORT
	// **************************************************
	public boolean export(String outputbestand) {
		
		// Returns true only when the whole document is written and both streams are closed. Any
		// exception is logged and gives false, including the RuntimeException that makeDocument
		// rethrows.
		try {
			
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			// Autoflush is off, so the buffered text reaches the file when the stream is closed.
			PrintStream p  = new PrintStream(fileOut, false, "UTF-8");
			
			makeDocument(p);
			
			p.close();
			fileOut.close();

			return true;
			
		} catch(Exception e) {
			LOG.error("Fout tijdens openen sepa bestand.");
			LOG.error(e.getMessage());  
			return false;
		}
		
	}
	
	public void makeDocument(PrintStream p) {
		
		// The context is loaded again on every call, from whichever run is selected at that
		// moment.
		TRun selRun = TModel.getinstance().getSelRun();
		SepaContext context = DeelnemerService.getinstance().loadSepaContext(selRun);
	
		try {
				p.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				p.println("<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.008.001.02\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
				p.println("<CstmrDrctDbtInitn>");
				
				makeGroupHeaders(context,p);
				makePaymentInfo(context,p);
				
				p.println("</CstmrDrctDbtInitn>");
				p.println("</Document>");
			
		} catch ( Exception e ) {
		    System.err.println( "Error writing to file" );
		    throw new RuntimeException(e);
		}
		
		
	}
	
	
	
	public void makeGroupHeaders(SepaContext context, PrintStream p) {
		
		try {
			
			p.println("<GrpHdr>");
			// PmtInfId and each EndToEndId build on this same prefix, adding "-1" and then a
			// sequence number.
			p.println("  <MsgId>SBN-"+DateFunctions.now2()+"-RDElOKm</MsgId>");
			p.println("  <CreDtTm>"+IBANUtil.getCurrentDateTimeInIsoDateFormat()+"</CreDtTm>");
			// This count comes from the totals built in closeSepaGroup. It has to match the number
			// of DrctDbtTxInf blocks written below: one per group in group mode, one per member
			// who still owes otherwise.
			p.println("  <NbOfTxs>"+ context.getTotaalposten() +"</NbOfTxs>"); // Totaal aantal posten
			// totaalbedrag is kept in cents; for example 2550 prints as 25.5, using Java's double
			// formatting.
			p.println("  <CtrlSum>"+ ((double)context.getTotaalbedrag() / 100.0) + "</CtrlSum>");
			p.println("  <InitgPty>");
			p.println("    <Nm>"+escapeXml( InstellingService.getinstance().readOpdrachtgever() )+"</Nm>");
			p.println("  </InitgPty>");
			p.println("</GrpHdr>");
			
		} catch ( Exception e ) {
		    // A failure while writing the header is only printed to stderr, and the payment block
		    // is still written after it.
		    System.err.println( "Error writing to file" );
		}
		
	}
	
	
	public void makePaymentInfo(SepaContext context, PrintStream p) {
		
		try {
				p.println("<PmtInf>");
				p.println("  <PmtInfId>SBN-"+DateFunctions.now2()+"-RDElOKm-1</PmtInfId>");
				p.println("  <PmtMtd>DD</PmtMtd>");
				p.println("  <BtchBookg>true</BtchBookg>");

				p.println("  <PmtTpInf>");
				p.println("      <SvcLvl>");
				p.println("          <Cd>SEPA</Cd>");
				p.println("      </SvcLvl>");
				p.println("      <LclInstrm>");
				p.println("          <Cd>CORE</Cd>");
				p.println("      </LclInstrm>");
				// OOFF marks every collection in this block as a one-off under the CORE scheme.
				p.println("      <SeqTp>OOFF</SeqTp>");
				p.println("  </PmtTpInf>");
				p.println("  <ReqdColltnDt>"+IBANUtil.getRequestCollectionDate()+"</ReqdColltnDt>");
				p.println("  <Cdtr>");
				p.println("    <Nm>"+escapeXml( InstellingService.getinstance().readOpdrachtgever() )+"</Nm>");
				p.println("  </Cdtr>");
				p.println("  <CdtrAcct>");
				p.println("    <Id>");
				p.println("      <IBAN>"+ InstellingService.getinstance().readIban() +"</IBAN>");
				p.println("    </Id>");
				p.println("  </CdtrAcct>");
				p.println("  <CdtrAgt>");
				p.println("    <FinInstnId>");
				p.println("      <BIC>"+ InstellingService.getinstance().readBic() +"</BIC>");
				p.println("    </FinInstnId>");
				p.println("  </CdtrAgt>");

				p.println("  <ChrgBr>SLEV</ChrgBr>");
				p.println("  <CdtrSchmeId> ");
				p.println("    <Id>  ");
				p.println("      <PrvtId>  ");
				p.println("        <Othr>");
				p.println("          <Id>"+ InstellingService.getinstance().readIncassantId() +"</Id> ");
				p.println("            <SchmeNm>  "); 
				p.println("              <Prtry>SEPA</Prtry> ");
				p.println("            </SchmeNm>  ");
				p.println("        </Othr>");
				p.println("      </PrvtId>");
				p.println("    </Id>");
				p.println("  </CdtrSchmeId> ");
				

				// Starts each document at 0; maak_sepaset increments before printing, so the first
				// EndToEndId uses 1.
				context.initializeSequenceNumber();
				for (SepaGroep grp : context.getSepagroepen() ) {
					// Only groups with error code 0 produce transactions. The codes themselves are
					// set before writing starts, so this loop changes no totals.
					if ( grp.getErrorCode() == 0 ) {
						if ( grp.isGroepFlag() )
							verwerk_groep(context, grp, p);
						else
							verwerk_individueel(context, grp, p);
					} else {
						verwerk_error(grp);
					}
				}
				
				p.println("</PmtInf>");
			
		} catch ( Exception e ) {
		    System.err.println( "Error writing to file" );
		    throw new RuntimeException(e);
		}
		
	}

	/**
	 * Reads the first element, so the group must have at least one. Codes 4, 1 and 3 are logged at
	 * info level, and any other code logs nothing.
	 */
	private void verwerk_error(SepaGroep grp) {
		SepaElement first = grp.getSepaElements().get(0);
		if ( grp.getErrorCode() == 4 ) {
			String melding = "Deelnemer "+ first.getClieopnaam() +" heeft openstaand bedrag = 0. wordt niet meegenomen in sepa besand";
			LOG.info(melding);
		} else if ( grp.getErrorCode() == 1 ) {
			String melding = "Machtigingekenmerk van "+ first.getClieopnaam() +" is niet ingevuld. Deze zal niet worden meegenomen in het sepa bestand.";
			LOG.info(melding);
		} else if ( grp.getErrorCode() == 3 ) {
			String melding = "IBAN "+ first.getIban() +" van "+ first.getClieopnaam() +" is onjuist. Deze zal niet worden meegenomen in het sepa bestand.";
			LOG.info(melding);
		}
	}

	/**
	 * Writes one transaction from the first element, with the group's outstanding total, and
	 * records that total for that element.
	 */
	private void verwerk_individueel(SepaContext context, SepaGroep grp, PrintStream p) {
		SepaElement captain = grp.getSepaElements().get(0);
		maak_sepaset(context, grp, captain, true, p);
		setDeelnemerOpBetaald(grp, captain, true);
	}


	/**
	 * With group processing switched on, the whole group is one transaction charged to the
	 * captain's mandate, name and account. Otherwise each member who still owes gets a transaction
	 * of their own.
	 */
	private void verwerk_groep(SepaContext context, SepaGroep grp, PrintStream p) {
		
		SepaElement captain = grp.getSepaElements().get(0);
		
		if ( InstellingService.getinstance().isSepaGroepVerwerking() ) {
			maak_sepaset(context, grp, captain, true, p);
			setDeelnemerOpBetaald(grp, captain, true);
			
		} else {
			
			List<SepaElement> teamLeden = grp.getSepaElements();
			
			int k = 0;
			for ( SepaElement elm : teamLeden ) {
				
				// Copying the holder makes it non-empty, so getClieopnaam returns the captain's
				// account holder as the debtor name for every member.
				elm.setRekeningnummer(captain.getRekeningnummer());
				elm.setRekeninghouder(captain.getRekeninghouder());
				
				if ( k > 0 ) {
					// k grows before the balance check, so suffixes follow list position even when
					// a member is skipped. For example, captain "M7" gives members "M7-1" and
					// "M7-2".
					elm.setMachtigingskenmerk(captain.getMachtigingskenmerk()+"-"+k);
				}
				k++;
				
				// A member who has nothing left to pay gets no collection and no post.
				if ( elm.getOpenstaandBedrag() <= 0 )
					continue;
				maak_sepaset(context, grp, elm, false, p);
				setDeelnemerOpBetaald(grp, elm, false);

			}

		}
		
	}

	
	/**
	 * singleRowMode picks the group's outstanding total; otherwise the element's own balance is
	 * used. setDeelnemerOpBetaald picks its amount the same way, so the stored payment matches the
	 * amount collected.
	 */
	private void maak_sepaset(SepaContext context, SepaGroep grp, SepaElement elm, boolean singleRowMode, PrintStream p) {
		
		TRun selRun = TModel.getinstance().getSelRun();
		double openstaanbedrag;
		
		if ( singleRowMode )
			openstaanbedrag = grp.getOpenstaandBedrag();
		else
			openstaanbedrag = elm.getOpenstaandBedrag();

		// Incremented before the EndToEndId is printed, so numbers run 1, 2, 3 in writing order.
		context.incrementSequenceNumber();
		p.println("<DrctDbtTxInf>");
		p.println("  <PmtId>");
		p.println("    <EndToEndId>SBN-"+DateFunctions.now2()+"-RDElOKm-1-"+context.getSequenceNumberAsString()+"</EndToEndId>");
		p.println("  </PmtId>");
		// Rounded to whole cents as CtrlSum is, and printed with Java's double formatting, so 25
		// euro prints as 25.0.
		p.println("  <InstdAmt Ccy=\"EUR\">"+ ((double) IBANUtil.convertToCents(openstaanbedrag) / 100.0) + "</InstdAmt>");
		p.println("  <DrctDbtTx>");
		p.println("      <MndtRltdInf>");
		p.println("          <MndtId>"+elm.getMachtigingskenmerk()+"</MndtId> "); 
		// The registration date is used as the mandate signature date.
		p.println("          <DtOfSgntr>"+IBANUtil.formatDate(elm.getInschrijfdatum())+"</DtOfSgntr>");
		p.println("      </MndtRltdInf>");
		p.println("  </DrctDbtTx>");
		p.println("  <DbtrAgt>");
		p.println("    <FinInstnId>");
		// A null BIC or IBAN throws on toUpperCase. makePaymentInfo rethrows that exception, and
		// export then returns false.
		p.println("    <BIC>"+ elm.getBic().toUpperCase()+"</BIC>");
		p.println("    </FinInstnId>");
		p.println("  </DbtrAgt>");
		p.println("  <Dbtr>");
		p.println("    <Nm>"+escapeXml( elm.getClieopnaam() )+"</Nm>");
		p.println("    <PstlAdr>");
		p.println("      <Ctry>"+escapeXml( elm.getCountryCode() )+"</Ctry>");
		p.println("      <AdrLine>"+escapeXml( elm.getWoonplaats() )+"</AdrLine>");
		p.println("    </PstlAdr>");
		p.println("  </Dbtr>");
		p.println("  <DbtrAcct>");
		p.println("    <Id>");
		p.println("     <IBAN>"+ elm.getIban().toUpperCase() + "</IBAN>");
		p.println("    </Id>");
		p.println("  </DbtrAcct>");
		p.println("  <RmtInf>");
		p.println("    <Ustrd>");
		// For example, run "Winter", category "A" and first name "Jan" give "Survivalrun Winter -
		// A-Jan".
		p.println("Survivalrun "+ escapeXml( selRun.get_run_naam() +" - "+elm.getCatCode() +"-"+ elm.getVoornaam()) );
		p.println("    </Ustrd>");
		p.println("  </RmtInf>");
		p.println("</DrctDbtTxInf>");

		
	}

	
	/**
	 * The ampersand must be replaced first; otherwise the entities added by later replacements
	 * would be escaped again, for example "<" would become "&lt;" and then "&amp;lt;". A null
	 * input returns null, which println then prints as the text "null".
	 */
	private String escapeXml(String unescapedText) {
		if ( unescapedText == null )
			return null;
		String res = unescapedText;
		res = res.replace("&", "&amp;");
		res = res.replace("'", "&apos;");
		res = res.replace("\"", "&quot;");
		res = res.replace(">", "&gt;");
		res = res.replace("<", "&lt;");
		return res;
	}



	private void setDeelnemerOpBetaald(SepaGroep grp, SepaElement elm, boolean singleRowMode) {
		double openstaandBedrag;
		if ( singleRowMode )
			openstaandBedrag = grp.getOpenstaandBedrag();
		else
			openstaandBedrag = elm.getOpenstaandBedrag();
		// Nothing is recorded for a zero or negative balance. In per-member mode this is checked
		// for each member separately. The collected amount is added to what was paid already.
		if ( openstaandBedrag > 0 ) {
			// For example, a captain who paid 10 in a group with 60 outstanding is stored as
			// having paid 70. In single-row mode the whole amount goes on the captain.
			DeelnemerService.getinstance().setDeelnemerOpBetaald( elm.getDeelnemerId(), elm.getMachtigingskenmerk(), elm.getBetaalBedrag() + openstaandBedrag);
		}
	}


	
}
