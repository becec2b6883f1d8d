package de.sytavia.sst.shared.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for working with {@link URL}s
 *
 */
public class URLUtils {
	private static final String PATH_SEPARATOR = "/";
	private static final char PARAMETER_VALUE_DELIMITER = '=';
	private static final String PARAMETER_DELIMITER = "&";

	private URLUtils() {
	}

	/**
	 * Removes all path elements from the given <code>inputURL</code> and concatenates the remaining scheme, hostname
	 * and port.
	 *
	 * @param inputURL
	 * 		the input URL to process
	 * @return the URL with hostname and port only
	 * @throws java.net.MalformedURLException
	 * 		if the given <code>inputURL</code> can't be parsed
	 */
	public static String getURLWithHostPortOnly(String inputURL) throws MalformedURLException {
		URL url = new URL(inputURL);
		String file = url.getFile();
		// only the file part following the authority is removed, not earlier matches
		int idx = file.isEmpty() ? -1 : inputURL.indexOf(file, inputURL.indexOf("//") + 2);
		return idx < 0 ? inputURL : inputURL.substring(0, idx) + inputURL.substring(idx + file.length());
	}

	/**
	 * Cuts off all trailing path elements after the given input depth.
	 *
	 * @param inputURL
	 * 		the URL to shorten
	 * @param depth
	 * 		the depth of the resulting URL; depth 0 means that only the hostname and port will remain, depth 1 means that
	 * 		only the first path element is retained, depth 2 means to retain the first and second path element etc.
	 * @return the URL with shorten depth
	 * @throws java.net.MalformedURLException
	 * 		if the given <code>inputURL</code> can't be parsed
	 */
	public static String getShortenedURL(String inputURL, int depth) throws MalformedURLException {
		StringBuilder sbuf = new StringBuilder(getURLWithHostPortOnly(inputURL));

		URL url = new URL(inputURL);
		String path = url.getPath();
		String[] pathElements = path.split(PATH_SEPARATOR);
		for (int i = 1, n = Math.min(pathElements.length, depth + 1); i < n; i++) {
			sbuf.append(PATH_SEPARATOR);
			sbuf.append(pathElements[i]);
		}
		return sbuf.toString();
	}

	/**
	 * Parses the parameters in the given <code>inputURL</code>.
	 *
	 * @param inputURL
	 * 		the URL
	 * @param encoding
	 * 		the character encoding of the URL
	 * @return all parameters as a map. The map can be empty but is never <code>null</code>.
	 * @throws java.net.MalformedURLException
	 * 		if the given <code>inputURL</code> can't be parsed
	 * @throws java.io.UnsupportedEncodingException
	 * 		if the given <code>encoding</code> is not valid
	 */
	public static Map<String, String> parseURLParameters(String inputURL, String encoding)
			throws MalformedURLException, UnsupportedEncodingException {
		// Example: "?a=1&b&&c=%20" gives a="1", b=null, c=" ". Empty segments are skipped and a
		// repeated key keeps its last value.
		Map<String, String> result = new HashMap<String, String>(20);

		URL url = new URL(inputURL);
		String query = url.getQuery();
		// getQuery is null when the URL has no '?', which yields an empty map.
		if (StringUtils.isNotEmpty(query)) {
			try (Scanner scanner = new Scanner(query)) {
				scanner.useDelimiter(PARAMETER_DELIMITER);
				while (scanner.hasNext()) {
					String queryParam = scanner.next();
					if (StringUtils.isNotEmpty(queryParam)) {
						String[] keyValue = StringUtils.split(queryParam, String.valueOf(PARAMETER_VALUE_DELIMITER), 2);
						String key = null;
						if (keyValue.length >= 1) {
							key = URLDecoder.decode(keyValue[0], encoding);
						}
						String value = null;
						if (keyValue.length == 2) {
							value = URLDecoder.decode(keyValue[1], encoding);
						}

						if (key != null) {
							result.put(key, value);
						}
					}
				}
			}
		}
		return result;
	}
}
