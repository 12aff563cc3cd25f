package com.cisco.anyconnect.vpn.android.ui;

import android.content.res.Resources;

import com.cisco.anyconnect.vpn.android.R;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

/*
 * Helper class providing common utils functions for certificate manipulation
 */
public class CertUtils {

    private static final String ENTITY_NAME = "CertUtils";
    /**
     * Sentinel colour value.
     */
    public static int INVALID_COLOR = -1;
   
    /*
     * Class encapsulating cert icon attributes
     */
    public static class CertValidity {
        public final boolean isNotYetValid;
        public final boolean isExpired;
        public final int notBeforeColor;
        public final int notAfterColor;
        public CertValidity(boolean isNotYetValid, boolean isExpired, int notBeforeColor, int notAfterColor) {
            this.isNotYetValid = isNotYetValid;
            this.isExpired = isExpired;
            this.notBeforeColor = notBeforeColor;
            this.notAfterColor = notAfterColor;
        }
    }

    /*
     * If the cert is currently "not yet valid" or "expired", the
     * cert_invalid color is returned for the matching date and the
     * isNotYetValid or isExpired flag is set. If the cert expires
     * within 1 week and has not expired yet, the
     * cert_nearing_invalidity color is used for it. Otherwise
     * validCertColor is returned for both dates.
     */
    public static CertValidity getCertValidity(Resources resources, X509Certificate cert, int validCertColor) {
        int beforeColor = validCertColor, afterColor = validCertColor;
        boolean isNotYetValid = false, isExpired = false;

        // First check against the current time sets the "invalid" colour and flags for whichever
        // date is violated now.
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException cee) {
            afterColor = resources.getColor(R.color.cert_invalid);
            isExpired = true;
        } catch (CertificateNotYetValidException cen) {
            beforeColor = resources.getColor(R.color.cert_invalid);
            isNotYetValid = true;
        }
        try {
            Calendar cal = Calendar.getInstance();
            // Second check runs one week ahead. For example, a cert whose notAfter is 3 days away
            // passes the first check and fails this one.
            cal.add(Calendar.DATE, 7); // here we just added 7 days
            cert.checkValidity(cal.getTime());
        } catch (CertificateExpiredException cee) {
            // A cert that already failed the first check keeps the invalid colour.
            if (!isExpired) {
                afterColor = resources.getColor(R.color.cert_nearing_invalidity);
            }
        } catch (CertificateNotYetValidException cen) {
            // should never reach here once covered above
            // with checkValidity()
            beforeColor = resources.getColor(R.color.cert_invalid);
            isNotYetValid = true;
        }
        CertValidity certValidity = new CertValidity(isNotYetValid, isExpired, beforeColor, afterColor);

        return certValidity;
    }
}
