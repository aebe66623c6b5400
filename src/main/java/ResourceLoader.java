import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 资源工具：图片、音乐、脚本读取、文字换行与随机数
public class ResourceLoader {

    private static Random rand = new Random();

    // 当前播放的音乐
    private Player player = null;

    /**
     * Gives null when the image cannot be loaded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("loadImage " + path + ": " + ex);
            return null;
        }
    }

    /**
     * Plays a MIDI resource, endlessly when loop is set. Without a sound device the error is
     * printed and the game goes on silent.
     */
    public void playSound(String file, boolean loop) {
        stopSound();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            System.out.println("playSound " + file + ": " + ex);
            player = null;
        }
    }

    public void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
                System.out.println("stopSound: " + ex);
            }
            player = null;
        }
    }

    /**
     * '\n' always breaks. A line that grows past width breaks after the last break character on
     * it, or before the character that does not fit when it has none.
     */
    public String[] wrapText(String text, Font font, int width, String breakChars) {
        StringBuffer lines = new StringBuffer();
        int start = 0;
        int lastBreak = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.append(text.substring(start, i)).append('\n');
                start = i + 1;
                lastBreak = -1;
                continue;
            }
            if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                int end = lastBreak >= start ? lastBreak + 1 : i;
                lines.append(text.substring(start, end)).append('\n');
                start = end;
                lastBreak = -1;
            }
            if (breakChars.indexOf(c) >= 0) {
                lastBreak = i;
            }
        }
        lines.append(text.substring(start));
        return split(lines.toString(), '\n');
    }

    /**
     * Reads the whole resource into memory, so skip always skips the full count.
     */
    public InputStream openStream(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (Exception ex) {
            System.out.println("openStream " + path + ": " + ex);
            return null;
        }
    }

    // 读取 bytes 个字节的整数(高位在前)
    public int readInt(InputStream in, int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (readByte(in) & 0xff);
        }
        return value;
    }

    public static byte readByte(InputStream in) {
        try {
            return (byte) in.read();
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * A two-byte length, then that many bytes of UTF-8, as DataInputStream.readUTF reads it.
     */
    public String readString(InputStream in) {
        try {
            return new DataInputStream(in).readUTF();
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public boolean readBoolean(InputStream in) {
        return readByte(in) != 0;
    }

    // 返回 min 到 max 之间的随机数(包含两端)
    public static int random(int min, int max) {
        return min + rand.nextInt(max - min + 1);
    }

    public static String[] split(String s, char separator) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }
}
