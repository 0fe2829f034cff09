/*
 * Robospice request that uploads a picture file and string fields as one multipart POST to the
 * configured host's /prepare path. It returns the "id" value from the JSON reply. Progress is
 * published as a percentage of the entity's content length, which is measured just before sending.
 * A thrown exception, a non-200 status or a reply without an id yields null instead of a failure.
 */
package cn.velbelia.lib;

import android.util.Log;

import cn.velbelia.util.VelbeliaConfig;

import com.google.gson.stream.JsonReader;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * a SpiceRequest that uploads an image and returns the id from the server's reply
 */
public final class PrepareImageRequest extends SpiceRequest<String> {
	private final static String TAG = PrepareImageRequest.class.getName();
	/**
	 * Ten seconds in milliseconds, applied only as the connection timeout.
	 */
	private static final int UPLOAD_TIMEOUT = 10* 1000;
	/**
	 * Set in prepareImage after all parts are added and before execute; read by the progress
	 * callback while the body is written.
	 */
	private long nTotalSize;
	private String m_sPicPath;
	/**
	 * Never null after the two-argument constructor, which keeps the caller's map itself; each
	 * entry becomes one text part.
	 */
	Map<String, String> m_attrs;

	@Override
	public void setRequestProgressListener(RequestProgressListener requestProgressListener) {
		super.setRequestProgressListener(requestProgressListener);
	}
	/*
	 * ========== impl SpiceRequest =======
	 */
	public PrepareImageRequest(Class<String> clazz) {
		super(clazz);
	}

	public PrepareImageRequest(final String picPath, final Map<String, String> attrs) {
		super(String.class);
		m_sPicPath  = picPath;
		if (attrs == null) {
			m_attrs  = new HashMap<String, String>();
		} else {
			m_attrs = attrs;
		}
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String sId;
		try {
			String sRespContent = prepareImage(m_sPicPath, m_attrs);
			// A null reply from a non-200 status makes decodeJId fail internally and return null.
			sId = decodeJId(sRespContent);
		} catch ( Exception e) {
			sId = null;
			Log.e(TAG, "decodeJId: "+m_sPicPath+ " " + m_attrs + " " + e.getMessage());
		}
		return sId;
	}

	/**
	 * Reads a flat JSON object and keeps the last "id" string, consuming each other value with
	 * nextString. A nested object, array, boolean or null value throws, and the exception is
	 * caught below. The method then returns whatever id was read before that point, so
	 * {"id":"7","ok":true} still yields "7".
	 */
	public static String decodeJId(final String Jid) {
		String rId = null;
		try {
			Log.d(TAG, "decodeJId: " + Jid);
			JsonReader reader = new JsonReader(new StringReader(Jid));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					rId = reader.nextString();
				} else {
					reader.nextString();
				}
			}
			reader.endObject();
			reader.close();
		} catch ( Exception e) {
			Log.e(TAG, "decodeJId: " + Jid + " " + e.getMessage());
		}
		return rId;
	}

	private String prepareImage( final String sFilePath, final Map<String, String> attrs) throws IllegalStateException, IOException
	{
		File file = new File(sFilePath);
		FileBody binFile = new FileBody(file);
		CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

			@Override
			public void transferred(long num) {
				// For example, 512 of 2048 bytes sent gives (0.25) * 100 = 25.
				publishProgress((int) ((num / (float) nTotalSize) * 100));
			}
		});
		reqEntity.addPart("image", binFile);

		Iterator<Map.Entry<String, String>> it = attrs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			reqEntity.addPart(pairs.getKey(), new StringBody(pairs.getValue(), Charset.forName("UTF-8")));
		}

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost( VelbeliaConfig.getHttpHostName() + "/prepare");

		httpPost.setEntity(reqEntity);
		nTotalSize = reqEntity.getContentLength();
		// Redirects are not followed, so a 3xx reply takes the non-200 path below and yields null.
		httpClient.getParams().setParameter("http.protocol.handle-redirects",false);
		httpClient.getParams().setParameter("http.connection.timeout", UPLOAD_TIMEOUT);
		HttpResponse res = httpClient.execute(httpPost);

		int nStatusCode = res.getStatusLine().getStatusCode();

		String sJsonContent = null;
		// Only a 200 reply's body is read; any other status returns null.
		if(res != null && nStatusCode == HttpStatus.SC_OK) {
			Reader is = new InputStreamReader(res.getEntity().getContent(), "UTF-8");
			StringBuffer sbJsonContent = new StringBuffer();
			while (true){
				int ch = is.read();
				if (ch==-1) break;
				// The body is read as UTF-8 text.
				sbJsonContent.append((char)ch);
			}
			sJsonContent = sbJsonContent.toString();
		}
		return sJsonContent;
	}
}
