/*
 * Contract a long-running job offers to its page: progress, messages and execution.
 */
package pelnerix.uvp.threads.imports;

public interface UvpLongRunningJob {

	int getMaxAantal ();
	void transferred(int aantal);
	void setMelding(String melding);
	void execute();



}
