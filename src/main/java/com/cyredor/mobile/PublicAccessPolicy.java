/*
 * Maps an app scope and a public action, registration or recovery, to a fixed external page
 * address. It returns null for any other action and for unknown scopes, and each of the three
 * known scopes has its own host and pair of paths.
 */
package com.cyredor.mobile;

public final class PublicAccessPolicy {
    private PublicAccessPolicy() {}

    public static String destination(String scope, String action) {
        if (!"register".equals(action) && !"recovery".equals(action)) return null;
        boolean registration = "register".equals(action);
        // A null scope throws NullPointerException here, because the action checks run first and
        // do not test the scope.
        return switch (scope) {
            case "control" -> "https://control.app-portal.example" +
                (registration ? "/empleado/solicitar" : "/login/recovery");
            case "partner" -> "https://partner.app-portal.example" +
                (registration ? "/partner/login?mode=register" : "/partner/recovery");
            case "commercial" -> "https://commercial.app-portal.example" +
                (registration ? "/crear-cuenta-tienda" : "/recuperar");
            default -> null;
        };
    }
}
