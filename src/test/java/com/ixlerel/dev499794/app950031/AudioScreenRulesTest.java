/*
 * Checks two pure helpers: parsing a stream server's status page into listener figures and a
 * description, and formatting millisecond times as minutes and seconds.
 */
package com.ixlerel.dev499794.app950031;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the audio screens' times and stream info rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenRulesTest {

    @Test
    public void aStatusPageGivesItsFiguresAndSongAndAShortOneNothing() {
        // The six leading numbers fill the fields in order, and everything after the sixth comma,
        // commas included, becomes the description.
        final ShoutcastInfo info = ShoutcastInfoTask.parse("<html><body>7, 0,9,50,8,64,Talk, then music</body></html>");
        assertEquals(asList(7, 0, 9, 50, 8, 64), asList(info.currentListeners, info.online, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Talk, then music", info.getDescription());
        assertEquals("", ShoutcastInfoTask.parse("1,1,1,1,1,128").getDescription());
        // Fewer than six figures yields the shared empty instance, checked by identity.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<html><body>1,1,1,1</body></html>"));
    }

    @Test
    public void timesShowWholeMinutesAndSecondsAndNothingBelowZero() {
        // 999 ms truncates to 0:00, and 3725000 ms is 3725 s, which stays as 62 minutes and 5
        // seconds rather than rolling into hours.
        assertEquals(asList("0:00", "0:00", "0:59", "62:05"), asList(TimeFormatter.format(-1), TimeFormatter.format(999),
                TimeFormatter.format(59999), TimeFormatter.format(3725000)));
    }
}
