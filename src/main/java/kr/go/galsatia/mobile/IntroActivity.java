/*
 * Shows a splash screen that reads an equipment code from a launching NFC tag and, with the user's
 * stored consent, one location fix, then hands both to MainActivity after a fixed delay. onCreate
 * reads the tag and the version, then either starts location updates at once or asks for consent
 * first. initUI runs only after that step and starts the four-second countdown. The listener keeps
 * the first fix in mLocation, and the delayed handler reads it when it builds the intent, so a fix
 * that comes in too late is left out.
 */
package kr.go.galsatia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

public class IntroActivity extends Activity {
	private Context mCtx;
	private LocationManager mLocationManager;
	private String mEquip;
	/**
	 * Shown only when the package's own version name cannot be looked up, since initVariables
	 * overwrites it otherwise.
	 */
	private String mVersion = "1.2.0";
	/**
	 * Set by the location listener on the first non-null fix and read when the countdown fires; it
	 * stays null if no fix came or consent was refused.
	 */
	private Location mLocation;
	/**
	 * Assigned in initUI and null until then, which is why onDestroy checks it: the activity can
	 * close while the consent dialog is still open.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.intro);
		// Must run first, because requestLocService uses mCtx and mLocationManager.
		initVariables();
		requestLocService();
		// Runs right after the consent step, so both dialogs can be showing at once when consent
		// is not yet stored.
		locServiceCheck();
	}

	private void initVariables() {
		mCtx = getApplicationContext();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mEquip = getEquipFromNFC();
		try {
			// Replaces the default with the installed version name, shown as for example "v1.2.0";
			// if the lookup fails, the catch keeps the default.
			mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}
	}

	private void initUI() {
		((TextView) findViewById(R.id.INTRO_TV_VERSION)).setText("v"+mVersion);
		
		ImageView iv_splash_ani = (ImageView)findViewById(R.id.INTRO_IV_LOGO);
		iv_splash_ani.setBackgroundResource(R.anim.intro);
		AnimationDrawable frameAnimation = (AnimationDrawable) iv_splash_ani.getBackground();
		// The frame animation plays once and stops on its last frame instead of looping.
		frameAnimation.setOneShot(true);
		frameAnimation.start();
		
		//Handler
		(mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Fires once, 4000 ms after initUI. A fix at 37.5, 127.0 is sent as the strings
				// "37.5" and "127.0" under "lat" and "lng", and each extra is left out when its
				// value is null.
				Intent intent = new Intent(mCtx, MainActivity.class);
				if(mLocation != null){
					intent.putExtra(Constants.PARAM_LATITUDE, String.valueOf(mLocation.getLatitude()));
					intent.putExtra(Constants.PARAM_LONGITUDE, String.valueOf(mLocation.getLongitude()));
				}
				if (mEquip != null) {
					intent.putExtra(Constants.PARAM_EQUIP, mEquip);
				}
				startActivity(intent);
				// Finishing removes the splash from the back stack, so pressing back in
				// MainActivity does not return here.
				finish();
			};
		}).sendEmptyMessageDelayed(0, 4000);
	}

	/**
	 * Looks only at NDEF messages carried by the launching intent, in their given order; the first
	 * record of URI type decides the result.
	 */
	private String getEquipFromNFC() {
		Intent intent = getIntent();
		String action = intent.getAction();

		if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null && rawMsgs.length > 0) {
				Logger.dmesg("NFC READ");
				for (int i = 0; i < rawMsgs.length; i++) {
					NdefMessage message = (NdefMessage) rawMsgs[i];
					NdefRecord[] recs = message.getRecords();
					for (NdefRecord rec : recs) {
						byte[] payload = rec.getPayload();
						// Type Check
						if (Arrays.equals(rec.getType(), NdefRecord.RTD_URI)) {
							String data = Utils.byteDecoding(payload);
							Uri uri = Uri.parse(data);
							Logger.dmesg("NFC READ : " + data);
							Logger.dmesg("TAG Param(equipUrl) : "+uri.getQueryParameter("equipUrl"));
							return uri.getQueryParameter("equipUrl");
						}
					}
				}
			}
		}
		// Reached for non-NFC actions, for an empty message list, or when no record has URI type.
		return null;
	}

	private void playGif() {
		ImageView iv = (ImageView) findViewById(R.id.INTRO_IV_LOGO);
		Glide.with(getApplicationContext()).load(R.drawable.intro).into(iv);
	}

	@Override
	protected void onDestroy() {
		// Stops updates still pending when no fix came in time, and a countdown that has not fired.
		mLocationManager.removeUpdates(mLocationListener);
		if (mHandler != null) {
			mHandler.removeMessages(0);
		}
		super.onDestroy();
	}

	private void locServiceCheck() {
		// Prompts only when both the GPS and network providers are off; answering No changes
		// nothing else.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			new AlertDialog.Builder(new ContextThemeWrapper(IntroActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar))
			.setMessage(R.string.MSG_LOC_SERVICE_ON)
			.setPositiveButton(R.string.LABEL_YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opening settings does not pause the countdown that initUI started.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.LABEL_NO, null)
			.create().show();
		}
	}

	private void requestLocService(){
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// With consent already stored, updates start at once on both providers with no minimum
		// time or distance, and the countdown starts without a dialog.
		if(pref.getBoolean(Constants.KEY_LOC_AGREED, false)){
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			initUI();
		}else{
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar))
			.setPositiveButton(R.string.LABEL_YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes synchronously, so the dismiss listener that runs next reads
					// true.
					pref.edit().putBoolean(Constants.KEY_LOC_AGREED, true).commit();
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.LABEL_NO, null)
			.setMessage(R.string.MSG_LOC_SERVICE_AGREED).create();
			// A dismiss comes from Yes, No or a cancel, so initUI runs once the dialog closes in
			// every case, with or without location updates.
			dialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(pref.getBoolean(Constants.KEY_LOC_AGREED, false)){
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
					}
					initUI();
				}
			});
			dialog.show();
		}
	}

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// The same listener is registered on both providers, so whichever reports first wins,
			// and removing it stops updates from both.
			if(location != null){
				Logger.dmesg("Location : " + location.getLatitude() + "," + location.getLongitude());
				mLocation = location;
				mLocationManager.removeUpdates(this);
			}
		}
	};

}
