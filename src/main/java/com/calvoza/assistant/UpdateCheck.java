/*
 * Reads the update config that the update host serves: a line holding version = "x.y".
 */
package com.calvoza.assistant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateCheck {
    private UpdateCheck() {}

    private static final Pattern VERSION = Pattern.compile("version\\s*[=:]\\s*[\"']([0-9]+(?:\\.[0-9]+)*)[\"']");

    static String parseSiteVersion(String body) {
        if (body == null) return null;
        Matcher m = VERSION.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Above 0 when a is newer than b; dotted numbers compared part by part, missing parts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 0; }
    }
}
