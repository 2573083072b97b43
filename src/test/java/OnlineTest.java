/*
 * Tests going online: after confirming, the emulator should receive a platform request for the
 * game's site, and then the canvas is finished and the MIDlet is no longer current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// 联网：确定后请求手机打开游戏网站，然后结束游戏并退出
public class OnlineTest {

    @Test
    public void goingOnlineOpensTheSiteAndQuits() {
        final Vector messages = new Vector();
        // The emulator shows the platform request as a message, so a listener collects the message
        // texts.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        GameCanvas canvas = Phone.menu();
        Phone.row(2);
        Phone.waitSta(113);
        Phone.key(-6);
        // Waits up to 5 seconds for the first message.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Phone.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().indexOf("http://games.example") >= 0);
        Phone.sleep(500);
        assertTrue((Boolean) Phone.field(canvas, "finished"));
        // After the quit the emulator no longer runs CatMID as the current MIDlet.
        assertNotSame(CatMID.instance, MIDletBridge.getCurrentMIDlet());
    }
}
