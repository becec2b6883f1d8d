/*
 * An immutable availability verdict with its optional error, stamped with its creation time in
 * milliseconds. Node compares that timestamp against its validity period to expire entries.
 */
package de.sytavia.sst.shared.net.taf;

import java.text.DateFormat;
import java.util.Date;

public class Status {

	public final boolean available;
	public final Throwable lastError;
	public final long timestamp;
	
	public Status(boolean available, Throwable lastError) {
		this.available = available;
		this.lastError = lastError;
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return (this.available ? "available" : "unavailable")+" (from "+DateFormat.getDateTimeInstance().format(new Date(this.timestamp))+")";
	}
	
}
