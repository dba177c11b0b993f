package pelnerix.uvp.exceptions;

/**
 * Error of the program with a code; the message shown to the user holds the code and the text.
 */
public class UvpSysteemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UvpSysteemException(String code, String message) {
		super("Fout " + code + ": " + message);
	}

	public UvpSysteemException(String code, Throwable cause) {
		super("Fout " + code + ": " + cause, cause);
	}
}
