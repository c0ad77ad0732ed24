// Stand-in for the maker's ca.syberia.util library, which no registry serves: matches channel paths
// against a comma-separated list of NET.STA.LOC.CHA patterns with * and ? wildcards.
package ca.syberia.util.channelpath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ChannelPathPatternMatcher {

    private static final Pattern MATCH_ALL = Pattern.compile("\\*(\\.\\*){0,3}");

    private final List<Pattern> m_patterns = new ArrayList<>();
    private boolean m_matchesAll = false;

    public ChannelPathPatternMatcher(String filter) {
        for (String pattern : filter.split(",")) {
            pattern = pattern.trim();
            if (pattern.isEmpty()) {
                continue;
            }
            m_matchesAll |= MATCH_ALL.matcher(pattern).matches();
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            m_patterns.add(Pattern.compile(regex.toString()));
        }
    }

    public boolean matchesAll() {
        return m_matchesAll;
    }

    public boolean matchesChannelPath(ChannelPath channelPath) {
        for (Pattern pattern : m_patterns) {
            if (pattern.matcher(channelPath.getPath()).matches()) {
                return true;
            }
        }
        return false;
    }
}
