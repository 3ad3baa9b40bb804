/*
 * Checks the address MainActivity loads, both after a real IntroActivity hand-off with a tag and a
 * fix and from a bare intent, by reading the shadow WebView's last loaded URL.
 */
package kr.go.galsatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefRecord;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static String loadedUrl(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return shadowOf((WebView) main.findViewById(R.id.MAIN_WEBVIEW)).getLastLoadedUrl();
	}

	@Test
	public void loadsPortalWithWhatTheSplashHandsOn() {
		IntroActivityTest.storeLeave();
		IntroActivity intro = IntroActivityTest.launch(IntroActivityTest.tag(NdefRecord.createUri("https://www.equipment-portal.example/tag?equipUrl=EQ-7"))).get();
		IntroActivityTest.simulateFix(37.5, 127.25);

		// 37.5 and 127.25 print exactly as doubles, and the parameter order follows MainActivity's
		// fixed key loop.
		assertEquals(Constants.URL_PREFIX + "?code=EQ-7&lat=37.5&lng=127.25", loadedUrl(IntroActivityTest.afterSplash(intro)));
	}

	@Test
	public void loadsPortalAloneWithoutExtras() {
		// With no extras the prefix comes back unchanged, with no trailing "?".
		assertEquals(Constants.URL_PREFIX, loadedUrl(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
	}
}
