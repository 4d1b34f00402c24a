/*
 * Fetches a URL with HTTP GET and returns the body as a String, or null after logging a malformed
 * URL, a non-200 status or an I/O error. The two-argument doGet opens the connection, takes the
 * charset from the Content-Type header or else from the caller's fallback, and passes the stream
 * to getResponse, which decodes it line by line.
 */
package nu.pelvero.whoscalling.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

	private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);
	public static final String DEFAULT_ENCODING = "UTF-8";
	 
	/**
	 * Falls back to UTF-8 when the response names no charset.
	 */
	public static String doGet(String urlToOpen) {
		return doGet(urlToOpen, DEFAULT_ENCODING);
	}
	
	public static String doGet(String urlToOpen, String defaultEncoding) {
		URL url = null;
		try {
			url = new URL(urlToOpen);
		} catch (MalformedURLException e) {
			logger.error("Cannot create a URL for string \"" + urlToOpen + "\"", e);
			return null;
		}
		try {
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.connect();
			// Any status other than 200 becomes an IOException, so the catch below logs it and
			// returns null.
			if( httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				httpConn.disconnect();
				throw new IOException(httpConn.getResponseMessage());
			}
			InputStream in = httpConn.getInputStream();
			// The charset is parsed from Content-Type; Content-Encoding names a compression, not a
			// charset.
			String encoding;
			try {
				// Take the charset from a Content-Type like "text/html; charset=..."
				encoding = httpConn.getContentType().split(";")[1].split("=")[1];
			} catch(IndexOutOfBoundsException | NullPointerException e) {
				// Reached when Content-Type is missing or has no ';' or no '='; a null
				// defaultEncoding falls back to UTF-8.
				encoding = defaultEncoding != null ? defaultEncoding : DEFAULT_ENCODING;
			}
			return getResponse(in, encoding);
		} catch (IOException e) {
			logger.error("Error fetching " + urlToOpen, e);
			return null;
		}
	}
	
	/**
	 * Appends "\n" after every line read, so "a\r\nb" becomes "a\nb\n". The reader, and with it
	 * the stream, is closed in the finally block even when reading fails.
	 */
	public static String getResponse(InputStream in, String charset) throws IOException {
		StringBuffer resp = new StringBuffer();
		BufferedReader bin = new BufferedReader( new InputStreamReader( in, Charset.forName(charset)) );
		String line;
		try {
			while( (line=bin.readLine()) != null) {
				resp.append(line).append("\n");
			}
		} finally {
			bin.close();
		}
		return resp.toString();
	}
	
}
