/*
 * Checks the NetUtils helpers for quiet closing, local-host detection and a URL stream handler
 * that parses but cannot open, and the URLUtils helpers that trim a URL or split its query into a
 * map.
 */
package de.sytavia.sst.shared.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetUtilsTest {
	@Test
	void closeQuietly() throws Exception {
		// Port 0 lets the system pick any free port.
		ServerSocket server = new ServerSocket(0);
		NetUtils.closeQuietly(server);
		assertTrue(server.isClosed());
		NetUtils.closeQuietly((Socket) null);
		NetUtils.closeQuietly((DatagramSocket) null);
	}

	@Test
	void isLocalHost() throws Exception {
		assertTrue(NetUtils.isLocalHost("localhost"));
		assertFalse(NetUtils.isLocalHost("192.0.2.1"));
	}

	@Test
	void dummyUrlStreamHandlerParsesButDoesNotOpen() throws Exception {
		URL url = new URL(null, "sst://node1:4711/service", NetUtils.DUMMY_URL_STREAM_HANDLER);
		assertEquals("node1", url.getHost());
		assertThrows(UnsupportedOperationException.class, url::openConnection);
	}

	@Test
	void urlHelpers() throws Exception {
		// The query holds an encoded space, an empty pair, a key without value and values
		// containing '='.
		String url = "http://host:8080/a/b/c?x=1&y=%20&&z&t=YWI=&u=a=b";
		assertEquals("http://host:8080", URLUtils.getURLWithHostPortOnly(url));
		assertEquals("http://host:8080/a/b", URLUtils.getShortenedURL(url, 2));
		Map<String, String> expected = new HashMap<>();
		expected.put("x", "1");
		expected.put("y", " ");
		expected.put("z", null);
		expected.put("t", "YWI=");
		// Only the first '=' splits a pair, so t and u keep theirs; z maps to null and the empty
		// pair adds no key.
		expected.put("u", "a=b");
		assertEquals(expected, URLUtils.parseURLParameters(url, "UTF-8"));

		assertThrows(MalformedURLException.class, () -> URLUtils.getURLWithHostPortOnly("no url"));
		assertThrows(MalformedURLException.class, () -> URLUtils.getShortenedURL("no url", 1));
		assertThrows(MalformedURLException.class, () -> URLUtils.parseURLParameters("no url", "UTF-8"));
	}
}
