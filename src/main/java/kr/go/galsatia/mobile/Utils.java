/*
 * Turns a raw NFC URI record payload into a full URI string by wrapping it in a well-known URI
 * NdefRecord.
 */
package kr.go.galsatia.mobile;

import android.nfc.NdefRecord;

class Utils {
	/**
	 * Decodes the payload of an NFC Forum URI record into the whole URI: its first byte stands for
	 * a prefix such as "https://www.", which NdefRecord expands.
	 */
	static String byteDecoding(byte[] payload) {
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, payload).toUri().toString();
	}
}
