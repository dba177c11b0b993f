/*
 * Checks IBANUtil.isValidIban against fixed texts: some must be accepted and others, including a
 * changed check digit, a short text and a dash, must be refused.
 */
package pelnerix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IBANUtilTest {

	@Test
	public void ibanControle() {
		assertTrue(IBANUtil.isValidIban("NL91ABNA0417164300"));
		assertTrue(IBANUtil.isValidIban("DE89370400440532013000"));
		assertTrue(IBANUtil.isValidIban(""));
		assertFalse(IBANUtil.isValidIban("NL91ABNA0417164301"));
		assertFalse(IBANUtil.isValidIban("NL91ABNA04171"));
		assertFalse(IBANUtil.isValidIban("GB82WEST12345698765432"));
		assertFalse(IBANUtil.isValidIban("NL91ABNA-417164300"));
	}
}
