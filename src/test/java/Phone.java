/*
 * Test helper that starts the game once per JVM in a headless MicroEmulator and drives it like a
 * user: keys with pauses, menu rows, and waits on the private screen state read through
 * reflection. newGame makes a separate canvas and game that are not shown, for tests that call the
 * rules directly.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

// 测试辅助：在无界面的 MicroEmulator 中启动游戏，按键并等待画面
class Phone {

    static GameCanvas canvas;

    /** 每个 JVM 启动一次 CatMID，返回它显示的画布 */
    static GameCanvas boot() {
        // The emulator is started only once; later calls reuse the canvas found the first time.
        if (canvas == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "CatMID"});
            // Polls for up to 10 seconds until CatMID has shown its canvas.
            for (int i = 0; i < 200 && canvas == null; i++) {
                sleep(50);
                canvas = (GameCanvas) Display.getDisplay(CatMID.instance).getCurrent();
            }
        }
        return canvas;
    }

    /** 启动并从开场动画按键进入主菜单 */
    static GameCanvas menu() {
        boot();
        waitSta(99);
        key(-5);
        waitSta(100);
        return canvas;
    }

    /** 按下并松开一个键，再等游戏处理 */
    static void key(int code) {
        // The waits give the game thread time to handle the press and then the release.
        canvas.keyPressed(code);
        sleep(100);
        canvas.keyReleased(code);
        sleep(250);
    }

    /** 在菜单中移到第 r 行并确定 */
    static void row(int r) {
        // Goes back to the top with -1 as many times as the current index, then moves down with -2
        // r times.
        keys(-1, canvas.selectedIndex);
        keys(-2, r);
        key(-6);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static int sta() {
        return ((Number) field(canvas, "sta")).intValue();
    }

    static void waitSta(int sta) {
        // Polls for up to 20 seconds, then fails, naming the screen actually shown.
        for (int i = 0; i < 400 && sta() != sta; i++) {
            sleep(50);
        }
        if (sta() != sta) {
            throw new AssertionError("screen " + sta() + ", expected " + sta);
        }
    }

    /** 显示另一个画面再切回来，游戏因 hideNotify 暂停 */
    static void hide() {
        Display.getDisplay(CatMID.instance).setCurrent(new Form("other"));
        sleep(300);
        Display.getDisplay(CatMID.instance).setCurrent(canvas);
        sleep(300);
    }

    /** 一个不在运行的画布和对局，供规则测试直接调用 */
    static DiceBattleGame newGame() {
        boot();
        // This canvas is never shown and no thread runs it, so nothing moves except through direct
        // calls.
        GameCanvas gc = new GameCanvas();
        gc.cat = new DiceBattleGame(gc, 0);
        return gc.cat;
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the class itself, not inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
