// Stand-in for android.net.http.AndroidHttpClient, gone from the Android SDK: the two gzip
// helpers HttpUtil calls, written on Apache httpclient 4.x from Maven.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public class AndroidHttpClient {

	/** Asks the server for a gzip-compressed body. */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's content, unzipped when its Content-Encoding says gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && encoding.getValue().toLowerCase().contains("gzip"))
			return new GZIPInputStream(in);
		return in;
	}
}
