import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图上的角色：动画角色、静态图片或不可见的空角色
public class MapActor {

    /**
     * 1 standing, 2 walking, 3 running.
     */
    public byte state = 1;

    /**
     * 0 up, 1 down, 2 left, 3 right; the animated actor plays the sequence of that number.
     */
    public byte direction = 0;

    public byte lastDirection = 0;

    // 表情编号,0 为没有表情
    public byte emote = 0;

    // 对话时定位的脚本段号,99 为没有对话
    public byte eventId = 99;

    private int x = 0;

    private int y = 0;

    private AnimPlayer anim = null;

    private Image image = null;

    // 动画当前显示的方向
    private int shown = -1;

    public MapActor(String name) throws IOException {
        anim = new AnimPlayer(name);
    }

    public MapActor(Image image) {
        this.image = image;
    }

    public MapActor() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setDirection(int direction) {
        this.direction = (byte) direction;
        if (anim != null && shown != direction) {
            anim.setSequence(direction);
            shown = direction;
        }
    }

    /**
     * Walking moves 4 px a frame and running 8. A standing actor between tiles goes on 4 px a
     * frame to the next tile boundary in its direction, so it always stops on a tile.
     */
    public void move(int direction, boolean animate) {
        setDirection(direction);
        int step = 4;
        if (state == 3) {
            step = 8;
        } else if (state != 2 && (direction < 2 ? y : x) % 16 == 0) {
            return;
        }
        switch (direction) {
            case 0:
                y -= step;
                break;
            case 1:
                y += step;
                break;
            case 2:
                x -= step;
                break;
            case 3:
                x += step;
                break;
            default:
                break;
        }
        if (animate && anim != null) {
            anim.nextFrame();
        }
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (anim != null) {
            anim.draw(g, x, y, anchor);
        } else if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
