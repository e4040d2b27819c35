package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One postcard image or melody of a catalog resource (/catimg, /catsnd). The format: an int count,
 * then per entry the key and title (UTF), the thumbnail and the data (an int length, then the bytes),
 * and the thumbnail URL (UTF, empty when there is none). An entry without data is held by the file
 * server under its key.
 */
public final class CatalogEntry {
    public String key;
    public String title;
    public byte[] thumbnail;
    public byte[] data;
    public String thumbnailUrl;

    public static CatalogEntry[] readCatalog(DataInputStream in) throws IOException {
        CatalogEntry[] catalog = new CatalogEntry[in.readInt()];
        for (int i = 0; i < catalog.length; i++) {
            CatalogEntry entry = new CatalogEntry();
            entry.key = in.readUTF();
            entry.title = in.readUTF();
            entry.thumbnail = readBytes(in);
            entry.data = readBytes(in);
            entry.thumbnailUrl = in.readUTF();
            if (entry.thumbnailUrl.length() == 0) {
                entry.thumbnailUrl = null;
            }
            catalog[i] = entry;
        }
        in.close();
        return catalog;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }
}
