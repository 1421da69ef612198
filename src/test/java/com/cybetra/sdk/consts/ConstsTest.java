/*
 * Checks three rules of Consts and BuildPropParser under Robolectric. A message sent from a worker
 * thread must reach a main-looper handler once that looper is idled, and a null handler is
 * ignored. getMigrate must be empty when there is no server config. The parser must trim keys and
 * values and skip comments, blank lines and lines without a separator.
 */
package com.cybetra.sdk.consts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetra.sdk.BuildPropParser;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the SDK's base class and build.prop parser that the SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConstsTest {

    @Test
    public void sendMessageHandsWhatAndTextToTheHandlerFromAnyThread() throws Exception {
        List<Message> received = new ArrayList<>();
        // The looper recycles a message after dispatch, so a copy made with Message.obtain is
        // kept; the original would have what and data cleared.
        Handler handler = new Handler(Looper.getMainLooper(), message -> received.add(Message.obtain(message)));
        Thread worker = new Thread(() -> new Consts().sendMessage(handler, 55, "Token verified"));
        worker.start();
        // Joining first ensures the message is queued before the looper is idled below.
        worker.join();
        // A null handler must neither throw nor send, which the single received message below
        // confirms.
        new Consts().sendMessage(null, 53, "nobody listens");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(55, received.get(0).what);
        // The text sits in the data bundle under the decimal string of what, here "55".
        assertEquals("Token verified", received.get(0).getData().getString("55"));
    }

    @Test
    public void getMigrateWithoutTheServerConfigIsEmpty() {
        assertEquals(0, new Consts().getMigrate(RuntimeEnvironment.getApplication()).length());
    }

    @Test
    public void buildPropParserReadsKeysAndSkipsCommentsAndBlankLines() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(("# build properties\n\nro.build.date.utc=1700000000\n"
                + "  ro.build.version.incremental = 4.2.1 \n#ro.hidden=1\nno separator\n")
                .getBytes(StandardCharsets.UTF_8));
        BuildPropParser parser = new BuildPropParser(text, RuntimeEnvironment.getApplication());

        assertEquals("1700000000", parser.getProp("ro.build.date.utc"));
        assertEquals("4.2.1", parser.getProp("ro.build.version.incremental"));
        // The commented line leaves ro.hidden unset, and any absent key reads as null.
        assertNull(parser.getProp("ro.hidden"));
        assertNull(parser.getProp("ro.product.model"));
    }
}
