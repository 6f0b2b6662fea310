/*
 * Reads a package's signatures from the package info that the package manager returns for flag 64.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class SignaturesFetcher extends SignatureReader {
    public SignaturesFetcher(int i) {
        super(i);
    }

    @Override
    public final Signature[] readSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }
}
