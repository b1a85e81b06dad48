package com.calmelor.poetry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * GETs a page and returns its body as UTF-8 text; a failure throws. The system property poetry.api,
 * when set, takes the place of https://api.apiopen.top in the url.
 */
public class HttpClient {
	public static String getHtml(String url) throws Exception {
		String api = System.getProperty("poetry.api");
		if (api != null)
			url = url.replace("https://api.apiopen.top", api);
		URL u = new URL(url);
		// Sends non-ASCII characters percent-encoded as UTF-8, as Android's own client does.
		u = new URL(new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString());
		InputStream in = u.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
