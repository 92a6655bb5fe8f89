/*
 * Serves web resources from a disk cache and fills it over HTTP. fetchAndCache issues a GET and
 * streams a 2xx body into a .tmp file. It renames that file to the .bin name from cacheFile and
 * writes the bare mime type into a matching .mime file. It then returns a response that reads the
 * cached body. loadCached serves a resource only when both its .bin and .mime files are present.
 * Both directories are created in the constructor.
 */
package unnamed;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Caches downloaded resources and their mime types in a directory, keyed by the MD5 of the URL
public final class WebResourceCache {
    public final File cacheDir;
    public final File stableCacheDir;
    
    public WebResourceCache(final File cacheDir) {
        this.cacheDir = cacheDir;
        stableCacheDir = new File(cacheDir.getParentFile(), "sls-http-stable");
        cacheDir.mkdirs();
        stableCacheDir.mkdirs();
    }
    
    public static String md5Hex(final String s) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        final byte[] bytes = digest.digest(s.getBytes(StandardCharsets.UTF_8));
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte b : bytes) {
            // Each digest byte becomes two lowercase hex digits, giving a 32-character name for
            // any input.
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }
    
    public final File cacheFile(final String s) throws IOException, NoSuchAlgorithmException {
        return new File(this.cacheDir, md5Hex(s) + ".bin");
    }
    
    public final WebResourceResponse loadCached(final String s) {
        try {
            final File cacheFile = this.cacheFile(s);
            final File file = new File(this.cacheDir, md5Hex(s) + ".mime");
            // Both files must exist, so a body without its mime file counts as a miss and returns
            // null.
            if (!cacheFile.exists() || !file.exists()) {
                return null;
            }
            // The stored type is trimmed; a blank one falls back to the generic binary type.
            String mimeType = StringUtils.trim(FileHelpers.readText(file)).toString();
            if (StringUtils.isBlank(mimeType)) {
                mimeType = "application/octet-stream";
            }
            // Encoding is left null, and the returned response holds an open stream on the .bin
            // file.
            return new WebResourceResponse(mimeType, null, new FileInputStream(cacheFile));
        } catch (final Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }
    
    public final WebResourceResponse fetchAndCache(final String s, final Map<String, String> map) {
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(s).openConnection();
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestMethod("GET");
            if (map != null) {
                final Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, String> entry = iterator.next();
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    final String lowerKey = key.toLowerCase(Locale.ROOT);
                    final Set<String> excludedHeaders = ListUtils.setOf(new String[] { "host", "content-length", "connection" });
                    // Caller headers are copied except host, content-length and connection, which
                    // are matched case-insensitively, so these three are never sent from the map.
                    if (excludedHeaders.contains(lowerKey)) {
                        continue;
                    }
                    // A header the connection rejects is skipped, and the remaining ones are still
                    // set.
                    try {
                        httpURLConnection.setRequestProperty(key, value);
                        continue;
                    }
                    catch (final Exception ex) {}
                }
            }
            final int code = httpURLConnection.getResponseCode();
            // Only 2xx responses are cached; any other status ends at the null return.
            if (200 <= code && code < 300) {
                final String contentType = httpURLConnection.getContentType();
                String first;
                if (contentType != null) {
                    // Keeps only the part before the first semicolon, so text/html; charset=utf-8
                    // becomes text/html; a missing header becomes application/octet-stream.
                    final List<String> parts = StringUtils.split(contentType, new String[] { ";" });
                    final String firstPart = parts.isEmpty() ? null : parts.get(0);
                    if (firstPart != null) {
                        first = StringUtils.trim(firstPart).toString();
                    }
                    else {
                        first = null;
                    }
                    if (first == null) {
                        first = "application/octet-stream";
                    }
                }
                else {
                    first = "application/octet-stream";
                }
                // The body is written under a .tmp name first and reaches the .bin name only after
                // the whole copy succeeds.
                final File file = new File(this.cacheDir, md5Hex(s) + ".tmp");
                final InputStream inputStream = httpURLConnection.getInputStream();
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        inputStream.getClass();
                        Checks.copyStream(inputStream, fileOutputStream);
                    }
                    catch (final Throwable copyError) {
                        // On a copy failure the stream is closed with the error attached and the
                        // error is rethrown, which the outer catch turns into a null result.
                        SafeClose.closeFinally(fileOutputStream, copyError);
                        throw copyError;
                    }
                    fileOutputStream.close();
                }
                catch (final Throwable streamError) {
                    SafeClose.closeFinally(inputStream, streamError);
                    throw streamError;
                }
                inputStream.close();
                file.renameTo(this.cacheFile(s));
                final File mimeFile = new File(this.cacheDir, md5Hex(s) + ".mime");
                final FileOutputStream mimeOutputStream = new FileOutputStream(mimeFile);
                try {
                    FileHelpers.writeText(mimeOutputStream, first, StandardCharsets.UTF_8);
                }
                catch (final Throwable writeError) {
                    SafeClose.closeFinally(mimeOutputStream, writeError);
                    throw writeError;
                }
                mimeOutputStream.close();
                // Reads back from the cached file, so the network stream is already closed by this
                // point.
                return new WebResourceResponse(first, null, new FileInputStream(this.cacheFile(s)));
            }
        }
        catch (final Exception ignored) {}
        // Reached for non-2xx statuses and for any Exception during the fetch; throwables that are
        // not Exceptions still propagate.
        return null;
    }
    
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
        // exception escape without a throws clause; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
