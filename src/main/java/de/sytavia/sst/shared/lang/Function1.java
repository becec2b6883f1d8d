package de.sytavia.sst.shared.lang;

/**
 * A function of one argument that may throw E.
 */
@FunctionalInterface
public interface Function1<A, R, E extends Throwable> {
	R apply(A a) throws E;
}
