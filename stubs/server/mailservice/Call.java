/*
 * One request to the mail service stand-in (see MailService): its path, the fields of its query
 * and of its url-encoded or multipart body, headers, cookies, and the account of its session.
 */
package mailservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Call {

    /** A file part of a multipart body. */
    public static class Part {
        private final String mFileName;
        private final String mContentType;
        private final byte[] mBytes;

        Part(String fileName, String contentType, byte[] bytes) {
            mFileName = fileName;
            mContentType = contentType;
            mBytes = bytes;
        }

        public String fileName() {
            return mFileName;
        }

        public String contentType() {
            return mContentType;
        }

        public byte[] bytes() {
            return mBytes;
        }
    }

    private final MailService mService;
    private final HttpExchange mExchange;
    private final byte[] mBody;
    private final Map<String, List<String>> mParams = new LinkedHashMap<>();
    private final Map<String, Part> mParts = new LinkedHashMap<>();
    private final String mQueryToken;

    Call(MailService service, HttpExchange exchange) throws IOException {
        mService = service;
        mExchange = exchange;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        mBody = out.toByteArray();
        addEncoded(exchange.getRequestURI().getRawQuery());
        mQueryToken = param("token");
        String type = header("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            addMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            addEncoded(new String(mBody, StandardCharsets.UTF_8));
        }
    }

    private void add(String name, String value) {
        mParams.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    private void addEncoded(String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void addMultipart(String boundary) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(mBody, mark, 0);
        while (start >= 0) {
            int headersStart = start + mark.length + 2;
            int headersEnd = indexOf(mBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(mBody, mark, headersStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(mBody, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(mBody, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerField(headers, "name");
            String fileName = headerField(headers, "filename");
            if (fileName != null) {
                String contentType = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        contentType = line.substring(13).trim();
                    }
                }
                mParts.put(name, new Part(fileName, contentType, content));
            } else if (name != null) {
                add(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerField(String headers, String field) {
        int at = headers.indexOf("; " + field + "=\"");
        if (at < 0) {
            return null;
        }
        at += field.length() + 4;
        return headers.substring(at, headers.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public String method() {
        return mExchange.getRequestMethod();
    }

    public String path() {
        return mExchange.getRequestURI().getPath();
    }

    public String param(String name) {
        List<String> values = mParams.get(name);
        return values == null ? null : values.get(0);
    }

    public List<String> params(String name) {
        List<String> values = mParams.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    public String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    public String cookie(String name) {
        List<String> headers = mExchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv[0].equals(name) && kv.length == 2) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    public byte[] body() {
        return mBody;
    }

    public Part part(String name) {
        return mParts.get(name);
    }

    /** The session of the request: a bearer token, the token of the query (a posted "token" is a field), or the Mpop cookie. */
    String session() {
        String authorization = header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring(7);
        }
        return mQueryToken != null ? mQueryToken : cookie("Mpop");
    }

    public Account account() {
        return mService.bySession(session());
    }

    public Account requireAccount() {
        Account account = account();
        if (account == null) {
            throw new MailService.NoSession();
        }
        return account;
    }
}
