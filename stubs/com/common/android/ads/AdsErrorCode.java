// Stand-in for the ads library's AdsErrorCode (the library is not served).
package com.common.android.ads;

public enum AdsErrorCode {
    NO_FILL
}
