// Stand-in for the Set-Cookie parser of the capture library, which can't be had here: only the
// members the app calls. It parses one Set-Cookie header received from a host as RFC 6265
// (section 5.2) does.
package com.github.megatronking.netbare.http;

import java.util.Locale;

public final class Cookie {
    /** The name. */
    public final String name;
    /** The value. */
    public final String value;
    /** The domain: the host when the header names none. */
    public String domain;
    /** The path. */
    public String path = "/";
    /** The priority, null when the header gives none. */
    public String priority;
    /** Secure. */
    public boolean secure;
    /** HttpOnly. */
    public boolean httpOnly;
    private String expires;
    private String maxAge;

    private Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The Max-Age when the header gives one, else the Expires date, else "Session". */
    public String getExpires() {
        return maxAge != null ? maxAge : expires != null ? expires : "Session";
    }

    /** The cookie the host sets with this header, or null when the header sets none. */
    public static Cookie parse(String host, String header) {
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";");
        int eq = parts[0].indexOf('=');
        if (eq < 0 || parts[0].substring(0, eq).trim().isEmpty()) {
            return null;
        }
        Cookie cookie = new Cookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
        cookie.domain = host;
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
                    cookie.domain = domain;
                    break;
                case "path":
                    if (value.startsWith("/")) {
                        cookie.path = value;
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
                    cookie.secure = true;
                    break;
                case "httponly":
                    cookie.httpOnly = true;
                    break;
                case "priority":
                    if (!value.isEmpty()) {
                        cookie.priority = value;
                    }
                    break;
                default:
                    break;
            }
        }
        return cookie;
    }
}
