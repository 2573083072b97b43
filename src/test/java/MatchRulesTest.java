/*
 * Tests the scoring rules on a game that is not on screen, so each test calls settle, shoot,
 * update and scoreGame directly rather than using keys. A fresh game and match are made before
 * each test. playerWinsPoint plays one point to its end through the real Renderer path, so that
 * endPoint and scoreGame run as they would in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// 比赛规则：计分、平分与占先、第 2 阶段的角色互换、盘与比赛的结果、出界球
public class MatchRulesTest {

    private DiceBattleGame game;

    @Before
    public void quickMatchOfOneGameASet() {
        game = Phone.newGame();
        game.startMatch(0, 1, false, "P");
    }

    /** 玩家击出界内球而对手不回击，等死球滚完后记分 */
    private void playerWinsPoint() {
        Renderer rally = game.rally;
        // Shots are repeated until one lands in, because out is random.
        do {
            rally.refresh();
            rally.shoot(game.playerSide);
        } while (rally.isOut());
        // Flies the ball until it lands, then lets the dead frames run out so that endPoint scores
        // it.
        while (!rally.isDead()) {
            rally.update(true);
        }
        while (rally.isDead()) {
            rally.update(true);
        }
    }

    @Test
    public void gameWonToLove() {
        // Three settles give 15, 30 and 40; the fourth wins the game and resets both counts to 0.
        for (int i = 1; i <= 3; i++) {
            game.settle(true);
            assertEquals(i, game.playerSide.getScoreIndex());
        }
        game.settle(true);
        assertTrue(game.playerSide.wonGame);
        assertEquals(0, game.playerSide.getScoreIndex());
        assertEquals(0, game.opponentSide.getScoreIndex());
    }

    @Test
    public void deuceAndAdvantageGoBackAndForth() {
        // Three points each reach deuce, 3-3.
        for (int i = 0; i < 3; i++) {
            game.settle(true);
            game.settle(false);
        }
        game.settle(true);
        assertEquals(4, game.playerSide.getScoreIndex());
        game.settle(false);
        assertEquals(3, game.playerSide.getScoreIndex());
        assertEquals(3, game.opponentSide.getScoreIndex());
        game.settle(false);
        assertEquals(4, game.opponentSide.getScoreIndex());
        game.settle(false);
        assertTrue(game.opponentSide.wonGame);
        assertFalse(game.playerSide.wonGame);
    }

    @Test
    public void inPhaseTwoTheRolesFlip() {
        // With the opponent's shot in flight (phase 2), settle(true) credits the opponent and
        // settle(false) credits the player.
        game.rally.shoot(game.opponentSide);
        assertEquals(2, game.rally.getPhase());
        game.settle(true);
        assertEquals(1, game.opponentSide.getScoreIndex());
        game.settle(false);
        assertEquals(1, game.playerSide.getScoreIndex());
        // statCounters[2] ends at 1 after the two settles in phase 2.
        assertEquals(1, game.statCounters[2]);
    }

    @Test
    public void anOutShotLosesThePointForItsHitter() {
        Renderer rally = game.rally;
        // Unlike playerWinsPoint, this repeats until the shot is out.
        do {
            rally.refresh();
            rally.shoot(game.playerSide);
        } while (!rally.isOut());
        while (!rally.isDead()) {
            rally.update(true);
        }
        // The point goes to the opponent as soon as the out ball lands, before the dead frames
        // end.
        assertEquals(1, game.opponentSide.getScoreIndex());
        assertEquals(1, game.statCounters[0]);
        assertEquals(1, game.statCounters[1]);
        assertEquals(1, game.statCounters[4]);
    }

    @Test
    public void theDeadBallScoresTheGameAndShowsMatchPoint() {
        // One round is already won and the player is at 30, so the next won point reaches 40 and
        // sets resultType 13, and the one after it ends the match.
        game.roundResults[0][0] = 1;
        game.roundIndex = 1;
        game.playerSide.points = 2;
        playerWinsPoint();
        assertEquals(13, game.resultType);
        playerWinsPoint();
        assertEquals(1, game.roundResults[1][0]);
        assertTrue(game.ended);
    }

    @Test
    public void careerMatchesCountWinsAndEndStages() {
        // In a career match, two won games end it with result code 1, add a stage win, and leave
        // the stage at 0.
        game.startMatch(0, 1, true, "P");
        game.scoreGame((byte) 1);
        assertEquals(1, game.roundIndex);
        assertFalse(game.ended);
        game.scoreGame((byte) 1);
        assertTrue(game.ended);
        assertEquals(1, game.getResultCode());
        assertEquals(1, game.stageWins[0]);
        assertEquals(0, game.stage);

        // Two lost games give result code 2 and move the stage on to 1.
        game.startMatch(game.getStage(), 1, true, "P");
        game.scoreGame((byte) -1);
        game.scoreGame((byte) -1);
        assertEquals(2, game.getResultCode());
        assertEquals(1, game.stage);

        // 第五阶段的胜场随进度保存
        game.startMatch(game.getStage(), 1, true, "P");
        // Winning on stage 4 saves the stage-win count, which a new game can load.
        game.stage = 4;
        game.scoreGame((byte) 1);
        game.scoreGame((byte) 1);
        DiceBattleGame saved = Phone.newGame();
        assertTrue(saved.loadStats(false));
        assertEquals(1, saved.stageWins[4]);
    }
}
