/*
 * Base screen class that binds the stored user name into each layout and supplies a shared options
 * menu. Subclasses call LoadLayout, which sets the content view and fills the text_username view
 * from the application's Setting; onResume fills it again. Picking a menu item logs a
 * MobclickAgent event and then calls a protected hook. Subclasses can override these hooks, and
 * the exit hook asks for confirmation before stopping NoteService and ending the process.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.service.NoteService;

public class BaseActivity extends Activity
{
	/**
	 * Item ids for the options menu, counting up from Menu.FIRST. onOptionsItemSelected switches
	 * on them, so they must stay distinct.
	 */
	private final static int MENU_REFRESH = Menu.FIRST;
    private final static int MENU_SETTING = Menu.FIRST+1;
    private final static int MENU_FEEDBACK = Menu.FIRST + 2;
    private final static int MENU_EXIT = Menu.FIRST + 3;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	/**
	 * Use this instead of setContentView so the user name is filled in as soon as the layout is
	 * inflated. Otherwise the name stays empty until the next onResume.
	 */
	protected void LoadLayout(int layout_id)
	{
		setContentView(layout_id);
		
		//设置用户名
		initBind();
	}

	/**
	 * A layout without text_username is skipped by the null check, so this is harmless for any
	 * layout and before any layout is set.
	 */
	private void initBind()
	{
		Setting setting = ((MyApp)getApplication()).getSetting();
		
		TextView user_name = ((TextView)findViewById(R.id.text_username));
		if(user_name != null) user_name.setText(setting.getUserName());
		
	}
	
	public void onResume()
	{
		super.onResume();
		// Binding again on each resume shows a name that was changed while another activity was in
		// front.
		initBind();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	    menu.add(0, MENU_REFRESH, 0, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, MENU_SETTING, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_FEEDBACK, 0, "反馈").setIcon(android.R.drawable.ic_menu_report_image);
        menu.add(0, MENU_EXIT, 0, "退出").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Items handled here report true, and unknown ids fall through to the framework.
		boolean result = true;
        switch (item.getItemId())
        {
        case MENU_REFRESH:
        	MobclickAgent.onEvent(this, "按钮_menu刷新");
            onMenuRefresh();
            break;

        case MENU_SETTING:
        	MobclickAgent.onEvent(this, "按钮_menu设置");
            onMenuSetting();
            break;
            
        case MENU_FEEDBACK:
        	MobclickAgent.onEvent(this, "按钮_menu反馈");
            onMenuFeedback();
            break;
            
        case MENU_EXIT:
        	MobclickAgent.onEvent(this, "按钮_menu退出");
        	onMenuExit();
        	break;
        	
        default:
        	result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }

	/**
	 * Does nothing in this class; a subclass overrides it to act on Refresh.
	 */
	protected void onMenuRefresh()
	{
	}
	
	protected void onMenuSetting()
	{
		Intent intent = new Intent(this, SettingManage.class);
		startActivity(intent);
	}
	protected void onMenuFeedback()
	{
		UMFeedbackService.openUmengFeedbackSDK(this);
	}
	protected void onMenuExit()
	{
		try
		{	
			new AlertDialog.Builder(this)
		       .setTitle("退出友聚")
		       .setMessage("退出后，您将收不到新的消息。确定要退出？")
		       .setPositiveButton("确定", new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int which)
		           {
		        	   // The service is stopped before exitApp, because System.exit ends the
		        	   // process and nothing after it runs.
		        	   stopService();
		        	   exitApp();
		           }

		       })
		      .setNegativeButton("取消", new DialogInterface.OnClickListener()
		      {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                //取消
		            }
		        }).show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This overloads Activity.stopService(Intent). The call below has an Intent argument, so it
	 * goes to the framework method and does not recurse.
	 */
	protected void stopService()
	{
		Intent intent = new Intent(this, NoteService.class);
		this.stopService(intent);
	}
	
	protected void exitApp()
	{
		// The home screen is brought forward first so the user lands on the launcher.
		// System.exit(0) then ends the whole process, including every open activity.
		Intent start_main = new Intent(Intent.ACTION_MAIN);
		start_main.addCategory(Intent.CATEGORY_HOME);
		start_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(start_main);
		System.exit(0);
	}
	
}
