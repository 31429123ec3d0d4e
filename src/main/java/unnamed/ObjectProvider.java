package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import lieblinx.armoredforces.Browseable;

/**
 * The objects of the game (kind = GameMain.createObject type): those of /op.conf and those
 * kept from downloads. Every get returns a new instance.
 * <p>
 * A downloaded object is kept in record store "ob&lt;kind&gt;_&lt;id&gt;" (its write()), the extras
 * fetched for it in "ot&lt;kind&gt;_&lt;id&gt;", and each of its files in a store named by the
 * file's path, where ImageLoader finds it. The extras, as the server sends them:
 * <pre>
 * ["text 0" "text 1" ...]   long texts k = 0.. (getText)
 * ["/Units/4_0.png" ...]    files of the object
 * [137 80 78 ...] ...       the bytes of each file, in that order
 * </pre>
 */
public final class ObjectProvider {

    public static GameMain factory;
    /** Per kind: ids of the objects kept from downloads (saved with the settings). */
    public static int[][] downloadedIds;

    /** (kind, id) of the objects of /op.conf -> their data, as read() takes it. */
    private static final Hashtable objects = new Hashtable();
    /** (kind, id) -> extras fetched and not yet committed. */
    private static final Hashtable fetched = new Hashtable();

    private ObjectProvider() {
    }

    /** Reads /op.conf: six counts, then the objects of kind 0 .. 5. */
    public static final void load(GameMain f, ByteArrayInputStream in) {
        factory = f;
        // The whole file is copied into data so that each object's bytes can be cut out by offset.
        // Each offset is data.length minus what the stream still holds.
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        int[] counts = new int[6];
        StreamUtil.readCounts(stream, counts);
        for (byte kind = 0; kind < counts.length; kind++) {
            for (int j = 0; j < counts[kind]; j++) {
                // Offset where this object begins, taken before read() moves the stream.
                int start = data.length - stream.available();
                Serializable o = f.createObject(kind);
                try {
                    o.read(stream);
                } catch (IOException e) {
                    // One bad object aborts the whole load. The message names its index and kind.
                    throw new IllegalArgumentException("op.conf: object " + j + " of kind " + kind);
                }
                // E.g. 100 bytes in all, 80 left before read() and 60 after: start 20, and 20
                // bytes are copied.
                byte[] bytes = new byte[data.length - stream.available() - start];
                System.arraycopy(data, start, bytes, 0, bytes.length);
                // Only the bytes are kept, so get() can build a fresh instance each time. A later
                // object with the same kind and id replaces an earlier one.
                objects.put(key(kind, o.getId()), bytes);
            }
        }
    }

