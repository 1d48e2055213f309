// Stand-in for Google Mobile Ads (not served by any registry): the app calls none of its members.
package com.google.android.gms.ads.initialization;

/**
 * Declares no method, unlike the real interface's onInitializationComplete.
 */
public interface OnInitializationCompleteListener {
}
