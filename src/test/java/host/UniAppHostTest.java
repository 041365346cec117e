/*
 * Feeds four request lines to the host's static run method and compares everything it prints,
 * parsed as JSON, with the expected lines in order. It shows both answer forms: a return value
 * from a method that answers directly, and an invoke value from a callback. The cookie set by one
 * call is read back by the next.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UniAppHostTest {
    @Test
    public void runsTheReadmeExample() throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        UniAppHost.run(new BufferedReader(new StringReader("RecorderModule getBuildTime []\n"
                        + "RTWebView setCookie [{\"name\":\"token\",\"value\":\"abc\",\"domain\":\"http://example.test\"}]\n"
                        + "RTWebView getCookie [{\"domain\":\"http://example.test\"}]\n"
                        + "JY_PermissionToolsModule requestBackPermission []\n")),
                new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Both sides go through HostTest.json, so the expected lines may use single quotes and
        // objects compare as maps, whatever their key order.
        assertEquals(HostTest.json("{'from':'RecorderModule.getBuildTime','return':{'buildTime':'20211201_163434'}}",
                "{'from':'RTWebView.setCookie','invoke':''}",
                "{'from':'RTWebView.getCookie','invoke':[{'path':'/','domain':'http://example.test','name':'token','value':'abc'}]}",
                "{'from':'JY_PermissionToolsModule.requestBackPermission','invoke':{'msg':'不支持此类机型','errorCode':'1'}}"),
                HostTest.json(printed.toString(StandardCharsets.UTF_8).split("\n")));
    }
}
