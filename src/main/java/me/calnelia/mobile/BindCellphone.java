/*
 * Binds a phone number to the user in two steps. Step one checks the typed name and number,
 * registers an SMS receiver and asks the protocol for a verification code in an AsyncTask; on
 * success the verification layout replaces the bind form. The receiver looks in incoming SMS for
 * the code and fills it into the code field. Step two sends the four-character code together with
 * the saved number. It stores the returned userId and userPswd, with the name and number, in
 * Setting and finishes with RESULT_CODE_BIND_SUCCEED. If a number is already stored, the screen
 * shows it with a button that clears the binding.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.HashMap;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.util.Log;
import me.calnelia.mobile.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCellphone extends Activity
{
	private LinearLayout mLayoutBindCellphone;
	private LinearLayout mLayoutShowCellphone;
	private LinearLayout mLayoutVerification;
	private EditText mEditCellphoneNumber;
	private EditText mEditVerificationCode;
	private EditText mEditName;

	private Setting mSetting;
	
	/**
	 * These are set on the step-one click and read by the step-two task. They are assigned before
	 * validation, so they hold whatever was last typed, even input that was rejected.
	 */
	private String mPhoneNumber;
	private String mUserName;
	
	public static final int REQUEST_CODE_BIND_CELLPHONE = 1;
	/**
	 * Set only when verification succeeds. Cancelling the binding finishes without calling
	 * setResult, so the caller gets the default result.
	 */
	public static final int RESULT_CODE_BIND_SUCCEED = 1;
	
	/**
	 * This is true between regesterReceiver and unRegesterReceiver. onDestroy checks it so it only
	 * unregisters a receiver that may still be registered.
	 */
	private boolean mNeedUnregersterRecver = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
	    
    	setContentView(R.layout.cellphone_bind);
    	
    	mSetting = ((MyApp)getApplication()).getSetting();
    	
    	initBinds();
    }

	@Override
    public void onResume()
    {
	    super.onResume();
	    MobclickAgent.onResume(this);
    }
	@Override
    public void onPause()
    {
	    super.onPause();
	    MobclickAgent.onPause(this);
    }
	private void initBinds()
	{
    	mLayoutBindCellphone = (LinearLayout)findViewById(R.id.layout_bind_cellphone);
    	mLayoutVerification = (LinearLayout)findViewById(R.id.layout_verification);
    	mLayoutShowCellphone = (LinearLayout)findViewById(R.id.layout_show_cellphone);
    	
    	//已经绑定过了
    	if(!mSetting.getPhoneNumber().equals(""))
    	{
    		mLayoutBindCellphone.setVisibility(View.GONE);
    		mLayoutShowCellphone.setVisibility(View.VISIBLE);
    	}
    	
        mEditName = (EditText)findViewById(R.id.edit_name);
    	mEditCellphoneNumber = (EditText)findViewById(R.id.edit_cellphone_number);
    	
    	//bind account
    	findViewById(R.id.btn_bind_ok).setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			String name = mEditName.getText().toString();
    			String number = mEditCellphoneNumber.getText().toString();
    			mPhoneNumber = number;
    			mUserName = name;
    			
    			// The number is checked first, then the name. For example, a valid number with the
    			// name "A" gets the name toast, because its length 1 is below 2.
    			if(!Util.checkPhoneNumber(number))
    			{
    				Toast.makeText(BindCellphone.this, "请输入正确的手机号码" , Toast.LENGTH_SHORT).show();
    			}else if(name.length() < 2)
    			{
    				Toast.makeText(BindCellphone.this, "真实的姓名有助于跟好友的联系" , Toast.LENGTH_SHORT).show();
    			}else
    			{
    				// The inputs are disabled and the button is swapped for a progress bar so the
    				// request cannot be sent twice while it runs.
    				mEditName.setEnabled(false);
    	    	    mEditCellphoneNumber.setEnabled(false);
    				HashMap<String, String> parm = new HashMap<String, String>();
    				parm.put("name", name);
    				parm.put("phone", number);
    				
    				findViewById(R.id.btn_bind_ok).setVisibility(View.GONE);
    				findViewById(R.id.processbar).setVisibility(View.VISIBLE);
    				
    				// The receiver is registered before the request, so an SMS that arrives before
    				// the response is still caught.
    				regesterReceiver(); 
    				new AsyncTask<HashMap<String, String>, Void, Boolean>(){
    	    			@Override
    					protected Boolean doInBackground(HashMap<String, String>... params)
    					{
    	    				HashMap<String, String> parm = params[0];
    	    				String name = parm.get("name");
    	    				String phone = parm.get("phone");
    	    				
    	    				Log.v("begin request");
    	    				// This runs on a worker thread, so the network request does not block
    	    				// the UI. onPostExecute then updates views on the UI thread.
    	    				return ((MyApp)getApplicationContext()).getProtocol().requestPhoneVerify(name, phone);
    					}
    	    			
    	    			@Override
    					protected void onPostExecute(Boolean result)
    					{
    	    				Log.v("result:" + result);
    	    				if(result)
    	    				{
    	    					mLayoutBindCellphone.setVisibility(View.GONE);
    	    					mLayoutVerification.setVisibility(View.VISIBLE);
    	    				}else
    	    				{
    	    					// No SMS is expected after a failed request, so the receiver and
    	    					// its flag are reset here.
    	    					unRegesterReceiver();
    	    					Toast.makeText(BindCellphone.this, "获取验证码失败 -_-" , Toast.LENGTH_SHORT).show();
    	    					findViewById(R.id.btn_bind_ok).setVisibility(View.VISIBLE);
    	    					findViewById(R.id.processbar).setVisibility(View.GONE);
    	    				}
    	    				mEditName.setEnabled(true);
    	    	    		mEditCellphoneNumber.setEnabled(true);
    					}
    	    			
    	    		}.execute(parm);
    				
    			}
    		}
    	});

    	mEditVerificationCode = (EditText)findViewById(R.id.edit_verification_code);
        findViewById(R.id.btn_verification_ok).setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v)
			{
        		String code = mEditVerificationCode.getText().toString();
        		HashMap<String, String> parm = new HashMap<String, String>();
				parm.put("phone", mPhoneNumber);
				parm.put("code", code);
				// Only exactly 4 characters reach the server. For example, "123" or "12345" is
				// rejected locally with no request. The SMS receiver also extracts 4 characters.
				if(code.length() != 4)
				{
					Toast.makeText(BindCellphone.this, "验证码错误，请重新输入" , Toast.LENGTH_SHORT).show();
				}else
				{
					mEditVerificationCode.setEnabled(false);
					findViewById(R.id.btn_verification_ok).setVisibility(View.GONE);
    				findViewById(R.id.processbar2).setVisibility(View.VISIBLE);
					new AsyncTask<HashMap<String, String>, Void, Boolean>(){
		    			@Override
						protected Boolean doInBackground(HashMap<String, String>... params)
						{
		    				HashMap<String, String> parm = params[0];
		    				String code = parm.get("code");
		    				String phone = parm.get("phone");
		    				
		    				JSONObject result = ((MyApp)getApplicationContext()).getProtocol().PhoneVerify(code, phone);
		    				// A null response or a missing userId or userPswd returns false.
		    				// Setting is written only after both fields have been read, so a
		    				// partial response changes nothing.
		    				if(result == null) return false;
		    				
		    				try
		    				{
		    					String userId = result.getString("userId");
		    					String userPswd = result.getString("userPswd");
		    					
		    					mSetting.setUserId(userId);
		    	    			mSetting.setUserPwd(userPswd);
		    	    			mSetting.setUserName(mUserName);
		    	    			mSetting.setPhoneNumber(mPhoneNumber);
		    	    			
		    				}catch (JSONException e)
		    				{
		    					e.printStackTrace();
		    					return false;
		    				}
		    				return true;
						}
		    			
		    			@Override
						protected void onPostExecute(Boolean result)
						{
		    				// The controls are restored before branching, so a wrong code can be
		    				// typed again and resent.
		    				mEditVerificationCode.setEnabled(true);
		    				findViewById(R.id.btn_verification_ok).setVisibility(View.VISIBLE);
		    				findViewById(R.id.processbar2).setVisibility(View.GONE);
		    				if(!result)
		    	    		{
		    	    			Toast.makeText(BindCellphone.this, "验证码错误,请重新输入" , Toast.LENGTH_SHORT).show();
		    	    		}else
		    	    		{
		    	    			setResult(RESULT_CODE_BIND_SUCCEED);
			        			finish();
		    	    		}
						}
		    			
		    		}.execute(parm);
				}
        		
				
			}
        });

        
        TextView text_cellphone_number = ((TextView)findViewById(R.id.text_cellphone_number));
        // Shows the stored number, which is empty when nothing is bound.
        text_cellphone_number.setText(mSetting.getPhoneNumber());
        
        findViewById(R.id.btn_cancel_bind).setOnClickListener(new View.OnClickListener()
    	{
        	@Override
			public void onClick(View v)
			{
        		//退出登陆
        		mSetting.setPhoneNumber("");
        		mSetting.setUserName("");
        		mSetting.setUserId("");
        		
        		finish();
			}
    	});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That exception is ignored here, and the flag keeps the call from being made
		// when nothing was registered.
		if(mNeedUnregersterRecver)
		{
			try{
				unRegesterReceiver();
			}catch(IllegalArgumentException e)
			{
				
			}
		}
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back does not return to the previous activity. It goes to the home screen and ends the
        // process, as BaseActivity.exitApp does. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	Intent start_main = new Intent(Intent.ACTION_MAIN);
    		start_main.addCategory(Intent.CATEGORY_HOME);
    		start_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(start_main);
    		System.exit(0);
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The SMS_RECEIVED broadcast carries raw PDUs in the "pdus" extra, and each one is parsed into
     * an SmsMessage.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	Log.v("recv msg");
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                Object pduSArray[] = (Object[]) bundle.get("pdus");
                SmsMessage smsMessage[] = new SmsMessage[pduSArray.length];
                for(int i = 0; i < pduSArray.length; i++)
                {
                    smsMessage[i] = SmsMessage.createFromPdu((byte[])pduSArray[i]);
                   
                    // A message counts only if its body contains both marker strings.
                    if(smsMessage[i].getMessageBody().contains("友聚") && smsMessage[i].getMessageBody().contains("验证码是 "))
                    {
                    	String msg = smsMessage[i].getMessageBody();
                    	
                    	int pos = msg.indexOf("验证码是 ");
                    	// The marker "验证码是 " is five characters long, so the code is the four
                    	// characters after it. For example, with the marker at index 10, the code
                    	// is substring(15, 19).
                    	String code = msg.substring(pos + 5, pos + 9);
                    	
                    	Toast.makeText(BindCellphone.this, "系统已读取到验证码: " + code, Toast.LENGTH_LONG).show();
                    	((TextView)findViewById(R.id.edit_verification_code)).setText(code);
                    	// After the code is filled in, the receiver stops listening and the flag
                    	// is cleared.
                    	unRegesterReceiver();
                    }
                }
            }
        }
    };
    
    private void regesterReceiver()
    {
    	mNeedUnregersterRecver = true;
    	IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // 1000 puts this receiver ahead of lower-priority receivers for the ordered SMS broadcast.
        // It only listens while registered.
        filter.setPriority(1000);         
        registerReceiver(mReceiver, filter);
    }
    
    private void unRegesterReceiver()
    {
    	mNeedUnregersterRecver = false;
    	unregisterReceiver(mReceiver);
    }
}
