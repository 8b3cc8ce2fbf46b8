// Stand-in for the hardware keystore's registration: Android registers its "AndroidKeyStore" provider at
// start-up. Here this shadow installs the in-memory AndroidKeyStoreStandIn when the app describes its first
// keystore key, then runs the real builder, so the app's keystore code runs unchanged.
package io.github.galtetor.walmobile.stubs;

import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(KeyGenParameterSpec.Builder.class)
public class ShadowKeyGenParameterSpecBuilder {
    @RealObject
    private KeyGenParameterSpec.Builder real;

    @Implementation
    protected void __constructor__(String alias, int purposes) {
        AndroidKeyStoreStandIn.install();
        Shadow.invokeConstructor(KeyGenParameterSpec.Builder.class, real,
                ClassParameter.from(String.class, alias), ClassParameter.from(int.class, purposes));
    }
}
