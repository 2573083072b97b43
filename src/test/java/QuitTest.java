/*
 * Tests the exit screen: -6 there sets the last picture and keeps the screen, and -7 then finishes
 * the canvas and quits the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// 退出画面：右软键返回菜单，左软键显示最后一张图，再按右软键退出
public class QuitTest {

    private static void waitUntilQuit(GameCanvas canvas) {
        // Polls for up to 5 seconds until the canvas is finished, then allows time for the
        // emulator to drop the MIDlet.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(canvas, "finished")); i++) {
            Phone.sleep(50);
        }
        assertTrue((Boolean) Phone.field(canvas, "finished"));
        Phone.sleep(500);
        assertNotSame(CatMID.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitShowsTheLastPictureAndQuits() {
        GameCanvas canvas = Phone.menu();
        Phone.row(6);
        Phone.waitSta(102);
        // The first -6 only loads lastImg; the screen stays at 102.
        Phone.key(-6);
        assertNotNull(canvas.lastImg);
        assertEquals(102, Phone.sta());
        Phone.key(-7);
        waitUntilQuit(canvas);
    }
}
