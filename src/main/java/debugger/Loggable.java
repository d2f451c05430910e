/*
 * Contract for anything that accepts appended log text and can clear it.
 */
package debugger;

public interface Loggable
{
	void addLog(String text);
	void clearLog();
}
