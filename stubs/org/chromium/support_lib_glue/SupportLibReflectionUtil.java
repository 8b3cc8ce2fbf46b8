// Stands in for the WebView provider's support-library glue: the class of this name ships inside
// "Android System WebView" / Chrome, and androidx.webkit loads it by name from
// WebView.getWebViewClassLoader() (ShadowProviderWebView returns the test class loader, so this one is
// found). androidx.webkit talks to it only through InvocationHandlers that switch on the method name.
// It serves the two features the engine needs (DOCUMENT_START_SCRIPT, WEB_MESSAGE_LISTENER) and hands
// each WebView's document-start scripts and message listeners to the stand-in WhatsApp Web page
// (io.github.galtetor.walmobile.stubs.StandInWhatsAppWeb). Test class path only.
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import io.github.galtetor.walmobile.stubs.StandInWhatsAppWeb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Answers androidx.webkit's reflective calls with InvocationHandlers that switch on the method
 * name: the factory builds a per-WebView handler, which passes document-start scripts and message
 * listeners to the StandInWhatsAppWeb page and sends every other call to plain.
 */
public final class SupportLibReflectionUtil {
    /** Feature names as androidx.webkit's WebViewFeatureInternal looks them up in the provider's list. */
    static final String[] FEATURES = {"DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER"};

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit (reflectively, once per sandbox) to get the provider factory. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    // Only these two features are reported, where the Chromium provider lists
                    // many, so androidx.webkit treats every other feature as unsupported.
                    return FEATURES.clone();
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                default:
                    return plain(proxy, method, args);
            }
        };
    }

    /** The per-WebView provider: scripts and listeners go to the stand-in page. */
    static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            StandInWhatsAppWeb page = StandInWhatsAppWeb.get();
            switch (method.getName()) {
                case "addDocumentStartJavaScript":
                    return page.addDocumentStartScript(view, (String) args[0], (String[]) args[1]);
                case "addWebMessageListener":
                    // (name, rules, listener) and (name, rules, listener, world) share the name.
                    page.addWebMessageListener(view, (String) args[0], (String[]) args[1], (InvocationHandler) args[2]);
                    return null;
                case "removeWebMessageListener":
                    for (Object a : args) page.removeWebMessageListener(view, (String) a);
                    return null;
                case "getWebViewClient":
                    return view.getWebViewClient();
                case "getWebChromeClient":
                    return view.getWebChromeClient();
                default:
                    return plain(proxy, method, args);
            }
        };
    }

    /** Object methods for raw handlers, and an empty answer (null, false, 0) for anything else. */
    public static Object plain(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "StandIn[" + method.getDeclaringClass().getSimpleName() + "]";
            case "getSupportedFeatures":
                return new String[0];
            default:
                break;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }
}
