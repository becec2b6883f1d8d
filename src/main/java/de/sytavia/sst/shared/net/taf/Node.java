/*
 * Tracks whether a node at a URL is reachable, per tenant and for the node itself under the key
 * null, and caches each verdict for a configurable period. getAndMaintainStatus is the entry
 * point: it reuses a still-valid negative status, treats a SocketException in the given error as a
 * node failure, and otherwise runs the subclass's checkAvailability. Every verdict is stored
 * through setAvailable. Equality and hashing depend on the URL only.
 */
package de.sytavia.sst.shared.net.taf;

import de.sytavia.sst.shared.lang.LangUtils;
import de.sytavia.sst.shared.text.DurationFormatUtils;

import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Node {

	private static final Log log = LogFactory.getLog(Node.class);
	
	private final URL url;
	private final int statusValidityPeriod;
	protected final Configuration configuration;
	
	/** status per tenant (the node itself under the key null);
	 * - each entry is considered to be still active for period of {@link #statusValidityPeriod}.
	 */
	private final Map<String, Status> statusByTenant = new HashMap<String, Status>();

	
	public Node(URL url, Configuration configuration) {
		this.url = url;
		this.configuration = configuration;
		// The period is in milliseconds and defaults to 10000 when the configuration has no
		// "statusValidityPeriod" key.
		this.statusValidityPeriod = configuration.getInt("statusValidityPeriod", 10*1000);
	}
	
	public Node(Node node) {
		this(node.getUrl(), node.configuration);
	}
	
	public URL getUrl() {
		return this.url;
	}
	
	public synchronized Status getStatus(String tenant) {
		Status s = this.statusByTenant.get(tenant);
		// A tenant with no entry of its own inherits a cached node-level failure, found through
		// the recursive call with null. A node-level success is not inherited.
		if(s==null && StringUtils.isNotEmpty(tenant)) {
			Status nodeStatus = this.getStatus(null);
			if(nodeStatus!=null && !nodeStatus.available) return nodeStatus;
		}
		if(s==null) return null;
		else if((System.currentTimeMillis() - s.timestamp)>this.statusValidityPeriod) {
			this.statusByTenant.remove(tenant);
			return null;
		}
		else return s;
	}
	
	
	protected Status setAvailable(String tenant, boolean available, Throwable lastError) {
		Status newStatus, prevStatus;
		synchronized(this) {
			prevStatus = this.statusByTenant.put(tenant, newStatus = new Status(available, lastError));
			// A node-level failure replaces every existing tenant entry with the same Status, so
			// those tenants report unavailable until it expires.
			if(tenant==null && !available) for(Map.Entry<String, Status> e : this.statusByTenant.entrySet()) {
				if(e.getKey()!=null) e.setValue(newStatus);
			}
		}
		// Logs at info level only on the change from available or unknown to unavailable, so
		// repeated failures stay quiet. The stack trace is attached only at debug level.
		if(!available && (prevStatus==null || prevStatus.available)) log.info("node \""+fastToString()+"\" became unavailable: "+lastError,
																							log.isDebugEnabled() ? lastError : null);
		return newStatus;
	}
	
	/**
	 * @throws Exception as an error-indication for unavailability of the related entity
	 */
	protected abstract void checkAvailability(String tenant) throws Exception;
	
	/**
	 * Returns the exception thrown by the node-level check, or null when that check succeeded.
	 */
	private Throwable test() {
		boolean debug = log.isDebugEnabled();
		try {
			this.checkAvailability(null);
			if(debug) log.debug("the node \""+fastToString()+"\" is available");
			return null;
		}
		catch(Exception t) {
			if(debug) log.debug("the node \""+fastToString()+"\" is not available: "+t, t);
			return t;
		}
	}
	
	public Status getAndMaintainStatus(String tenant, Throwable lastError) {
		boolean debug = log.isDebugEnabled();
		Status status = this.getStatus(tenant);
		// Only negative cached results are reused. A cached positive status still falls through to
		// a fresh check.
		if(status!=null && !status.available) {
			if(debug) log.debug((StringUtils.isEmpty(tenant) ? "" : "the tenant \""+tenant+"\" on ")
								+"the node \""+fastToString()+"\" still known as unavailable "
								+"(last error: "+(status.lastError==null ? "-" : status.lastError.toString()) + ")");
			return status;
		}
		// Any SocketException among the throwables that LangUtils.getThrowables yields marks the
		// whole node unavailable without probing it.
		if(lastError!=null) for(Throwable t : LangUtils.getThrowables(lastError)) if(t instanceof SocketException) {
			if(debug) log.debug("the unavailability of the node \""+fastToString()+"\" could be stated with certitude "
									+"from the error \""+t+"\"; no explicit availability-check required");
			return this.setAvailable(null, false, t);
		}
		if(debug) log.debug("performing availability-check of the "+(StringUtils.isEmpty(tenant) ? "" : "tenant \""+tenant+"\" on the ")
							+"node \""+fastToString()+"\"");
		long t = debug ? System.currentTimeMillis() : 0;
		boolean available = false;
		if(StringUtils.isNotEmpty(tenant)) try {
			this.checkAvailability(tenant);
			available = true;
			if(debug) log.debug("the tenant \""+tenant+"\" on the node \""+fastToString()+"\" is available"
								+(lastError==null ? "" : " (the error \""+lastError+"\" wasn't caused by a node-failure)"),
									lastError);
		}
		catch(Exception e) {
			if(debug) log.debug("the tenant \""+tenant+"\" on the node \""+fastToString()+"\" is not available: "+e, e);
			lastError = e;
			// A failed tenant check leads to a node check. If the node also fails, the result is
			// recorded under the node key instead of the tenant's.
			Throwable nodeError = this.test();
			if(nodeError!=null) {
				lastError = nodeError;
				tenant = null;
			}
		}
		else {
			// Without a tenant, only the node check runs, and its exception, if any, becomes the
			// recorded error.
			available = (lastError = this.test())==null;
		}
		if(debug) log.debug("the availability \""+status+"\" of "
							+"the "+(StringUtils.isEmpty(tenant) ? "" : "tenant \""+tenant+"\" on the")
							+"node \""+fastToString()+"\""
							+" has been stated in "+DurationFormatUtils.autoFormatDuration(System.currentTimeMillis() - t));
		return this.setAvailable(tenant, available, lastError);
	}
	
	protected String fastToString() {
		return this.toString();
	}
	
	@Override
	public String toString() {
		return "Node["+this.url.toString()+"]";
	}
	
	@Override
	public int hashCode() {
		return this.url.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==this) return true;
		else if(!(obj instanceof Node)) return false;
		else return this.url.equals(((Node) obj).url);
	}
	
}
