/*
 * Tests the career flow on one running canvas, in name order, so each test starts from the screen
 * the previous one left. t1 changes the game's values, starts a new career and checks that they
 * reset. t2 spends stat points and picks a colour, t3 forces a last-stage win and walks the
 * screens after the match to the next level and its save, and t4 loads that save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 生涯：新生涯、属性分配与选色、一级结束后的阶段卡与排名、继续生涯
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    private static GameCanvas canvas;

    /**
     * Types the nickname into the form's first field and fires its OK command, as a user would.
     */
    private static void submitName(String name) {
        ((TextField) canvas.nameForm.get(0)).setString(name);
        canvas.commandAction((Command) Phone.field(canvas, "okCmd"), canvas.nameForm);
        Phone.sleep(300);
    }

    @Test
    public void t1NewCareerResetsAndLeadsToTheAllocation() {
        canvas = Phone.menu();
        Phone.row(1);
        Phone.waitSta(104);
        DiceBattleGame cat = canvas.cat;
        // Non-default values, so the new-career reset can be seen in the asserts.
        cat.level = 4;
        cat.totalScore = 300;
        cat.rallyShots = 7;
        cat.playerStats = new byte[]{90, 90, 90, 90, 90};
        Phone.row(1);
        Phone.sleep(300);
        // An empty nickname is refused: the form stays on screen.
        submitName("");
        assertSame(canvas.nameForm, Display.getDisplay(CatMID.instance).getCurrent());
        submitName("ABC");
        Phone.waitSta(112);
        assertEquals(0, cat.level);
        assertEquals(0, cat.totalScore);
        assertEquals(0, cat.rallyShots);
        assertEquals(1000, cat.rewardPoints);
        assertEquals(10, cat.statPoints);
        assertArrayEquals(new byte[]{60, 60, 60, 60, 80}, cat.playerStats);
        assertTrue(canvas.paused);
        Phone.key(53);
        Phone.key(-7);
        Phone.waitSta(111);
        Phone.key('#');
        Phone.waitSta(109);
    }

    @Test
    public void t2AllocationAndColourStartTheRecolouredMatch() {
        Phone.key(-4);
        // Two presses of -3 on a stat still at its starting value leave it at 60 and the points at
        // 10, so a stat cannot go below where it began.
        Phone.keys(-3, 2);
        assertEquals(60, canvas.editedStats[0]);
        assertEquals(10, canvas.cat.statPoints);
        // Two presses of -4 raise stat 0 by 2; -6 commits it, giving 62.
        Phone.keys(-4, 2);
        Phone.key(-6);
        Phone.waitSta(105);
        assertEquals(62, canvas.cat.playerStats[0]);
        Phone.key(-4);
        Phone.key(-6);
        Phone.waitSta(101);
        // Waits until the opening banner is over and the match is updating.
        while (canvas.cat.ended || canvas.cat.flagBits[0] == 0) {
            Phone.sleep(50);
        }
        assertTrue(canvas.cat.careerMode);
        int[] rgb = new int[1];
        // The first pixel of the recoloured sprite must equal the first colour of the chosen
        // palette.
        canvas.images[3].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(canvas.palettes[1][0], rgb[0] & 0xffffff);
    }

    @Test
    public void t3TheLastStageLeadsToCardsRankingAndTheNextLevel() {
        Phone.hide();
        DiceBattleGame cat = canvas.cat;
        // Stage 4 with two wins already, and round results set so that one more won game ends the
        // match.
        cat.stage = 4;
        cat.stageWins[4] = 2;
        cat.roundResults = new byte[][]{{3, 0}, {2, 0}, {0, 0}};
        cat.roundIndex = 1;
        cat.scoreGame((byte) 1);
        assertEquals(3, cat.getResultCode());
        Phone.key(53);
        Phone.waitSta(106);
        Phone.key(-6);
        Phone.waitSta(108);
        Phone.key(-6);
        Phone.waitSta(107);
        assertNotNull(cat.rankNames[0]);
        Phone.key(-6);
        Phone.waitSta(109);
        assertArrayEquals(new byte[5], cat.stageWins);
        // A new game reading the save shows the level has moved on to 1.
        DiceBattleGame saved = Phone.newGame();
        assertTrue(saved.loadStats(false));
        assertEquals(1, saved.level);
    }

    @Test
    public void t4ContinueCareerLoadsTheSave() {
        Phone.key(-7);
        Phone.waitSta(104);
        canvas.cat.level = 0;
        Phone.row(0);
        Phone.waitSta(105);
        assertEquals(1, canvas.cat.level);
    }
}
