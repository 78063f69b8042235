/*
 * Starts MainActivity through the harness and checks its setup: portrait orientation, plug-ins
 * that answer calls, and a registered receiver for finished downloads. A second test checks that
 * the audio-route call puts the audio mode and microphone back.
 */
package com.ralrora.app;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppExample web = new AppExample();

    @Test
    public void startsPortraitWithTheThreePluginsCreatedAndLoaded() throws Exception {
        MainActivity activity = web.start();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A plug-in that was never registered would reject with "not implemented"; its own message
        // shows it was created.
        assertThat(web.call("AdPlugin.initialize {}"), hasItem("reject AdPlugin.initialize {\"message\":\"请先在后台配置广告 AppKey\"}"));
        assertThat(web.call("AppUpdate.installDownloaded {}"), hasItem("reject AppUpdate.installDownloaded {\"message\":\"安装包不存在，请重新下载\"}"));
        // The receiver for finished downloads is registered while the plug-ins load, before any
        // download starts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void restorePlaybackModeSetsNormalModeAndUnmutesTheMicrophone() throws Exception {
        AudioManager audio = (AudioManager) web.start().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode and a muted microphone are set first, so the restore call has
        // something to undo.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setMicrophoneMute(true);

        assertThat(web.call("AudioRoute.restorePlaybackMode {}"), hasItem("resolve AudioRoute.restorePlaybackMode {\"ok\":true}"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
    }
}
