// Stands in for the WebView provider's presence on a device: Robolectric's ShadowWebView has no
// provider, so WebView.getWebViewClassLoader() is null and androidx.webkit reports no features. This
// shadow returns the test class loader, where org.chromium.support_lib_glue.SupportLibReflectionUtil (the
// stand-in provider glue) lives, and tells the stand-in WhatsApp Web page (StandInWhatsAppWeb) when a
// WebView loads a URL or is destroyed. Register it for every test in robolectric.properties:
//   shadows=io.github.galtetor.walmobile.stubs.ShadowProviderWebView
// Test class path only.
package io.github.galtetor.walmobile.stubs;

import static android.os.Build.VERSION_CODES.P;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    @RealObject
    private WebView realView;

    @Implementation(minSdk = P)
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowProviderWebView.class.getClassLoader();
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        StandInWhatsAppWeb.get().load(realView, url);
    }

    @Override
    @Implementation
    protected void destroy() {
        super.destroy();
        StandInWhatsAppWeb.get().destroyed(realView);
    }
}
