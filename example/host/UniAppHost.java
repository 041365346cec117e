/*
 * Lets the plug-ins run under Robolectric as if inside the uni-app runtime: the constructor builds
 * one activity, gives three modules and the web view component one shared SDK instance, and
 * registers all four by name. Each input line goes through call, which picks the annotated method
 * or property setter by name and by count of non-callback parameters, fills callback parameters
 * with printing callbacks, and invokes it by reflection. It then drains the main looper, so posted
 * work prints before the next line is read. Everything leaves as JSON lines on one stream, and
 * destroy ends the plug-ins before the activity.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calreza.recorder.android.RecorderModule;
import com.obrevo.rt_webview.RTWebView;
import com.privetro.jy_permissiontools.JY_PermissionToolsModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.uniplugin.YJSSEModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app runtime's part, under Robolectric as Android's host: one page with the four
 * plug-ins, driven by JS calls, one a line: {@code <class simple name> <member name> <JSON array>}.
 * Prints, one a line: {"from":"Class.member","invoke"|"invokeAndKeepAlive"|"return"|"error":...}
 * and {"from":"Class.eventType","event":...}.
 */
public class UniAppHost {
    /** The page; it hands its activity results to the component. */
    public static class Page extends Activity {
        /**
         * Must be set before any result arrives; the host's constructor sets it right after
         * creating the web view.
         */
        UniComponent<?> component;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and field initializers run
     * before the constructor body, so page exists when the instance is built.
     */
    public final ActivityController<Page> controller = Robolectric.buildActivity(Page.class).setup();
    public final Page page = controller.get();
    public final UniSDKInstance instance;
    /**
     * Insertion order is kept, so destroy reaches the three modules before the web view; call
     * looks plug-ins up by the first word of a line.
     */
    public final Map<String, Object> plugins = new LinkedHashMap<>();
    private final PrintStream out;

    public UniAppHost(PrintStream out) {
        this.out = out;
        // Overrides fireEvent so every component event prints as a line from ComponentClass.type
        // instead of reaching a page.
        instance = new UniSDKInstance(page) {
            @Override
            public void fireEvent(UniComponent<?> component, String type, Map<String, Object> params) {
                print(component.getClass().getSimpleName() + "." + type, "event", params);
            }
        };
        for (UniModule module : new UniModule[]{new RecorderModule(), new JY_PermissionToolsModule(), new YJSSEModule()}) {
            module.mUniSDKInstance = instance;
            module.mWXSDKInstance = instance;
            plugins.put(module.getClass().getSimpleName(), module);
        }
        RTWebView webView = new RTWebView(instance, null, null);
        page.setContentView(webView.getHostView());
        page.component = webView;
        plugins.put("RTWebView", webView);
    }

    private void print(String from, String kind, Object value) {
        JSONObject line = new JSONObject(true);
        line.put("from", from);
        line.put(kind, value);
        // WriteMapNullValue keeps the key of a null value, so a method returning null still prints
        // "return":null; the ordered object puts "from" first.
        out.println(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
    }

    /** Calls the JS method or sets the property that the line names, then delivers what it posted. */
    public void call(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String from = words[0] + "." + words[1];
        JSONArray args = words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray();
        Object plugin = plugins.get(words[0]);
        try {
            Method method = plugin == null ? null : find(plugin, words[1], args.size());
            if (method == null) {
                throw new NoSuchMethodException(line);
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Callback parameters consume no JSON value; every other parameter takes the next one,
            // converted to its generic type. For a method (JSONObject options, UniJSCallback
            // callback) called with [{'frameSize':4}], values becomes that object and a fresh
            // printing callback.
            for (int i = 0, arg = 0; i < types.length; i++) {
                values[i] = JSCallback.class.isAssignableFrom(types[i])
                        ? callback(from) : args.getObject(arg++, method.getGenericParameterTypes()[i]);
            }
            Object result = method.invoke(plugin, values);
            if (method.getReturnType() != void.class) {
                print(from, "return", result);
            }
        } catch (InvocationTargetException e) {
            print(from, "error", String.valueOf(e.getCause()));
        } catch (Exception e) {
            // Reached when no plug-in or method matches, which prints
            // "java.lang.NoSuchMethodException: " and the line, or when fastjson cannot convert an
            // argument.
            print(from, "error", e.toString());
        }
        // Runs even after an error, so anything the call posted to the main thread prints before
        // the next line is read.
        deliver();
    }

    private static Method find(Object plugin, String name, int args) {
        for (Method method : plugin.getClass().getMethods()) {
            int jsArgs = 0;
            for (Class<?> type : method.getParameterTypes()) {
                jsArgs += JSCallback.class.isAssignableFrom(type) ? 0 : 1;
            }
            boolean js = method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class);
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            // && binds tighter than ||: a JS method matches by its Java name, a property setter by
            // the name in its annotation, so "RTWebView mediaAutoPlay [true]" finds the setter
            // annotated mediaAutoPlay that takes one non-callback value.
            if (jsArgs == args && (js && method.getName().equals(name) || prop != null && prop.name().equals(name))) {
                return method;
            }
        }
        return null;
    }

    private UniJSCallback callback(String from) {
        // Each parameter gets a fresh callback labelled with its call's from; the kind tells a
        // final answer from a kept-alive one.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(from, "invoke", data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(from, "invokeAndKeepAlive", data);
            }
        };
    }

    /** Runs what is posted to the main thread until nothing more arrives for half a second. */
    public void deliver() {
        // Ends only after half a second with an idle main looper: whenever work is waiting, idle()
        // runs it and the clock restarts, so callbacks posted late from background threads still
        // print. If a thread posts at 300 ms, that work runs then and the wait ends no sooner than
        // 800 ms.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (main.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                main.idle();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Destroys the page as the runtime does. */
    public void destroy() {
        // Components get onActivityDestroy and destroyable modules get destroy; other plug-ins are
        // left as they are.
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniComponent) {
                ((UniComponent<?>) plugin).onActivityDestroy();
            } else if (plugin instanceof UniDestroyableModule) {
                ((UniDestroyableModule) plugin).destroy();
            }
        }
        controller.pause().stop().destroy();
    }

    /** Runs the lines of calls; Robolectric must be running. */
    public static void run(BufferedReader in, PrintStream out) throws IOException {
        UniAppHost host = new UniAppHost(out);
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                host.call(line);
            }
        }
        // One more drain catches work posted after the last line, before destroy.
        host.deliver();
        host.destroy();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StandardInput {
        @Test
        public void run() throws IOException {
            // A fresh autoflushing UTF-8 stream on the process's standard output descriptor, so
            // each JSON line leaves at once.
            UniAppHost.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                    new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StandardInput.class);
        // Failure traces go to standard error, keeping standard output for JSON lines; the exit
        // code is 0 only on success.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
