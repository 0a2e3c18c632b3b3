package com.ixtetix.android;

import java.net.URI;

final class AppLinks {
    static final String PAGE = "https://messenger.example/invite.html";

    static String payload(String value, String type) throws Exception {
        if (value == null || value.length() > 2048)
            throw new IllegalArgumentException("Invalid invitation link.");
        URI uri = new URI(value.trim());
        String fragment = uri.getRawFragment();
        if (uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawQuery() != null || fragment == null)
            throw new IllegalArgumentException("Invalid invitation link.");
        if ("independent".equalsIgnoreCase(uri.getScheme())
                && type.equals(uri.getHost()) && "".equals(uri.getRawPath())) {
            /* Custom scheme: the whole fragment is the payload. */
        } else if ("https".equalsIgnoreCase(uri.getScheme())
                && "messenger.example".equalsIgnoreCase(uri.getRawAuthority())
                && "/invite.html".equals(uri.getRawPath())
                && fragment.startsWith(type + ".")) {
            // Strips the "type." prefix, e.g. "group." is 6 characters.
            fragment = fragment.substring(type.length() + 1);
        } else {
            throw new IllegalArgumentException("Invalid invitation link.");
        }
        if (!fragment.matches("[A-Za-z0-9_.-]+"))
            throw new IllegalArgumentException("Invalid invitation link.");
        return fragment;
    }

    /**
     * The first parse that succeeds wins; links of 2049 to 8192 characters fail both payload
     * checks and can only qualify through ChannelCrypto.slug, which is reached only when the link
     * has a scheme.
     */
    static Kind kind(String value) {
        if (value == null || value.length() > 8192) return Kind.INVALID;
        try {
            payload(value, "join");
            return Kind.PERSONAL;
        } catch (Exception ignored) {
        }
        try {
            payload(value, "group");
            return Kind.GROUP;
        } catch (Exception ignored) {
        }
        try {
            if (new URI(value.trim()).getScheme() == null) return Kind.INVALID;
            ChannelCrypto.slug(value);
            return Kind.CHANNEL;
        } catch (Exception ignored) {
            return Kind.INVALID;
        }
    }

    enum Kind { PERSONAL, GROUP, CHANNEL, INVALID }
}
