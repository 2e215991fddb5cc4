/*
 * Supplies the audio output sample rate and buffer size in frames for the synth, chosen by API
 * level. getParams returns one of three private subclasses, and callers read the values only
 * through the two abstract getters. Each subclass fixes its values at construction or returns
 * constants, with 44100 and 64 as the fallback pair.
 */
package com.fenlaro.fluidsynth;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public abstract class BasicOpenSLParams {

    public abstract int getSampleRate();

    public abstract int getBufferSize();


    public static BasicOpenSLParams getParams(Context context) {
        // API 17 and above query the audio manager, API 16 exactly uses a fixed rate with a buffer
        // chosen by device model, and older levels get constants.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new JellyBeanMR1OpenSLParams(context) : Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ? new JellyBeanOpenSLParams() : new OpenSLParams();
    }

    private static final class JellyBeanMR1OpenSLParams extends BasicOpenSLParams {

        private int sampleRate;
        private int bufferSize;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public JellyBeanMR1OpenSLParams(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // getProperty returns strings; if either fails to parse, or is null, the
            // NumberFormatException path sets both values to the defaults, so a parsed rate is
            // never paired with a default buffer.
            try {
                sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                bufferSize = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (NumberFormatException e) {
                sampleRate = 44100;
                bufferSize = 64;
            }
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }

        public final int getBufferSize() {
            return this.bufferSize;
        }
    }

    private static final class JellyBeanOpenSLParams extends BasicOpenSLParams {
        private int sampleRate = 44100;
        private int bufferSize;

        private JellyBeanOpenSLParams() {
            try {
                // One named device model gets 384 frames and every other model gets 64.
                this.bufferSize = Build.MODEL.equals("Galaxy Nexus") ? 384 : 64;
            } catch (Exception e) {
                bufferSize = 64;
            }
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }

        public final int getBufferSize() {
            return this.bufferSize;
        }
    }

    private static final class OpenSLParams extends BasicOpenSLParams {

        public final int getSampleRate() {
            return 44100;
        }

        public final int getBufferSize() {
            return 64;
        }
    }
}
