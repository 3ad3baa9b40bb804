/*
 * Builds the portal address from the fixed prefix plus whichever of the equipment code, latitude
 * and longitude extras the launching intent carries, then loads it into the layout's WebView.
 */
package kr.go.galsatia.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the portal's mobile site with the equipment code and coordinates that IntroActivity hands
 * on.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Each parameter is sent only when the splash knew it.
		Uri.Builder url = Uri.parse(Constants.URL_PREFIX).buildUpon();
		// The extra keys double as query parameter names, in this fixed order, so an intent with
		// all three yields "?code=…&lat=…&lng=…" after the prefix.
		for (String key : new String[] { Constants.PARAM_EQUIP, Constants.PARAM_LATITUDE, Constants.PARAM_LONGITUDE }) {
			String value = getIntent().getStringExtra(key);
			if (value != null)
				url.appendQueryParameter(key, value);
		}

		// Found only after setContentView has inflated the layout holding it.
		WebView webView = (WebView) findViewById(R.id.MAIN_WEBVIEW);
		// Pages and their links stay in the WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url.build().toString());
	}
}
