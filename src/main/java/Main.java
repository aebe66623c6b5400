import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：创建游戏画布并显示
public class Main extends MIDlet {

    public static Main instance;

    public GameScreen screen = null;

    public Main() {
        instance = this;
    }

    /**
     * Creates the GameScreen once; a later resume shows the same screen again. The screen starts
     * on the logo sequence (gameState 10).
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            screen.gameState = 10;
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // 退出程序
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
