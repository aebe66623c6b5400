import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet cut into equal frames, numbered left to right and then top to bottom, played
 * in sequences. The .bin file holds the frame width and height, the sequence count, then for
 * each sequence its frame count and frame numbers, one unsigned byte each.
 */
public class AnimPlayer {

    private Image sheet;

    private int frameWidth;

    private int frameHeight;

    private int columns;

    private byte[][] sequences;

    private int sequence = 0;

    private int frame = 0;

    public AnimPlayer(String name) throws IOException {
        this(name + ".png", name + ".bin");
    }

    public AnimPlayer(String imagePath, String dataPath) throws IOException {
        sheet = Image.createImage("/" + imagePath);
        InputStream in = getClass().getResourceAsStream("/" + dataPath);
        if (in == null) {
            throw new IOException("no " + dataPath);
        }
        DataInputStream stream = new DataInputStream(in);
        frameWidth = stream.readUnsignedByte();
        frameHeight = stream.readUnsignedByte();
        sequences = new byte[stream.readUnsignedByte()][];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = new byte[stream.readUnsignedByte()];
            stream.readFully(sequences[i]);
        }
        stream.close();
        columns = sheet.getWidth() / frameWidth;
    }

    public void setSequence(int index) {
        sequence = index;
        frame = 0;
    }

    public void nextFrame() {
        frame = (frame + 1) % sequences[sequence].length;
    }

    // 是否播放到最后一帧
    public boolean isFinished() {
        return frame == sequences[sequence].length - 1;
    }

    /**
     * Draws the current frame with an lcdui anchor; only the horizontal and vertical parts of
     * the anchor are used.
     */
    public void draw(Graphics g, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        }
        int number = sequences[sequence][frame] & 0xff;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(sheet, x - number % columns * frameWidth, y - number / columns * frameHeight,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
