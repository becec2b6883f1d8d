package de.sytavia.sst.shared.lang;

/**
 * An action without arguments or result that may throw E.
 */
@FunctionalInterface
public interface Procedure0<E extends Throwable> {
	void run() throws E;
}
