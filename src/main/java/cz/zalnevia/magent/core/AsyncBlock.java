/*
 * Callback holding a unit of work; execute takes and returns nothing.
 */
package cz.zalnevia.magent.core;

public interface AsyncBlock {

	public abstract void execute();

}
