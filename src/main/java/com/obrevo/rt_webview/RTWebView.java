/*
 * Wraps an Android WebView as a uni-app component: it builds and configures the view, turns
 * WebView and download callbacks into named events with a detail map for the JS side, and exposes
 * navigation, page-query and cookie operations as JS-callable methods. Page scripts reach the host
 * through an injected object whose postMessage calls become receivedJsMsg events. File uploads
 * span two calls: onShowFileChooser stores the WebView's callback and starts a picker activity,
 * and onActivityResult later answers that stored callback. The listeners are created lazily and
 * cached, and onActivityDestroy detaches them and destroys the view.
 */
package com.obrevo.rt_webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.weex.config.UniPathParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Component whose host view is a WebView; nearly every JS method and prop setter acts on
 * getHostView(), so they depend on initComponentHostView having created it.
 */
public class RTWebView extends UniComponent<WebView> {
    /**
     * Callback for the file chooser request in progress; set by onShowFileChooser, answered and
     * cleared in onActivityResult, and released with null if a new chooser request arrives first.
     */
    private ValueCallback<Uri[]> mUploadFilepath;
    /**
     * Name under which the bridge object is visible to page scripts; the same name removes it on
     * teardown.
     */
    private static final String RTWEBOBJ = "RTWebObj";
    /**
     * Request code that lets onActivityResult tell the picker result apart from other activity
     * results.
     */
    private static final int REQUEST_FILE_PICKER = 1;
    /**
     * This field and the two below cache the listeners, so each lazy getter builds its listener at
     * most once per component.
     */
    private WebViewClient viewClient;
    private WebChromeClient chromeClient;
    private DownloadListener downloadListener;


