/*
 * Entry point for the game: the first startApp stores the static instance, creates the canvas,
 * shows it and runs it on its own thread. destroyApp stops that loop and releases the canvas, and
 * quitApp ends the MIDlet through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口 MIDlet，创建画布并启动游戏线程
public class CatMID extends MIDlet {

    /**
     * Set in startApp; quitApp and other classes reach the MIDlet through it, so it must be set
     * before they run.
     */
    static CatMID instance;

    private GameCanvas canvas;

    /** 启动或恢复：首次创建画布并运行游戏线程 */
    protected void startApp() {
        instance = this;
        // startApp also runs on resume, so the null check stops a second canvas and thread from
        // being made.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setMidlet(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    /** 暂停：画布的 hideNotify 负责暂停游戏 */
    protected void pauseApp() {
    }

    /** 销毁：结束游戏循环并释放播放器 */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.setFinished(canvas, true);
            canvas.releaseGame();
        }
    }

    /** 退出 MIDlet */
    static void quitApp() {
        instance.notifyDestroyed();
    }
}
