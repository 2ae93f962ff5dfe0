// Stand-in for the User Messaging Platform SDK (not served here): only the members this library calls.
package com.google.android.ump;

public class ConsentForm {
    private ConsentForm() {
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
