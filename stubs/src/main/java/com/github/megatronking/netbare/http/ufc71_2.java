// Stand-in for the Set-Cookie parser of the capture library, which can't be had here: only the
// members the app calls, under the names it calls them. It parses one Set-Cookie header received
// from a host as RFC 6265 (section 5.2) does.
package com.github.megatronking.netbare.http;

import java.util.Locale;

public final class ufc71_2 {
    /** The name. */
    public final String ﱰ;
    /** The value. */
    public final String ﱱ;
    /** The domain: the host when the header names none. */
    public String ﱳ;
    /** The path. */
    public String ﱴ = "/";
    /** The priority, null when the header gives none. */
    public String ﱵ;
    /** Secure. */
    public boolean ﱶ;
    /** HttpOnly. */
    public boolean ﱷ;
    private String expires;
    private String maxAge;

    private ufc71_2(String name, String value) {
        ﱰ = name;
        ﱱ = value;
    }

    /** The Max-Age when the header gives one, else the Expires date, else "Session". */
    public String ﱰ() {
        return maxAge != null ? maxAge : expires != null ? expires : "Session";
    }

    /** The cookie the host sets with this header, or null when the header sets none. */
    public static ufc71_2 ﱰ(String host, String header) {
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";");
        int eq = parts[0].indexOf('=');
        if (eq < 0 || parts[0].substring(0, eq).trim().isEmpty()) {
            return null;
        }
        ufc71_2 cookie = new ufc71_2(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
        cookie.ﱳ = host;
        for (int i = 1; i < parts.length; i++) {
            int at = parts[i].indexOf('=');
            String key = (at < 0 ? parts[i] : parts[i].substring(0, at)).trim().toLowerCase(Locale.ROOT);
            String value = at < 0 ? "" : parts[i].substring(at + 1).trim();
            switch (key) {
                case "domain":
                    String domain = value.startsWith(".") ? value.substring(1) : value;
                    if (domain.isEmpty()) {
                        break;
                    }
                    domain = domain.toLowerCase(Locale.ROOT);
                    // a host may set cookies only for itself and the domains above it
                    if (host != null && !host.equalsIgnoreCase(domain)
                            && !host.toLowerCase(Locale.ROOT).endsWith("." + domain)) {
                        return null;
                    }
                    cookie.ﱳ = domain;
                    break;
                case "path":
                    if (value.startsWith("/")) {
                        cookie.ﱴ = value;
                    }
                    break;
                case "expires":
                    if (!value.isEmpty()) {
                        cookie.expires = value;
                    }
                    break;
                case "max-age":
                    if (value.matches("-?\\d+")) {
                        cookie.maxAge = value;
                    }
                    break;
                case "secure":
                    cookie.ﱶ = true;
                    break;
                case "httponly":
                    cookie.ﱷ = true;
                    break;
                case "priority":
                    if (!value.isEmpty()) {
                        cookie.ﱵ = value;
                    }
                    break;
                default:
                    break;
            }
        }
        return cookie;
    }
}
