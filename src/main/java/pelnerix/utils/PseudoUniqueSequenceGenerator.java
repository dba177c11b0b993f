/*
 * Produces increasing numeric ids from the clock in 10-millisecond units, through one shared
 * instance. getNextValue is synchronized. When a call lands in the same or an earlier tick than
 * the previous id, it returns the previous id plus one. As a result, ids from this process
 * strictly increase and can run ahead of the clock during bursts.
 */
package pelnerix.utils;

import org.apache.log4j.Logger;

public class PseudoUniqueSequenceGenerator 
{
	private static final Logger log = Logger.getLogger(PseudoUniqueSequenceGenerator.class);

	private static final PseudoUniqueSequenceGenerator sequence = new PseudoUniqueSequenceGenerator();

	private PseudoUniqueSequenceGenerator() {
	}

	public static String generate() {
		
		return String.valueOf(sequence.getNextValue()); 
	}


	private long lastValue = getTime();

	public synchronized long getNextValue() {
		long time = getTime();

		if ( time <= lastValue ) {
			if ( log.isDebugEnabled() ) {
				log.debug("Fast request, adding 1 to id.");
			}

			// If lastValue is 170000000000 and the clock still reads that tick, the new id becomes
			// 170000000001.
			time = lastValue + 1;
		}

		lastValue = time;
		return lastValue;
	}

	private static long getTime() {
		return System.currentTimeMillis() / 10; // resolution of 10 milliseconds
	}
}
