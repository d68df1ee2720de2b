/*
 * Robolectric shadow whose getInstance returns a service worker controller with null web settings
 * and a client setter that ignores its argument, so a WebView starting up under Robolectric gets a
 * controller object.
 */
package in.velvato.fieldsales;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's WebView provider, which Robolectric lacks: a service worker controller that does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new anonymous instance on each call; nothing is kept between calls.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
