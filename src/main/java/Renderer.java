// 一分的进程：发球、球的飞行、落点判定与死球后的记分
public class Renderer {

    /** 死球后球继续滚动的帧数 */
    static final int DEAD_FRAMES = 10;

    protected DiceBattleGame game;
    /** 0 发球前，1 玩家的球在飞，2 对手的球在飞 */
    private int phase;
    /** 死球剩余帧数，0 表示活球 */
    private int dead;
    int ballX;
    int ballY;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int length;
    private int travelled;
    private int speed;
    private boolean out;
    private int roll;

    /** 构造函数，准备第一分 */
    public Renderer(DiceBattleGame game) {
        this.game = game;
        // refresh reads game.positions, playerSide and opponentSide, so the game must have set
        // these up before the Renderer is built.
        refresh();
    }

    /** 返回当前阶段 */
    int getPhase() {
        return phase;
    }

    /** 准备下一分：双方回到底线中央，球回到发球方手中 */
    void refresh() {
        phase = 0;
        dead = 0;
        game.rallyShots = 0;
        game.showArrow = false;
        // positions[0] and positions[2] are the left and right court bounds, and both sides start
        // midway between them.
        int center = (game.positions[0] + game.positions[2]) / 2;
        game.playerSide.x = center;
        game.opponentSide.x = center;
        followServer();
    }

    /** 发球前球跟着发球方 */
    private void followServer() {
        Side server = game.playerServes ? game.playerSide : game.opponentSide;
        ballX = server.x;
        ballY = server.y;
    }

    /** 击球：从球的位置飞向对方底线，按击球方的技巧决定是否出界 */
    void shoot(Side hitter) {
        // The serve is made in phase 0, so it adds to neither tries nor statCounters[3]; only
        // returns are counted.
        if (phase != 0) {
            hitter.tries++;
            if (game.isPlayerSide(hitter)) {
                game.statCounters[3]++;
            }
        }
        Side receiver = hitter.opponent();
        phase = game.isPlayerSide(hitter) ? 1 : 2;
        game.rallyShots++;
        short[] court = game.positions;
        // For example, outOdds of 10 makes the shot out when the roll is below 10.
        out = game.canvas.rand(100) < hitter.outOdds();
        if (!out) {
            // An in-bounds landing starts 6 pixels in from the left bound and is offset by a
            // random amount drawn from the width less 12, which keeps it away from both lines.
            toX = court[0] + 6 + game.canvas.rand(court[2] - court[0] - 12);
        } else if (game.canvas.rand(2) == 0) {
            // An out shot lands at least 6 pixels beyond a randomly chosen side line.
            toX = court[0] - 6 - game.canvas.rand(16);
        } else {
            toX = court[2] + 6 + game.canvas.rand(16);
        }
        toY = receiver.y;
        fromX = ballX;
        fromY = ballY;
        // Straight-line distance to the landing point, forced to at least 1 so that the divisions
        // in update can never divide by zero.
        length = Math.max(1, DiceBattleGame.integerSqrt((long) (toX - fromX) * (toX - fromX) + (long) (toY - fromY) * (toY - fromY)));
        travelled = 0;
        speed = hitter.power();
        // Drawn once per shot; the opponent's Side.update compares this same value with its return
        // odds on every frame, so the return decision is fixed for the whole flight.
        roll = game.canvas.rand(100);
        // 球飞向玩家时显示落点提示
        game.showArrow = phase == 2;
        // The view offset follows the landing point: offset[0] is toX minus half the screen width.
        game.offset[0] = toX - GameCanvas.SCR_W / 2;
        game.offset[1] = GameCanvas.SCR_H / 2 + 11 - toY;
    }

    /** 接球方能否击到球：球飞向它、仍是活球且在够得着的距离内 */
    boolean canReturn(Side side) {
        // A side may only return a ball aimed at it: the player in phase 2, the opponent in phase
        // 1.
        if (dead > 0 || phase != (game.isPlayerSide(side) ? 2 : 1)) {
            return false;
        }
        long dx = ballX - side.x;
        long dy = ballY - side.y;
        // For example, dx 6 and dy 8 give a distance of 10, which is within the reach of any side,
        // because reach is at least 10.
        return DiceBattleGame.integerSqrt(dx * dx + dy * dy) <= side.reach();
    }

    /** 每帧推进球；落地时判定这一分，死球滚完后记分 */
    void update(boolean refresh) {
        if (!refresh) {
            return;
        }
        if (phase == 0) {
            followServer();
            return;
        }
        // The position is interpolated along the line from the hit to the landing point. travelled
        // keeps growing during the dead frames, so the ball rolls on past the landing point: from
        // 0 to 100 at speed 10, after 12 frames ballX is 120.
        travelled += speed;
        ballX = fromX + (toX - fromX) * travelled / length;
        ballY = fromY + (toY - fromY) * travelled / length;
        // During the dead frames the ball only moves; the point is scored when the last of them
        // runs out.
        if (dead > 0) {
            if (--dead == 0) {
                endPoint();
            }
            return;
        }
        if (travelled < length) {
            return;
        }
        // 落地：出界则击球方失分，界内没被回击则击球方得分
        dead = DEAD_FRAMES;
        game.showArrow = false;
        game.statCounters[0]++;
        if (out && phase == 1) {
            game.statCounters[4]++;
        }
        // This is true for a player shot that lands out or an opponent shot that lands in.
        if (out == (phase == 1)) {
            game.statCounters[1]++;
        }
        // settle receives whether the ball landed in; the scoring itself waits for endPoint.
        game.settle(!out);
    }

    /** 死球结束：局点提示，然后记下这一局或这一分 */
    private void endPoint() {
        Side player = game.playerSide;
        Side opponent = game.opponentSide;
        // delta is +1 when the player won the game, -1 when the opponent did, and 0 otherwise. The
        // flags are cleared so that the next point does not count the same game again.
        byte delta = (byte) (player.wonGame ? 1 : opponent.wonGame ? -1 : 0);
        player.wonGame = false;
        opponent.wonGame = false;
        // A game-point notice is shown only when no game was just won.
        if (delta == 0 && player.atGamePoint()) {
            game.announceSetPoint((byte) 1);
        } else if (delta == 0 && opponent.atGamePoint()) {
            game.announceSetPoint((byte) -1);
        }
        // scoreGame is called after every point, even when delta is 0.
        game.scoreGame(delta);
    }

    /** 死球中 */
    boolean isDead() {
        return dead > 0;
    }

    /** 飞行中的球是否出界 */
    boolean isOut() {
        return out;
    }

    /** 本球决定对手能否回球的随机数 0 到 99 */
    int roll() {
        return roll;
    }

    /** 本球的落点横坐标 */
    int landingX() {
        return toX;
    }
}
