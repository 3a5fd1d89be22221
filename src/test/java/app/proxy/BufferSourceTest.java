/*
 * Exercises BufferSource in its two forms, one backed by a file path and one by a byte array with
 * a given type. For each it opens the source, skips, reads a range and reports a MIME type. It
 * also covers a missing file and EmptySource, which always reports end of data.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferSourceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesAByteRangeOfAFile() throws Exception {
        File file = tmp.newFile("song.mp3");
        // Ten ASCII digits make each byte equal to its offset, so a skip or read position can be
        // seen directly in the text.
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        BufferSource source = new BufferSource(file.getAbsolutePath());

        assertTrue(source.open());
        assertEquals(10, source.length());
        assertEquals(3, source.skip(3));
        byte[] buf = new byte[4];
        // After skipping 3 bytes, a 4-byte read covers offsets 3 to 6, which gives "3456".
        assertEquals(4, source.read(buf, 0, 4));
        assertEquals("3456", new String(buf, StandardCharsets.US_ASCII));
        // The type comes from the .mp3 extension of the path.
        assertEquals("audio/mpeg", source.mimeType());
        source.close();

        // A path that does not exist makes open return false instead of throwing.
        assertFalse(new BufferSource(new File(tmp.getRoot(), "missing").getPath()).open());
        assertEquals(-1, new EmptySource().read(buf, 0, 4));
    }

    @Test
    public void servesBytesInMemoryWithTheirType() throws Exception {
        BufferSource page = new BufferSource("<html/>".getBytes(StandardCharsets.UTF_8), "text/html");
        assertTrue(page.open());
        byte[] buf = new byte[16];
        assertEquals(2, page.skip(2));
        // Of the 7 bytes, 2 were skipped, so the read returns 5 even though 16 were asked for. The
        // next read returns -1 to mark the end.
        assertEquals(5, page.read(buf, 0, 16));
        assertEquals("tml/>", new String(buf, 0, 5, StandardCharsets.UTF_8));
        assertEquals(-1, page.read(buf, 0, 16));
        assertEquals("text/html", page.mimeType());
        // A name without an extension falls back to the wildcard type.
        assertEquals("*/*", new BufferSource("noextension").mimeType());
    }
}
