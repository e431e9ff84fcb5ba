/*
 * Validates remote push payloads before their link may be opened. acceptedRoute checks the
 * payload's exact key set, version and identity fields against the device's stored owner,
 * installation and scope, then hands the link to route. route accepts only an https address on the
 * scope's own host, with no port, user info, fragment, encoded or non-canonical path, or
 * sensitive-looking query key, whose path sits under one of the scope's allowed prefixes. Every
 * failure returns null instead of throwing.
 */
package com.cyredor.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PushPolicy {
    private PushPolicy() {}

    public static boolean uuid(String value) {
        try {
            // Comparing the round trip rejects forms that parse but print differently, such as
            // uppercase hex digits.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String route(String scope, String candidate) {
        String expectedHost = Map.of(
            "partner", "partner.app-portal.example",
            "commercial", "commercial.app-portal.example",
            "control", "control.app-portal.example"
        ).get(scope);
        // Before parsing, rejects over-long input, any backslash, CR, LF or NUL, and
        // percent-encoded slash, backslash, LF or CR in either letter case.
        if (expectedHost == null || candidate == null || candidate.length() > 1600
            || candidate.matches("(?s).*[\\\\\\r\\n\\x00].*")
            || candidate.matches("(?is).*%(2f|5c|0a|0d).*")) return null;
        try {
            URI uri = URI.create(candidate);
            if (!"https".equals(uri.getScheme()) || !expectedHost.equals(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1) return null;
            String path = uri.getPath();
            // Any escape in the raw path is refused, and normalize must leave the path unchanged,
            // so /partner/../admin is rejected instead of collapsing to /admin.
            if (uri.getRawPath().contains("%") || !uri.normalize().getPath().equals(path)) return null;
            Set<String> allowed = switch (scope) {
                case "partner" -> Set.of("/partner");
                case "control" -> Set.of("/workspace", "/admin", "/operations", "/seller");
                case "commercial" -> Set.of(
                    "/", "/avisos", "/mis-pedidos", "/mi-cuenta", "/mi-tienda", "/pedir", "/premios"
                );
                default -> Set.of();
            };
            // A prefix matches exactly or as a parent: /partner/orders passes but /partnerx does
            // not. The root entry matches only /, and a host with an empty path matches nothing.
            if (allowed.stream().noneMatch(route -> path.equals(route)
                || (!route.equals("/") && path.startsWith(route + "/")))) return null;
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    // Only keys are decoded and tested, case-insensitively and by substring, so
                    // keys such as redirect_uri or authCode reject the link. Values are never
                    // inspected.
                    String key = URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8);
                    if (key.matches("(?i).*(token|code|password|credential|secret|redirect|next).*")) {
                        return null;
                    }
                }
            }
            if (uri.getFragment() != null) return null;
            return uri.toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String acceptedRoute(Map<String, String> data, String scope, String ownerId, String installationId) {
        // Exactly these six keys are allowed, so an extra or missing field rejects the payload.
        if (!data.keySet().equals(Set.of("version","scope","ownerId","installationId","notificationId","url")))
            return null;
        if (!"1".equals(data.get("version")) || !uuid(ownerId) || !uuid(installationId)
            || !uuid(data.get("notificationId")) || !ownerId.equals(data.get("ownerId"))
            || !installationId.equals(data.get("installationId"))
            || !scope.equals(data.get("scope"))) return null;
        return route(scope, data.get("url"));
    }
}
