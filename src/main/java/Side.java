/*
 * Represents one side on the court: its position, pose and animation counters, its points in the
 * current game, and five stats from which running speed, shot speed, out chance, reach and return
 * chance are derived. On each refreshed frame update moves the side, from keys for the player or
 * toward the landing spot for the opponent, and calls hit, which hands the shot to the shared
 * Renderer. resolve keeps the deuce and advantage count, and Renderer.endPoint reads and clears
 * wonGame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// 球场上的一方：站位、动作、发球与回球，五项属性决定跑动、击球与失误
public class Side {

    /** 动作编号，对应 sheets 中的图集 */
    static final int POSE_READY = 0;
    static final int POSE_RUN = 1;
    static final int POSE_SERVE = 2;
    static final int POSE_SWING = 3;
    static final int POSE_WIN = 4;

    protected DiceBattleGame game;
    /** 0 速度，1 力量，2 技巧，3 反应，4 稳定 */
    private byte[] stats;
    private String name;
    /** 胜利横幅显示的名字 */
    String label;
    /**
     * The player side holds 8 sheets and the opponent side 10, so the same pose number can wrap
     * differently on each.
     */
    private Vector[] sheets;
    private int pose;
    private int frame;
    /**
     * Frames left before the pose may fall back to ready; it also times the opponent's serve.
     */
    private int wait;
    private boolean serving;
    int x;
    int y;
    /** 本分中的回球次数，发球不计 */
    int tries;
    /** 本局得分 0 到 4：0、15、30、40、占先 */
    int points;
    /** 本分赢下了这一局 */
    boolean wonGame;

    /** 构造函数，玩家在球场下方，对手在上方 */
    public Side(DiceBattleGame game, byte[] stats, String name, boolean isPlayer) {
        this.game = game;
        this.stats = stats;
        this.name = name;
        label = name;
        if (isPlayer) {
            sheets = new Vector[]{game.playerReadyFrames, game.playerRunFrames, game.playerServeFrames,
                    game.playerSwingFrames, game.playerWinFrames, game.playerPose5Frames, game.playerPose6Frames,
                    game.playerPose7Frames};
            // The player stands 10 pixels inside the bottom bound positions[3], and the opponent
            // 10 pixels inside the top bound positions[1].
            y = game.positions[3] - 10;
        } else {
            sheets = new Vector[]{game.opponentReadyFrames, game.opponentRunFrames, game.opponentServeFrames,
                    game.opponentSwingFrames, game.opponentWinFrames, game.opponentPose5Frames,
                    game.opponentPose6Frames, game.opponentPose7Frames, game.opponentPose8Frames,
                    game.opponentPose9Frames};
            y = game.positions[1] + 10;
        }
        x = (game.positions[0] + game.positions[2]) / 2;
    }

    /** 选择绘制用的动作图集 */
    void setPose(int n) {
        // The modulo keeps any number inside the array: pose 9 on the 8-sheet player side becomes
        // 1.
        pose = n % sheets.length;
    }

    /** 成为下一分的发球方 */
    void activate() {
        serving = true;
        // A serving opponent hits once wait has counted down to 0, which takes 20 refreshed
        // frames.
        wait = 20;
        setPose(POSE_SERVE);
    }

    /** 空闲待机 */
    void deactivate() {
        serving = false;
        setPose(POSE_READY);
    }

    /** 本方赢得一分：计分、平分与占先 */
    void resolve() {
        Side other = opponent();
        // If the other side had advantage, play returns to deuce: 3-4 becomes 3-3 and this side's
        // points stay the same.
        if (other.points == 4) {
            other.points = 3;
        } else if (atGamePoint()) {
            points = 0;
            other.points = 0;
            wonGame = true;
        } else {
            // Points go 0 to 1, 2 and 3, and at 3-3 the next point gives advantage, 4.
            points++;
        }
        setPose(POSE_WIN);
        wait = Renderer.DEAD_FRAMES;
    }

    /** 对面的一方 */
    Side opponent() {
        return game.isPlayerSide(this) ? game.opponentSide : game.playerSide;
    }

    /** 赢下这一分即赢下本局 */
    boolean atGamePoint() {
        Side other = opponent();
        // At 3-3 neither side is at game point; at 3-2 or at 4 this side is.
        return points == 4 || (points == 3 && other.points < 3);
    }

    /** 绘制本方动作；玩家一方再画落点提示和球 */
    void draw(Graphics g) {
        if (game.isPlayerSide(this)) {
            game.drawArrow(g);
        }
        // frame/2 shows each animation frame for two updates.
        game.canvas.paintAct(g, sheets[pose], x, y, frame / 2, -1);
        if (game.isPlayerSide(this)) {
            Renderer rally = game.rally;
            // The ball is drawn only together with the player side.
            game.canvas.paintAct(g, game.ballFrames, rally.ballX, rally.ballY, 0, -1);
        }
    }

    /** 每帧更新；refresh 为假时只播放动画 */
    void update(int key, boolean refresh) {
        // The animation advances even when refresh is false.
        frame++;
        if (!refresh) {
            return;
        }
        Renderer rally = game.rally;
        if (wait > 0) {
            wait--;
        } else if (pose != POSE_SERVE) {
            setPose(POSE_READY);
        }
        if (game.isPlayerSide(this)) {
            if (key == -3 || key == -4) {
                // The target lies 16 pixels beyond a bound, so holding a key keeps running that
                // way; moveTo limits each frame to one step.
                moveTo(key == -3 ? game.positions[0] - 16 : game.positions[2] + 16);
            } else if (key == -5) {
                hit(rally);
            }
            return;
        }
        // 对手：追向落点，界内球按稳定性回击，发球前稍等片刻
        if (rally.getPhase() == 1 && !rally.isDead()) {
            // The landing x is clamped to the court bounds, so an out ball is chased only as far
            // as the line.
            moveTo(Math.max(game.positions[0], Math.min(game.positions[2], rally.landingX())));
        } else if (!serving) {
            moveTo((game.positions[0] + game.positions[2]) / 2);
        }
        // A serving opponent hits when wait reaches 0. Otherwise it tries on every frame of an
        // in-bounds shot, using the shot's single roll: stability 5 gives returnOdds 90, so a roll
        // below 90 returns once canReturn allows it.
        if (serving ? wait == 0 : !rally.isOut() && rally.roll() < returnOdds()) {
            hit(rally);
        }
    }

    /** 朝目标横向跑动一步 */
    private void moveTo(int target) {
        // The step is capped at the remaining distance, so the side never overshoots the target.
        int step = Math.min(speed(), Math.abs(target - x));
        if (step == 0) {
            return;
        }
        x += target < x ? -step : step;
        // The run pose does not replace a swing, win or serve pose that is still timed.
        if (!serving && wait == 0) {
            setPose(POSE_RUN);
            wait = 2;
        }
    }

    /** 发球或回球 */
    private void hit(Renderer rally) {
        // The server may hit only before the shot, in phase 0; any other hit needs canReturn.
        if (serving ? rally.getPhase() != 0 : !rally.canReturn(this)) {
            return;
        }
        serving = false;
        setPose(POSE_SWING);
        wait = 4;
        // 震动开启时，玩家每次击球手机短暂震动
        if (game.isPlayerSide(this) && game.toggles[0] > 0) {
            Display.getDisplay(CatMID.instance).vibrate(100);
        }
        rally.shoot(this);
    }

    /** 返回名字 */
    String getName() {
        return name;
    }

    /** 返回本局得分序号 */
    int getScoreIndex() {
        return points;
    }

    /** 每帧跑动的像素 */
    int speed() {
        // stats[0] of 9 gives 2+3 = 5 pixels a frame.
        return 2 + stats[0] / 3;
    }

    /** 击出的球每帧飞行的像素 */
    int power() {
        return 5 + stats[1] / 3;
    }

    /** 击球出界的百分比 */
    int outOdds() {
        // Skill 5 and stability 4 give 24-10-4 = 10 percent; the result never falls below 2.
        return Math.max(2, 24 - 2 * stats[2] - stats[4]);
    }

    /** 能击到球的距离 */
    int reach() {
        return 10 + 2 * stats[3];
    }

    /** 对手够得着时回球的百分比 */
    int returnOdds() {
        // Stability 9 gives 98, which is also the cap.
        return Math.min(98, 80 + 2 * stats[4]);
    }
}
