/*
 * Covers two writers used by the transfer code: ResumableFileOutput, which continues a partly
 * written file from an offset, and AtomicFileWriter, which writes a file list that appears only
 * when committed.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumableFileOutputTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resumesAtTheOffsetAndKeepsTheEarlierBytes() throws Exception {
        File file = tmp.newFile("part");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));

        // Opened at offset 4, so the count starts at 4. The writes overwrite "456789" and go past
        // the old end: 4 + 2 + 6 = 12 bytes, giving "0123abcdefgh".
        ResumableFileOutput out = new ResumableFileOutput(file, 4, 4);
        assertEquals(4, out.bytesWritten);
        out.write("ab".getBytes(StandardCharsets.US_ASCII), 0, 2);
        out.write("cdefgh".getBytes(StandardCharsets.US_ASCII), 0, 6);
        out.close();

        assertEquals(12, out.bytesWritten);
        assertEquals("0123abcdefgh", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void atomicListIsWrittenRelativeToItsFolderOnCommit() throws Throwable {
        File list = new File(tmp.getRoot(), "d/list");
        AtomicFileWriter writer = new AtomicFileWriter(list);
        writer.open();
        writer.writeEntry("main|", new File(tmp.getRoot(), "d/sub/a.jpg").getAbsolutePath());
        // A path under the list's folder d is written relative to it after its prefix,
        // "main|sub/a.jpg". A path outside stays absolute, and null adds no prefix.
        writer.writeEntry(null, "/elsewhere/b.jpg");
        // Nothing exists at the list path until commit.
        assertFalse(list.exists());
        writer.commit();

        assertEquals(java.util.Arrays.asList("main|sub/a.jpg", "/elsewhere/b.jpg"),
                Files.readAllLines(list.toPath()));
    }
}
