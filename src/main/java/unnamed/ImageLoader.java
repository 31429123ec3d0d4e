package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Resources of the game: images (cached), data files and texts from the jar, and downloads.
 * Cached images belong to the newest open group and are released with it; groups are the
 * resource packs of a phase (8 start-up, 1 battle, 11 maps, ...).
 */
public final class ImageLoader {

    /** Host of the online URLs; replaced by the Online-Server property when it is set. */
    private static final String SERVER = "http://d.downloads.example";

    /** True once going online failed in this run. */
    public static boolean offline;

    /**
     * Path to image, and path to the group (Integer) that was newest when it was cached.
     */
    private static final Hashtable images = new Hashtable();
    private static final Hashtable groupOf = new Hashtable();
    /** Open groups, the newest last. */
    private static final Vector openGroups = new Vector();
    private static boolean[] resident;

    private ImageLoader() {
    }

    /** Prepares the cache for groupCount groups; name is the resource pack of the game. */
    public static final synchronized void open(String name, int groupCount) {
        // Resets everything, resident groups included: every cached image is dropped.
        resident = new boolean[groupCount];
        images.clear();
        groupOf.clear();
        openGroups.removeAllElements();
    }

    /** Images cached from now on belong to group g, until it is closed or another group opens. */
    public static final synchronized void openGroup(int g) {
        Integer key = new Integer(g);
        // Opening a group again makes it the newest.
        openGroups.removeElement(key);
        openGroups.addElement(key);
    }

    /** Closes group g; with release, its cached images are dropped (unless g is resident). */
    public static final synchronized void closeGroup(int g, boolean release) {
        Integer key = new Integer(g);
        openGroups.removeElement(key);
        // g must be below the groupCount given to open().
        if (release && !resident[g]) {
            Vector paths = new Vector();
            // Paths are collected first so that the table is not changed while it is enumerated.
            for (Enumeration e = groupOf.keys(); e.hasMoreElements();) {
                Object path = e.nextElement();
                if (key.equals(groupOf.get(path))) {
                    paths.addElement(path);
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                releaseImage((String) paths.elementAt(i));
            }
        }
    }

    public static final synchronized boolean isGroupLoaded(int g) {
        // True while the group is open, whether or not it holds any images.
        return openGroups.contains(new Integer(g));
    }

    /** Opens group g for good: what it caches stays for the whole run. */
    public static final synchronized void preload(int g) {
        resident[g] = true;
        openGroup(g);
    }

    /** The image at path, cached. */
    public static final Image loadImage(String path) {
        return loadImage(path, true, false);
    }

    /** The image at path; cached in the newest open group when cache is set. */
    public static final synchronized Image loadImage(String path, boolean cache, boolean tile) {
        // A cached image is returned whatever cache and tile say.
        Image image = (Image) images.get(path);
        if (image == null) {
            byte[] data = readBytes(path, cache, tile);
            // Without cache, every call decodes a new image.
            image = Image.createImage(data, 0, data.length);
            if (cache) {
                images.put(path, image);
                // Images cached with no open group get -1; closeGroup never releases them, only
                // open() does.
                groupOf.put(path, openGroups.isEmpty() ? new Integer(-1) : openGroups.lastElement());
            }
        }
        return image;
    }

    public static final synchronized void releaseImage(String path) {
        images.remove(path);
        groupOf.remove(path);
    }

    /** count images, files dir + 1 + ext .. dir + count + ext. */
    public static final Image[] loadSeries(int count, String dir, String ext) {
        Image[] series = new Image[count];
        for (int i = 0; i < count; i++) {
            // Numbering starts at 1: loadSeries(3, "/a/", ".png") loads /a/1.png, /a/2.png,
            // /a/3.png.
            series[i] = loadImage(new StringBuffer(dir).append(i + 1).append(ext).toString());
        }
        return series;
    }

    /**
     * The whole resource at path: from the jar, else a file kept from a download
     * (ObjectProvider). A missing resource is an error.
     */
    public static final byte[] readBytes(String path, boolean cache, boolean tile) {
        // The jar takes precedence over a kept download with the same path.
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            byte[] kept = SaveStore.read(path);
            if (kept == null) {
                // Unchecked, so callers get no checked exception for a missing resource.
                throw new IllegalArgumentException("missing resource " + path);
            }
            return kept;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read error is unchecked as well; the stream is still closed below.
            throw new IllegalArgumentException("cannot read " + path);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static final ByteArrayInputStream openStream(String path, boolean cache, boolean tile) {
        return new ByteArrayInputStream(readBytes(path, cache, tile));
    }

    /** The resource at path as UTF-8 text. */
    public static final String readText(String path, boolean cache, boolean tile) {
        try {
            // UnsupportedEncodingException is an IOException, so it ends up here too.
            return new String(readBytes(path, cache, tile), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** A new mutable image. */
    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /** image turned or mirrored by a Sprite.TRANS_* code. */
    public static final Image transform(Image image, byte transform) {
        if (transform == 0) {
            return image;
        }
        // MIDP 2.0 transform; the 90° rotations swap width and height.
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    /**
     * Downloads url over HTTP, showing the progress on screen (status 1 connecting, 2 getting
     * data, 12 receiving, 13 done, 11 connection error, 10 canceled by Back). Returns the body,
     * or null on error or cancel. Keys are dispatched at once meanwhile, so Back can cancel.
     * The flag (set when a code is redeemed) changes nothing here.
     */
    public static final byte[] download(String url, ConnectionScreen screen, boolean flag) {
        Sound download = ConnectionScreen.download = new Sound(screen);
        // keyMode is restored in finally on every way out; 2 makes key events go through at once
        // so Back can cancel.
        int keyMode = GameCore.keyMode;
        GameCore.keyMode = 2;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            screen.handleEvent(screen, 81, new Integer(0));
            download.report(1, false);
            connection = (HttpConnection) Connector.open(serverUrl(url));
            // When attach refuses the connection, null is returned without a status report;
            // finally still closes it.
            if (!download.attach(connection)) {
                return null;
            }
            download.report(2, false);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getLength is -1 when the server sends no length; then only the final 100 is
            // reported.
            int length = (int) connection.getLength();
            in = connection.openInputStream();
            download.report(12, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            // The end flag is checked after each chunk, so a cancel stops within one read of 256
            // bytes.
            while ((n = in.read(buf)) != -1 && !download.isEnded()) {
                out.write(buf, 0, n);
                if (length > 0) {
                    // 3000 of 12000 bytes shows 25.
                    screen.handleEvent(screen, 81, new Integer(out.size() * 100 / length));
                }
            }
            screen.handleEvent(screen, 81, new Integer(100));
            // report(13, true) decides whether the body is returned.
            return download.report(13, true) ? out.toByteArray() : null;
        } catch (Exception e) {
            // Every failure, a non-200 answer included, ends as status 11 and null.
            download.report(11, true);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            GameCore.keyMode = keyMode;
        }
    }

    /** url with the placeholder host replaced by the configured server, spaces encoded. */
    private static String serverUrl(String url) {
        // The JAD/manifest property comes first, the system property second.
        String server = GameView.midlet != null ? GameView.midlet.getAppProperty("Online-Server") : null;
        if (server == null) {
            server = System.getProperty("online.server");
        }
        // Only the prefix of URLs on the placeholder host is replaced; the rest of the path is
        // kept.
        if (server != null && url.startsWith(SERVER)) {
            url = server + url.substring(SERVER.length());
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Only spaces are encoded: "a b" becomes "a%20b".
            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
