package de.sytavia.sst.shared.lang;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LangUtils {

	private LangUtils() {
	}

	/**
	 * Throws the given exception as it is if it is a RuntimeException, otherwise wrapped in one.
	 */
	public static void throwRuntimeException(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new RuntimeException(e);
	}

	/**
	 * Rethrows an Exception or Error as it is; any other Throwable is wrapped in an Exception.
	 */
	public static void throwException(Throwable t) throws Exception {
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw t instanceof Exception ? (Exception) t : new Exception(t);
	}

	/**
	 * Runs every action, even when an earlier one throws; then throws the first failure, with the
	 * later ones added to it as suppressed.
	 */
	@SafeVarargs
	public static <E extends Exception> void runAll(Class<E> type, Procedure0<? extends E>... actions) throws E {
		Throwable first = null;
		for (Procedure0<? extends E> action : actions) {
			try {
				action.run();
			} catch (Throwable t) {
				if (first == null) {
					first = t;
				} else {
					first.addSuppressed(t);
				}
			}
		}
		if (type.isInstance(first)) {
			throw type.cast(first);
		}
		if (first instanceof Error) {
			throw (Error) first;
		}
		if (first != null) {
			throwRuntimeException((Exception) first);
		}
	}

	/**
	 * @return the given error followed by its cause chain
	 */
	public static List<Throwable> getThrowables(Throwable t) {
		return ExceptionUtils.getThrowableList(t);
	}
}
