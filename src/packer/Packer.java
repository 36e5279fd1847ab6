import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build tool, run by Maven as a single source file: writes the game's resource files from the
 * readable tables in its own folder.
 *
 * Each NAME.pack becomes the pack /NAME (one unsigned byte of entry count, one int offset per
 * entry, then the entries). A pack lists one entry a line:
 *   png W H RRGGBB...        a plain PNG: each colour fills an equal horizontal band, top down
 *   text FILE                a TextList: a short count, then each line of FILE as a UTF string
 *   data FILE                the bytes of a data file (see data below)
 *   empty                    an entry of no bytes
 *   @N                       empty entries up to entry N
 *
 * Each aN.notes becomes the MIDI file /aN: one track of notes, "N:D" a note number and its length
 * in eighths (note 0 is a rest), played on the piano at 120 beats a minute.
 *
 * A data file holds numbers: N is a byte, sN a big-endian short, N*K the byte N K times, # starts
 * a comment. "table N" ... "end" takes rows of equal length and writes them column by column, each
 * column padded with zeros to N entries. "grid" ... "end" takes rows of characters: '.' is 0xFF,
 * '0'-'9' and 'a'-'z' are 0 to 35.
 */
public class Packer {

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : in.listFiles()) {
            String name = f.getName();
            if (name.endsWith(".pack")) {
                List<byte[]> entries = packEntries(in, f);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bytes);
                o.writeByte(entries.size());
                int offset = 0;
                for (byte[] e : entries) {
                    o.writeInt(offset);
                    offset += e.length;
                }
                for (byte[] e : entries) {
                    o.write(e);
                }
                write(new File(out, name.substring(0, name.length() - 5)), bytes.toByteArray());
            } else if (name.endsWith(".notes")) {
                write(new File(out, name.substring(0, name.length() - 6)), midi(f));
            }
        }
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b);
        }
    }

    static List<byte[]> packEntries(File dir, File pack) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(pack.toPath(), StandardCharsets.UTF_8)) {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (t[0]) {
                case "":
                    break;
                case "png":
                    entries.add(png(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Arrays.copyOfRange(t, 3, t.length)));
                    break;
                case "text":
                    entries.add(text(new File(dir, t[1])));
                    break;
                case "data":
                    entries.add(data(new File(dir, t[1])));
                    break;
                case "empty":
                    entries.add(new byte[0]);
                    break;
                default:
                    if (!t[0].startsWith("@")) {
                        throw new IOException(pack + ": " + line);
                    }
                    while (entries.size() < Integer.parseInt(t[0].substring(1))) {
                        entries.add(new byte[0]);
                    }
            }
        }
        return entries;
    }

    static byte[] png(int w, int h, String[] colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(Integer.parseInt(colours[i], 16)));
            g.fillRect(0, h * i / colours.length, w, h * (i + 1) / colours.length - h * i / colours.length);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] midi(File f) throws IOException {
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, 2);
            Track track = sequence.createTrack();
            long tick = 0;
            for (String n : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("#.*", "").trim().split("\\s+")) {
                String[] p = n.split(":");
                int note = Integer.parseInt(p[0]);
                int length = Integer.parseInt(p[1]);
                if (note > 0) {
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + length));
                }
                tick += length;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MidiSystem.write(sequence, 0, bytes);
            return bytes.toByteArray();
        } catch (InvalidMidiDataException e) {
            throw new IOException(f + ": " + e.getMessage(), e);
        }
    }

    static byte[] text(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(lines.size());
        for (String line : lines) {
            o.writeUTF(line);
        }
        return bytes.toByteArray();
    }

    static byte[] data(File f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<List<String>> rows = null;
        boolean grid = false;
        int height = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            if (t[0].equals("table") || t[0].equals("grid")) {
                grid = t[0].equals("grid");
                height = grid ? 0 : Integer.parseInt(t[1]);
                rows = new ArrayList<>();
            } else if (t[0].equals("end")) {
                for (int c = 0; !grid && c < rows.get(0).size(); c++) {
                    for (int r = 0; r < height; r++) {
                        writeNumber(o, r < rows.size() ? rows.get(r).get(c) : "0");
                    }
                }
                rows = null;
                grid = false;
            } else if (grid) {
                for (char ch : line.toCharArray()) {
                    o.writeByte(ch == '.' ? 0xFF : Character.digit(ch, 36));
                }
            } else if (rows != null) {
                rows.add(List.of(t));
            } else {
                for (String n : t) {
                    writeNumber(o, n);
                }
            }
        }
        return bytes.toByteArray();
    }

    static void writeNumber(DataOutputStream o, String n) throws IOException {
        if (n.startsWith("s")) {
            o.writeShort(Integer.parseInt(n.substring(1)));
        } else if (n.contains("*")) {
            String[] p = n.split("\\*");
            for (int i = Integer.parseInt(p[1]); i > 0; i--) {
                o.writeByte(Integer.parseInt(p[0]));
            }
        } else {
            o.writeByte(Integer.parseInt(n));
        }
    }
}
