/*
 * Exposes audio recording to the uni-app JavaScript side. start reads the options into a
 * RecorderUtil.AudioRecordBuilder and passes it to RecorderUtil.start with a listener. The
 * listener streams each frame back through the JS callback, keeping it alive, and reports an error
 * through a plain invoke. stop and destroy both end recording through RecorderUtil.stop.
 */
package com.calreza.recorder.android;

import android.media.AudioFormat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;

public class RecorderModule extends UniDestroyableModule {
    @UniJSMethod(uiThread = false)
    public boolean start(JSONObject options, UniJSCallback jsCallback) {
        /**
         * <ul>
         *     <li>frameSize:每帧的字节数</li>
         *     <li>sampleRate:采样率</li>
         *     <li>isSingleChannel:是否单声道录音</li>
         *     <li>encodingBit:编码比特率,8、16</li>
         * </ul>
         * */
        int frameSize = options.getIntValue("frameSize");
        int sampleRate = options.getIntValue("sampleRate");
        boolean isSingleChannel = options.getBooleanValue("isSingleChannel");
        int encodingBit = options.getIntValue("encodingBit");
        RecorderUtil.AudioRecordBuilder builder = new RecorderUtil.AudioRecordBuilder();
        // getIntValue returns 0 for a missing key, so an absent or non-positive sampleRate keeps
        // the builder's default.
        if (sampleRate > 0) {
            builder.setSampleRateInHz(sampleRate);
        }
        // Only mono is set explicitly; false leaves the builder's default channel configuration.
        if (isSingleChannel) {
            builder.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        }
        if (encodingBit > 0) {
            int audioFormat = -1;
            switch (encodingBit) {
                case 8:
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                    break;
                case 16:
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    break;
                default:
                    audioFormat = -1;
                    break;
            }
            // Widths other than 8 or 16 stay -1 and are skipped, so encodingBit 24 keeps the
            // builder's default format.
            if (audioFormat > 0) {
                builder.setAudioFormat(audioFormat);
            }
        }
        // frameSize goes to the Listener constructor, and RecorderUtil.start's result is returned
        // to JS as this method's result.
        return RecorderUtil.start(mUniSDKInstance.getContext(), builder, new RecorderUtil.Listener(frameSize) {
            @Override
            protected boolean onStart() {
                return super.onStart();
            }

            @Override
            protected void onDataRead(byte[] data, int size) throws IOException {
                JSONObject res = new JSONObject();
                res.put("data", data);
                res.put("size", size);
                // invokeAndKeepAlive lets the same callback fire once per frame read.
                jsCallback.invokeAndKeepAlive(res);
            }

            @Override
            protected void onError(Throwable e) {
                JSONObject res = new JSONObject();
                res.put("error", e.getMessage());
                // Unlike the data path, this uses plain invoke rather than invokeAndKeepAlive.
                jsCallback.invoke(res);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void stop() {
        RecorderUtil.stop();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBuildTime() {
        JSONObject res = new JSONObject();
        res.put("buildTime", BuildConfig.Build_Time);
        return res;
    }

    @Override
    public void destroy() {
        // Stopping here ends recording when the module instance is torn down.
        stop();
    }
}
