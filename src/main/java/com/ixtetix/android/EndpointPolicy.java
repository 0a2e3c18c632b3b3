/*
 * Normalizes server endpoints into canonical HTTPS origins and maps API paths to scopes keyed by
 * origin, protocol and id. origin is the common gate: Scope, transport and EventSource all pass
 * through it, so spellings that differ only in host case or an explicit :443 compare equal.
 * transport additionally sends the LEGACY host on the default port to OFFICIAL. EventSource keeps
 * the stored, logical and transport forms of one endpoint together.
 */
package com.ixtetix.android;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

final class EndpointPolicy {
    static final String OFFICIAL = "https://app-service.example";
    static final String LEGACY = "previous-host.example";

    /**
     * Scope is a value type over endpoint, protocol and id, with matching equals and hashCode so
     * it can serve as a map key.
     */
    static final class Scope {
        final String endpoint;
        final String protocol;
        final String id;

        Scope(String endpoint, String protocol, String id) throws Exception {
            // The constructor throws for an invalid endpoint, while protocol and id are taken as
            // given.
            this.endpoint = origin(endpoint);
            this.protocol = protocol;
            this.id = id;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Scope)) return false;
            Scope peer = (Scope) value;
            return endpoint.equals(peer.endpoint) && protocol.equals(peer.protocol) && id.equals(peer.id);
        }

        @Override
        public int hashCode() { return Objects.hash(endpoint, protocol, id); }
    }

    static String origin(String endpoint) throws Exception {
        if (endpoint == null || endpoint.isEmpty() || !endpoint.equals(endpoint.trim())) {
            throw new IllegalArgumentException("Invalid HTTPS origin");
        }
        URI uri = new URI(endpoint);
        String path = uri.getRawPath();
        String host = uri.getHost();
        String authority = uri.getRawAuthority();
        // Only https is allowed, with no userinfo, query or fragment and a path that is empty or
        // "/". An empty port after a colon, port 0, ports above 65,535 and hosts containing '%'
        // are rejected.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
            || uri.getRawUserInfo() != null || uri.getRawQuery() != null
            || uri.getRawFragment() != null || (path != null && !path.isEmpty() && !path.equals("/"))
            || authority == null || authority.endsWith(":") || uri.getPort() == 0
            || uri.getPort() > 65_535 || uri.getPort() < -1 || host.contains("%")) {
            throw new IllegalArgumentException("Invalid HTTPS origin");
        }
        return new URI("https", null, host.toLowerCase(Locale.ROOT),
            uri.getPort() == 443 ? -1 : uri.getPort(), null, null, null).toASCIIString();
    }

    static String transport(String endpoint) throws Exception {
        String origin = origin(endpoint);
        URI uri = new URI(origin);
        // Only the exact legacy host on the default port is redirected; an explicit port keeps the
        // origin unchanged.
        return LEGACY.equals(uri.getHost()) && uri.getPort() == -1 ? OFFICIAL : origin;
    }

    static Scope scope(String endpoint, String apiPath) throws Exception {
        URI uri = new URI(apiPath);
        if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null
            || !apiPath.startsWith("/") || uri.getRawPath().contains("%") || uri.getRawPath().contains("//")) {
            throw new IllegalArgumentException("Invalid protocol path");
        }
        // Splitting with -1 keeps empty segments, so "/v2/rooms/abc/messages" gives "", "v2",
        // "rooms", "abc", "messages", and "abc" becomes a personal scope.
        String[] parts = uri.getRawPath().split("/", -1);
        for (String part : parts) if (part.equals(".") || part.equals("..")) {
            throw new IllegalArgumentException("Invalid protocol path");
        }
        if (parts.length >= 4 && (parts[1].equals("v2") || parts[1].equals("v3")) && !parts[3].isEmpty()) {
            String id = parts[3];
            if (!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid scope id");
            switch (parts[2]) {
                case "invitations": return new Scope(endpoint, "invitation", id);
                case "groups":
                    // An invitation under a group is scoped by the invitation id alone, and the
                    // group id is dropped.
                    if (parts.length >= 6 && parts[4].equals("invitations")) {
                        if (!parts[5].matches("[A-Za-z0-9_-]+")) {
                            throw new IllegalArgumentException("Invalid invitation id");
                        }
                        return new Scope(endpoint, "group-invitation", parts[5]);
                    }
                    return new Scope(endpoint, "group", id);
                case "channels": return new Scope(endpoint, "channel", id);
                case "rooms": return new Scope(endpoint, "personal", id);
            }
        }
        // Unknown versions or kinds, short paths and an empty id segment all fall back to one
        // endpoint-wide scope with an empty id.
        return new Scope(endpoint, "endpoint", "");
    }

    static final class EventSource {
        final String storedEndpoint;
        final String logicalEndpoint;
        final String transportEndpoint;
        final String id;
        final boolean group;

        EventSource(String endpoint, String id, boolean group) throws Exception {
            if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("Invalid source id");
            }
            storedEndpoint = endpoint;
            // A stored endpoint that is not a valid origin makes the constructor throw, and the
            // same check runs again inside transport.
            logicalEndpoint = origin(endpoint);
            transportEndpoint = transport(endpoint);
            this.id = id;
            this.group = group;
        }

        Scope scope() throws Exception {
            // This scope equals the one that scope() returns for a "/v2/groups/<id>" or
            // "/v2/rooms/<id>" path on the same origin.
            return new Scope(logicalEndpoint, group ? "group" : "personal", id);
        }

        /**
         * Sources are grouped by logical origin, so a legacy endpoint and the official one it is
         * redirected to fall into different buckets.
         */
        String bucket() { return logicalEndpoint; }
    }
}
