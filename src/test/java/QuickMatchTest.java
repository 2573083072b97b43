/*
 * Tests a quick match on one running canvas, in name order, each starting where the last one
 * stopped. It covers the setup keys, the player's serve and one played point, the scoreboard
 * toggle, the in-match menu across a pause, its settings, help and quit, and the statistics screen
 * after a match forced to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 快速比赛：设置、发球、记分牌、比赛内菜单与暂停、赛后统计，按键驱动运行中的游戏
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest {

    private static GameCanvas canvas;

    /** 等 startMatch 的横幅放完、游戏循环开始更新比赛 */
    private static void waitForPlay() {
        // The match is playing once it has not ended and flagBits[0] is set.
        while (canvas.cat.ended || canvas.cat.flagBits[0] == 0) {
            Phone.sleep(50);
        }
    }

    @Test
    public void t1SetupChangesCourtAndGamesAndStarts() {
        canvas = Phone.menu();
        Phone.key(-6);
        Phone.waitSta(103);
        Phone.key(-7);
        Phone.waitSta(100);
        Phone.key(-6);
        Phone.waitSta(103);
        // This key sequence in setup leaves gameMode at 1 and targetScore at 2.
        Phone.key(-4);
        Phone.key(-2);
        Phone.keys(-4, 2);
        Phone.key(-3);
        Phone.key(-6);
        Phone.waitSta(101);
        assertEquals(1, canvas.cat.gameMode);
        assertEquals(2, canvas.cat.targetScore);
    }

    @Test
    public void t2ThePlayerServesAndThePointIsPlayed() {
        waitForPlay();
        assertEquals(0, canvas.cat.rally.getPhase());
        // -5 makes the player serve, which moves the rally to phase 1.
        Phone.key(-5);
        assertEquals(1, canvas.cat.rally.getPhase());
        // Waits up to 10 seconds for the ball to land, which increases statCounters[0].
        for (int i = 0; i < 200 && canvas.cat.statCounters[0] == 0; i++) {
            Phone.sleep(50);
        }
        assertEquals(1, canvas.cat.statCounters[0]);
    }

    @Test
    public void t3TheScoreboardStaysUntilF2() {
        // -7 shows the summary, which stays up until -7 is pressed again.
        Phone.key(-7);
        assertTrue(canvas.cat.showSummary);
        Phone.sleep(500);
        assertTrue(canvas.cat.showSummary);
        Phone.key(-7);
        Phone.sleep(300);
        assertFalse(canvas.cat.showSummary);
    }

    @Test
    public void t4TheInMatchMenuReopensAfterAPause() {
        Phone.key(-6);
        assertTrue(DiceBattleGame.inSubmenu);
        // Hiding the canvas pauses the game, and key 53 resumes it with the submenu still open.
        Phone.hide();
        assertTrue(canvas.paused);
        Phone.key(53);
        assertFalse(canvas.paused);
        assertTrue(DiceBattleGame.inSubmenu);
    }

    @Test
    public void t5TheInMatchMenuSetsHelpsAndQuits() {
        Phone.key(-2);
        Phone.key(-6);
        assertTrue(canvas.cat.inSettings);
        Phone.key(-2);
        byte hint = canvas.cat.toggles[1];
        Phone.key(-4);
        assertEquals(1 - hint, canvas.cat.toggles[1]);
        Phone.key(-6);
        assertFalse(canvas.cat.inSettings);
        Phone.key(-2);
        Phone.key(-6);
        assertTrue(DiceBattleGame.inHelp);
        Phone.key(-2);
        assertEquals(1, canvas.cat.scrollOffset);
        Phone.key(-6);
        assertTrue(DiceBattleGame.inSubmenu);
        Phone.key(-1);
        Phone.key(-6);
        assertTrue(DiceBattleGame.inQuit);
        Phone.key(-6);
        Phone.waitSta(100);
    }

    @Test
    public void t6StatisticsFollowTheMatch() {
        Phone.key(-6);
        Phone.waitSta(103);
        Phone.key(-6);
        Phone.waitSta(101);
        waitForPlay();
        // The game is paused while scoreGame is called from the test thread.
        Phone.hide();
        while (!canvas.cat.ended) {
            canvas.cat.scoreGame((byte) -1);
        }
        Phone.key(53);
        Phone.waitSta(106);
        // The opponent's game count in round 1 reached the target.
        assertEquals(canvas.cat.targetScore, canvas.cat.roundResults[1][1]);
        Phone.key(-6);
        Phone.waitSta(100);
    }
}
