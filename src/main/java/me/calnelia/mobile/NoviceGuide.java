/*
 * Shows guide pages in a ViewFlipper that the user swipes through. Moving past the last page, by a
 * left fling or a tap there, marks the guide finished in settings and opens the phone-binding
 * screen. Touches are passed to a GestureDetector, and onFling sets a flag during that same
 * dispatch so onTouchEvent can tell a swipe from a plain lift. The binding screen's result code is
 * handed back to this screen's caller before it closes.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class NoviceGuide extends Activity implements OnGestureListener {

	private GestureDetector mGestureDetector;
	private ViewFlipper mViewFlipper;
	private boolean mIsFling;
	private boolean mIsFinish = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novice_guide);
		mGestureDetector = new GestureDetector(this);
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.guide_viewflipper);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset before dispatch, because onFling can set it within this same call; an ACTION_UP
        // with no fling while on the last page finishes the guide.
        mIsFling = false;
        boolean bRes = mGestureDetector.onTouchEvent(event);
        if(!mIsFling && event.getAction() == MotionEvent.ACTION_UP) {
        	int index = mViewFlipper.getDisplayedChild();
        	int count = mViewFlipper.getChildCount();
        	if(index == count -1) {
        		GuideFinish();
        	}
        }
        return bRes;
    }


	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mIsFling = true;
		
		int index = mViewFlipper.getDisplayedChild();
    	int count = mViewFlipper.getChildCount();
		// A positive velocity is a rightward swipe and goes back, except on the first page. Zero
		// or negative moves forward, and on the last page it finishes instead.
		if (velocityX > 0) {
			mViewFlipper.setInAnimation(this.getApplicationContext(), R.anim.flipper_right_in);
			mViewFlipper.setOutAnimation(this.getApplicationContext(), R.anim.flipper_right_out);
			
			if (index != 0)
			{
				mViewFlipper.showPrevious();
			}
		} else {
			mViewFlipper.setInAnimation(this.getApplicationContext(), R.anim.flipper_left_in);
			mViewFlipper.setOutAnimation(this.getApplicationContext(), R.anim.flipper_left_out);

			if(index < count -1) {
				mViewFlipper.showNext();
			} else {
				//结束用户引导
				//直接跳转到绑定手机界面
				GuideFinish();
			}
			
		}
		
		// Returning true marks the fling as consumed.
		return true;
	}


	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	
	private void GuideFinish() {
		// Keeps a tap and a fling, or repeated gestures, from launching the binding screen more
		// than once.
		if(!mIsFinish) {
			mIsFinish = true;
			((MyApp)this.getApplication()).getSetting().setFinishGuide();
	    	Intent intent = new Intent(this, BindCellphone.class);
	    	startActivityForResult(intent, BindCellphone.REQUEST_CODE_BIND_CELLPHONE);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==BindCellphone.REQUEST_CODE_BIND_CELLPHONE) {
			// Only the result code is forwarded; the returned intent is not.
			this.setResult(resultCode);
			this.finish();
		}
	}
}
