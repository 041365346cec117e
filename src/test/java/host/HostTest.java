package host;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Opens the host's page under Robolectric, sends it JS calls and reads back what it prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int read;
    protected UniAppHost host;

    @Before
    public void openPage() {
        host = new UniAppHost(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Sends one JS call; returns the lines printed since the last look. */
    protected List<Object> call(String line) {
        host.call(line);
        return printed(0);
    }

    /** The lines printed since the last look, once there are at least count of them (10 s at most). */
    protected List<Object> printed(int count) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            String all = printed.toString(StandardCharsets.UTF_8);
            int whole = all.lastIndexOf('\n') + 1;
            List<Object> lines = json(all.substring(read, whole).split("\n"));
            if (lines.size() >= count || System.currentTimeMillis() > end) {
                read = whole;
                return lines;
            }
            host.deliver();
        }
    }

    /** Parses lines as the host prints them; single quotes may stand for double. */
    protected static List<Object> json(String... lines) {
        List<Object> parsed = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty()) {
                parsed.add(JSON.parse(line));
            }
        }
        return parsed;
    }
}
