/*
 * Exercises DiceBattleGame persistence and end-of-level ranking through games created by
 * Phone.newGame. One test saves stats and profile from one game, then checks that a second game
 * sees the profile at once and the career fields only after loadStats(false). The other tests feed
 * stageWins to computeRanking and check totalScore, rewardPoints, finished and rankNames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// 记录存储中的配置与生涯进度，以及一级结束时的排名
public class RecordsTest {

    @Test
    public void profileAndCareerAreReadBack() {
        DiceBattleGame game = Phone.newGame();
        game.playerStats = new byte[]{61, 62, 63, 64, 65};
        game.toggles = new byte[]{1, 0, 0};
        game.canvas.name = "阿B";
        game.savedStageWins = new byte[]{3, 1, 0, 0, 0};
        game.picks = new byte[]{4, 9, 17};
        game.playerName = "阿B";
        game.level = 3;
        game.stage = 2;
        game.totalScore = 410;
        game.rewardPoints = 2;
        game.finished = true;
        assertTrue(game.saveStats(0));
        assertTrue(game.saveProfile());

        DiceBattleGame next = Phone.newGame();
        // Profile fields match before any load call, so creating the game is enough to read them
        // back.
        assertArrayEquals(game.playerStats, next.playerStats);
        assertArrayEquals(game.toggles, next.toggles);
        assertEquals("阿B", next.canvas.name);
        assertTrue(next.loadStats(false));
        // What the first game saved from savedStageWins comes back in stageWins.
        assertArrayEquals(game.savedStageWins, next.stageWins);
        assertArrayEquals(game.picks, next.picks);
        assertEquals(3, next.level);
        assertEquals(2, next.stage);
        assertEquals(410, next.totalScore);
        assertEquals(2, next.rewardPoints);
        assertTrue(next.finished);
    }

    @Test
    public void aLevelWonEverywherePlacesFirst() {
        DiceBattleGame game = Phone.newGame();
        game.stageWins = new byte[]{3, 3, 3, 3, 3};
        game.computeRanking();
        assertEquals(1, game.rewardPoints);
        assertTrue(game.finished);
        // 排名列出的是抽到的五名对手，而不总是表中前五行
        Vector pool = new Vector();
        game.canvas.loadTxt(0, pool);
        String[] data = new String[1];
        String firstRows = "";
        // Joins the first column of the first five rows of table 0, in table order.
        for (int i = 0; i < 5; i++) {
            game.canvas.accessPackedSlot(pool, i, 0, 0, data, false);
            firstRows += data[0] + ",";
        }
        boolean sampled = false;
        // Runs three draws and needs only one to differ from table order, so a single draw that
        // happens to match does not fail the test.
        for (int n = 0; n < 3; n++) {
            game.computeRanking();
            String labels = "";
            for (int i = 0; i < game.rankNames.length; i++) {
                assertNotNull(game.rankNames[i]);
                labels += game.rankNames[i] + ",";
            }
            sampled |= !labels.equals(firstRows);
        }
        assertTrue(sampled);
    }

    @Test
    public void aLevelLostEverywherePlacesBelowTheField() {
        DiceBattleGame game = Phone.newGame();
        game.totalScore = 0;
        game.stageWins = new byte[5];
        game.computeRanking();
        // From a total of 0, losing every stage leaves -500 and 300 reward points, and the career
        // is not finished.
        assertEquals(-500, game.totalScore);
        assertEquals(300, game.rewardPoints);
        assertFalse(game.finished);
    }
}
