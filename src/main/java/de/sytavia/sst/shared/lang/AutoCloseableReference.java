package de.sytavia.sst.shared.lang;

/**
 * Holds a reference for a try-with-resources block; subclasses release the held object in close().
 */
public abstract class AutoCloseableReference<T, E extends Exception>
		implements AutoCloseable {
	protected T t;

	public void set(T t) {
		this.t = t;
	}

	public T get() {
		return t;
	}

	@Override
	public abstract void close() throws E;
}
