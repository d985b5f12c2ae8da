/*
 * Shows a web page from a given address in a dialog with no title bar and a close button. The
 * address is stored at construction and loaded only once onCreate has set up the layout.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButton;

import com.dalralor.mhsj.lib.R;

public class AnnouncementDialog extends Dialog
{
	private String mUrl;
	
	public AnnouncementDialog(Activity a, String url)
	{
		super(a, R.style.announcementDialogStyle);
		mUrl = url;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announcement_webview);
		
		WebView webview = (WebView)findViewById(R.id.announcement_web);
		webview.loadUrl(mUrl);
		webview.setWebViewClient(new WebViewClient() 
		{        
			@Override        
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {            
				// Every followed link is loaded into this same WebView and true is returned, so
				// navigation stays inside the dialog and is not handed to another app.
				view.loadUrl(url);
	            return true;
	        }
		});
		
		ZoomButton closeBtn = (ZoomButton)findViewById(R.id.announcement_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
