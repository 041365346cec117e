/*
 * Checks the web view component against Robolectric's ShadowWebView, which records loads, scripts,
 * history calls and the clients the component installs. Some tests send host lines and compare
 * what they print. Others fire the installed WebViewClient, WebChromeClient and DownloadListener
 * callbacks directly, as the engine would, and compare the events that reach the page. The tests
 * cover the settings applied at creation, the JS bridge, properties, loading, script evaluation,
 * navigation, cookies, the file chooser, page permission requests and destroy.
 */
package com.obrevo.rt_webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;

import host.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RTWebViewTest extends HostTest {
    private WebView webView;
    private ShadowWebView engine;

    @Before
    public void findWebView() {
        // Before each test, fetches the component's WebView from the host's plug-in map, along
        // with the shadow the tests drive.
        webView = ((RTWebView) host.plugins.get("RTWebView")).getHostView();
        engine = shadowOf(webView);
    }

    /**
     * Builds the line the host prints for a component event: the type after RTWebView. and the
     * detail object under event.
     */
    private static String event(String type, String detail) {
        return "{'from':'RTWebView." + type + "','event':{'detail':" + detail + "}}";
    }

    /**
     * Builds the line a method's callback prints through invoke.
     */
    private static String invoked(String method, String value) {
        return "{'from':'RTWebView." + method + "','invoke':" + value + "}";
    }

    @Test
    public void creationSetsDefaultsClientsAndBridge() throws Exception {
        // Settings the component applies at creation: scripts and DOM storage on, built-in zoom
        // with its on-screen controls hidden, media waiting for a gesture, file access on but not
        // from file URLs, a wide viewport and the default cache mode.
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // Each client and the download listener must be installed, since other tests fire them
        // directly.
        assertNotNull(engine.getWebViewClient());
        assertNotNull(engine.getWebChromeClient());
        assertNotNull(engine.getDownloadListener());

        // The bridge is registered as RTWebObj; its class may not be public, so postMessage is
        // made accessible before the reflective call.
        Object bridge = engine.getJavascriptInterface("RTWebObj");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "hello");
        // One message gives one receivedJsMsg event carrying it.
        assertEquals(json(event("receivedJsMsg", "{'message':'hello'}")), printed(1));
    }

    @Test
    public void engineEventsReachJs() {
        WebChromeClient chrome = engine.getWebChromeClient();
        WebViewClient client = engine.getWebViewClient();
        // The engine reports progress from 0 to 100; the expected event carries 50 as 0.5.
        chrome.onProgressChanged(webView, 50);
        chrome.onReceivedTitle(webView, "Title");
        client.onPageStarted(webView, "http://a.test/", null);
        client.onPageFinished(webView, "http://a.test/");
        // The older error callback, with a code, description and URL.
        client.onReceivedError(webView, -2, "host lookup", "http://a.test/");
        // The proxy answers every method with the same Uri, which is enough for the URL the event
        // reports.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("http://b.test/"));
        // The newer form: the error's code and description go out beside the request's URL.
        client.onReceivedError(webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -8;
            }

            @Override
            public CharSequence getDescription() {
                return "timeout";
            }
        });
        client.onScaleChanged(webView, 1f, 2f);
        engine.getDownloadListener().onDownloadStart("http://a.test/f.zip", "UA", "attachment", "application/zip", 10);
        // Eight events, one per callback and in the same order; both error forms give the same
        // shape.
        assertEquals(json(event("progressChanged", "{'progress':0.5}"),
                event("receivedTitle", "{'title':'Title'}"),
                event("pageStarted", "{'url':'http://a.test/'}"),
                event("pageFinished", "{'url':'http://a.test/'}"),
                event("receivedError", "{'request':{'url':'http://a.test/'},'error':{'code':-2,'desc':'host lookup'}}"),
                event("receivedError", "{'request':{'url':'http://b.test/'},'error':{'code':-8,'desc':'timeout'}}"),
                event("scaleChanged", "{'oldScale':1.0,'newScale':2.0}"),
                event("downloadStart", "{'url':'http://a.test/f.zip','userAgent':'UA','contentDisposition':'attachment',"
                        + "'mimetype':'application/zip','contentLength':10}")), printed(8));

        // The icon arrives as a PNG data URL; only its shape is checked, not its bytes.
        chrome.onReceivedIcon(webView, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        String favicon = ((JSONObject) printed(1).get(0)).getJSONObject("event").getJSONObject("detail").getString("favicon");
        assertTrue(favicon, favicon.matches("data:image/png;base64,[A-Za-z0-9+/=\\s]+"));
    }

    @Test
    public void propertiesChangeSettings() {
        WebSettings settings = webView.getSettings();
        // mediaAutoPlay true lifts the gesture requirement; the other properties map straight onto
        // their settings.
        call("RTWebView mediaAutoPlay [true]");
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        call("RTWebView userAgent ['Agent/1']");
        assertEquals("Agent/1", settings.getUserAgentString());
        call("RTWebView jsEnabled [false]");
        assertFalse(settings.getJavaScriptEnabled());
        call("RTWebView cacheMode [" + WebSettings.LOAD_CACHE_ONLY + "]");
        assertEquals(WebSettings.LOAD_CACHE_ONLY, settings.getCacheMode());
        // 42 is no cache mode, so the setting falls back to LOAD_DEFAULT.
        call("RTWebView cacheMode [42]");
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
    }

    @Test
    public void loadingReachesTheWebView() {
        // A URL without headers loads with an empty header map; a second argument is passed on as
        // headers.
        call("RTWebView loadURL ['http://a.test/']");
        assertEquals("http://a.test/", engine.getLastLoadedUrl());
        assertTrue(engine.getLastAdditionalHttpHeaders().isEmpty());
        call("RTWebView loadURL ['http://b.test/', {'X-Token':'t'}]");
        assertEquals("http://b.test/", engine.getLastLoadedUrl());
        assertEquals("t", engine.getLastAdditionalHttpHeaders().get("X-Token"));
        // loadFile turns an absolute path into a file: URL.
        call("RTWebView loadFile ['/data/page.html']");
        assertEquals("file:///data/page.html", engine.getLastLoadedUrl());

        // loadHTML uses loadDataWithBaseURL with no base or history URL, as text/html in utf-8;
        // loadHTMLWithBaseURL passes all five values through.
        call("RTWebView loadHTML ['<p>hi</p>']");
        ShadowWebView.LoadDataWithBaseURL html = engine.getLastLoadDataWithBaseURL();
        assertEquals(Arrays.asList(null, "<p>hi</p>", "text/html", "utf-8", null),
                Arrays.asList(html.baseUrl, html.data, html.mimeType, html.encoding, html.historyUrl));
        call("RTWebView loadHTMLWithBaseURL ['http://c.test/', '<b>', 'text/html', 'utf-8', 'http://h.test/']");
        html = engine.getLastLoadDataWithBaseURL();
        assertEquals(Arrays.asList("http://c.test/", "<b>", "text/html", "utf-8", "http://h.test/"),
                Arrays.asList(html.baseUrl, html.data, html.mimeType, html.encoding, html.historyUrl));
    }

    @Test
    public void evalJsAnswersWithTheEnginesValue() {
        // evalJS prints nothing at once; its answer prints only when the engine hands back the
        // value, here the string 2.
        assertEquals(json(), call("RTWebView evalJS ['1+1']"));
        assertEquals("1+1", engine.getLastEvaluatedJavascript());
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(json(invoked("evalJS", "'2'")), printed(1));
    }

    @Test
    public void navigationAndPageInfo() {
        // Two history entries, with b.test current after the second push.
        engine.pushEntryToHistory("http://a.test/");
        engine.pushEntryToHistory("http://b.test/");
        List<Object> printed = new ArrayList<>();
        // Each line runs in turn; goBack, goForward, reload and stopLoading answer nothing, so the
        // expected list holds no line for them.
        for (String line : new String[]{"canGoBack []", "canGoForward []", "backForwardList []", "goBack []",
                "canGoForward []", "goForward []", "reload []", "stopLoading []", "getUrl []", "getTitle []",
                "getProgress []"}) {
            printed.addAll(call("RTWebView " + line));
        }
        // After goBack there is a page ahead, so the second canGoForward is true; each entry's
        // title equals its URL, and progress reads 0.0.
        assertEquals(json(invoked("canGoBack", "true"), invoked("canGoForward", "false"),
                invoked("backForwardList", "{'currentIndex':2,'items':[{'url':'http://a.test/','originalUrl':'http://a.test/','title':'http://a.test/'},"
                        + "{'url':'http://b.test/','originalUrl':'http://b.test/','title':'http://b.test/'}]}"),
                invoked("canGoForward", "true"), invoked("getUrl", "'http://b.test/'"), invoked("getTitle", "'http://b.test/'"),
                invoked("getProgress", "0.0")), printed);
        // Each navigation call reached the engine exactly once.
        assertEquals(1, engine.getGoBackInvocations());
        assertEquals(1, engine.getGoForwardInvocations());
        assertEquals(1, engine.getReloadInvocations());

        // An image hit goes out with the type as its number and the image URL as extra.
        engine.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://a.test/i.png"));
        assertEquals(json(invoked("getHitTestResult", "{'type':5,'extra':'http://a.test/i.png'}")),
                call("RTWebView getHitTestResult []"));
        engine.setFavicon(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The favicon answers as a PNG data URL through invoke.
        String favicon = ((JSONObject) call("RTWebView getFavicon []").get(0)).getString("invoke");
        assertTrue(favicon, favicon.matches("data:image/png;base64,[A-Za-z0-9+/=\\s]+"));

        // true asks for disk files to be cleared as well.
        call("RTWebView clearCache [true]");
        assertTrue(engine.wasClearCacheCalled() && engine.didClearCacheIncludeDiskFiles());
    }

    @Test
    public void cookiesAreSetReadAndRemoved() {
        // A successful set answers with an empty string.
        assertEquals(json(invoked("setCookie", "''")),
                call("RTWebView setCookie [{'name':'a','value':'1','domain':'http://a.test'}]"));
        call("RTWebView setCookie [{'name':'b','value':'2','domain':'http://a.test'}]");
        String a = "{'name':'a','value':'1','domain':'http://a.test','path':'/'}";
        String b = "{'name':'b','value':'2','domain':'http://a.test','path':'/'}";
        // Cookies are read back per domain, in the order set, with path / added; a name narrows
        // the list to that cookie.
        assertEquals(json(invoked("getCookie", "[" + a + "," + b + "]")), call("RTWebView getCookie [{'domain':'http://a.test'}]"));
        assertEquals(json(invoked("getCookie", "[" + b + "]")), call("RTWebView getCookie [{'domain':'http://a.test','name':'b'}]"));
        assertEquals(json(invoked("removeCookie", "''")), call("RTWebView removeCookie [{'name':'a','domain':'http://a.test'}]"));
        // the removal overwrites the cookie; Robolectric's cookie store keeps it, as it reads no max-age
        String removed = "{'name':'a','value':'_','domain':'http://a.test','path':'/'}";
        assertEquals(json(invoked("getCookie", "[" + b + "," + removed + "]")), call("RTWebView getCookie [{'domain':'http://a.test'}]"));
        call("RTWebView removeAllCookies []");
        assertEquals(json(invoked("getCookie", "[]")), call("RTWebView getCookie [{'domain':'http://a.test'}]"));
        // A value holding = signs comes back whole.
        call("RTWebView setCookie [{'name':'c','value':'a=b=','domain':'http://a.test'}]");
        assertEquals(json(invoked("getCookie", "[{'name':'c','value':'a=b=','domain':'http://a.test','path':'/'}]")),
                call("RTWebView getCookie [{'domain':'http://a.test'}]"));

        // Each empty or absent field is answered with a text naming it, and a getCookie without a
        // domain answers an empty list; only the first line of each call's output is compared.
        assertEquals(json(invoked("setCookie", "'cookie.name 为空'"), invoked("setCookie", "'cookie.value 为空'"),
                invoked("setCookie", "'cookie.domain 为空'"), invoked("removeCookie", "'cookie.name 为空'"),
                invoked("removeCookie", "'cookie.domain 为空'"), invoked("getCookie", "[]")), json(
                call("RTWebView setCookie [{'name':'','value':'1','domain':'http://a.test'}]").get(0).toString(),
                call("RTWebView setCookie [{'name':'a','domain':'http://a.test'}]").get(0).toString(),
                call("RTWebView setCookie [{'name':'a','value':'1'}]").get(0).toString(),
                call("RTWebView removeCookie [{'domain':'http://a.test'}]").get(0).toString(),
                call("RTWebView removeCookie [{'name':'a','domain':''}]").get(0).toString(),
                call("RTWebView getCookie [{}]").get(0).toString()));
    }

    @Test
    public void fileChooserHandsThePickToThePage() {
        // Collects each array the component hands to the page's callback, null included.
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> page = picked::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
        ShadowActivity activity = shadowOf(host.page);
        // Each round opens a chooser for result and answers it through the page, which passes the
        // result to the component: OK hands over the picked Uri, and a cancel hands over null.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(engine.getWebChromeClient().onShowFileChooser(webView, page, params));
            ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            activity.receiveResult(chooser.intent, resultCode, new Intent().setData(Uri.parse("content://files/1")));
        }
        // a pick with no intent or no data hands the page nothing
        for (Intent noPick : new Intent[]{null, new Intent()}) {
            assertTrue(engine.getWebChromeClient().onShowFileChooser(webView, page, params));
            // The started chooser is answered with OK but without a usable pick.
            activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, noPick);
        }
        // Four answers in all: the pick, then null for the cancel, for the null intent and for the
        // intent without data.
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, picked.get(0));
        assertEquals(Arrays.asList(null, null, null), picked.subList(1, 4));
    }

    @Test
    public void pagePermissionRequestsAskTheUser() {
        List<String> answers = new ArrayList<>();
        // Answers one request with the positive button and the next with the negative.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            int answered = answers.size();
            engine.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse("http://a.test/");
                }

                @Override
                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE};
                }

                @Override
                public void grant(String[] resources) {
                    answers.add("grant " + Arrays.toString(resources));
                }

                @Override
                public void deny() {
                    answers.add("deny");
                }
            });
            // no answer before the user's
            assertEquals(answered, answers.size());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog names the page's origin and the requested resources.
            assertEquals("http://a.test/ 请求权限: " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Runs whatever the click posted before the answer is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The positive button grants exactly the requested resources; the negative one denies.
        assertEquals(Arrays.asList("grant [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", "deny"), answers);
    }

    @Test
    public void activityDestroyRemovesAndDestroysTheView() {
        // The view is attached as the page's content until destroy.
        assertNotNull(webView.getParent());
        host.destroy();
        // Destroy detaches and destroys the view and drops its download listener and bridge.
        assertNull(webView.getParent());
        assertTrue(engine.wasDestroyCalled());
        assertNull(engine.getDownloadListener());
        assertNull(engine.getJavascriptInterface("RTWebObj"));
    }
}
