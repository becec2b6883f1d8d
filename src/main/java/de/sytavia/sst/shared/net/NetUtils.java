package de.sytavia.sst.shared.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetUtils
{
	private static final Log log = LogFactory.getLog(NetUtils.class);
	/**
	 * URL handler for URLs that are only parsed or compared; opening a connection on one always
	 * throws UnsupportedOperationException.
	 */
	public static final URLStreamHandler DUMMY_URL_STREAM_HANDLER = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			throw new UnsupportedOperationException();
		}
	};


	/**
	 * Close a {@link Socket} without throwing any exception.
	 *
	 * @param socket
	 * 		{@link Socket}
	 */
	public static void closeQuietly(Socket socket)
	{
		// Null is ignored, and any failure on close, even an Error, is only logged at warn level,
		// so this can be called from finally blocks.
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (Throwable e)
			{
				log.warn(null, e);
			}
		}
	}

	/**
	 * Close a {@link ServerSocket} without throwing any exception.
	 *
	 * @param socket
	 * 		{@link ServerSocket}
	 */
	public static void closeQuietly(ServerSocket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (Throwable e)
			{
				log.warn(null, e);
			}
		}
	}

	/**
	 * Close a {@link DatagramSocket} without throwing any exception.
	 *
	 * @param socket
	 * 		{@link DatagramSocket}
	 */
	public static void closeQuietly(DatagramSocket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (Throwable e)
			{
				log.warn(null, e);
			}
		}
	}


	/**
	 * Determines whether the machine link to the given <code>host</code>.
	 *
	 * @param host
	 * 		a hostname
	 * @return true if local, otherwise false
	 * @throws SocketException
	 * 		if an I/O error occurs.
	 */
	public static boolean isLocalHost(String host) throws SocketException, UnknownHostException
	{
		// Resolves the name once; only this single address is compared, and an unresolvable name
		// throws UnknownHostException rather than returning false.
		InetAddress hostAddress = InetAddress.getByName(host);
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		// True only if some local interface carries exactly the resolved address.
		while (interfaces.hasMoreElements())
		{
			Enumeration<InetAddress> inetAddressEnumeration = interfaces.nextElement().getInetAddresses();
			while (inetAddressEnumeration.hasMoreElements())
			{
				if (inetAddressEnumeration.nextElement().equals(hostAddress))
				{
					return true;
				}
			}
		}
		return false;
	}
}
