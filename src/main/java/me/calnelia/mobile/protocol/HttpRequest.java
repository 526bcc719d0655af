/*
 * Sends one HTTP GET or POST through the Apache HttpClient stack and returns the response body as
 * bytes. A caller builds an instance with a URL and method, adds query or form parameters, files
 * or a raw body, and then calls one excute variant once; a second call returns null without
 * sending anything. excute builds a client and a request object, lets attachGetParms or
 * attachPostParms set the URI and body, and reads the body only on status 200. It then shuts the
 * connection manager down. The string, JSON and bitmap variants all decode what excute returns.
 */
package me.calnelia.mobile.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.calnelia.mobile.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest
{
	/**
	 * Only these two values are handled. Any other method leaves mHttpRequest null, so excute
	 * sends nothing and returns null.
	 */
	public static final int HTTP_METHOD_GET = 1;
	public static final int HTTP_METHOD_POST = 2;
	
	//keys of a file entry and the multipart boundary
	private static final int POST_FILE_NAME = 1;
	/**
	 * Integer keys of each file entry map that addFileParm builds and attachPostParms reads back.
	 */
	private static final int POST_FILE_UPLOAD_PATH = 2;
	private static final int POST_FILE_LOCAL_PAHT = 3;
	/**
	 * Separates the parts of the multipart body and is repeated in the Content-Type header, so it
	 * must not occur inside any part's data.
	 */
	private static final String BOUNDARY = "---------7d4a6d158c9";
	
	private String mUrl;
	private int mMethod;
	/**
	 * Holds the status code of a non-200 reply. It stays 0 when the request succeeded, failed
	 * before a response arrived, or was never sent.
	 */
	private int mErrorCode;
	private DefaultHttpClient mHttpClient=null;
	private HttpRequestBase mHttpRequest=null;
	private HashMap<String, String> mParms = null;
	private ArrayList<HashMap<Integer, String>>mFileParms = null;
	private byte[] mPostData = null;
	/**
	 * Set before sending, so even a failed attempt blocks any retry on the same instance.
	 */
	private Boolean mHasExcute; //already executed http request
	
	public interface ProcessListener
	{
		public void OnProcess(int processed, int s, int a, int dlj);
	}
	private ProcessListener mProcessListener;
	
	public HttpRequest(String url)
	{
		this(url, HTTP_METHOD_GET);
	}
	
	public HttpRequest(String url, int method)
	{
		this(url, method, null);
	}
	
	public HttpRequest(String url, int method, ProcessListener progersslistener)
	{
		mUrl = url;
		mMethod = method;
		mProcessListener = progersslistener;
		mHasExcute = false;
	}
	
	/**
	 * append string key and value
	 * @param key
	 * @param value
	 */
	public void addStringParm(String key, String value)
	{
		if(null == mParms)
		{
			mParms = new HashMap<String,String>();
		}
		// Putting the same key again replaces the earlier value. A HashMap keeps no order, so
		// parameters are sent in no fixed order.
		mParms.put(key, value);
	}
	
	/**
	 * append file, must use when method== HTTP_POST
	 * @param fileName the name of the form field and of the uploaded file
	 * @param fileLocalPath the path of the local file to read
	 * @param fileUploadPath the upload path
	 */
	public void addFileParm(String fileName, String fileLocalPath, String fileUploadPath)
	{
		if(null == mFileParms)
		{
			mFileParms = new ArrayList<HashMap<Integer,String>>();
		}
		HashMap<Integer, String> fileInfo = new HashMap<Integer, String>();
		fileInfo.put(POST_FILE_NAME, fileName);
		fileInfo.put(POST_FILE_LOCAL_PAHT, fileLocalPath);
		fileInfo.put(POST_FILE_UPLOAD_PATH, fileUploadPath);
		// Each call adds a new entry, even for a path already added. Any file entry makes a GET
		// fail in attachGetParms.
		mFileParms.add(fileInfo);
	}
	
	/**
	 * set post data, if set, addFileParm and addStringParm will be ignore.
	 * it should be json data
	 * @param data
	 */
	public void setPostData(byte[] data)
	{
		// When non-null, attachPostParms sends these bytes as the whole body and skips the
		// multipart form; a GET ignores them.
		mPostData = data;
	}
	
	/**
	 * set post data, if set, addFileParm and addStringParm will be ignore.
	 * it should be json data
	 * @param data
	 */
	public void setPostData(String data)
	{
		// String.getBytes encodes with the platform default charset.
		setPostData(data.getBytes());
	}
	
	/**
	 * make a http request, only once per instance
	 * @return the response body, or null on failure
	 */
	public byte[] excute()
	{
		byte[] rt = null;
		if(mHasExcute){
			return rt;
		}else{
			mHasExcute = true;
		}
		// The client and request must exist before the attach step, because attachGetParms and
		// attachPostParms write the URI and body into mHttpRequest.
		generateHttpClient();
		generateHttpRequest();
		
		Boolean result = false;
		HttpResponse response = null;
		switch(mMethod)
		{
		case HTTP_METHOD_GET:
			result = attachGetParms();
			break;
		case HTTP_METHOD_POST:
			result = attachPostParms();
			break;
		}
		if(result)
		{
			try
			{
				response = mHttpClient.execute(mHttpRequest);
				// Only 200 counts as success; a 201 or 204 reply also leaves rt null and is
				// recorded in mErrorCode.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();

					InputStream is = entity.getContent();
					if (null != is)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Copies the body in 128-byte chunks until read returns -1. A 200 reply
						// with an empty body gives an empty array, not null.
						byte[] buf = new byte[128];
						int ch = -1;
						while ((ch = is.read(buf)) != -1)
						{
							baos.write(buf, 0, ch);
						}
						rt = baos.toByteArray();
					}
					else
					{
						Log.v("can't get inputstream when send something by htttp");
					}
				}
				else
				{
					mErrorCode = response.getStatusLine().getStatusCode();
					Log.v("HTTP protocol return error status code:" + mErrorCode);
				}
			}
			catch (Exception e)
			{
				// Any exception from sending or reading, such as a timeout, ends here: rt stays
				// null and mErrorCode keeps its earlier value.
				Log.v("error when http request");
				e.printStackTrace();
			}
		}
		// one request per instance: its connections are closed and released here
		mHttpClient.getConnectionManager().shutdown();
		return rt;
	}
	
	/**
	 * excute and return the response as string
	 * @return null:failed or the response text
	 */
	public String excuteForString()
	{
		byte[] data = excute();
		String rt = null;
		if(null == data)
		{
			rt = null;
		}
		else
		{
			Log.v("return " + new String(data));
			// Decodes with the platform default charset. An empty body gives "" rather than null,
			// so callers that only test for null treat it as success.
			rt = new String(data);
		}
		return rt;
	}
	
	/**
	 * excute and return the response as json
	 * @return null:failed or the parsed response
	 */
	public JSONObject excuteForJson()
	{
		String str = excuteForString();
		JSONObject rt = null;
		if(null == str)
		{
			rt = null;
		}
		else
		{
			try
			{
				// Only a top-level JSON object parses. An array, plain text or empty body throws
				// JSONException and yields null.
				rt = new JSONObject(str);
			}
			catch(JSONException e)
			{
				Log.v("error when encode json from string:" + str);
				rt = null;
			}
		}
		return rt;
	}
	
	public Bitmap excuteForBitmap()
	{
		byte[] data = excute();
		Bitmap rt = null;
		if(null != data)
		{
			// BitmapFactory returns null when the bytes are not an image format it can decode.
			rt = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return rt;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	/**************************************************************************************
	 * private method
	 **************************************************************************************/
	
	private void generateHttpClient()
	{
		// excute runs only once per instance, so this builds one client, and excute shuts it down
		// afterwards.
		if(null == mHttpClient){
	        HttpParams params = new BasicHttpParams();
			
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        // With expect-continue, a request with a body sends its headers first and waits for
	        // the server's go-ahead before sending the body.
	        HttpProtocolParams.setUseExpectContinue(params, true);
	        
	        // 超时设置
	        /* 从连接池中取连接的超时时间 */
	        ConnManagerParams.setTimeout(params, 100000);
	        /* 连接超时 */
	        HttpConnectionParams.setConnectionTimeout(params, 100000);
	        /* 请求超时 */
	        HttpConnectionParams.setSoTimeout(params, 300000);
			
	        // 设置我们的HttpClient支持HTTP和HTTPS两种模式
	        SchemeRegistry schReg = new SchemeRegistry();
	        // Registers both schemes with their default ports, so mUrl may use either http or
	        // https.
	        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			
	        // 使用线程安全的连接管理来创建HttpClient
	        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

			// The client gets a thread-safe connection manager built from the same params, so the
			// timeouts above apply to every connection it opens.
			mHttpClient = new DefaultHttpClient(conMgr, params);
		}
	}
	
	private void generateHttpRequest()
	{
		// The request is created without a URI; the attach methods set it afterwards.
		switch(mMethod)
		{
		case HTTP_METHOD_GET:
			mHttpRequest = new HttpGet();
			break;
		case HTTP_METHOD_POST:
			mHttpRequest = new HttpPost();
			break;
		}
	}
	
	private Boolean attachGetParms()
	{
		Boolean rt = true;
		// A GET cannot carry files, so any file entry makes the request fail before anything is
		// sent.
		if(null != mFileParms)
		{
			rt = false;
		}
		else
		{
			if(null != mParms)
			{
				StringBuilder url = new StringBuilder(mUrl);
				Iterator<Map.Entry<String, String>> iter = mParms.entrySet().iterator();
			    while (iter.hasNext())
			    {
			    	Map.Entry<String, String> entry = iter.next();
			        String key = entry.getKey();
					String value = entry.getValue();
					try
					{
						// Encodes the value, puts slashes back and turns form-style plus signs
						// into %20. For example, "a b/c" becomes "a+b%2Fc" and then "a%20b/c".
						// Keys are appended without encoding.
						value = URLEncoder.encode(value).replaceAll("%2F", "/").replaceAll("\\+", "%20");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.v("error when urlencode url");
						return false;
					}
					// The first parameter starts the query with "?" unless mUrl already has one.
					// For example, "x?y=1" plus k=v gives "x?y=1&k=v".
					if(url.indexOf("?") == -1)
					{
						url.append("?").append(key).append("=").append(value);
					}
					else
					{
						url.append("&").append(key).append("=").append(value);
					}
			    }
				try
				{
					// A key containing characters that are illegal in a URI, such as a space,
					// makes this throw, and the GET is not sent.
					mHttpRequest.setURI(new URI(url.toString()));
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
					return false;
				}
			}
			else
			{
				try
				{
					mHttpRequest.setURI(new URI(mUrl));
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		return rt;
	}

	private Boolean attachPostParms()
	{
		try
		{
			// The POST URI carries no query string; string parameters go into the multipart body
			// instead.
			mHttpRequest.setURI(new URI(mUrl));
		}
		catch (URISyntaxException e1)
		{
			Log.v("error ocured wen encode the url " + mUrl);
			e1.printStackTrace();
			return false;
		}
		
		// Sent as a separate header, not as a charset parameter of Content-Type.
		mHttpRequest.setHeader("Charset", "UTF-8");
		
		Boolean rt = true;
		// A raw body is sent without a Content-Type header from this class, and string and file
		// parameters are ignored.
		if(null != mPostData)
		{
			Log.v("send " + mPostData.length + " bytes");
			((HttpPost)mHttpRequest).setEntity(new ByteArrayEntity(mPostData));
		}
		else
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			mHttpRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			try
			{
				//先添加文件
				if(null != mFileParms)
				{
					// File parts are written before string parts, in the order addFileParm added
					// them.
					for(HashMap<Integer, String> file : mFileParms)
					{
						String fileName = file.get(POST_FILE_NAME);
						String fileUploadPath = file.get(POST_FILE_UPLOAD_PATH);
						String fileLocalPath = file.get(POST_FILE_LOCAL_PAHT);
						StringBuilder split = new StringBuilder();

						split.append("--");
						split.append(BOUNDARY);
						split.append("\r\n");
						// The field name and the file name are both taken from the fileName given
						// to addFileParm.
						split.append("Content-Disposition: form-data;name=\"" + fileName + "\";filename=\"" + fileName + "\"\r\n");
						split.append("Content-Type: application/octet-stream\r\n\r\n");
						
						//part header
						outStream.write(split.toString().getBytes());
						//File Data
						byte[] buf = new byte[10240];
						// A missing file throws FileNotFoundException, which the IOException catch
						// turns into a false result.
						InputStream is = new FileInputStream(fileLocalPath);
						int len = is.read(buf);
						// Keeps copying while each read fills the whole 10240-byte buffer, then
						// writes the last partial chunk once a shorter read ends the loop.
						while(len == buf.length)
						{
							outStream.write(buf, 0, len);
							len = is.read(buf);
						}
						if(len > 0)
						{
							outStream.write(buf, 0, len);
						}
						is.close();
						
						// The CRLF ends the file data, so the next boundary starts on its own
						// line.
						outStream.write("\r\n".getBytes());
					}	
				}
				//添加字符串
				if(null != mParms)
				{
					StringBuilder sb = new StringBuilder();
					Iterator<Map.Entry<String, String>> iter = mParms.entrySet().iterator();
				    while (iter.hasNext())
				    {
				    	Map.Entry<String, String> entry = iter.next();
				        String key = entry.getKey();
						String value = entry.getValue();
						sb.append("--");
						sb.append(BOUNDARY);
						sb.append("\r\n");
						// Each string part looks like "--BOUNDARY", CRLF, the Content-Disposition
						// line naming the key, a blank line, the value and a CRLF.
						sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
						sb.append(value);
						sb.append("\r\n");
				    }
					outStream.write(sb.toString().getBytes());
				}	

				// The closing boundary ends the form. With no files and no string parameters, the
				// body is only this line.
				byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
				outStream.write(end_data);
				outStream.flush();

				((HttpPost)mHttpRequest).setEntity(new ByteArrayEntity(outStream.toByteArray()));
				outStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		return rt;

	}
}
