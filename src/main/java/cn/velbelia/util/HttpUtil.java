/*
 * Static HTTP helpers for a JSON image-search backend. One fetches a URL's body as text, one pulls
 * an id string out of a small JSON object, one tests for a connected network, and one posts a file
 * with form fields to the configured host's prepare endpoint. Every helper catches its own
 * exceptions and prints or logs them, returning null or false instead, so callers must check the
 * result. The instance fields hold search state set by the second constructor and are separate
 * from the static helpers.
 */
package cn.velbelia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil extends Activity{

		String keyword = null;
		Boolean color = true;
		String feature = null;
		
		String picPath = "/storage/sdcard0/velbelia/temp/temp.jpg";
			
	    String jsonId = null;
	    String decodedId = null;
	    String jsonurl = null;
	    String jsonContent = null;
	    
		public HttpUtil(){	
		}
		
		/**
		 * Maps the colour flag to a feature name: true gives "color" and false gives "texture". A
		 * null useColor throws a NullPointerException when it is unboxed in the if.
		 */
		public HttpUtil(String searchKeyword, Boolean useColor){	
			keyword = searchKeyword;
			color = useColor;
			if (color) {
				feature = "color" ; 
			}
			else {
				feature = "texture";
			}
		}
		
		//得到相似图片
		public static String getJsonByUrl(String url) {
			
	        // Stays null unless a 200 response is read, so any other status or any caught
	        // exception returns null.
	        String retJson = null;
	        
	        System.out.println("in getJsonByUrl" + url);
	        HttpGet httpRequest = new HttpGet(url);
	        System.out.println("in getJsonByUrl" + url);
	        try { 
	                HttpClient httpclient = new DefaultHttpClient();
	                // Adds a gzip Accept-Encoding header to the request. getUngzippedContent then
	                // unwraps the stream only when the response declares gzip encoding, so plain
	                // bodies are read as they are.
	                AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpRequest);
	                HttpResponse httpResponse = httpclient.execute(httpRequest);
	                InputStream inputStream = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());   
	                // The entity stream is opened before the status check, but only a 200 response
	                // is converted to a string.
	                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	
	                    retJson = MiscUtil.StreamToString(inputStream);
	                }
	        } catch (ClientProtocolException e) {
	                e.printStackTrace();
	        } catch (IOException e) {
	                e.printStackTrace();
	        }catch(Exception ee){
	            ee.printStackTrace();
	        }
	        return retJson;
		}
		
		//解码图片ID
		public static String decodeJId(String Jid) {
			
			String rId=null;
			
			try {
				
	            // Only the first name in the object is checked. For {"id":"42"} rId becomes "42".
	            // If another key comes first, rId stays null and endObject throws on the unread
	            // value, which the catch turns into a null return. If extra pairs follow the id,
	            // endObject also throws, but rId is already set and is still returned.
	            JsonReader reader = new JsonReader(new StringReader(Jid));
	            reader.beginObject();
	            if(reader.nextName().equals("id")){
	                rId = reader.nextString();
	                System.out.println(rId);
	            }
	            reader.endObject();
	            reader.close();
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
			return rId;
		}
		
		
		/**
		 * Returns true only when the service exists, there is an active network, it reports
		 * connected and its state is CONNECTED. A missing service, no active network or any
		 * exception gives false.
		 */
		public static boolean isConnect(Context context) {  
		  try {  
		   ConnectivityManager connectivity = (ConnectivityManager) context   
		     .getSystemService(Context.CONNECTIVITY_SERVICE);  
		   if (connectivity != null) {  
		    NetworkInfo info = connectivity.getActiveNetworkInfo();  
		    if (info != null && info.isConnected()) {  
		     if (info.getState() == NetworkInfo.State.CONNECTED) {  
		      return true;  
		     }   
		    }  
		   }  
		  } catch (Exception e) {  
		   Log.v("error", e.toString());  
		  }  
		  return false;  
		}  
		
		/**
		 * HTTP上传图片及表单数据，返回服务器的JSON内容
		 */
	    static public String prepareImage(String sFilePath, Map<String, String> attrs)
	    {
	            String sJsonContent = null;
	            
	            File file = new File(sFilePath);
	            FileBody binFile = new FileBody(file);
	            
	            // The file goes in under the part name "image", then each map entry is added as a
	            // UTF-8 text part named by its key. A null attrs throws at the iterator below,
	            // outside the try, so the caller gets the exception.
	            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            reqEntity.addPart("image", binFile);
	            
	            Iterator it = attrs.entrySet().iterator();

	            try
	            {
	                    while(it.hasNext())
	                    {
	                    		Map.Entry pairs = (Map.Entry)it.next();
	                            reqEntity.addPart((String)pairs.getKey(), new StringBody((String)pairs.getValue(), Charset.forName("UTF-8")));
	                    }
	            } 
	            catch (UnsupportedEncodingException e)
	            {
	                    e.printStackTrace();
	            }
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(VelbeliaConfig.getHttpHostName() + "/prepare");
	            httpPost.setEntity(reqEntity);
	            HttpResponse res = null;
	            try {
	            		// Redirects are not followed and connecting times out after 10000 ms, so a
	            		// 3xx reply falls through to a null return.
	            		httpClient.getParams().setParameter("http.protocol.handle-redirects",false);
	            		httpClient.getParams().setParameter("http.connection.timeout",10000);
	                    res = httpClient.execute(httpPost);	                    
	                    int nStatusCode = res.getStatusLine().getStatusCode();
	                    if (res != null && nStatusCode == HttpStatus.SC_OK) 
	                    {
	                            Reader is = new InputStreamReader(res.getEntity().getContent(), "UTF-8");
	                            StringBuffer sbJsonContent = new StringBuffer();
	                            int ch;
	                            // Reads the body as UTF-8, one character at a time, into the
	                            // buffer. A non-200 status or any exception leaves sJsonContent
	                            // null.
	                            while ((ch = is.read()) != -1) 
	                            {
	                                    // The body is read as UTF-8 text.
	                                    sbJsonContent.append((char) ch);
	                            }
	                            sJsonContent = sbJsonContent.toString();
	                    }
	            } catch (Exception e) {
	                    e.printStackTrace();
	            }
	            return sJsonContent;
	    }
}
