package ca.syberia.binder;

import ca.syberia.binder.api.CoreBinder;

/**
 * Help manage autogenerating default channel names; used for display. Channel names are 3
 * characters or less.
 * 
 * <ul>
 * <li>0 to 999 - the channel index digits.
 * <li>1000 - "SOH".
 * <li>2001 to 2099 - "BX" followed by the last one or two digits; the prefix is shortened when
 * two digits are needed.
 * <li>2000 and 2100 to 2999 - "RW" followed by the last digit.
 * <li>anything else - "XXX".
 * </ul>
 */
public class ChannelNameHelper
{
    private static String CHANNEL_CODE_UNKNOWN    = "XXX";

    /**
     * values() is searched in declaration order and the first match wins. BINEX must stay before
     * RAW so that 2001-2099 become "BX..", leaving RAW with 2000 and 2100-2999.
     */
    private enum DefaultChannelName
    {
        TIME_SERIES(0, 999, "", false),
        SOH(CoreBinder.CHANNEL_INDEX_SOH, CoreBinder.CHANNEL_INDEX_SOH, CoreBinder.CHANNEL_CODE_SOH, false),
        BINEX(2001, 2099, "BX", true), RAW(2000, 2999,
                "RW", false);

        private final int     m_minChannelIndex;

        private final int     m_maxChannelIndex;

        private final String  m_prefix;

        private final boolean m_oneOrTwoDigitsThatMayEatIntoPrefix;

        private DefaultChannelName(int minChannelIndex, int maxChannelIndex, String prefix,
                boolean oneOrTwoDigitsThatMayEatIntoPrefix)
        {
            m_minChannelIndex = minChannelIndex;
            m_maxChannelIndex = maxChannelIndex;
            m_prefix = prefix;
            m_oneOrTwoDigitsThatMayEatIntoPrefix = oneOrTwoDigitsThatMayEatIntoPrefix;
        }

        boolean matches(int channelIndex)
        {
            return (channelIndex >= m_minChannelIndex) && (channelIndex <= m_maxChannelIndex);
        }

        String getDefaultName(int channelIndex)
        {
            String digits = getDigitsString(channelIndex);

            if (m_prefix.length() + digits.length() <= 3)
                return m_prefix + digits;

            // The prefix is cut to fit three characters. For example, 2045 gives digits "45", so
            // "BX" is cut to "B", giving "B45". 2003 gives "BX3".
            int prefixLength = 3 - digits.length();

            return m_prefix.substring(0, prefixLength) + digits;
        }

        private String getDigitsString(int channelIndex)
        {
            int maxDigits;

            if (m_oneOrTwoDigitsThatMayEatIntoPrefix)
            {
                // One digit is used only for 2001-2009. 2010 fails the second test (2010 % 100 =
                // 10), so it gives "10" and then "B10".
                boolean oneDigitIfPossible = ((channelIndex - m_minChannelIndex) < 10) && ((channelIndex % 100) < 10);

                maxDigits = oneDigitIfPossible ? 1 : 2;
            }
            else
            {
                // TIME_SERIES gets 3 digits, so 999 gives "999". SOH gets 0, which yields "" and
                // leaves "SOH". RAW gets 1, so 2105 gives "RW5".
                maxDigits = 3 - m_prefix.length();
            }

            if (maxDigits <= 0)
                return "";

            String digits = Integer.toString(channelIndex);

            if (digits.length() <= maxDigits)
                return digits;

            // This keeps the last maxDigits digits, for example 2105 gives "5".
            return digits.substring(digits.length() - maxDigits);
        }
    }

    public static String getDefaultChannelName(int channelIndex)
    {
        for (DefaultChannelName defaultChannelName : DefaultChannelName.values())
        {
            if (defaultChannelName.matches(channelIndex))
                return defaultChannelName.getDefaultName(channelIndex);
        }
        return CHANNEL_CODE_UNKNOWN;
    }

}
