/*
 * Holds the preference key, the intent-extra and request parameter keys, and the portal addresses
 * used across the app.
 */
package kr.go.galsatia.mobile;

class Constants {
    /**
     * BuildConfig.DEBUG is Boolean.parseBoolean(null), which is false, so Logger prints nothing.
     */
    static final boolean DEBUG_MODE				= BuildConfig.DEBUG;
	static final String KEY_LOC_AGREED			= "LocAgreed";
	
	//HTTP
	static final String PARAM_EQUIP = "code";
	static final String PARAM_VERSION = "ver";
	static final String PARAM_LATITUDE = "lat";
	static final String PARAM_LONGITUDE = "lng";
	static final String URL_PREFIX = "http://mobile.equipment-portal.example/";
	
	static final String URL_SUFFIX_QR = "qrcodeView.do";
	static final String[] CHROME_URLS = { "http://www.equipment-portal.example/user/provision",
			"http://www.equipment-portal.example/user/findUserId", "http://www.equipment-portal.example/user/findPassword" };
}
