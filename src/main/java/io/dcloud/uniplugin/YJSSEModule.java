/*
 * Opens a server-sent-events stream over OkHttp for a uni-app JavaScript caller and relays each
 * stream event to that caller's callback. open stores the callback and hands the options to
 * initData, which builds and connects the request on a new worker thread. The listener's events go
 * through callbackResult, which posts them to the UI thread. The stream and the callback are
 * shared fields, so each open replaces what the previous open set, and close cancels whichever
 * stream is current.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public class YJSSEModule extends UniModule {
    /**
     * Written on the worker thread and read by close on the caller's thread; volatile makes the
     * latest assignment visible across both.
     */
    volatile RealEventSource realEventSource;
    /**
     * Overwritten by every open, so events from any still-running earlier stream are delivered to
     * the newest callback.
     */
    UniJSCallback mCallback;

    /**
     * @param options { url:请求地址, method:请求方法get或者post, headers:请求头参数, body:请求body体}
     */
    @UniJSMethod()
    public void open(JSONObject options, UniJSCallback callback) {
        mCallback = callback;
        try { // 获取URL
            String url = options.getString("url");
            // 获取Method
            String method = options.getString("method");
            // 获取请求头参数
            JSONObject headers = options.getJSONObject("headers");
            // 获取请求body
            JSONObject body = options.getJSONObject("body");

            // Only exceptions raised before the worker thread starts reach this catch; failures
            // inside the thread reach onError through its uncaught exception handler.
            initData(url, method, headers, body);
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("result", e.getMessage());
            data.put("event", "onError");
            callback.invoke(data);
        }
    }

    /**
     * Reports onClosed at once, whether or not a stream existed or had started yet.
     */
    @UniJSMethod()
    public void close(JSONObject options, UniJSCallback callback) {
        // Cancels the stream that the last open's worker thread assigned, if there is one yet.
        if (realEventSource != null) {
            realEventSource.cancel();
        }
        JSONObject data = new JSONObject();
        data.put("event", "onClosed");
        callback.invoke(data);
    }

    /**
     * The lock only guards creating and starting the thread; the request work runs later on the
     * thread, outside the lock.
     */
    private synchronized void initData(String url, String method, JSONObject headers, JSONObject body) {
        Thread thread = new Thread(() -> {
            //请求头设置
            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    // A header value that is not a String throws ClassCastException here, which
                    // reaches onError through the uncaught exception handler.
                    headerBuilder.add(entry.getKey(), (String) entry.getValue());
                }
            }

            Request request = null;
            //判断请求方法是 POST 还是 GET
            if ("post".equalsIgnoreCase(method)) {
                Map<String, Object> bodyParams = new HashMap<>();
                if (body != null) {
                    for (Map.Entry<String, Object> entry : body.entrySet()) {
                        bodyParams.put(entry.getKey(), entry.getValue());
                    }
                }
                // Any method other than "post", case-insensitively, takes the GET branch instead.
                // Here the body is sent as JSON: for example {"a":1} becomes the text {"a":1}, and
                // a null body becomes {}.
                String bodyText = new JSONObject(bodyParams).toString();
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyText);
                // 创建Request对象
                request = new Request.Builder()
                        .url(url)
                        .headers(headerBuilder.build())
                        .post(requestBody)
                        .build();
            } else {
                // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse.
                HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
                if (body != null) {
                    for (Map.Entry<String, Object> entry : body.entrySet()) {
                        builder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                    }
                }
                // 创建Request对象
                request = new Request.Builder()
                        .url(builder.build())
                        .headers(headerBuilder.build())
                        .get()
                        .build();
            }
            // Day-long connect and read timeouts keep a stream that is idle between events from
            // being dropped by a timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.DAYS)
                    .readTimeout(1, TimeUnit.DAYS)
                    .build();
            // A second open cancels the stream of the first, whose failure then reaches the newest caller.
            if (realEventSource != null) {
                realEventSource.cancel();
            }
            realEventSource = new RealEventSource(request, new EventSourceListener() {
                @Override
                public void onOpen(EventSource eventSource, Response response) {
                    super.onOpen(eventSource, response);
                    callbackResult("onOpen", "已连接");
                }

                @Override
                public void onEvent(EventSource eventSource, String id, String type, String data) {
                    super.onEvent(eventSource, id, type, data);
                    callbackResult("onMessage", data);
                }

                @Override
                public void onClosed(EventSource eventSource) {
                    super.onClosed(eventSource);
                    callbackResult("onClosed", "已断开");
                }

                @Override
                public void onFailure(EventSource eventSource, Throwable t, Response response) {
                    super.onFailure(eventSource, t, response);
                    callbackResult("onError", "连接失败 " + (t == null ? "" : t.getMessage()));
                }
            });
            // After connect, the four listener methods above are invoked by OkHttp as the stream
            // opens, delivers data, ends or fails.
            realEventSource.connect(client);
        });
        // Must be set before start so that exceptions thrown while building the request reach the
        // caller as onError.
        thread.setUncaughtExceptionHandler((t, e) -> callbackResult("onError", "连接失败 " + e.getMessage()));
        thread.start();
    }

    private void callbackResult(String event, String result) {
        // Listener callbacks arrive on OkHttp threads, so delivery is moved to the UI thread
        // before calling into JavaScript.
        mUniSDKInstance.runOnUiThread(() -> {
            JSONObject data = new JSONObject();
            data.put("event", event);
            data.put("result", result);
            // The keep-alive variant lets the same callback fire for every event, while open's and
            // close's single invoke calls do not.
            mCallback.invokeAndKeepAlive(data);
        });
    }
}
