/*
 * Tracks in static state whether the in-app web page screen is open, and starts that screen with a
 * URL. showWebActivity marks it open at once and launches WebActivity on the UI thread.
 * WebActivity reports closing through setIsShowWebActivity(false), which clears the flag only half
 * a second later. closeWebActivity detaches a held layout from its parent when there is one.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ShowWebActivity {
	static RelativeLayout _parentLayout;
	static boolean _isOpen=false;
	static private final Runnable delayUnsetIsShowWebView= new Runnable(){
  		public void run(){
  			_isOpen = false;
  		}
  	};
  	public static void setIsShowWebActivity(boolean isOpen){
  		if(isOpen==false){
  			// new Handler() binds to the calling thread's looper, so this must be called on a
  			// thread that has one, such as the UI thread; the flag stays set for 500 ms after
  			// close.
  			new Handler().postDelayed(delayUnsetIsShowWebView, 500);
  		}else{
  			_isOpen=isOpen;
  		}
  	}
	public static boolean isShowWebActivity(){
		return _isOpen;
	}
	public static void showWebActivity(final Activity activity,final String urlStr){
		_isOpen=true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent i = new Intent(activity.getApplicationContext(), WebActivity.class); 
			    i.putExtra("url", urlStr);
			    activity.startActivity(i);
			}
		});	
	}
	
	public static void closeWebActivity(Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(_parentLayout!=null){
					ViewGroup parentView = (ViewGroup)_parentLayout.getParent();
					if(parentView!=null){
						parentView.removeView(_parentLayout);
						_parentLayout=null;
					}
				}
			}
		});
	}
}
