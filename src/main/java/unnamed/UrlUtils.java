/*
 * Turns typed text into an https URL or a search URL, or returns null for another scheme or an
 * invalid URL.
 */
package unnamed;

public abstract class UrlUtils {

    public static String resolveUrlOrSearch(String input) {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return "https://www.google.com/";
        if (trimmed.matches("(?i)^https?://.*")) {
            // 自动把 http:// 升级为 https://
            String upgraded = trimmed.replaceFirst("(?i)^http://", "https://");
            return isValidHttpsUrl(upgraded) ? upgraded : null;
        }
        boolean hasPort = trimmed.matches("^[^/\\s:]+\\.[^/\\s:]+:[0-9]+([/?#].*)?$");
        if (trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !hasPort) return null;
        // Text with no whitespace that contains a dot is tried as a host. If it fails validation,
        // it falls through to search.
        if (!trimmed.matches(".*\\s.*") && trimmed.contains(".")) {
            String candidate = "https://" + trimmed;
            if (isValidHttpsUrl(candidate)) return candidate;
        }
        try {
            return "https://www.google.com/search?q=" + java.net.URLEncoder.encode(trimmed, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts only https with a host, no user-info, and either no port or a port from 1 to 65535.
     * Parse errors give false.
     */
    public static boolean isValidHttpsUrl(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() > 0 && uri.getPort() <= 65535);
        } catch (Exception e) {
            return false;
        }
    }
}
