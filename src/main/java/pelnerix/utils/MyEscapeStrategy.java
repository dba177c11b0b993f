package pelnerix.utils;

import org.jdom.output.EscapeStrategy;

public class MyEscapeStrategy implements EscapeStrategy {
	
	public boolean shouldEscape(char c) {
		if (c > '\u0000' && c < '\uFFFF' && c > 126) {
				Character cc = c;
				return true;
			} else {
				return false;
			}
		}

}
