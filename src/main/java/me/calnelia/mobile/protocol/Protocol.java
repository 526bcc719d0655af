/*
 * Maps each server API call onto one HttpRequest and turns the reply into a return value. Every
 * method first checks Util.isConnected; when offline, it returns null or false without sending
 * anything. Otherwise it sends its arguments as GET query parameters, a multipart form or a JSON
 * body, and reports a failed request as null or false. The base URL comes from the calnelia.server
 * system property, with a built-in fallback, and each endpoint path is appended to it.
 */
package me.calnelia.mobile.protocol;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import me.calnelia.mobile.util.Log;
import me.calnelia.mobile.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol
{  
	//url
	private static final String PROTOCOL_URL_SERVER = System.getProperty("calnelia.server", "https://www.service.example");
	/**
	 * These URLs are built when the class loads, so setting the system property later has no
	 * effect.
	 */
	private static final String PROTOCOL_URL_ADD_REPLY = PROTOCOL_URL_SERVER + "/api/v1/addreply.php";
	private static final String PROTOCOL_URL_BOOT_PUSH = PROTOCOL_URL_SERVER + "/api/v1/bootpush.php";
	private static final String PROTOCOL_URL_CREATE_ACTIVITY = PROTOCOL_URL_SERVER + "/api/v1/createactivity.php";
	private static final String PROTOCOL_URL_GET_ACTIVITY = PROTOCOL_URL_SERVER + "/api/v1/getactivity.php";
	private static final String PROTOCOL_URL_GET_ACTIVITY_LIST = PROTOCOL_URL_SERVER + "/api/v1/getactivitylist.php";
	private static final String PROTOCOL_URL_PHONE_VERIFY = PROTOCOL_URL_SERVER + "/api/v1/verify.php";
	private static final String PROTOCOL_URL_PUSH = PROTOCOL_URL_SERVER + "/api/v1/push.php";
	private static final String PROTOCOL_URL_RENAME = PROTOCOL_URL_SERVER + "/api/v1/rename.php";
	private static final String PROTOCOL_URL_REQUEST_PHONE_VERIFY = PROTOCOL_URL_SERVER + "/api/v1/requestverify.php";
	private static final String PROTOCOL_URL_SET_JOIN = PROTOCOL_URL_SERVER + "/api/v1/setjoin.php";
	
	/**
	 * Used only for the connectivity check before each request.
	 */
	private Context mContext;
	
	/**
	 * 构造
	 * @param ctx
	 */
	public Protocol(Context ctx)
	{
		mContext = ctx;
	}
	
	/**
	 * 开机时想服务器check是否有未读消息
	 * @return
	 */
	public List<NameValuePair> getBootPush(String version, String userId)
	{
		// Stays null when offline or when the request or JSON parse failed; a reply of {} gives an
		// empty list.
		List<NameValuePair> result = null;
		Log.v("------->> getBootPush");
		if (Util.isConnected(mContext))
		{
			HttpRequest hr = new HttpRequest(PROTOCOL_URL_BOOT_PUSH);
			hr.addStringParm("version", version);
			hr.addStringParm("userId", userId);
			
			JSONObject result_ = hr.excuteForJson();
			if(result_!=null)
			{
				result = new ArrayList<NameValuePair>();
				// Flattens the top-level JSON object into key/value pairs, turning each value into
				// a string.
				Iterator<String> it = result_.keys();
				while(it.hasNext())
				{
					String key = it.next();
					String value = null;
					try
					{
						value = result_.getString(key);
					} catch (JSONException e)
					{
						e.printStackTrace();
						Log.v("error when pars json " + result_.toString() + "  in getBootPush");
					}
					// The pair is added even if getString threw, in which case its value is null.
					result.add(new BasicNameValuePair(key, value));
				}
			}
		}
		return result;
	}
	
	/**
	 * 前台某时刻想服务器check是否有新消息
	 * @return
	 */
	public List<NameValuePair> getPush(String version, String userId, String userPswd)
	{
		// Works like getBootPush, and also sends userPswd.
		List<NameValuePair> result = null;
		Log.v("------->> getPush");
		if (Util.isConnected(mContext))
		{
			HttpRequest hr = new HttpRequest(PROTOCOL_URL_PUSH);
			hr.addStringParm("version", version);
			hr.addStringParm("userId", userId);
			hr.addStringParm("userPswd", userPswd);
			
			JSONObject result_ = hr.excuteForJson();
			if(result_!=null)
			{
				result = new ArrayList<NameValuePair>();
				Iterator<String> it = result_.keys();
				while(it.hasNext())
				{
					String key = it.next();
					String value = null;
					try
					{
						value = result_.getString(key);
					} catch (JSONException e)
					{
						e.printStackTrace();
						Log.v("error when pars json " + result_.toString() + "  in getBootPush");
					}
					result.add(new BasicNameValuePair(key, value));
				}
			}
		}
		return result;
	}
	
	/**
	 * 请求手机校验
	 * @param userName
	 * @param phoneNumber
	 * @return 发送失败返回false；否则true
	 */
	public Boolean requestPhoneVerify(String userName, String phoneNumber)
	{
		Log.v("------->> requestPhoneVerify");
		
		if (!Util.isConnected(mContext))
		{
			return false;
		}
		
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_REQUEST_PHONE_VERIFY);
		hr.addStringParm("userName", userName);
		hr.addStringParm("phoneNumber", phoneNumber);
		
		// Any 200 reply counts as success, even an empty one; the body's content is not examined.
		String result = hr.excuteForString();
		if(result == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 发送校验码
	 * @param verifyCode
	 * @return
	 */
	public JSONObject PhoneVerify(String verifyCode, String phoneNumber)
	{
		Log.v("------->> PhoneVerify");
		
		if (!Util.isConnected(mContext))
		{
			return null;
		}
		
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_PHONE_VERIFY);
		hr.addStringParm("verifyCode", verifyCode);
		hr.addStringParm("phoneNumber", phoneNumber);
		
		// Returns null when offline, on a non-200 reply, or when the body is not a JSON object.
		return hr.excuteForJson();
	}
	
	/**
	 * 更换用户昵称
	 * @param newName
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public Boolean changeUserName(String newName, String userId, String userPswd)
	{
		Log.v("------->> changeUserName");
		
		if (!Util.isConnected(mContext))
		{
			return false;
		}
		
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_RENAME);
		hr.addStringParm("newName", newName);
		hr.addStringParm("userId", userId);
		hr.addStringParm("userPswd", userPswd);
		
		// As in requestPhoneVerify, success means only that the server answered with 200.
		String result = hr.excuteForString();
		if(result == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 创建一个活动 
	 * @param title
	 * @param note
	 * @param time
	 * @param members
	 * @param location
	 * @param loc_x
	 * @param loc_y
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public JSONObject createActivity(String title, String note, long time, List<String> members, String location, double loc_x, double loc_y, String userId, String userPswd)
	{
		Log.v("------->> createActivity");
		
		if (!Util.isConnected(mContext))
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		// JSONObject.put throws JSONException for a NaN or infinite double, such as loc_x; the
		// method then returns null without sending.
		try
		{
			json.put("title", title);
			// Converts milliseconds to whole seconds by integer division. For example, 1999 ms
			// becomes 1.
			json.put("time", time/1000);
			json.put("location", location);
			json.put("loc_x", loc_x);
			json.put("loc_y", loc_y);
			json.put("userId", userId);
			json.put("userPswd", userPswd);
			json.put("note", note);
			JSONArray members_ = new JSONArray();
			// Each phone is added as one array element; an empty list sends "members":[].
			for(String phone : members)
			{
				members_.put(phone);
			}
			json.put("members", members_);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		String postStr = json.toString();
		// Sends the JSON text as the raw POST body, so no multipart form is built.
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_CREATE_ACTIVITY, HttpRequest.HTTP_METHOD_POST);
		hr.setPostData(postStr);
		
		return hr.excuteForJson();
	}
	
	/**
	 * 获取活动列表
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public JSONObject getActivityList(String userId, String userPswd)
	{
		Log.v("------->> getActivityList");
		
		if (!Util.isConnected(mContext))
		{
			return null;
		}
		
		// Sent as a GET, with both parameters in the query string.
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_GET_ACTIVITY_LIST);
		hr.addStringParm("userId", userId);
		hr.addStringParm("userPswd", userPswd);
		
		return hr.excuteForJson();
	}
	
	/**
	 * 获取一个活动详情
	 * @param acitivityId
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public JSONObject getActivity(String acitivityId, String userId, String userPswd)
	{
		Log.v("------->> getActivity");
		
		if (!Util.isConnected(mContext))
		{
			return null;
		}
		
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_GET_ACTIVITY);
		hr.addStringParm("activityId", acitivityId);
		hr.addStringParm("userId", userId);
		hr.addStringParm("userPswd", userPswd);
		
		return hr.excuteForJson();
	}
	
	/**
	 * 对某个活动消息添加消息
	 * @param activityId
	 * @param author
	 * @param msg
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public Date replyActivity(String activityId, String author, String msg, String userId, String userPswd)
	{
		Log.v("------->> replyActivity");
		
		if (!Util.isConnected(mContext))
		{
			return null;
		}
		
		// No setPostData call is made, so these string parameters go out as a multipart form.
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_ADD_REPLY, HttpRequest.HTTP_METHOD_POST);
		hr.addStringParm("activityId", activityId);
		hr.addStringParm("msg", msg);
		hr.addStringParm("author", author);
		hr.addStringParm("userId", userId);
		hr.addStringParm("userPswd", userPswd);
		
		Date rt = null;
		String result = hr.excuteForString();
		if(result == null)
		{
			return null;
		}
		
		try
		{
			// The reply is read as seconds and multiplied into milliseconds. For example, "120"
			// gives a Date of 120000 ms. Non-numeric text, including trailing whitespace, throws
			// NumberFormatException, which is caught, so null is returned.
			rt = new Date(Long.valueOf(result) * 1000);
		}
		catch(Exception e)
		{
			Log.v("error to trans " + result + " to date. in replyActivity");
		}
		
		return rt;
	}
	
	/**
	 * 设置参加或不参加
	 * @param activityId
	 * @param phone
	 * @param isJoined
	 * @param userId
	 * @param userPswd
	 * @return
	 */
	public Boolean setJoin(String activityId, String phone, Boolean isJoined, String userId, String userPswd)
	{
		Log.v("------->> setJoin");
		
		if (!Util.isConnected(mContext))
		{
			return false;
		}
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("activityId", activityId);
			json.put("phone", phone);
			json.put("isjoin", isJoined);
			json.put("userId", userId);
			json.put("userPswd", userPswd);
		} catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		
		
		HttpRequest hr = new HttpRequest(PROTOCOL_URL_SET_JOIN, HttpRequest.HTTP_METHOD_POST);
		// Sends the JSON text as the raw POST body instead of form fields.
		hr.setPostData(json.toString());
		
		
		// Reports true on any 200 reply, whatever the body says.
		String result = hr.excuteForString();
		if(result == null)
		{
			return false;
		}
		return true;
	}
}
