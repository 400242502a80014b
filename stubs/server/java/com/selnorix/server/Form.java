// A stand-in server replacement for the app's site API, used by tests and the start command: the body parser.
package com.selnorix.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads form-urlencoded and multipart/form-data params. Bracketed keys become nested values again:
 * data[indicators][module]=mobile gives a map, a[0]=x or a[]=x a list. Multipart file parts become uploads.
 */
class Form {
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)");

    final Map<String, Object> params = new LinkedHashMap<>();
    final Map<String, State.Upload> files = new LinkedHashMap<>();

    Form(String query) throws UnsupportedEncodingException {
        readEncoded(query);
    }

    void read(String contentType, byte[] body) throws UnsupportedEncodingException {
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            readMultipart(contentType.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), body);
        } else {
            readEncoded(new String(body, StandardCharsets.ISO_8859_1));
        }
    }

    private void readEncoded(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void readMultipart(String boundary, byte[] body) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head.replace("\r\n", ";"));
            Matcher filename = FILENAME.matcher(head);
            Matcher type = TYPE.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    files.put(name.group(1), new State.Upload(filename.group(1),
                        type.find() ? type.group(1) : "application/octet-stream", content));
                } else {
                    put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Puts a value under a key such as a[b][0] or a[], making the maps and lists on the way. */
    @SuppressWarnings("unchecked")
    private void put(String key, String value) {
        int open = key.indexOf('[');
        if (open <= 0 || !key.endsWith("]")) {
            params.put(key, value);
            return;
        }
        List<String> path = new ArrayList<>();
        path.add(key.substring(0, open));
        path.addAll(Arrays.asList(key.substring(open + 1, key.length() - 1).split("\\]\\[", -1)));
        Object container = params;
        for (int i = 0; i < path.size(); i++) {
            boolean last = i == path.size() - 1;
            String segment = path.get(i);
            Object child = last ? value
                : path.get(i + 1).matches("\\d*") ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
            if (container instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) container;
                Object old = map.get(segment);
                if (last || !(old instanceof Map || old instanceof List)) {
                    map.put(segment, child);
                } else {
                    child = old;
                }
            } else if (container instanceof List && segment.matches("\\d*")) {
                List<Object> list = (List<Object>) container;
                int index = segment.isEmpty() ? list.size() : Integer.parseInt(segment);
                while (list.size() <= index) {
                    list.add(null);
                }
                Object old = list.get(index);
                if (last || !(old instanceof Map || old instanceof List)) {
                    list.set(index, child);
                } else {
                    child = old;
                }
            } else {
                return;
            }
            container = child;
        }
    }
}
