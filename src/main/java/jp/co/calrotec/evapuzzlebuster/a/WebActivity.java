/*
 * Full-screen WebView screen that loads the URL passed in the "url" extra and closes itself on a
 * close link, a load error or Back. Each close path calls
 * ShowWebActivity.setIsShowWebActivity(false) before finishing, so the shared open flag is
 * cleared.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The "url" extra is the one put by ShowWebActivity.showWebActivity.
        String urlStr = extras.getString("url");

Log.e("WebActivityWebActivityWebActivity",urlStr);
        
        WebView webView = new WebView(this);
        // Clearing the cache, including disk files, makes the page load fresh each time the screen
        // opens.
        webView.clearCache(true);
        webView.loadUrl(urlStr);
        WebViewClient webViewClient = new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            	// Returning true stops the WebView from loading the URL itself; any other link
            	// loads inside the view.
            	boolean isOverride=false;
            	if(urlStr.indexOf("webto://CloseWindow")>=0){
            		// 特定のURLにアクセスされたらウィンドウを閉じるための専用URL
            		isOverride=true;
            		ShowWebActivity.setIsShowWebActivity(false);
            		finish();
Log.e("WebActivityWebActivityWebActivity","finish");

            	}else if(urlStr.indexOf("market:")>=0){
            		// market: links go to a store app through ACTION_VIEW instead of loading in
            		// the view.
            		isOverride=true;
            		Uri uri = Uri.parse(urlStr);
                	Intent i = new Intent(Intent.ACTION_VIEW, uri);
                	try {
                		startActivity(i);
                	} catch (ActivityNotFoundException e) {
                		// 対応するストアアプリが無い端末ではページを開いたままにする
                	}
            	}
                return isOverride;
            }
            
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error closes the screen instead of leaving an error page shown.
                super.onReceivedError(view, errorCode, description, failingUrl);
        		ShowWebActivity.setIsShowWebActivity(false);
        		
Log.e("WebActivityWebActivityWebActivity","finish");
        		finish();
            }        
            
        };
        webView.setWebViewClient(webViewClient);
        
        setContentView(webView);
    }

    @Override
    public void onBackPressed() {
        // Back also clears the open flag before the default handling finishes the screen.
        ShowWebActivity.setIsShowWebActivity(false);
        super.onBackPressed();
    }

}
