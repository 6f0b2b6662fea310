package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignaturesFetcherTest {
    @Test
    public void readsAnInstalledPackagesSignatures() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.signed";
        Signature[] signatures = {new Signature("0102abcd")};
        info.signatures = signatures;
        shadowOf(pm).installPackage(info);
        SignatureReader reader = new SignaturesFetcher(0);
        assertArrayEquals(signatures, reader.readSignatures(pm, "com.example.signed"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> reader.readSignatures(pm, "com.example.missing"));
    }
}
