/*
 * Checks the default name for each range of channel indexes: 0–999 give the number itself, 1000
 * gives SOH, 2001–2099 give BX or B plus digits, other values from 2000 to 2999 give RW plus the
 * last digit, and everything else gives XXX.
 */
package ca.syberia.binder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelNameHelperTest {

    @Test
    public void defaultNameForEachRangeOfChannelIndexes() {
        int[] indexes = {0, 7, 999, 1000, 2001, 2009, 2010, 2045, 2099, 2000, 2100, 2105, 2999, -1, 1001, 3000};
        String[] names = {"0", "7", "999", "SOH", "BX1", "BX9", "B10", "B45", "B99", "RW0", "RW0", "RW5", "RW9",
                "XXX", "XXX", "XXX"};
        for (int i = 0; i < indexes.length; i++) {
            assertEquals("index " + indexes[i], names[i], ChannelNameHelper.getDefaultChannelName(indexes[i]));
        }
    }
}