    public RTWebView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(Context context) {
        WebView webView = new WebView(context);
        // setting default options
        CookieManager.getInstance().setAcceptCookie(true);
        // Accepting cookies is a global CookieManager switch, while the third-party setting is per
        // WebView, which is why the view is created before this call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Later prop setters change this same settings object, so props such as jsEnabled,
        // cacheMode or mediaAutoPlay override these defaults.
        defaultSettings(webView);
        // client
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
        webView.setDownloadListener(getDownloadListener());
        // js bridge
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                // The event is shaped as {detail: {message}}, the same detail wrapper that every
                // other event in this class uses.
                Map<String, Object> event = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("message", message);
                event.put("detail", detail);
                // fireEvent is posted to the view's UI thread because the bridge method runs off
                // it.
                getHostView().post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent(RECEIVED_JSMSG, event);
                    }
                });
            }
        }, RTWEBOBJ);

        return webView;
    }

    /**
     * Sets the baseline: JavaScript plus DOM and database storage on, content and file access on
     * while file-URL pages stay bound by origin rules, pinch zoom without on-screen buttons, wide
     * viewport fitted to the screen, no script-opened windows, and media that waits for a user
     * gesture.
     */
    private void defaultSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        //允许使用content协议
        webSettings.setAllowContentAccess(true);
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 本地文件页面中的脚本不能读取其他本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        // 本地文件页面仍受同源策略限制
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 是否阻塞网络图片
        webSettings.setBlockNetworkImage(false);
        // 是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 是否阻塞网络请求
        webSettings.setBlockNetworkLoads(false);
        // 是否显示缩放按钮
        webSettings.setDisplayZoomControls(false);
        // 是否可以缩放
        webSettings.setBuiltInZoomControls(true);
        // 加载的内容缓存模式 缓存可用就读取缓存, 否则走网络
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能 比如 localStorage
        webSettings.setDomStorageEnabled(true);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // JavaScript 是否可以打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // 是否开启 JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 媒体是否要用户触摸事件开启
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        // 网页发生焦点转移时是否请求焦点
        webSettings.setNeedInitialFocus(true);
        //设置是否支持多窗口
        webSettings.setSupportMultipleWindows(false);
        //设置是否支持缩放
        webSettings.setSupportZoom(true);
        //设置使游览器支持Viewport属性
        webSettings.setUseWideViewPort(true);
        //设置是否使用概览模式加载网页
        webSettings.setLoadWithOverviewMode(true);
        // 开启数据库存储 API
        webSettings.setDatabaseEnabled(true);
    }

    /**
     * Returns a PNG data URI; a null bitmap yields only the prefix with no payload, so callers
     * always receive a string. Base64.DEFAULT wraps its output with line breaks, so the encoded
     * part can contain newlines.
     */
    private String bitmapToString(Bitmap bitmap) {
        // 将Bitmap转换成字符串
        String string = "data:image/png;base64,";
        if (bitmap == null) {
            return string;
        }
        ByteArrayOutputStream bStream = null;
        try {
            bStream = new ByteArrayOutputStream();
            // The quality argument of 100 has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
            bStream.flush();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // everything written.
            bStream.close();
            byte[] bytes = bStream.toByteArray();
            string += Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The repeated flush and close here are no-ops on a ByteArrayOutputStream.
            try {
                if (bStream != null) {
                    bStream.flush();
                    bStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    /**
     * Event names fired to the JS side; each fireEvent call in this class puts its payload under a
     * detail key.
     */
    private static final String PROGRESS_CHANGED = "progressChanged";
    private static final String RECEIVED_JSMSG = "receivedJsMsg";
    private static final String RECEIVED_FAVICON = "receivedFavicon";
    private static final String SCALE_CHANGED = "scaleChanged";
    private static final String PAGE_STARTED = "pageStarted";
    private static final String PAGE_FINISHED = "pageFinished";
    private static final String RECEIVED_ERROR = "receivedError";
    private static final String RECEIVED_TITLE = "receivedTitle";
    private static final String DOWNLOAD_START = "downloadStart";


    /**
     * Builds the chrome client once; of its overrides, only progress, title, icon, permission and
     * file chooser handling add behaviour, the rest call the superclass.
     */
    private WebChromeClient getWebChromeClient() {
        if (chromeClient == null) {
            chromeClient = new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Map<String, Object> event = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    // WebView reports 0 to 100; dividing by 100f gives a 0.0 to 1.0 fraction, e.g.
                    // 45 becomes 0.45.
                    detail.put("progress", newProgress / 100f);
                    event.put("detail", detail);
                    fireEvent(PROGRESS_CHANGED, event);
                }

                @Override
                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                    super.onReceivedTouchIconUrl(view, url, precomposed);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    Map<String, Object> event = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("title", title);
                    event.put("detail", detail);
                    fireEvent(RECEIVED_TITLE, event);
                }

                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    Map<String, Object> event = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    // The favicon is sent as a PNG data URI string, or just the prefix when
                    // WebView passes no bitmap.
                    detail.put("favicon", bitmapToString(icon));
                    event.put("detail", detail);
                    fireEvent(RECEIVED_FAVICON, event);
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    return super.onJsConfirm(view, url, message, result);
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    return super.onJsBeforeUnload(view, url, message, result);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }

                @Override
                public void onGeolocationPermissionsHidePrompt() {
                    super.onGeolocationPermissionsHidePrompt();
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                @Override
                public void onRequestFocus(WebView view) {
                    super.onRequestFocus(view);
                }

                // The request stays pending until the user taps a button, because the dialog
                // cannot be dismissed any other way.
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // 本地或H5请求权限（摄像头、录像等）先询问用户，同意后才授予
                    new AlertDialog.Builder(mUniSDKInstance.getContext())
                            .setMessage(request.getOrigin() + " 请求权限: " + TextUtils.join(", ", request.getResources()))
                            .setCancelable(false)
                            .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Allow grants exactly the resource list the page asked for,
                                    // e.g. both camera and microphone when both were requested;
                                    // there is no partial grant.
                                    request.grant(request.getResources());
                                }
                            })
                            .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    request.deny();
                                }
                            })
                            .show();
                }

                @Override
                public void onPermissionRequestCanceled(PermissionRequest request) {
                    super.onPermissionRequestCanceled(request);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Only the first accepted MIME type is logged; the picker intent below is not
                    // filtered by it and always asks for any type.
                    Log.d("onShowFileChooser", fileChooserParams.getAcceptTypes()[0] + "");
                    // An earlier request that was never answered is released with null so WebView
                    // does not keep waiting on it.
                    if (mUploadFilepath != null) {
                        mUploadFilepath.onReceiveValue(null);
                    }
                    // Kept until onActivityResult receives the REQUEST_FILE_PICKER result.
                    mUploadFilepath = filePathCallback;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Set to any file type
                    intent.setType("*/*");
                    Context context = mUniSDKInstance.getContext();
                    // startActivityForResult needs an Activity; with any other context no picker
                    // opens and the callback stays stored until the next chooser request releases
                    // it.
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_FILE_PICKER);
                    }
                    // Returning true tells WebView this class owns the request and will answer the
                    // callback.
                    return true;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public Bitmap getDefaultVideoPoster() {
                    return super.getDefaultVideoPoster();
                }

                @Override
                public View getVideoLoadingProgressView() {
                    return super.getVideoLoadingProgressView();
                }

                @Override
                public void getVisitedHistory(ValueCallback<String[]> callback) {
                    super.getVisitedHistory(callback);
                }
            };
        }

        return chromeClient;
    }


    /**
     * Builds the navigation client once; besides keeping every navigation inside this WebView,
     * only page start and finish, load errors and scale changes produce events, and the other
     * overrides call the superclass.
     */
    private WebViewClient getWebViewClient() {
        if (viewClient == null) {
            viewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request-based overload forwards the URL string to the older overload so
                    // both API paths share one decision.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // false lets this WebView load every link itself instead of handing it to
                    // another app.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // 页面开始加载
                    Map<String, Object> event = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    // detail carries only the URL; the favicon argument is not forwarded.
                    detail.put("url", url);
                    event.put("detail", detail);
                    fireEvent(PAGE_STARTED, event);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // 页面 加载结束
                    Map<String, Object> event = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("url", url);
                    event.put("detail", detail);
                    fireEvent(PAGE_FINISHED, event);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // 请求着所有资源 无需回调 fireEvent
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // api 23以下的加载失败
                    Map<String, Object> event = new HashMap<>();

                    Map<String, Object> requestMap = new HashMap<>();
                    requestMap.put("url", failingUrl);
                    event.put("request", requestMap);

                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("code", errorCode);
                    errorMap.put("desc", description);
                    event.put("error", errorMap);
                    // The map named detail here is the outer wrapper, so the payload ends up as
                    // {detail: {request: {url}, error: {code, desc}}}.
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("detail", event);
                    fireEvent(RECEIVED_ERROR, detail);
                }

                // Converts the newer error object into the older overload's arguments, turning the
                // CharSequence description into a String, so both API levels fire an identical
                // receivedError payload.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // api 23以上的加载失败
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }

                // HTTP status errors such as 404 fire no event; only failures that reach
                // onReceivedError do.
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // http请求发生错误
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    super.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }

                // The superclass behaviour cancels the load when a certificate error occurs.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    super.onReceivedClientCertRequest(view, request);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    return super.shouldOverrideKeyEvent(view, event);
                }

                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    super.onUnhandledKeyEvent(view, event);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    // detail holds both scales, e.g. zooming from 1.0 to 1.5 sends oldScale 1.0
                    // and newScale 1.5.
                    Map<String, Object> scale = new HashMap<>();
                    scale.put("oldScale", oldScale);
                    scale.put("newScale", newScale);
                    Map<String, Object> event = new HashMap<>();
                    event.put("detail", scale);
                    fireEvent(SCALE_CHANGED, event);
                }

                @Override
                public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                    super.onReceivedLoginRequest(view, realm, account, args);
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return super.onRenderProcessGone(view, detail);
                }

                @Override
                public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                    super.onSafeBrowsingHit(view, request, threatType, callback);
                }
            };
        }
        return viewClient;
    }

    /**
     * The listener downloads nothing itself; it forwards the request's metadata to JS, which
     * decides what to do with it.
     */
    private DownloadListener getDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Map<String, Object> downloadEvent = new HashMap<>();

                    downloadEvent.put("url", url);
                    downloadEvent.put("userAgent", userAgent);
                    downloadEvent.put("contentDisposition", contentDisposition);
                    downloadEvent.put("mimetype", mimetype);
                    // contentLength is kept as a long in the map.
                    downloadEvent.put("contentLength", contentLength);

                    Map<String, Object> eventMap = new HashMap<>();
                    eventMap.put("detail", downloadEvent);

                    fireEvent(DOWNLOAD_START, eventMap);
                }
            };
        }
        return downloadListener;
    }


    /**
     * The prop is inverted: autoplay true means playback no longer requires a user gesture.
     */
    @UniComponentProp(name = "mediaAutoPlay")
    public void setMediaAutoPlay(boolean autoPlay) {
        getHostView().getSettings().setMediaPlaybackRequiresUserGesture(!autoPlay);
    }

    @UniComponentProp(name = "userAgent")
    public void setUserAgent(String userAgent) {
        getHostView().getSettings().setUserAgentString(userAgent);
    }

    @UniComponentProp(name = "jsEnabled")
    public void setJsEnabled(boolean jsEnabled) {
        getHostView().getSettings().setJavaScriptEnabled(jsEnabled);
    }

    /**
     * Accepts only the four WebSettings cache constants; any other number, e.g. 7, falls back to
     * LOAD_DEFAULT, so an unknown prop value never reaches setCacheMode.
     */
    @UniComponentProp(name = "cacheMode")
    public void setCacheMode(int cacheMode) {
        switch (cacheMode) {
            case WebSettings.LOAD_DEFAULT:
                getHostView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
            case WebSettings.LOAD_CACHE_ELSE_NETWORK:
                getHostView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                break;
            case WebSettings.LOAD_CACHE_ONLY:
                getHostView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                break;
            case WebSettings.LOAD_NO_CACHE:
                getHostView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                break;
            default:
                getHostView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
        }
    }


    /******************************************jsmethod*********************************************/

    @UniJSMethod
    public void loadURL(String url) {
        // Delegates with an empty header map so both overloads load through the same call.
        loadURL(url, new HashMap<String, String>());
    }

    @UniJSMethod
    public void loadURL(String url, Map<String, String> headers) {
        // The headers go with this main request only, not with the subresources the page loads
        // afterwards.
        getHostView().loadUrl(url, headers);
    }

    @UniJSMethod
    public void loadFile(String filePath) {
        getHostView().loadUrl("file://" + UniPathParser.getAndroidPath(filePath));
    }

    @UniJSMethod
    public void loadHTML(String html) {
        // With a null base URL WebView uses about:blank, so relative links in the HTML have
        // nothing to resolve against.
        loadHTMLWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @UniJSMethod
    public void loadHTMLWithBaseURL(String baseUrl, String html, String mimeType, String encoding, String historyUrl) {
        getHostView().loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
    }

    @UniJSMethod
    public void evalJS(String script, final UniJSCallback callback) {
        // evaluateJavascript is asynchronous and hands back the script's result JSON-encoded, e.g.
        // a string result arrives wrapped in quotes.
        getHostView().evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // A null callback still runs the script; only the result is dropped.
                if (callback != null) {
                    callback.invoke(s);
                }
            }
        });
    }

    @UniJSMethod
    public void stopLoading() {
        getHostView().stopLoading();
    }

    @UniJSMethod
    public void reload() {
        getHostView().reload();
    }

    @UniJSMethod
    public void canGoBack(UniJSCallback callback) {
        // This and the query methods below do nothing when no callback is passed, since the answer
        // would have nowhere to go.
        if (callback != null) {
            callback.invoke(getHostView().canGoBack());
        }
    }

    @UniJSMethod
    public void goBack() {
        getHostView().goBack();
    }

    @UniJSMethod
    public void canGoForward(UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(getHostView().canGoForward());
        }
    }

    @UniJSMethod
    public void goForward() {
        getHostView().goForward();
    }

    @UniJSMethod
    public void canGoBackOrForward(int steps, UniJSCallback callback) {
        if (callback != null) {
            // Negative steps count backward and positive forward, e.g. -2 asks whether the page
            // two entries back exists.
            callback.invoke(getHostView().canGoBackOrForward(steps));
        }
    }

    @UniJSMethod
    public void goBackOrForward(int steps) {
        getHostView().goBackOrForward(steps);
    }

    @UniJSMethod
    public void getUrl(UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(getHostView().getUrl());
        }
    }

    @UniJSMethod
    public void getOriginalUrl(UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(getHostView().getOriginalUrl());
        }
    }

    @UniJSMethod
    public void getTitle(UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(getHostView().getTitle());
        }
    }

    @UniJSMethod
    public void getFavicon(UniJSCallback callback) {
        if (callback != null) {
            // 返回 将 bitmap 转成 base64字符串
            callback.invoke(bitmapToString(getHostView().getFavicon()));
        }
    }


    @UniJSMethod
    public void getProgress(UniJSCallback callback) {
        if (callback != null) {
            // Same 0.0 to 1.0 scale as the progressChanged event, e.g. 100 becomes 1.0.
            callback.invoke(getHostView().getProgress() / 100f);
        }
    }

    @UniJSMethod
    public void getHitTestResult(UniJSCallback callback) {
        if (callback != null) {
            // type is WebView's HitTestResult integer code and extra the related URL or text,
            // which can be null.
            WebView.HitTestResult result = getHostView().getHitTestResult();
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("type", result.getType());
            eventMap.put("extra", result.getExtra());
            callback.invoke(eventMap);
        }
    }

    @UniJSMethod
    public void clearCache(boolean includeDiskFiles) {
        // The WebView cache is per application, so this clears it for every WebView in the app;
        // true also deletes the disk files.
        getHostView().clearCache(includeDiskFiles);
    }

    @UniJSMethod
    public void backForwardList(UniJSCallback callback) {
        if (callback != null) {
            // copyBackForwardList returns a copy, so the loop reads a list that later navigation
            // does not change.
            WebBackForwardList webBFList = getHostView().copyBackForwardList();
            Map<String, Object> list = new HashMap<>();
            // currentIndex is made 1-based, e.g. the first entry at WebView index 0 is reported as
            // 1, while positions in items stay 0-based.
            list.put("currentIndex", webBFList.getCurrentIndex() + 1);
            List<Map<String, String>> items = new ArrayList<>();
            list.put("items", items);
            for (int i = 0; i < webBFList.getSize(); i++) {
                WebHistoryItem historyItem = webBFList.getItemAtIndex(i);
                Map<String, String> item = new HashMap<>();
                item.put("url", historyItem.getUrl());
                item.put("originalUrl", historyItem.getOriginalUrl());
                item.put("title", historyItem.getTitle());
                items.add(item);
            }
            callback.invoke(list);
        }
    }

    @UniJSMethod
    public void getCookie(Map<String, String> map, UniJSCallback callback) {
        if (callback != null) {
            List<Map<String, String>> result = new ArrayList<>();
            // Without a domain the callback receives an empty list and no lookup happens.
            if (map.get("domain") != null) {
                // The lookup URL is the domain text followed by the path, or by / when no path is
                // given, e.g. domain D with path /p gives D/p.
                String httpUrl = "" + map.get("domain");
                if (map.get("path") != null) {
                    httpUrl = httpUrl + map.get("path");
                } else {
                    httpUrl = httpUrl + "/";
                }
                String cookies = CookieManager.getInstance().getCookie(httpUrl);//得到cookies
                if (cookies != null && cookies.trim().length() > 0) {
                    // CookieManager returns name=value pairs joined by semicolons; each pair is
                    // split once on =, so 'k=a=b' gives name k and value a=b, and a piece with no
                    // = is skipped.
                    String cooks[] = cookies.split(";");
                    for (String cook : cooks) {
                        String t_cook[] = cook.split("=", 2);
                        if (t_cook.length == 2) {
                            if (map.get("name") != null) {
                                // With a name filter only the first matching cookie is returned
                                // and the loop stops there.
                                if (map.get("name").equals(t_cook[0].trim())) {
                                    Map<String, String> c = new HashMap<>();
                                    c.put("name", t_cook[0].trim());
                                    c.put("value", t_cook[1].trim());
                                    // domain and path in each result echo the request, since the
                                    // cookie string from CookieManager carries no attributes.
                                    c.put("domain", map.get("domain"));
                                    if (map.get("path") != null) {
                                        c.put("path", map.get("path"));
                                    } else {
                                        c.put("path", "/");
                                    }
                                    result.add(c);
                                    break;
                                }
                            } else {
                                Map<String, String> c = new HashMap<>();
                                c.put("name", t_cook[0].trim());
                                c.put("value", t_cook[1].trim());
                                c.put("domain", map.get("domain"));
                                if (map.get("path") != null) {
                                    c.put("path", map.get("path"));
                                } else {
                                    c.put("path", "/");
                                }
                                result.add(c);
                            }
                        }
                    }
                }
                callback.invoke(result);
            } else {
                callback.invoke(result);
                return;
            }
        }
    }

    @UniJSMethod
    public void removeCookie(Map<String, String> map, final UniJSCallback callback) {
        // A missing or empty name, or a missing or empty domain, is reported to the callback as a
        // message string and nothing is written.
        if (map.get("name") != null && map.get("name").length() > 0) {
            // Deletion overwrites the cookie with placeholder value _ and max-age=-1, which
            // expires it at once, e.g. name sid, domain D, path /p gives
            // 'sid=_;max-age=-1;domain=D;path=/p'.
            String cookie = map.get("name") + "=_";
            cookie = cookie + ";max-age=-1";
            if (map.get("domain") != null && map.get("domain").length() > 0) {
                cookie = cookie + ";domain=" + map.get("domain");
                // The target URL is the domain plus the path when one is given; with no path it is
                // the domain alone while the cookie attribute still says path=/.
                String httpUrl = "" + map.get("domain");
                if (map.get("path") != null) {
                    cookie = cookie + ";path=" + map.get("path");
                    httpUrl = httpUrl + map.get("path");
                } else {
                    cookie = cookie + ";path=/";
                }
                CookieManager.getInstance().setCookie(httpUrl, cookie, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (callback != null) {
                            // An empty string signals completion; the Boolean that CookieManager
                            // reports is not passed on.
                            callback.invoke("");
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.invoke("cookie.domain 为空");
                }
                return;
            }
        } else {
            if (callback != null) {
                callback.invoke("cookie.name 为空");
            }
        }


    }

    @UniJSMethod
    public void removeAllCookies() {
        // CookieManager is shared by every WebView in the app, so this clears all of their
        // cookies; removal runs asynchronously with no callback, and flush asks the store to
        // persist its state.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    @UniJSMethod
    public void setCookie(Map<String, String> map, final UniJSCallback callback) {
        // Name and value must be non-empty and a domain present; each missing one is reported to
        // the callback as a message string and no cookie is stored.
        if (map.get("name") != null && map.get("name").length() > 0) {
            String cookie = map.get("name") + "=";
            if (map.get("value") != null && map.get("value").length() > 0) {
                cookie = cookie + map.get("value");
            } else {
                if (callback != null) {
                    callback.invoke("cookie.value 为空");
                }
                return;
            }
            // max-age is appended verbatim when present, e.g. 3600 keeps the cookie for an hour;
            // without it the cookie lasts only for the session.
            if (map.get("max-age") != null) {
                cookie = cookie + ";max-age=" + map.get("max-age");
            }
            if (map.get("domain") != null && map.get("domain").length() > 0) {
                cookie = cookie + ";domain=" + map.get("domain");
                String httpUrl = "" + map.get("domain");

                if (map.get("path") != null) {
                    cookie = cookie + ";path=" + map.get("path");
                    httpUrl = httpUrl + map.get("path");
                } else {
                    cookie = cookie + ";path=/";
                }

                // secure and httponly act as flags: any non-null value, even the text false, adds
                // them.
                if (map.get("secure") != null) {
                    cookie = cookie + ";secure";
                }

                if (map.get("httponly") != null) {
                    cookie = cookie + ";httponly";
                }

                // The target URL is built as in removeCookie, and the callback receives an empty
                // string when CookieManager finishes.
                CookieManager.getInstance().setCookie(httpUrl, cookie, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (callback != null) {
                            callback.invoke("");
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.invoke("cookie.domain 为空");
                }
            }
        } else {
            if (callback != null) {
                callback.invoke("cookie.name 为空");
            }
        }
    }

    /******************************************UniComponent*****************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", requestCode + "," + resultCode);
        // Only the file picker request with a pending callback is handled; any other activity
        // result passes through untouched.
        if (requestCode == REQUEST_FILE_PICKER && mUploadFilepath != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                int count = 1;
                ClipData clipData = null;
                try {
                    // A null data makes this call throw; the exception is logged and clipData
                    // stays null, so the code below ends with a null result.
                    clipData = data.getClipData();
                } catch (Exception e) {
                    Log.e("Error!", e.getLocalizedMessage());
                }
                // ClipData is set when several files were picked; a single pick arrives as the
                // data URI instead.
                if (clipData == null && data != null && data.getDataString() != null) {
                    count = data.getDataString().length();
                } else if (clipData != null) {
                    count = clipData.getItemCount();
                }

                results = new Uri[count];

                // Single pick gives a one-element array from the data URI, or null when there is
                // none; multi pick fills one URI per ClipData item.
                if (clipData == null) {
                    results = data == null || data.getDataString() == null ? null : new Uri[]{Uri.parse(data.getDataString())};
                } else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
            }
            // The callback is answered once and then cleared so a later result cannot reach it
            // again.
            mUploadFilepath.onReceiveValue(results);
            mUploadFilepath = null;
        }

    }

    @Override
    public void destroy() {
        // WebView teardown happens in onActivityDestroy, not here.
        super.destroy();
    }

    @Override
    public void onActivityDestroy() {
        // The bridge is removed and a blank page loaded so the old page stops running, the
        // listeners are detached so no callback reaches this component during teardown, and the
        // view leaves its parent before it is destroyed.
        if (getHostView() != null) {
            getHostView().removeJavascriptInterface(RTWEBOBJ);
            getHostView().loadUrl("about:blank");
            getHostView().stopLoading();
            getHostView().setWebChromeClient(null);
            getHostView().setWebViewClient(null);
            getHostView().setDownloadListener(null);
            ((ViewGroup) getHostView().getParent()).removeView(getHostView());
            // destroy comes last, since the WebView cannot be used after it.
            getHostView().destroy();
        }
        super.onActivityDestroy();
    }
}
