/*
 * Connects the device NFC reader to a Capacitor web layer. JavaScript can query support and state,
 * and start puts the current activity into reader mode for NFC-A, B, F and V tags. Each detected
 * tag sends a "read" event with its id in hex, and start and stop send matching events. Every
 * method shares one lazily fetched adapter through initAdapter, while active records whether
 * reader mode was enabled here.
 */
package elrevia.app

import android.Manifest
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.ArrayList

@CapacitorPlugin(
    name = "Nfc",
    permissions = [
        Permission(alias = "nfc", strings = [Manifest.permission.NFC])
    ]
)
class NfcPlugin : Plugin() {
    private val intentFilters = ArrayList<IntentFilter>()
    private var nfcAdapter: NfcAdapter? = null
    private var initialized: Boolean = false
    private var active = false

    /**
     * The lookup happens at most once because initialized is set first, so a device without an
     * adapter keeps returning false and is never queried again.
     */
    private fun initAdapter() : Boolean {
        if (!initialized) {
            initialized = true
            nfcAdapter = NfcAdapter.getDefaultAdapter(getContext())
        }
        return nfcAdapter != null
    }

    @PluginMethod
    fun supported(call: PluginCall) {
        val result = JSObject()
        result.put("supported", initAdapter())
        Log.d(logTag, "supported: " + initAdapter())
        call.resolve(result)
    }

    @PluginMethod
    fun enabled(call: PluginCall) {
        initAdapter()
        val result = JSObject()
        result.put("enabled", nfcAdapter != null && (nfcAdapter?.isEnabled ?: false))
        call.resolve(result)
    }

    @PluginMethod
    fun isActive(call: PluginCall) {
        initAdapter()
        val result = JSObject()
        // NFC must still be enabled as well, so turning it off in system settings reports false
        // even while the flag stays set.
        result.put("active", nfcAdapter != null && (nfcAdapter?.isEnabled ?: false) && active)
        call.resolve(result)
    }

    @PluginMethod
    fun setMessage(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("nfc") == PermissionState.GRANTED) {
            startImpl(call)
        } else {
            requestPermissionForAlias("nfc", call, "nfcPermission")
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // If reader mode was never started here, the call only resolves, so no "stop" event is
        // sent twice.
        if (initAdapter() && active) {
            active = false
            nfcAdapter!!.disableReaderMode(activity)
            val result = JSObject()
            result.put("reason", "stop")
            notifyListeners("stop", result)
        }
        call.resolve()
    }

    /**
     * Runs after the prompt that start requests under the "nfcPermission" name, and a denied
     * prompt rejects the original call.
     */
    @PermissionCallback
    private fun nfcPermission(call: PluginCall) {
        if (getPermissionState("nfc") == PermissionState.GRANTED) {
            startImpl(call)
        } else {
            call.reject("No permission")
        }
    }

    private fun startImpl(call: PluginCall) {
        if (!initAdapter()) {
            call.reject("NFC not supported")
        } else {
            // Calling start again while active enables reader mode again and sends another "start"
            // event.
            nfcAdapter!!.enableReaderMode(
                activity,
                { tag ->
                    handleTag(tag)
                },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
                Bundle.EMPTY
            )
            active = true
            notifyListeners("start", JSObject())
            call.resolve()
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun handleTag(tag: Tag) {
        val result = JSObject()

        // The id bytes become lowercase hex, so bytes 0x04, 0xA1 give "04a1".
        result.put("id", tag.id.toHexString())

        notifyListeners("read", result)
    }
}
