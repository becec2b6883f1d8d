/*
 * Runs operations against one active remote for a node and fails over to another node when an
 * error marks the current one unavailable. The object's monitor guards activeRemote, activeNode
 * and the switching flag: invoke reads the pair under the lock, and when a failure calls for a
 * switch one invocation becomes the switcher, asks nextNode for a replacement, installs it through
 * setRemote and retries, while other callers wait until the flag clears. close clears the active
 * node, after which invoke fails.
 */
package de.sytavia.sst.shared.net.taf;

import de.sytavia.sst.shared.lang.AutoCloseableReference;
import de.sytavia.sst.shared.lang.Function1;
import de.sytavia.sst.shared.lang.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Invoker<REMOTE, NODE extends Node>
		implements AutoCloseable {
	private static final Log log = LogFactory.getLog(Invoker.class);

	private REMOTE activeRemote;
	private NODE activeNode;

	/**
	 * True while some invocation is choosing and installing a new node; other callers of invoke
	 * block until it is reset and notifyAll runs.
	 */
	private boolean switching;

	public synchronized NODE getActiveNode() {
		return activeNode;
	}

	/**
	 * Hook that maps an interrupt during the wait into the exception invoke throws; by default the
	 * InterruptedException itself.
	 */
	protected Exception interrupted(InterruptedException e) {
		return e;
	}

	/**
	 * Must be called holding this object's monitor; wait releases it, and the 500 ms timeout
	 * rechecks the flag even without a notifyAll.
	 */
	private void waitForConcurrentSwitching() throws Exception {
		boolean logTermination = false;
		if (switching && log.isDebugEnabled()) {
			logTermination = true;
			log.debug("waiting for a concurrent node-switch ...");
		}
		while (switching) {
			try {
				wait(500);
			} catch (InterruptedException e) {
				throw interrupted(e);
			}
		}
		if (logTermination) {
			log.debug("concurrent node-switch completed; continuing ...");
		}
	}

	protected String getTenant() {
		return null;
	}

	protected boolean canSwitch(Throwable error, REMOTE currentRemote, NODE currentNode, String tenant) throws Exception {
		return true;
	}

	protected void afterSwitchAttempt() throws Exception {
	}

	protected void afterSwitch(REMOTE r, Node node) throws Exception {
	}

	protected abstract REMOTE newRemote(NODE node);

	protected abstract NODE nextNode(Set<Node> knownUnavailable, Throwable failure);

	protected void close(REMOTE remote) {
		if (remote instanceof AutoCloseable) {
			try {
				((AutoCloseable) remote).close();
			} catch (Exception e) {
				LangUtils.throwRuntimeException(e);
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Allows to detach from a (perhaps) closed/detached node
	 *
	 * @param node
	 * 		the node to detach
	 *
	 */
	protected void detach(NODE node) {
		//callback method; to be overridden
	}

	private class RemoteReference extends AutoCloseableReference<REMOTE, RuntimeException> {
		@Override
		public void close() {
			if (t != null) {
				Invoker.this.close(t);
			}
		}
	}

	protected boolean setRemote(NODE node) {
		REMOTE previousRemote;
		NODE previousNode;
		// The new remote is created before taking the lock, so a slow newRemote does not block
		// other callers.
		REMOTE newRemote = node == null ? null : newRemote(node);

		synchronized (this) {
			previousRemote = activeRemote;
			activeRemote = newRemote;
			previousNode = activeNode;
			activeNode = node;
		}
		// Closing the old remote and detaching the old node happen outside the lock; an exception
		// there is only logged, so the switch itself stands.
		try {
			LangUtils.runAll(Exception.class,
			                 () -> {
				                 if (previousRemote != null) {
					                 close(previousRemote);
				                 }
			                 }, () -> {
						if (previousNode != null) {
							detach(previousNode);
						}
					}
			);
		} catch (Exception e) {
			log.warn(e, e);
		}
		return previousRemote != null;
	}

	public <T> T invoke(Function1<REMOTE, T, Exception> operation) throws Exception {
		Set<Node> knownUnavailable = null;
		Throwable failoverTriggeringError = null;
		// true while this invocation is the one performing the node switch
		boolean switching = false;
		boolean attemptedToSwitch = false;
		REMOTE r;
		NODE node;
		try {
			while (true) {
				synchronized (this) {
					// The invocation doing the switch must not wait on its own flag.
					if (!switching && this.switching) {
						waitForConcurrentSwitching();
					}

					r = activeRemote;
					node = activeNode;
					if (node == null) {
						throw new IllegalStateException("internal error: no active node set (communication-handler possibly closed)");
					}
				}

				T result;
				try {
					result = operation.apply(r);
				} catch (Throwable e) {
					final boolean debugEnabled = log.isDebugEnabled();
					final String tenant = getTenant();
					// Only the first error is kept and handed to nextNode, even across several
					// failed nodes.
					if (failoverTriggeringError == null) {
						failoverTriggeringError = e;
					}
					// An error that leaves the node available, or a switch refused by canSwitch,
					// is rethrown unchanged below.
					if (!node.getAndMaintainStatus(tenant, e).available) {
						attemptedToSwitch = true;
						if (debugEnabled) {
							log.debug("the error \"" + e + "\" was interpreted as status \"unavailable\" of the node \"" + node + "\"",
							          e);
						}
						log.info("the node \"" + node + "\" is no longer available");
						if (canSwitch(e, r, node, tenant)) {
							synchronized (this) {
								// If another thread is already switching, this one only waits and
								// then retries on whatever node that thread installed.
								if (!switching && this.switching) {
									waitForConcurrentSwitching();
								} else {
									switching = this.switching = true;
									if (knownUnavailable == null) {
										knownUnavailable = Collections.newSetFromMap(new IdentityHashMap<>());
									}
									knownUnavailable.add(node);
								}
							}
							if (switching) {
								NODE nextNode = nextNode(knownUnavailable, failoverTriggeringError);
								// With no replacement left the current error is rethrown and the
								// failed remote stays active.
								if (nextNode == null) {
									log.info("no (more) nodes available, aborting ...");
									LangUtils.throwException(e);
									throw new AssertionError(e);
								} else {
									setRemote(nextNode);
								}
							}
							// Retries on the newly active node; another failure adds that node to
							// knownUnavailable and asks nextNode again.
							continue;
						}
					}
					LangUtils.throwException(e);
					throw new AssertionError(e);
				}
				// afterSwitch runs only in the invocation that performed the switch, once an
				// operation has succeeded on the new node.
				if (switching) {
					if (log.isInfoEnabled()) {
						log.info("successfully switched to the node \"" + node + "\"");
					}
					afterSwitch(r, node);
				}
				return result;
			}
		} finally {
			try {
				// Reset in finally so waiting callers are released even when the switch ends with
				// an exception.
				if (switching) {
					synchronized (this) {
						switching = this.switching = false;
						notifyAll();
					}
				}
			} finally {
				// Runs whenever an error marked a node unavailable in this invocation, whether or
				// not a switch followed.
				if (attemptedToSwitch) {
						afterSwitchAttempt();
				}
			}
		}
	}

	/**
	 * exception is null for a successful call; returnValue is null when the call failed.
	 */
	public static class InvocationResult<NODE extends Node, T> {
		public final NODE node;
		public final T returnValue;
		public final Exception exception;

		InvocationResult(NODE node, T returnValue, Exception exception) {
			this.node = node;
			this.returnValue = returnValue;
			this.exception = exception;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(node).append(": ");
			if (exception == null) {
				sb.append(returnValue);
			} else {
				sb.append("Failed with \"" + exception + "\"");
			}
			return sb.toString();
		}
	}
	public <T> Collection<InvocationResult<NODE, T>> invokeOnAvailableNodes(Function1<REMOTE, T, Exception> operation,
																			Iterable<NODE> nodes) throws Exception {
		List<InvocationResult<NODE, T>> results = new ArrayList<>();
		final String tenant = getTenant();
		final boolean debugEnabled = log.isDebugEnabled();
		for (NODE node : nodes) {
			Status status = node.getStatus(tenant);
			// A null status counts as unknown, so the node is still tried.
			if (status != null && !status.available) {
				if (debugEnabled) {
					log.debug("skipping \"" + node + "\", because isn't available");
				}
			} else {
				if (debugEnabled) {
					log.debug("performing the invocation on \"" + node + "\" ...");
				}
				// Each node gets its own fresh remote, closed when the block ends; the active
				// remote is neither used nor changed.
				try (RemoteReference remoteRef = new RemoteReference()) {
					remoteRef.set(newRemote(node));
					T returnValue;
					try {
						returnValue = operation.apply(remoteRef.get());
					} catch (Exception e) {
						if (debugEnabled) {
							log.debug("invocation on \"" + node + "\" failed with \"" + e + "\"", e);
						}
						// A failure is reported only if the node still counts as available; a node
						// now marked unavailable is left out of the results.
						if (node.getAndMaintainStatus(tenant, e).available) {
							results.add(new InvocationResult<>(node, null, e));
						}
						continue;
					}
					if (debugEnabled) {
						log.debug("invocation on \"" + node + "\" succeeded, return-value \"" + returnValue + "\"");
					}
					results.add(new InvocationResult<>(node, returnValue, null));
				}
			}
		}
		return results;
	}
	@Override
	public void close() {
		// Closes the active remote and detaches its node; invoke then throws
		// IllegalStateException.
		setRemote(null);
	}
}
