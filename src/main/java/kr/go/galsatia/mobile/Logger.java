/*
 * Writes debug messages to the error log only when DEBUG_MODE is set.
 */
package kr.go.galsatia.mobile;

import android.util.Log;

class Logger {
	static final void dmesg(String msg) {
		if(Constants.DEBUG_MODE)
			Log.e("[PortalMobile]::::::", msg);
	}
}
