package cz.zalnevia.magent.core;

/**
 * Predicate callback; test returns whether the condition currently holds.
 */
public interface Condition {
	
	public abstract boolean test();
	
}
