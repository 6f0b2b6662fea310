package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Reads the signatures of an installed package; the int names the kind of reader.
 */
public abstract class SignatureReader {
    public final int kind;

    public SignatureReader(int kind) {
        this.kind = kind;
    }

    public abstract Signature[] readSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException;
}
