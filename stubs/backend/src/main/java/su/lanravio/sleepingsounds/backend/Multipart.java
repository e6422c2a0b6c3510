// Replacement for the app's backend, for local runs and tests: a small multipart/form-data parser for the create-category form.
package su.lanravio.sleepingsounds.backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One form field: its name, the file name when it is a file, and its raw bytes. */
    record Part(String name, String fileName, String contentType, byte[] content) {
        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PARAM = Pattern.compile("(?i)(\\w+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))");
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private Multipart() {
    }

    /** The boundary named by a multipart/form-data Content-Type, or null when it names none. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /**
     * Splits a multipart body into its parts by field name (a later part of the same name wins).
     * Throws IllegalArgumentException when the body is not well formed.
     */
    static Map<String, Part> parse(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("no multipart boundary in body");
        }
        pos += delimiter.length;
        while (true) {
            if (startsWith(body, pos, new byte[] {'-', '-'})) {
                return parts; // closing delimiter
            }
            pos = indexOf(body, CRLF, pos); // skip transport padding up to the line end
            if (pos < 0) {
                throw new IllegalArgumentException("unterminated boundary line");
            }
            pos += CRLF.length;

            String headers;
            int contentStart;
            if (startsWith(body, pos, CRLF)) {
                headers = "";
                contentStart = pos + CRLF.length;
            } else {
                int headerEnd = indexOf(body, HEADER_END, pos);
                if (headerEnd < 0) {
                    throw new IllegalArgumentException("unterminated part headers");
                }
                headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
                contentStart = headerEnd + HEADER_END.length;
            }
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                throw new IllegalArgumentException("part without closing boundary");
            }
            Part part = part(headers, Arrays.copyOfRange(body, contentStart, contentEnd));
            if (part != null) {
                parts.put(part.name(), part);
            }
            pos = contentEnd + nextDelimiter.length;
        }
    }

    private static Part part(String headers, byte[] content) {
        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-type")) {
                contentType = value;
            } else if (header.equals("content-disposition")) {
                Matcher m = PARAM.matcher(value);
                while (m.find()) {
                    String param = m.group(1).toLowerCase(Locale.ROOT);
                    String paramValue = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
                    if (param.equals("name")) {
                        name = paramValue;
                    } else if (param.equals("filename")) {
                        fileName = paramValue;
                    }
                }
            }
        }
        return name == null ? null : new Part(name, fileName, contentType, content);
    }

    private static boolean startsWith(byte[] data, int from, byte[] prefix) {
        if (from + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            if (startsWith(data, i, target)) {
                return i;
            }
        }
        return -1;
    }
}
