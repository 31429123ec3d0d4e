/*
 * Static helpers for int, byte and Object arrays. The searches treat a null array as empty. The
 * append methods return a new array one element longer than the input. splitTokens cuts text at a
 * separator, and parseInts trims each resulting token and parses it as an int.
 */
package unnamed;

import java.util.Vector;

/** Small helpers for arrays. */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** Index of v in a[from..to-1], or -1. */
    public static final int indexOf(int v, int[] a, int from, int to) {
        // The null check sits in the loop condition, so a null array yields -1. The from and to
        // bounds are not checked, so a to beyond a.length throws.
        for (int i = from; a != null && i < to; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOf(byte v, byte[] a) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean contains(int v, int[] a) {
        // The null check is needed here because a.length is read before indexOf runs.
        return a != null && indexOf(v, a, 0, a.length) != -1;
    }

    public static final boolean contains(byte v, byte[] a) {
        return indexOf(v, a) != -1;
    }

    /** False for a null array. */
    public static final boolean contains(Object v, Object[] a) {
        for (int i = 0; a != null && i < a.length; i++) {
            // This compares references, not equals(), so an equal but distinct object is not
            // found.
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** A copy of a with v added at the end. */
    public static final byte[] append(byte v, byte[] a) {
        int n = a == null ? 0 : a.length;
        byte[] b = new byte[n + 1];
        // Skipping arraycopy when n is 0 also avoids passing a null source array.
        if (n > 0) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    /** A copy of a with v added at the end. */
    public static final int[] append(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        int[] b = new int[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    /** Splits s at every separator; empty tokens are kept. */
    public static final String[] splitTokens(char separator, String s) {
        Vector tokens = new Vector();
        int start = 0;
        int i;
        // Example: splitTokens(',', "a,,b,") yields {"a", "", "b", ""}. Each separator closes a
        // token and the text after the last one becomes the final token, so n separators give n+1
        // tokens.
        while ((i = s.indexOf(separator, start)) != -1) {
            tokens.addElement(s.substring(start, i));
            start = i + 1;
        }
        tokens.addElement(s.substring(start));
        String[] a = new String[tokens.size()];
        tokens.copyInto(a);
        return a;
    }

    public static final int[] parseInts(String[] s) {
        int[] a = new int[s.length];
        for (int i = 0; i < a.length; i++) {
            // Throws NumberFormatException for an empty or non-numeric token, such as the empty
            // tokens splitTokens keeps.
            a[i] = Integer.parseInt(s[i].trim());
        }
        return a;
    }
}