    /** A new instance of object (kind, id), or null. */
    public static final Serializable get(byte kind, int id) {
        // A downloaded object shadows one of /op.conf with the same kind and id.
        byte[] data = isCommitted(kind, id) ? SaveStore.read(storeName("ob", kind, id))
                : (byte[]) objects.get(key(kind, id));
        if (data == null) {
            return null;
        }
        Serializable o = factory.createObject(kind);
        try {
            o.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
        return factory.fixStrings(o);
    }

    /** True if an object of the same kind and id exists already. */
    public static final boolean isDuplicate(Serializable o) {
        // Checks both sources, so a download can never silently replace an object of /op.conf.
        return objects.containsKey(key(o.getKind(), o.getId())) || isCommitted(o.getKind(), o.getId());
    }

    /** The highest id of the objects of kind. */
    public static final byte latestId(int kind) {
        // Starts at 0, so a kind with no objects, or only negative ids, gives 0.
        int latest = 0;
        for (Enumeration e = objects.keys(); e.hasMoreElements();) {
            int k = ((Integer) e.nextElement()).intValue();
            // key() puts the kind above the low 8 bits, so k >> 8 is the kind.
            if (k >> 8 == kind) {
                // (byte) k turns the low 8 bits back into the signed id that key() stored; e.g.
                // 0x2ff gives -1.
                latest = Math.max(latest, (byte) k);
            }
        }
        // There may be no downloads yet, or fewer rows than kind.
        for (int i = 0; downloadedIds != null && kind < downloadedIds.length && downloadedIds[kind] != null
                && i < downloadedIds[kind].length; i++) {
            latest = Math.max(latest, downloadedIds[kind][i]);
        }
        return (byte) latest;
    }

    /** Downloads the extras of o (request cmd=o&k=kind&id=id); false on failure. */
    public static final boolean fetchInto(String baseUrl, ConnectionScreen screen, Browseable o) {
        byte id = ((Serializable) o).getId();
        // baseUrl must end where "o" completes the command, i.e. in "cmd=".
        byte[] extras = ImageLoader.download(new StringBuffer(baseUrl).append("o&k=").append(o.getKind())
                .append("&id=").append(id).toString(), screen, false);
        if (extras == null) {
            return false;
        }
        // Held in memory only until commit(). A second fetch for the same object replaces the
        // first.
        fetched.put(key(o.getKind(), id), extras);
        return true;
    }

    /** Keeps o and the extras fetched for it. */
    public static final void commit(Browseable o) {
        Serializable item = (Serializable) o;
        // remove(), so the extras are written once. A commit with nothing fetched still stores the
        // object.
        byte[] extras = (byte[]) fetched.remove(key(item.getKind(), item.getId()));
        if (extras != null) {
            SaveStore.save(storeName("ot", item.getKind(), item.getId()), extras);
            ByteArrayInputStream in = new ByteArrayInputStream(extras);
            // The texts stay in the "ot" record. Here they are only read past to reach the file
            // list.
            StreamUtil.readStrings(in);
            String[] files = StreamUtil.readStrings(in);
            for (int i = 0; files != null && i < files.length; i++) {
                // Each file's bytes follow in list order and are saved under the file's path.
                SaveStore.save(files[i], StreamUtil.readBytes(in));
            }
        }
        store(item);
    }

    /** Keeps o as a downloaded object, replacing what was kept for it. */
    public static final void store(Serializable o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            o.write(out);
        } catch (IOException e) {
            // If write() fails, nothing is stored and nothing is reported.
            return;
        }
        byte kind = o.getKind();
        SaveStore.save(storeName("ob", kind, o.getId()), out.toByteArray());
        // A stored object that is already listed keeps its single entry in downloadedIds.
        if (!isCommitted(kind, o.getId())) {
            // Grows the table to one row per kind (six), keeping the rows read from older
            // settings. Rows stay null until their first download.
            if (downloadedIds == null || downloadedIds.length < 6) {
                int[][] rows = new int[6][];
                if (downloadedIds != null) {
                    System.arraycopy(downloadedIds, 0, rows, 0, downloadedIds.length);
                }
                downloadedIds = rows;
            }
            downloadedIds[kind] = ArrayUtil.append(downloadedIds[kind], o.getId());
        }
        // Saves the settings, because downloadedIds is saved with them.
        GameMain.saveAll(null);
    }

    /** Long text k of o: /text/kind_id_k for objects of /op.conf, the fetched text for downloads. */
    public static final String getText(Serializable o, int k) {
        // Downloaded objects take their texts from the kept extras. No record, or k past the last
        // text, gives null.
        if (isCommitted(o.getKind(), o.getId())) {
            byte[] extras = SaveStore.read(storeName("ot", o.getKind(), o.getId()));
            String[] texts = extras == null ? null : StreamUtil.readStrings(new ByteArrayInputStream(extras));
            return texts != null && k < texts.length ? texts[k] : null;
        }
        try {
            return ImageLoader.readText(new StringBuffer("/text/").append(o.getKind()).append('_')
                    .append(o.getId()).append('_').append(k).toString(), false, false);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isCommitted(int kind, int id) {
        return downloadedIds != null && kind < downloadedIds.length && ArrayUtil.contains(id, downloadedIds[kind]);
    }

    private static Integer key(int kind, int id) {
        // E.g. kind 2 and id 5 give 0x205 (517); id -1 gives 0x2ff. Only the low 8 bits of the id
        // count.
        return new Integer(kind << 8 | id & 0xff);
    }

    private static String storeName(String prefix, int kind, int id) {
        return new StringBuffer(prefix).append(kind).append('_').append(id).toString();
    }
}
