/*
 * Checks that PinyinConverter gives one reading per character, that StringKeyUtils builds sort
 * keys from it, and what happens when the shared table switch is off.
 */
package app.mime;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PinyinConverterTest {

    @Test
    public void readsHanCharactersAsPinyinAndNeverGivesAnEmptyReading() {
        PinyinConverter converter = new PinyinConverter();
        assertEquals(Arrays.asList("zhong"), converter.getPinyins('中'));
        assertEquals(Arrays.asList("a"), converter.getPinyins('a'));
        // Only the Han run is converted; the space and the Latin word pass through unchanged.
        assertEquals("weixin WeChat", StringKeyUtils.sortKey("微信 WeChat"));

        // Without the table the music index still gets a first letter to read.
        StringKeyUtils.getInstance().enabled = false;
        // The switch lives on a singleton that other tests share, so the finally block restores it
        // even if the assertion fails.
        try {
            assertEquals(Arrays.asList("中"), converter.getPinyins('中'));
        } finally {
            StringKeyUtils.getInstance().enabled = true;
        }
    }
}
