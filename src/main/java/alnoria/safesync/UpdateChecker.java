/*
 * Queries the GitHub releases API asynchronously and calls back only when the latest release tag
 * is newer than the running version. The body is scanned with two regular expressions rather than
 * parsed as JSON; the tag is required and the URL is optional. isNewer compares the numeric
 * dot-separated parts, padding the shorter version with zeros.
 */
package alnoria.safesync;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateChecker {

    record Release(String tag, String url) {
    }

    /**
     * A leading "v" is left out of the captured tag, so "v1.2.0" yields "1.2.0".
     */
    private static final Pattern tagPattern = Pattern.compile("\"tag_name\"\\s*:\\s*\"v?([^\"]+)\"");
    /**
     * Only an html_url containing /releases/tag/ matches, so html_url fields pointing elsewhere in
     * the body are skipped.
     */
    private static final Pattern urlPattern = Pattern.compile("\"html_url\"\\s*:\\s*\"([^\"]+/releases/tag/[^\"]+)\"");

    static void checkForUpdate(String currentVersion, Consumer<Release> onUpdate) {
        requestLatest("https://api.github.com/repos/example-author/SafeSync/releases/latest", currentVersion, onUpdate);
    }

    static void requestLatest(String url, String currentVersion, Consumer<Release> onUpdate) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "SafeSync/" + currentVersion)
                .build();
        // A new client is built for each check. A non-200 status, a body without a tag, or an
        // older tag leads to no callback.
        HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    Release latest = response.statusCode() == 200 ? parseRelease(response.body()) : null;
                    if (latest != null && isNewer(latest.tag(), currentVersion)) {
                        onUpdate.accept(latest);
                    }
                })
                // Failures are silently ignored.
                .exceptionally(ignored -> null);
    }

    static Release parseRelease(String json) {
        Matcher tag = tagPattern.matcher(json);
        Matcher url = urlPattern.matcher(json);
        if (!tag.find()) {
            return null;
        }
        // When no release URL is found, the URL is the empty string.
        return new Release(tag.group(1), url.find() ? url.group(1) : "");
    }

    /** Numeric compare of dot-separated versions; any pre-release/build suffix is ignored. */
    static boolean isNewer(String latest, String current) {
        int[] latestParts = parseVersion(latest);
        int[] currentParts = parseVersion(current);
        // The shorter version is padded with 0. For "1.2" against "1.1.5", position 0 ties and 2 >
        // 1 at position 1, so the result is true. "1.2" against "1.2.0" ties throughout, so the
        // result is false.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int l = i < latestParts.length ? latestParts[i] : 0;
            int c = i < currentParts.length ? currentParts[i] : 0;
            if (l != c) {
                return l > c;
            }
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        // Keep the numeric core only: "1.0.0.1-SNAPSHOT+build" -> 1, 0, 0, 1.
        String core = version.split("[-+]", 2)[0];
        String[] parts = core.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parts that are not all digits count as 0, so "1.x" parses as 1, 0.
            numbers[i] = parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
        }
        return numbers;
    }
}
