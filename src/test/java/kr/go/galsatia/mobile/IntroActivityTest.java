/*
 * Robolectric tests drive IntroActivity through launcher and NFC tag intents, answer its dialogs,
 * feed fixes through the shadow LocationManager, and then advance the main looper past the
 * 4-second splash to read the intent it starts. The location leave lives in the default shared
 * preferences, which storeLeave fills before launch to skip the leave dialog. The static helpers
 * are reused by MainActivityTest, so a tag, a fix and the splash hand-off run the same way in
 * both.
 */
package kr.go.galsatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	private Context mCtx;
	private ShadowLocationManager mLocation;

	@Before
	public void setUp() {
		mCtx = RuntimeEnvironment.getApplication();
		// The shadow lets tests switch providers on and off and count the listeners the splash
		// registered.
		mLocation = shadowOf((LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Starts the splash with the intent Android delivers: the launcher's or a tag's. */
	static ActivityController<IntroActivity> launch(Intent intent) {
		// setup() runs the activity through create, start and resume, so any dialog or location
		// request made there already exists on return.
		return Robolectric.buildActivity(IntroActivity.class, intent).setup();
	}

	static void storeLeave() {
		// commit() writes at once, so a launch right after sees the leave and shows no dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Constants.KEY_LOC_AGREED, true).commit();
	}

	/** Delivers a GPS fix to whoever listens. */
	static void simulateFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The shadow hands the fix to every registered listener, and idling runs whatever work
		// their callbacks posted.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int button) {
		// Idling after the click lets the button handler's posted work run before the test checks
		// its effects.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int listeners() {
		// Each launch that requests updates adds one listener per provider, so one running splash
		// counts 2.
		return mLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size()
				+ mLocation.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size();
	}

	private static String version(IntroActivity activity) {
		return ((TextView) activity.findViewById(R.id.INTRO_TV_VERSION)).getText().toString();
	}

	/** The intent the splash starts once its 4 seconds are up. */
	static Intent afterSplash(IntroActivity activity) {
		// Moves the fake clock ahead 4 seconds so the delayed start fires; null comes back when
		// nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstLaunchAsksLeaveForLocation() {
		IntroActivity agreed = launch(new Intent(Intent.ACTION_MAIN)).get();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(Constants.KEY_LOC_AGREED, false));
		assertEquals(1, mLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, mLocation.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// The version label is filled in even while the leave dialog is still open.
		assertEquals("v1.2.0", version(agreed));

		// A later launch remembers the leave and asks nothing.
		ShadowAlertDialog.reset();
		launch(new Intent(Intent.ACTION_MAIN));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Both launches now listen to both providers.
		assertEquals(4, listeners());
	}

	@Test
	public void refusedLeaveRequestsNoUpdatesButGoesOn() {
		IntroActivity refused = launch(new Intent(Intent.ACTION_MAIN)).get();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(Constants.KEY_LOC_AGREED, false));
		// Refusing registers nothing, yet the splash still runs and shows its version.
		assertEquals(0, listeners());
		assertEquals("v1.2.0", version(refused));
	}

	@Test
	public void splashPlaysOnceThenOpensMainWithoutCoordinates() {
		storeLeave();
		ActivityController<IntroActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
		IntroActivity activity = controller.get();
		assertEquals("v1.2.0", version(activity));
		AnimationDrawable intro = (AnimationDrawable) activity.findViewById(R.id.INTRO_IV_LOGO).getBackground();
		assertTrue(intro.isOneShot());
		assertTrue(intro.isRunning());

		// At 3.9 s nothing has started; afterSplash then idles 4 s more, past the deadline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		Intent main = afterSplash(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Without a fix, no coordinate extras are sent at all, not even empty ones.
		assertFalse(main.hasExtra(Constants.PARAM_LATITUDE) || main.hasExtra(Constants.PARAM_LONGITUDE));
		assertTrue(activity.isFinishing());

		// No fix came: destroying the splash removes the pending updates.
		controller.pause().stop().destroy();
		// With no fix ever delivered, only destroying the splash unregisters both providers.
		assertEquals(0, listeners());
	}

	@Test
	public void backDuringSplashOpensNothing() {
		storeLeave();
		ActivityController<IntroActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
		// Finishing before the 4 seconds run out must cancel the pending start, so afterSplash
		// finds nothing.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertNull(afterSplash(controller.get()));
	}

	@Test
	public void locationServicesOffAsksToOpenSettings() {
		storeLeave();
		mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Only GPS is off here, so the settings dialog must not appear.
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		launch(new Intent(Intent.ACTION_MAIN));
		// One provider still on is enough.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With both providers off, the launch asks, and the positive button opens the location
		// source settings.
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		IntroActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void firstFixReachesMainAndStopsUpdates() {
		storeLeave();
		IntroActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		simulateFix(37.5665, 126.978);
		// The first fix alone removes the listeners for both providers.
		assertEquals(0, listeners());

		Intent main = afterSplash(activity);
		// The coordinates travel as strings, in Double's plain decimal form.
		assertEquals("37.5665", main.getStringExtra(Constants.PARAM_LATITUDE));
		assertEquals("126.978", main.getStringExtra(Constants.PARAM_LONGITUDE));
	}

	/** A tag launch as Android delivers it, with one record. */
	static Intent tag(NdefRecord record) {
		// The same shape Android uses for ACTION_NDEF_DISCOVERED: an array of NdefMessage under
		// EXTRA_NDEF_MESSAGES.
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) });
	}

	@Test
	public void uriTagHandsEquipmentCodeToMain() {
		storeLeave();
		// Only the equipUrl query parameter is read; x=1 is ignored.
		IntroActivity uri = launch(tag(NdefRecord.createUri("https://www.equipment-portal.example/tag?equipUrl=EQ-7&x=1"))).get();
		assertEquals("EQ-7", afterSplash(uri).getStringExtra(Constants.PARAM_EQUIP));

		IntroActivity text = launch(tag(NdefRecord.createTextRecord("en", "equipUrl=EQ-7"))).get();
		// The same text in a text record gives no code, since only URI records are parsed.
		assertFalse(afterSplash(text).hasExtra(Constants.PARAM_EQUIP));
	}
}
