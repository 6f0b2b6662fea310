// Stand-in for the vendors' device identifier service (a device service, served by no registry
// here): it answers the OAID that the device holds in its secure settings, and null where none is.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static String getOAID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "oaid");
    }
}
