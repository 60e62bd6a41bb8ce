/*
 * Plays a short completion sound and a 200 ms vibration through the application context from
 * GlobalApp, creating one static SoundPool on first use and loading a single raw sound into it.
 */
package com.ixvelin.lwglbase.util;

import android.app.Service;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.common.GlobalApp;

public class SoundUtil {
    private static SoundPool soundPool; //声音池

    public static void prepare() {
        if (soundPool == null) {
            // Up to 10 streams at once on the system audio stream; the sound loads with priority
            // 1.
            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            //播放的声音资源
            soundPool.load(GlobalApp.getAppContext(), R.raw.qrcode_completed, 1);
        }
    }

    public static void playQRCodeSound() {
        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            //播放的声音资源
            soundPool.load(GlobalApp.getAppContext(), R.raw.qrcode_completed, 1);
        }
        // Plays sound id 1 at full left and right volume, priority 1, no loop, normal speed.
        soundPool.play(1, 1, 1, 1, 0, 1);
    }


    public static void vibrateOnce() {
        Vibrator vibrator = (Vibrator) GlobalApp.getAppContext().getSystemService(Service.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }
}
