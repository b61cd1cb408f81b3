/*
 * Parses JSON by recursive descent over one string, advancing a single cursor, at, which every
 * reader leaves just past what it consumed. parse skips whitespace, reads one value and accepts
 * nothing but whitespace after it. value looks at the next character and hands off to object,
 * array, string, number or the three literals, and object and array call back into value one level
 * deeper. Every failure is an IllegalArgumentException from err that carries the cursor position.
 * str, bool and num read typed fields from a parsed object, giving null, false or 0 when the key
 * is missing or holds another type.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader: objects become {@link LinkedHashMap}s, arrays {@link ArrayList}s, whole numbers
 * {@link Long} and other numbers {@link Double}.
 */
final class Json {

    private final String src;
    private int at;

    private Json(String src) {
        this.src = src;
    }

    public static Object parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no JSON");
        }
        Json p = new Json(text);
        p.ws();
        Object root = p.value(0);
        p.ws();
        // Example: for two spaces, {"a":1}, a space and x (11 characters), the object ends at
        // index 9 and whitespace moves the cursor to 10. Since 10 is not the length, the error
        // reads JSON: text after the value at 10.
        if (p.at != p.src.length()) {
            throw p.err("text after the value");
        }
        return root;
    }

    public static String str(Map<?, ?> map, String key) {
        Object v = map.get(key);
        return (v instanceof String) ? (String) v : null;
    }

    public static boolean bool(Map<?, ?> map, String key) {
        Object v = map.get(key);
        return (v instanceof Boolean) && (Boolean) v;
    }

    public static long num(Map<?, ?> map, String key) {
        Object v = map.get(key);
        // A fractional value is truncated, so 2.9 reads as 2; a missing or non-numeric value reads
        // as 0, the same as a real 0.
        return (v instanceof Number) ? ((Number) v).longValue() : 0;
    }

    private Object value(int depth) {
        // Only objects and arrays raise depth, so 65 nested empty arrays parse but 66 fail,
        // because the innermost then sits at depth 65.
        if (depth > MAX_DEPTH) {
            throw err("too deep");
        }
        if (at >= src.length()) {
            throw err("unexpected end");
        }
        char c = src.charAt(at);
        if (c == '{') {
            return object(depth);
        }
        if (c == '[') {
            return array(depth);
        }
        if (c == '"') {
            return string();
        }
        // Literals match by prefix only; in [truex] the cursor then lands on x, and array fails
        // with expected ',' or ']'.
        if (src.startsWith("true", at)) {
            at += 4;
            return Boolean.TRUE;
        }
        if (src.startsWith("false", at)) {
            at += 5;
            return Boolean.FALSE;
        }
        if (src.startsWith("null", at)) {
            at += 4;
            return null;
        }
        if (c == '-' || (c >= '0' && c <= '9')) {
            return number();
        }
        throw err("unexpected '" + c + "'");
    }

    private Map<String, Object> object(int depth) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        at++;
        ws();
        // The empty object is handled before the loop; after a comma the loop requires a key, so
        // {"a":1,} fails with expected a key.
        if (at < src.length() && src.charAt(at) == '}') {
            at++;
            return map;
        }
        while (true) {
            ws();
            if (at >= src.length() || src.charAt(at) != '"') {
                throw err("expected a key");
            }
            String key = string();
            ws();
            if (at >= src.length() || src.charAt(at) != ':') {
                throw err("expected ':'");
            }
            at++;
            ws();
            // A repeated key overwrites the earlier value, and LinkedHashMap keeps that key in its
            // first position.
            map.put(key, value(depth + 1));
            ws();
            if (at >= src.length()) {
                throw err("unexpected end");
            }
            char c = src.charAt(at++);
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw err("expected ',' or '}'");
            }
        }
    }

    private List<Object> array(int depth) {
        List<Object> list = new ArrayList<Object>();
        at++;
        ws();
        // After a comma value runs again, so [1,] fails on the bracket with unexpected ']'.
        if (at < src.length() && src.charAt(at) == ']') {
            at++;
            return list;
        }
        while (true) {
            ws();
            list.add(value(depth + 1));
            ws();
            if (at >= src.length()) {
                throw err("unexpected end");
            }
            char c = src.charAt(at++);
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                throw err("expected ',' or ']'");
            }
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        at++;
        while (at < src.length()) {
            char c = src.charAt(at++);
            if (c == '"') {
                return sb.toString();
            }
            // Every character other than a backslash or the closing quote is copied as it is,
            // control characters included.
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (at >= src.length()) {
                throw err("unclosed string");
            }
            char e = src.charAt(at++);
            switch (e) {
                case '"':
                case '\\':
                case '/':
                    sb.append(e);
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    if (at + 4 > src.length()) {
                        throw err("short \\u escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(src.substring(at, at + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw err("bad \\u escape");
                    }
                    at += 4;
                    break;
                default:
                    throw err("bad escape");
            }
        }
        throw err("unclosed string");
    }

    private Object number() {
        int start = at;
        boolean fractional = false;
        while (at < src.length()) {
            char ch = src.charAt(at);
            // The scan takes any run of digits, signs, dots and exponent letters, and parseLong or
            // parseDouble then decides validity. So 1-2 ends as bad number 1-2, and a whole number
            // beyond the long range fails the same way.
            if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '+') {
                at++;
            } else if (ch == '.' || ch == 'e' || ch == 'E') {
                fractional = true;
                at++;
            } else {
                break;
            }
        }
        String text = src.substring(start, at);
        try {
            // Example: 12 becomes Long 12, while 1.5e3 sets fractional and becomes Double 1500.0.
            return fractional ? (Object) Double.parseDouble(text) : (Object) Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw err("bad number " + text);
        }
    }

    private void ws() {
        // Only space, tab, CR and LF count as whitespace.
        while (at < src.length() && " \t\r\n".indexOf(src.charAt(at)) >= 0) {
            at++;
        }
    }

    private IllegalArgumentException err(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + at);
    }

    /** Deepest nesting of objects and arrays that is accepted. */
    private static final int MAX_DEPTH = 64;
}
