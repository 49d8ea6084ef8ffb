/*
 * Implementers report whether they are due, and run when executed.
 */
package unnamed;

public interface Schedulable {
	public boolean isDue(long now);
	public void execute();
}
