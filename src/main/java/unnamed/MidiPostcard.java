package unnamed;

import alnomex.AlnoMexMobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A postcard: an image and a text on screen, and a melody played through MMAPI. As data it is the
 * keys of its image and melody in the program's catalogs, and its text.
 */
public final class MidiPostcard extends Form {
    private String text;
    public Player player;

    /** The last four arguments are passed as null, false, null, null by every caller and are not used. */
    public MidiPostcard(Image image, InputStream sound, String type, String text, Object unused1, boolean unused2, Object unused3, Object unused4) {
        super("Postcard");
        this.text = text;
        if (image != null) {
            append(image);
        }
        if (text != null) {
            append(text);
        }
        addCommand(AlnoMexMobile.instance.selectCommand);
        addCommand(AlnoMexMobile.instance.backCommand);
        setCommandListener(AlnoMexMobile.instance.commandHandler);
        if (sound != null) {
            player = play(sound, type);
        }
    }

    /** Plays a melody; null when the phone cannot play it. */
    public static Player play(InputStream sound, String type) {
        try {
            Player p = Manager.createPlayer(sound, type);
            p.realize();
            p.prefetch();
            p.start();
            return p;
        } catch (Throwable ex) {
            return null;
        }
    }

    public byte[] build(String imageKey, String soundKey) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(imageKey);
            out.writeUTF(soundKey);
            out.writeUTF(text);
            out.close();
            return bytes.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /** A received postcard; its image and melody come from the program's own catalogs. */
    public static MidiPostcard fromData(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        CatalogEntry image = find("/catimg", in.readUTF());
        CatalogEntry sound = find("/catsnd", in.readUTF());
        String text = in.readUTF();
        byte[] picture = image.data != null ? image.data : image.thumbnail;
        MidiPostcard card = new MidiPostcard(Image.createImage(picture, 0, picture.length),
            new ByteArrayInputStream(sound.data), "audio/midi", text, null, false, null, null);
        card.removeCommand(AlnoMexMobile.instance.selectCommand);
        return card;
    }

    private static CatalogEntry find(String catalog, String key) throws IOException {
        CatalogEntry[] entries = CatalogEntry.readCatalog(new DataInputStream(MidiPostcard.class.getResourceAsStream(catalog)));
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].key.equals(key)) {
                return entries[i];
            }
        }
        throw new IOException("no " + key + " in " + catalog);
    }
}
