package com.zalnonor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnonor.constantclass.ConstantCodes;

/**
 * Shows the school site's login page. The page gets the device id, the push registration id and
 * the app id with the request; when the site hands back the token secret in an address, it is
 * stored and Home opens.
 */
public class LoginWebViewActivity extends BaseActivity {

	/** The app id that the logout also sends. */
	static final String APP_ID = "android_tasks";

	private WebView webView;
	private boolean isSignedIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new LoginClient());
		setContentView(webView);

		String url = getIntent().getStringExtra("SchoolCode") + "?ffauth_device_id=" + Uri.encode(ConstantCodes.DEVICE_ID)
				+ "&push_registration_id=" + Uri.encode(ConstantCodes.PUSH_REGISTRATION_ID) + "&app_id=" + APP_ID;
		webView.loadUrl(url);
	}

	/**
	 * Returns true when the address carries the token secret: it is stored where
	 * SchoolCodeActivity looks at the next start, the user is marked as logged in, and Home opens.
	 */
	private boolean onSecret(String url) {
		String secret = Uri.parse(url).getQueryParameter("ffauth_secret");
		if (secret == null || secret.length() == 0) {
			return false;
		}
		if (!isSignedIn) {
			isSignedIn = true;
			SharedPreferences MyPrefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor MyEditor = MyPrefs.edit();
			MyEditor.putString(getString(R.string.app_token_secret), secret);
			// 2 means logged out.
			MyEditor.putInt(getString(R.string.isUserLoggedOut), 1);
			MyEditor.commit();
			ConstantCodes.APPLICATION_TOKEN_SECRET = secret;

			startActivity(new Intent(LoginWebViewActivity.this, Home.class));
			finish();
		}
		return true;
	}

	class LoginClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return onSecret(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (onSecret(url)) {
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
	}
}
