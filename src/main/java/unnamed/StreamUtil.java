/*
 * Text encoding for game objects. The write methods turn a value into a token, an array or a
 * quoted string and end it with a newline. The read methods get one parsed Integer, Boolean,
 * String, Vector or null from read and convert it to the Java type asked for. read skips
 * separators and comments, then hands the first byte to parse, which recurses for arrays and
 * reports the byte after each value through a one-element array. Nothing records a value's type,
 * so callers must read values in the order they were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads and writes values in a small readable text encoding: ints (decimal or 0x hex),
 * true/false, "strings" with JSON escapes, null and [ arrays ] that may nest. Whitespace and
 * commas separate values, # starts a comment. Every written value is followed by one '\n';
 * a reader consumes the value and exactly one byte after it, so raw bytes written between
 * values stay where they are.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    public static final int readInt(ByteArrayInputStream in) {
        // A null value reads back as 0, and true/false as 1/0, through toInt.
        return toInt(read(in));
    }

    public static final boolean readBoolean(ByteArrayInputStream in) {
        return toBoolean(read(in));
    }

    public static final String readString(ByteArrayInputStream in) {
        // The cast throws ClassCastException if the value is a number, boolean or array.
        return (String) read(in);
    }

    public static final int[] readInts(ByteArrayInputStream in) {
        // A null array gives null; a nested array element would fail in toInt's Integer cast.
        return toInts((Vector) read(in));
    }

    public static final boolean[] readBooleans(ByteArrayInputStream in) {
        Vector v = (Vector) read(in);
        if (v == null) {
            return null;
        }
        boolean[] a = new boolean[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = toBoolean(v.elementAt(i));
        }
        return a;
    }

    public static final byte[] readBytes(ByteArrayInputStream in) {
        // Each int is narrowed to byte, so 200 reads back as -56. writeBytes writes signed values,
        // so written bytes round-trip.
        int[] v = toInts((Vector) read(in));
        if (v == null) {
            return null;
        }
        byte[] a = new byte[v.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) v[i];
        }
        return a;
    }

    public static final String[] readStrings(ByteArrayInputStream in) {
        return toStrings((Vector) read(in));
    }

    public static final int[][] readTable(ByteArrayInputStream in) {
        Vector v = (Vector) read(in);
        if (v == null) {
            return null;
        }
        // Rows are converted one by one; a null row stays null.
        int[][] a = new int[v.size()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = toInts((Vector) v.elementAt(i));
        }
        return a;
    }

    public static final String[][][] readStringTables(ByteArrayInputStream in) {
        Vector v = (Vector) read(in);
        if (v == null) {
            return null;
        }
        String[][][] a = new String[v.size()][][];
        for (int i = 0; i < a.length; i++) {
            Vector t = (Vector) v.elementAt(i);
            // A null inner table leaves a[i] null rather than failing.
            if (t != null) {
                a[i] = new String[t.size()][];
                for (int j = 0; j < a[i].length; j++) {
                    a[i][j] = toStrings((Vector) t.elementAt(j));
                }
            }
        }
        return a;
    }

    /** Reads into.length ints. */
    public static final void readCounts(ByteArrayInputStream in, int[] into) {
        for (int i = 0; i < into.length; i++) {
            // Each count is a separate top-level value, not one array.
            into[i] = readInt(in);
        }
    }

    public static final void write(ByteArrayOutputStream out, int[][] table) throws IOException {
        if (table == null) {
            writeValue(out, null);
            return;
        }
        // Example: {{1,2},null} is written as [[1 2] null] followed by a newline.
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < table.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            append(sb, table[i]);
        }
        writeValue(out, sb.append(']').toString());
    }

    public static final void write(ByteArrayOutputStream out, String[] strings) throws IOException {
        if (strings == null) {
            writeValue(out, null);
            return;
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            append(sb, strings[i]);
        }
        writeValue(out, sb.append(']').toString());
    }

    public static final void writeInt(ByteArrayOutputStream out, int value) throws IOException {
        writeValue(out, String.valueOf(value));
    }

    public static final void writeBoolean(ByteArrayOutputStream out, boolean value) throws IOException {
        writeValue(out, value ? "true" : "false");
    }

    public static final void writeString(ByteArrayOutputStream out, String value) throws IOException {
        StringBuffer sb = new StringBuffer();
        append(sb, value);
        writeValue(out, sb.toString());
    }

    public static final void writeInts(ByteArrayOutputStream out, int[] values) throws IOException {
        StringBuffer sb = new StringBuffer();
        append(sb, values);
        writeValue(out, sb.toString());
    }

    public static final void writeBooleans(ByteArrayOutputStream out, boolean[] values) throws IOException {
        if (values == null) {
            writeValue(out, null);
            return;
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < values.length; i++) {
            // Booleans are written as words, but readBooleans also accepts ints, treating nonzero
            // as true.
            sb.append(i > 0 ? " " : "").append(values[i] ? "true" : "false");
        }
        writeValue(out, sb.append(']').toString());
    }

    public static final void writeBytes(ByteArrayOutputStream out, byte[] values) throws IOException {
        if (values == null) {
            writeValue(out, null);
            return;
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < values.length; i++) {
            // Bytes are written signed, so -1 is written as -1, not 255.
            sb.append(i > 0 ? " " : "").append(values[i]);
        }
        writeValue(out, sb.append(']').toString());
    }

    // ---- writing helpers

    private static void writeValue(ByteArrayOutputStream out, String text) throws IOException {
        // Writing UTF-8 keeps non-ASCII string contents intact; parseString decodes the collected
        // bytes with the same charset.
        out.write((text == null ? "null" : text).getBytes("UTF-8"));
        // This newline is the single byte a reader consumes after a top-level value, so it must
        // stay exactly one byte.
        out.write('\n');
    }

    private static void append(StringBuffer sb, int[] values) {
        if (values == null) {
            sb.append("null");
            return;
        }
        sb.append('[');
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? " " : "").append(values[i]);
        }
        sb.append(']');
    }

    private static void append(StringBuffer sb, String s) {
        if (s == null) {
            sb.append("null");
            return;
        }
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                // Other control characters become a backslash, a u and four hex digits.
                // toHexString gives one digit below 0x10, so a zero is padded: char 1 becomes 0001
                // after the u.
                if (c < 0x20) {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u00").append(hex.length() < 2 ? "0" : "").append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ---- reading helpers

    /** Reads one top-level value and the one byte after it. */
    private static Object read(ByteArrayInputStream in) {
        int[] end = new int[1];
        // in.read() supplies the first byte to skip. end receives the byte after the value and is
        // dropped here, so exactly one trailing byte is consumed.
        return parse(in, skip(in, in.read()), end);
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == ',';
    }

    /** Skips separators and comments starting with c; returns the first byte of a value. */
    private static int skip(ByteArrayInputStream in, int c) {
        while (true) {
            if (c == '#') {
                // A comment runs to its newline, and the read below then consumes that newline.
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            } else if (!isSpace(c)) {
                return c;
            }
            c = in.read();
        }
    }

    /**
     * Parses the value starting with byte c. On return end[0] holds the byte after the value,
     * already read from the stream.
     */
    private static Object parse(ByteArrayInputStream in, int c, int[] end) {
        if (c == '[') {
            Vector v = new Vector();
            // Separators and comments are skipped before each element.
            c = skip(in, in.read());
            while (c != ']') {
                if (c == -1) {
                    throw new IllegalArgumentException("unterminated array");
                }
                v.addElement(parse(in, c, end));
                // A scalar element can end directly on ']', as in [1 2]. That byte has already
                // been read, so it closes the array here instead of being read again.
                c = end[0] == ']' ? ']' : skip(in, end[0]);
            }
            // Consumes the byte after ']', matching what scalar values leave in end[0].
            end[0] = in.read();
            return v;
        }
        if (c == '"') {
            String s = parseString(in);
            end[0] = in.read();
            return s;
        }
        StringBuffer sb = new StringBuffer();
        // A token stops at a separator, ']', '#' or end of stream. The stopping byte is kept in
        // end[0], not pushed back.
        while (c != -1 && c != ']' && c != '#' && !isSpace(c)) {
            sb.append((char) c);
            c = in.read();
        }
        end[0] = c;
        String t = sb.toString();
        if (t.equals("null")) {
            return null;
        }
        if (t.equals("true")) {
            return Boolean.TRUE;
        }
        if (t.equals("false")) {
            return Boolean.FALSE;
        }
        // An empty token means a stray byte such as ']', or end of input, where a value was
        // expected.
        if (t.length() == 0) {
            throw new IllegalArgumentException("value expected");
        }
        boolean negative = t.charAt(0) == '-';
        String digits = negative ? t.substring(1) : t;
        // Parsing as long lets hex up to 0xFFFFFFFF fit; the int cast then wraps it, so 0xFFFFFFFF
        // reads as -1.
        long n = digits.startsWith("0x") || digits.startsWith("0X")
                ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
        return new Integer((int) (negative ? -n : n));
    }

    private static String parseString(ByteArrayInputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        // Raw bytes are collected and decoded as UTF-8 at the end, so multi-byte characters
        // survive.
        while ((c = in.read()) != '"') {
            if (c == -1) {
                throw new IllegalArgumentException("unterminated string");
            }
            if (c == '\\') {
                c = in.read();
                switch (c) {
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                case 'u':
                    // Exactly four bytes follow the u. The char they encode is re-encoded as UTF-8
                    // so it joins the raw bytes.
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        hex[i] = (char) in.read();
                    }
                    try {
                        byte[] b = String.valueOf((char) Integer.parseInt(new String(hex), 16)).getBytes("UTF-8");
                        buf.write(b, 0, b.length);
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                    // continue skips the single-byte write below, because the bytes were already
                    // added.
                    continue;
                default:
                    // Any other escaped byte, such as a quote or a backslash, is written as
                    // itself.
                    break;
                }
            }
            buf.write(c);
        }
        try {
            return new String(buf.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static int toInt(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? 1 : 0;
        }
        // A null value reads as 0; a string or array here throws ClassCastException.
        return o == null ? 0 : ((Integer) o).intValue();
    }

    private static boolean toBoolean(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue() != 0;
        }
        // Mirrors toInt: numbers count as true when nonzero, and null as false.
        return o != null && ((Boolean) o).booleanValue();
    }

    private static int[] toInts(Vector v) {
        if (v == null) {
            return null;
        }
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = toInt(v.elementAt(i));
        }
        return a;
    }

    private static String[] toStrings(Vector v) {
        if (v == null) {
            return null;
        }
        String[] a = new String[v.size()];
        // copyInto throws ArrayStoreException if any element is not a String, such as a number.
        v.copyInto(a);
        return a;
    }
}
