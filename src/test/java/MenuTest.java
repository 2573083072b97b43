/*
 * Tests the main menu on one running canvas: each row opens its screen and goes back, sound
 * toggles, help and about scroll, and continue without a save asks for a nickname.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// 主菜单各行、声音、说明与关于的滚动、没有存档时的继续生涯
public class MenuTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void toTheMenu() {
        canvas = Phone.menu();
    }

    @Test
    public void eachRowOpensItsScreenAndComesBack() {
        // Each triple is a menu row, the screen it should reach, and the key that returns to the
        // menu.
        int[][] rows = {{0, 103, -7}, {2, 113, -7}, {3, 2, -6}, {4, 3, -6}, {5, 4, -6}, {6, 102, -7}};
        for (int i = 0; i < rows.length; i++) {
            Phone.row(rows[i][0]);
            Phone.waitSta(rows[i][1]);
            Phone.key(rows[i][2]);
            Phone.waitSta(100);
        }
        // Row 1 leads to screen 104, and row 2 there returns to the menu.
        Phone.row(1);
        Phone.waitSta(104);
        Phone.row(2);
        Phone.waitSta(100);
    }

    @Test
    public void soundSwitchesWithLeftAndRight() {
        Phone.row(3);
        Phone.waitSta(2);
        byte music = canvas.cat.toggles[2];
        Phone.key(-4);
        // -4 flips the music toggle between 0 and 1, and -3 flips it back.
        assertEquals(1 - music, canvas.cat.toggles[2]);
        Phone.key(-3);
        assertEquals(music, canvas.cat.toggles[2]);
        Phone.key(-6);
        Phone.waitSta(100);
    }

    @Test
    public void helpAndAboutScroll() {
        for (int r = 4; r <= 5; r++) {
            Phone.row(r);
            Phone.waitSta(r - 1);
            // -2 scrolls one step down and -1 one step back.
            Phone.key(-2);
            assertEquals(1, canvas.ci);
            Phone.key(-1);
            assertEquals(0, canvas.ci);
            Phone.key(-6);
            Phone.waitSta(100);
        }
    }

    @Test
    public void continuingWithoutASaveAsksForANickname() {
        Phone.row(1);
        Phone.waitSta(104);
        Phone.row(0);
        Phone.sleep(300);
        assertSame(canvas.nameForm, Display.getDisplay(CatMID.instance).getCurrent());
        // Cancelling the form and pressing 53 returns to screen 104.
        canvas.commandAction((Command) Phone.field(canvas, "cancelCmd"), canvas.nameForm);
        Phone.key(53);
        Phone.waitSta(104);
        Phone.row(2);
        Phone.waitSta(100);
    }
}
