/*
 * Exposes one JavaScript method that returns the audio system to normal mode with the microphone
 * unmuted, resolving {ok: true} and rejecting with the exception message if a call throws.
 */
package com.ralrora.app;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    @PluginMethod
    public void restorePlaybackMode(PluginCall call) {
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // A missing audio service is skipped, yet the call still resolves.
            if (am != null) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setMicrophoneMute(false);
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "音频模式恢复失败");
        }
    }
}
