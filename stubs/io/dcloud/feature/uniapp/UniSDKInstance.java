// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.Map;

/** One page of the app: its Context, its main thread, and where the components' events go. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Receives each event that a component fires; the host overrides it to pass the event on to JS. */
    public void fireEvent(UniComponent<?> component, String type, Map<String, Object> params) {
    }
}
