/*
 * Orders NetBeans install entries newest first by parsing major, minor and optional micro numbers
 * from names such as "NetBeans 8.2.app".
 */
package com.oracle.javafx.authoring.ide;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sort NetBeans applications based on the major/minor/micro versions, newest first */
public class NetBeansVersionComparator implements Comparator<File> {
    @Override public int compare(File f1, File f2) {
        String v1 = f1.getName();
        String v2 = f2.getName();

        // The micro group is optional, so both "NetBeans 8.0.app" and "NetBeans 8.0.1.app" match.
        Pattern pattern = Pattern.compile("^NetBeans (\\d+)\\.(\\d+)(\\.(\\d+))?\\.app");
        Matcher matcher1 = pattern.matcher(v1);
        Matcher matcher2 = pattern.matcher(v2);
        // If either name fails the pattern, the pair is compared as plain strings with the sign
        // reversed, keeping the order descending.
        if (!matcher1.find() || !matcher2.find()) {
            return -v1.compareTo(v2);
        }

        int major1 = Integer.valueOf(matcher1.group(1));
        int major2 = Integer.valueOf(matcher2.group(1));
        if (major1 != major2) {
            // Subtracting the first from the second puts larger numbers first: 8.2 against 7.4
            // gives 7-8 = -1, so 8.2 sorts ahead.
            return major2-major1;
        }
        int minor1 = Integer.valueOf(matcher1.group(2));
        int minor2 = Integer.valueOf(matcher2.group(2));
        if (minor1 != minor2) {
            return minor2-minor1;
        }
        // A missing micro counts as 0, so 8.0 and 8.0.0 compare equal and 8.0.1 sorts ahead of
        // both.
        int micro1 = matcher1.group(4) == null ? 0 : Integer.valueOf(matcher1.group(4));
        int micro2 = matcher2.group(4) == null ? 0 : Integer.valueOf(matcher2.group(4));
        return micro2-micro1;
    }
}
