/*
 * Builds a PluginCall whose success callbacks do nothing, so plugin methods can be invoked with
 * any result they report silently discarded.
 */
package elrevia.capacitor.firebase.messaging;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class DummyPluginCall extends PluginCall {

    public DummyPluginCall(String callbackId, String methodName) {
        super(null, callbackId, null, methodName, null);
    }

    @Override
    public void success() { }

    @Override
    public void success(JSObject data) { }
}
