/*
 * Runs one match of a two-sided game on a J2ME canvas. startMatch loads the sprite frame sets and
 * builds the player and opponent Side objects. update is called once per frame; it routes keys
 * through handleKey, then advances both sides and the rally renderer, and paint draws whichever
 * screen the flags select. scoreGame records each point in roundResults, ends a round at
 * targetScore and decides the match after two round wins; in career mode it also advances stage
 * and level. Settings, the in-match menu, the scoreboard summary and the result banners are
 * blocking loops that poll a key, wait 50 ms and redraw until they exit. Profile and progress are
 * stored as two records in one RecordStore, and one Player is shared by all sounds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// 对战游戏主类，维护整盘对局状态与绘制
public class DiceBattleGame {

    /**
     * Supplies drawing, key input, frame loading, random numbers and the text tables. Every
     * blocking loop in this class relies on its pollKey, wait and redraw.
     */
    protected GameCanvas canvas;

    /**
     * [1] enables the drawArrow hint and [2] enables sound. runSettings flips each between 0 and 1.
     */
    byte[] toggles = {0, 1, 0};

    /**
     * Set by computeRanking when totalScore reaches the best sampled score. It is saved and
     * restored with the progress record.
     */
    boolean finished = false;
    /**
     * Holds three distinct opponent entries from text table 0 for the current stage, chosen by
     * randomDistinct(3). A -1 in slot 0 means none are chosen yet, so initGame draws a new set. It
     * is reset whenever the stage changes and whenever a non-career match starts.
     */
    byte[] picks = new byte[]{-1, -1, -1};
    /**
     * settle plays the looped sound once when this is greater than 2.
     */
    int rallyShots;
    boolean paused = false;
    /**
     * Filled by getActRectm from court frame 0, slot 4, right after initGame loads the court.
     */
    short[] positions = new short[4];

    /**
     * canvas.loadFrm fills each of these frame sets in initGame, and clearVectors releases them
     * when a match ends. helpFrames is the exception: it is loaded when help opens and released
     * when help closes.
     */
    Vector courtFrames = new Vector();
    Vector set8Frames = new Vector();
    Vector opponentReadyFrames = new Vector();
    Vector opponentRunFrames = new Vector();
    Vector playerReadyFrames = new Vector();
    Vector opponentServeFrames = new Vector();
    Vector playerRunFrames = new Vector();
    Vector opponentSwingFrames = new Vector();
    Vector playerServeFrames = new Vector();
    Vector playerSwingFrames = new Vector();
    Vector opponentWinFrames = new Vector();
    Vector opponentPose5Frames = new Vector();
    Vector playerWinFrames = new Vector();
    Vector opponentPose6Frames = new Vector();
    Vector playerPose5Frames = new Vector();
    Vector playerPose6Frames = new Vector();
    Vector playerPose7Frames = new Vector();
    Vector opponentPose7Frames = new Vector();
    Vector opponentPose8Frames = new Vector();
    Vector opponentPose9Frames = new Vector();
    Vector ballFrames = new Vector();
    Vector set38Frames = new Vector();
    Vector set27Frames = new Vector();
    Vector scoreboardFrames = new Vector();
    Vector scoreboardBackFrames = new Vector();
    Vector bannerFrames = new Vector();
    Vector matchMenuFrames = new Vector();
    Vector settingsFrames = new Vector();
    Vector landingFrames = new Vector();
    Vector helpFrames = new Vector();
    Vector cursorFrames = new Vector();

    /**
     * Has one row per round (three in all), with the player's points in column 0 and the
     * opponent's in column 1. startMatch creates it, and scoreGame, announceSetPoint and
     * drawSummary all index it, so startMatch must run first.
     */
    byte[][] roundResults = null;
    /**
     * Points that end a round, taken from startMatch's minScore.
     */
    int targetScore;
    /**
     * computeRanking adds to this from the per-stage win counts each time a level completes. It is
     * not reset here, and it is kept in the progress record.
     */
    int totalScore = 0;
    int[] tallies = new int[2];

    Side playerSide;
    Side opponentSide;
    /**
     * Flips after every scored point in scoreGame. It decides which Side is activated and which
     * serve marker drawSummary draws.
     */
    boolean playerServes = false;
    /**
     * Career stage, 0 to 4, used as the index into stageWins. When scoreGame raises it to 5, the
     * level rises and stage returns to 0.
     */
    byte stage;
    byte level;
    /**
     * Written by computeRanking. It stays 150 until the first level completes or a saved value is
     * loaded.
     */
    int rewardPoints = 150;
    byte selectedIndex = -1;
    /**
     * Five base stats. initGame rounds each one to a one-digit rating for the player Side, so 70
     * becomes 7.
     */
    byte[] playerStats = {70, 70, 70, 70, 70};
    /**
     * Cleared in startMatch. settle increments slot 2 when the player's Side is resolved while its
     * tries is below 1.
     */
    int[] statCounters = new int[5];
    /**
     * Set by finishRound. After that, update returns true straight away and paint draws nothing.
     */
    boolean ended;
    /**
     * Rally renderer built in initGame. scoreGame refreshes it after each point, and updateSides
     * advances it every frame.
     */
    Renderer rally;
    /**
     * The number drawScore prints; startMatch sets it to 0.
     */
    int displayScore;
    /**
     * One store holds both the profile record and the career progress record.
     */
    private String recordStoreName = "s";
    protected Vector messages;
    protected String playerName = "玩家";
    /**
     * While this is non-zero, update asks for a redraw. updateSides sets the low two bits while
     * the match runs, and paint clears it only after drawing the plain match screen.
     */
    protected byte dirtyFlags = 127;
    /**
     * Slot 0 counts update calls and drives the arrow animation. Slots 1 and 2 hold the packed
     * fields that bitField reads and writes. startMatch zeroes all three.
     */
    protected int[] flagBits = new int[3];
    /**
     * Set by loadProfile and loadStats and cleared only by startMatch. Until then paint draws
     * nothing, so the game shows nothing between construction and the first match.
     */
    private boolean loading = false;
    String lastMessage = null;
    int focusIndex = 0;
    /**
     * Keeps runSettings looping, and makes paint show only the settings screen.
     */
    boolean inSettings = false;
    /**
     * Settings row, 0 to 2, wrapping at both ends.
     */
    int menuCursor = 0;
    /**
     * Last key polled in runSettings. drawSettings uses -3 and -4 to choose the cursor frame for
     * the highlighted row.
     */
    int lastKey = 0;
    /**
     * These screen flags are static, so every instance shares them and they persist across
     * matches. paint tests them in the order submenu, help, quit.
     */
    static boolean inSubmenu = false;
    static boolean inHelp;
    static boolean inQuit;
    static boolean inIntro;
    static int countdown;
    static int animStep;
    /**
     * In-match menu row, 0 to 3: row 0 resumes, row 1 opens settings, row 2 opens help and row 3
     * asks to quit.
     */
    int menuIndex = 0;
    /**
     * Career wins at each stage, 0 to 3. scoreGame copies it into savedStageWins after every
     * finished round, and saveStats writes that copy.
     */
    byte[] stageWins = new byte[5];
    byte[] savedStageWins = new byte[5];
    /**
     * 0 during a match, 1 after a career win, 2 when the stage changes, 3 when a level completes
     * and -1 after quitting. getResultCode returns it.
     */
    byte resultCode = 0;
    /**
     * Anchor points taken from banner frame 0, slots 0 and 2. drawResult prints the two scores
     * there when the result token is negative.
     */
    short[] leftScoreRect = new short[4];
    short[] rightScoreRect = new short[4];
    /**
     * Slot 0 stays null, and initGame fills 1 to 12 from scoreboard frame 5. Slots 1 to 6 hold the
     * round scores, 7 and 8 the point values, 9 and 10 the names, and 11 and 12 the serve markers.
     */
    short[][] layoutRects = new short[13][];
    /**
     * The round being played, 0 to 2. scoreGame advances it when a round reaches targetScore.
     */
    int roundIndex = 0;
    /**
     * Copied from startMatch's withBet. Stages advance and progress is saved only while this is
     * true.
     */
    boolean careerMode = false;
    /**
     * drawArrow draws only while this is true and toggles[1] is non-zero; startMatch clears it.
     */
    boolean showArrow = false;
    /**
     * Chooses the landing-hint frames in initGame. Modes 1 and 2 have their own sets, and any
     * other value uses the default set.
     */
    int gameMode = 0;
    /**
     * Sum of stageWins over all five stages, computed when a level completes and cleared by
     * initGame.
     */
    int statPoints = 0;
    /**
     * Names of the five entries computeRanking samples, in sampling order.
     */
    String[] rankNames = new String[5];
    /**
     * Record id of the profile. saveProfile replaces it with the id addRecord returns when the
     * store is empty.
     */
    int profileRecordId = 1;
    /**
     * Stays -1 until saveStats adds the progress record, and loadStats returns false while it is
     * negative. The profile stores it as one signed byte.
     */
    int statsRecordId = -1;
    boolean drawing = false;
    /**
     * Banner position in startResultAnimation. It rises from 0 to SCR_W as the banner slides in,
     * holds at SCR_W, then rises to 2·SCR_W as it slides out. drawResult shows text only from
     * SCR_W on.
     */
    int slideOffset = 0;
    int multiplier = 1;
    /**
     * Shared by the banner hold in startResultAnimation and the pause in runSummary. Each one
     * resets it before use.
     */
    int tickCount = 0;
    /**
     * Token given to startResultAnimation. A negative token shows both scores, 15 and 18 show a
     * winner line, 17 shows the two names, and any other value shows the text-table-14 string with
     * that index.
     */
    int resultType = 0;
    boolean showResult = false;
    /**
     * Read only for negative result tokens.
     */
    int[] resultScores;
    boolean showSummary = false;
    /**
     * Scoreboard slide step, 0 to 4. drawSummary derives its vertical lift from it.
     */
    int summaryStep = 0;
    /**
     * Lets drawSummary and drawSubmenu paint their backdrop once per screen. It is cleared when a
     * screen opens or closes so the backdrop is painted again.
     */
    boolean backgroundDrawn = false;
    /**
     * Help scroll state: the first row shown, the number of rows that fit, and the total number of
     * rows. handleKey keeps scrollOffset between 0 and rowCount - visibleRows.
     */
    public int scrollOffset = 0;
    public int visibleRows = 0;
    public int rowCount = 0;
    /**
     * Offset added to the arrow's x and subtracted from its y in drawArrow.
     */
    int[] offset = new int[2];
    /**
     * The single Player used for every sound. Each play method closes it before loading the next
     * sound.
     */
    Player player = null;
    /**
     * Which sound the player holds: 0 background, 2 win, 3 lose, 4 loop. A play call returns early
     * only when that same sound is already started.
     */
    static int currentMusic = -1;

    /** 构造函数，创建画布引用并加载存档 */
    public DiceBattleGame(GameCanvas canvasRef, int mode) {
        canvas = canvasRef;
        messages = new Vector();
        // Loads the saved toggles, stats, record ids and name. This leaves loading true, so paint
        // stays blank until startMatch runs.
        loadProfile();
    }

    /** 绘制球场与底部提示栏 */
    public void drawCourt(Graphics g, short[] region) {
        // Paints the court clipped to the given region. paint passes the whole screen here.
        canvas.paintAct(g, courtFrames, GameCanvas.SCR_W / 2, GameCanvas.SCR_H / 2, 0, -1, region);
        // The two labels name the left soft key (-6, menu) and the right soft key (-7, scoreboard)
        // that handleKey reacts to. With help open no label is drawn.
        if (!inHelp && !showSummary) {
            canvas.drawStr("菜单", g, 2, GameCanvas.SCR_H - 2, Graphics.LEFT | Graphics.BOTTOM);
            canvas.drawStr("记分牌", g, GameCanvas.SCR_W - 2, GameCanvas.SCR_H - 2, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (showSummary) {
            canvas.drawStr("返回比赛", g, GameCanvas.SCR_W - 2, GameCanvas.SCR_H - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** 生成无重复的随机索引数组 */
    byte[] randomDistinct(int len) {
        byte[] res = new byte[len];
        // Draws from rand(20) and redraws on any clash, rescanning every earlier entry. If
        // len exceeds the number of distinct values rand(20) can return, this never ends.
        // The calls here ask for 3 and 5.
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) canvas.rand(20);
            boolean dup = true;
            while (dup) {
                dup = false;
                // A redraw does not restart the scan at once; the while loop repeats until one
                // full pass over entries 0 to i-1 finds no match.
                for (int j = 0; j < i; j++) {
                    if (res[j] == res[i]) {
                        res[i] = (byte) canvas.rand(20);
                        dup = true;
                    }
                }
            }
        }
        return res;
    }

    /** 运行设置选项循环 */
    void runSettings() {
        // Blocks the caller until the confirm key or the left soft key is pressed. Each pass polls
        // one key, applies it, clears key state, waits 50 ms and redraws.
        inSettings = true;
        menuCursor = 0;
        while (inSettings) {
            lastKey = canvas.pollKey();
            switch (lastKey) {
                // 确认键或左软键：退出设置
                case -6:
                case -5:
                    inSettings = false;
                    // Clearing backgroundDrawn makes the submenu repaint its backdrop when this
                    // loop returns to it.
                    drawing = false;
                    backgroundDrawn = false;
                    break;

                // 左右方向键：切换当前选项开关
                case -4:
                case -3:
                    // Left and right both flip the toggle, so there is no separate key for on and
                    // for off.
                    toggles[menuCursor] = toggles[menuCursor] > 0 ? (byte) 0 : (byte) 1;
                    break;

                // 下方向键
                case -2:
                    menuCursor++;
                    if (menuCursor > 2) {
                        menuCursor = 0;
                    }
                    break;

                // 上方向键
                case -1:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 2;
                    }
                    break;
            }

            canvas.resetKeyState();
            canvas.wait(50);
            canvas.redraw();
        }

        // 若音效设置关闭，停止播放音乐
        if (toggles[2] == 0) {
            stopMusic();
        }
    }

    /** 根据按键执行对应逻辑 */
    void handleKey(int key) {
        // Help, quit and the main screen are handled in that order. Each modal branch uses up the
        // key and clears key state before it returns.
        if (inHelp) {
            switch (key) {
                case -6:
                    inHelp = false;
                    inSubmenu = true;
                    // Releases the frames that loadFrm(36) loaded when help was opened from the
                    // menu.
                    canvas.relImg(helpFrames, 2);
                    canvas.selectedIndex = 0;
                    menuIndex = 0;
                    scrollOffset = 0;
                    visibleRows = 0;
                    rowCount = 0;
                    // inHelp and inSubmenu are changed before this call, so it skips the intro
                    // and options branches. It runs the main -6 case, which opens the blocking
                    // submenu loop.
                    handleKey(-6);
                    break;
                case -2:
                case '8':
                    // Down scrolls one row and stops at rowCount - visibleRows. With 40 rows and
                    // 16 visible, the last start row is 24.
                    scrollOffset++;
                    if (scrollOffset > rowCount - visibleRows) {
                        scrollOffset = rowCount - visibleRows;
                    }
                    break;
                case -1:
                case '2':
                    // Up scrolls one row and stops at row 0.
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    break;
            }

            canvas.resetKeyState();
            return;
        }

        if (inQuit) {
            switch (key) {
                case -7:
                    // 返回上级菜单
                    inQuit = false;
                    inSubmenu = true;
                    canvas.selectedIndex = 0;
                    menuIndex = 0;
                    // inQuit is cleared first, so the recursive call reaches the main -6 case
                    // and reopens the submenu.
                    handleKey(-6);
                    break;

                // Confirming quit ends the match. finishRound saves, releases the frames and sets
                // ended, and getResultCode then returns -1.
                case -6:
                    finishRound(false);
                    resultCode = -1;
                    inQuit = false;
                    canvas.selectedIndex = 0;
                    menuIndex = 0;
                    break;
            }

            canvas.resetKeyState();
            return;
        }

        switch (key) {
            // The right soft key opens the scoreboard in skip mode, which waits for the right soft
            // key again before it returns.
            case -7:
                canvas.resetKeyState();
                runSummary(true);
                inSubmenu = false;
                drawing = false;
                canvas.redraw();
                break;

            case -6:
                inSubmenu = true;
                backgroundDrawn = false;
                canvas.resetKeyState();
                // Blocks until resume, help or quit clears inSubmenu. Settings runs its own loop
                // and then returns to this one.
                while (inSubmenu) {
                    // A pause ends this loop with inSubmenu still true, so paint keeps showing the
                    // menu and the next -6 key enters this loop again.
                    if (canvas.paused) {
                        canvas.resetKeyState();
                        canvas.wait(50);
                        canvas.redraw();
                        return;
                    }

                    int k = canvas.pollKey();
                    switch (k) {
                        case -7:
                            inSubmenu = false;
                            drawing = false;
                            break;

                        case -6:
                        case -5:
                            if (menuIndex == 0) {
                                inSubmenu = false;
                                drawing = false;
                            } else if (menuIndex == 1) {
                                runSettings();
                            } else if (menuIndex == 2) {
                                inHelp = true;
                                canvas.loadFrm(36, helpFrames, true);
                                inSubmenu = false;
                                canvas.selectedIndex = 0;
                                scrollOffset = 0;
                                // This is the number of rows that fit in the dialog drawHelp
                                // opens, which is four fifths of the screen tall. A 320-pixel
                                // screen with 16-pixel lines gives 256 / 16 = 16 rows.
                                visibleRows = 4 * GameCanvas.SCR_H / 5 / canvas.lineHeight;
                                rowCount = canvas.instInfo.length;
                            } else if (menuIndex == 3) {
                                inQuit = true;
                                inSubmenu = false;
                            }
                            break;

                        // Left and down both move forward through the four rows, wrapping from 3
                        // to 0.
                        case -4:
                        case -2:
                            menuIndex++;
                            if (menuIndex > 3) {
                                menuIndex = 0;
                            }
                            break;

                        // Right and up both move back, wrapping from 0 to 3.
                        case -3:
                        case -1:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 3;
                            }
                            break;
                    }

                    canvas.resetKeyState();
                    canvas.wait(50);
                    canvas.redraw();
                }

                // Reached when the loop ends without a pause. Music stops every time the menu
                // closes this way.
                drawing = false;
                inSubmenu = false;
                canvas.redraw();
                stopMusic();
                break;
        }
    }

    /** 每帧更新游戏状态 */
    boolean update(int key) {
        // Counts update calls, and drawArrow uses the count to pick its frame. The count rises
        // before keys are handled.
        flagBits[0]++;
        handleKey(key);
        // A key handled just above may have ended the match through the quit screen. From then on
        // this returns true on every call.
        if (ended) {
            return true;
        }

        // Field 0 of flagBits[1] is the match state. startMatch writes 4, the only state that
        // advances the sides.
        int state = bitField(0, 0, false);

        switch (state) {
            case 4:
                updateSides(true, key);
                break;
        }

        if (dirtyFlags != 0) {
            canvas.redraw();
        }

        return false;
    }

    /** 判断当前侧是否为玩家 */
    boolean isPlayerSide(Side side) {
        return side == playerSide;
    }

    /** 根据分数变化播放表现动画 */
    void announceSetPoint(byte scoreDelta) {
        // Shows a banner when the side that scored stands one point short of targetScore. It uses
        // token 13 if that side has already won exactly one earlier round, and token 12 otherwise.
        // With targetScore 4, a player on 3 who took round 0 gets 13.
        boolean scoring = false;
        boolean nearTarget = false;
        if (scoreDelta > 0) {
            if (roundResults[roundIndex][0] + 1 == targetScore) {
                nearTarget = true;
            }
        } else if (scoreDelta < 0) {
            if (roundResults[roundIndex][1] + 1 == targetScore) {
                nearTarget = true;
            }
        }

        int[] totals = new int[2];
        // Counts only the rounds before roundIndex, and a round counts for a side only when that
        // side's score equals targetScore exactly.
        for (int i = 0; i < roundIndex; i++) {
            if (roundResults[i][0] == targetScore) {
                totals[0]++;
            } else if (roundResults[i][1] == targetScore) {
                totals[1]++;
            }
        }

        if (totals[0] == 1 && nearTarget && scoreDelta > 0) {
            scoring = true;
        } else if (totals[1] == 1 && nearTarget && scoreDelta < 0) {
            scoring = true;
        }

        if (scoring) {
            startResultAnimation(13, null);
        } else if (nearTarget) {
            startResultAnimation(12, null);
        }
    }

    /** 返回最近的结果代码 */
    byte getResultCode() {
        return resultCode;
    }

    /** 记录一局并更新对局状态 */
    void scoreGame(byte scoreDelta) {
        // A positive delta gives the player a point and a negative delta gives the opponent one.
        // Zero changes no score and goes straight to refreshing the rally.
        if (scoreDelta > 0) {
            roundResults[roundIndex][0]++;
        } else if (scoreDelta < 0) {
            roundResults[roundIndex][1]++;
        }

        if (scoreDelta != 0) {
            // Service alternates on every point. Both sides are deactivated while the scoreboard
            // summary runs, and they are activated again below.
            playerServes = !playerServes;
            playerSide.deactivate();
            opponentSide.deactivate();
            runSummary(false);
            // A round ends as soon as either side reaches targetScore. With targetScore 4, the
            // fourth point ends it.
            if (roundResults[roundIndex][0] >= targetScore ||
                    roundResults[roundIndex][1] >= targetScore) {

                playLoop(2);
                roundIndex++;
                int[] scores = new int[2];
                // All three rows are counted. Rounds not yet played are still 0-0 and count for
                // neither side.
                for (int i = 0; i < roundResults.length; i++) {
                    if (roundResults[i][0] > roundResults[i][1]) {
                        scores[0]++;
                    } else if (roundResults[i][1] > roundResults[i][0]) {
                        scores[1]++;
                    }
                }

                int matchResult = 0;
                // Two round wins decide the match. After a 1-1 split, matchResult stays 0 and play
                // goes on into the next round.
                if (scores[0] == 2) {
                    matchResult = 1;
                } else if (scores[1] == 2) {
                    matchResult = -1;
                }

                // 玩家胜出时记录本阶段胜场
                if (matchResult > 0) {
                    if (careerMode) {
                        // stageWins[stage] counts wins at the current stage, and the third win
                        // moves to the next stage. The count is 0 to 2 while initGame uses it to
                        // index picks, and it ends at most at 3, which computeRanking relies on.
                        stageWins[stage]++;
                        resultCode = 1;
                        if (stageWins[stage] > 2) {
                            stage++;
                            resultCode = 2;
                            picks = new byte[]{-1, -1, -1};
                        }
                    }
                    playWinSound();
                    startResultAnimation(15, null);
                } else if (matchResult < 0) {
                    // A career loss moves straight to the next stage, so that stage's win count
                    // stays below 3.
                    if (careerMode) {
                        stage++;
                        resultCode = 2;
                        picks = new byte[]{-1, -1, -1};
                    }
                    playLoseSound();
                    startResultAnimation(18, null);
                }
                // Copied after every finished round, so the next saveStats writes the current win
                // counts.
                System.arraycopy(stageWins, 0, savedStageWins, 0, stageWins.length);
                // All five stages are played. stageWins is summed into statPoints before the level
                // rises and stage tracking restarts. stageWins itself is kept.
                if (stage > 4) {
                    updateStatPoints();
                    computeRanking();
                    level++;
                    picks = new byte[]{-1, -1, -1};
                    stage = 0;
                    savedStageWins = new byte[5];
                    resultCode = 3;
                }
                // A decided match is ended here, which skips the rally refresh and side activation
                // below.
                if (matchResult != 0) {
                    finishRound(false);
                    return;
                }
            }
        }

        // Reached after a zero delta, a point inside a round, or a round end that did not decide
        // the match.
        rally.refresh();
        if (playerServes) {
            playerSide.activate();
        } else {
            opponentSide.activate();
        }
    }

    /** 释放本局所有精灵的图片引用 */
    void clearVectors() {
        // Releases every frame set that initGame loaded. helpFrames is not released here; the help
        // screen releases it when it closes.
        canvas.relImg(set8Frames);
        canvas.relImg(opponentReadyFrames);
        canvas.relImg(opponentRunFrames);
        canvas.relImg(playerReadyFrames);
        canvas.relImg(opponentServeFrames);
        canvas.relImg(playerRunFrames);
        canvas.relImg(opponentSwingFrames);
        canvas.relImg(playerServeFrames);
        canvas.relImg(opponentWinFrames);
        canvas.relImg(playerSwingFrames);
        canvas.relImg(opponentPose5Frames);
        canvas.relImg(playerWinFrames);
        canvas.relImg(opponentPose6Frames);
        canvas.relImg(playerPose5Frames);
        canvas.relImg(opponentPose7Frames);
        canvas.relImg(playerPose6Frames);
        canvas.relImg(opponentPose8Frames);
        canvas.relImg(playerPose7Frames);
        canvas.relImg(opponentPose9Frames);
        canvas.relImg(ballFrames);
        canvas.relImg(set38Frames);
        canvas.relImg(set27Frames);
        canvas.relImg(scoreboardFrames);
        canvas.relImg(scoreboardBackFrames);
        canvas.relImg(bannerFrames);
        canvas.relImg(matchMenuFrames);
        canvas.relImg(landingFrames);
        canvas.relImg(courtFrames);
        canvas.relImg(settingsFrames);
        canvas.relImg(cursorFrames, 2);
        canvas.updImgs(null, 3);
    }

    /** 释放播放器资源 */
    void releasePlayer() {
        // Stops the player, then closes it and drops the reference, so the next play call builds a
        // fresh one. Any failure is ignored.
        stopMusic();
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }

    /** 初始化对战资源 */
    void initGame(int mode) {
        // 载入各类精灵与美术资源
        canvas.loadFrm(8, set8Frames, false);
        canvas.loadFrm(46, settingsFrames, false);
        // startMatch sets gameMode just before calling this, so the landing frames match the mode
        // of the match being started.
        if (gameMode == 1) {
            canvas.loadFrm(48, landingFrames, false);
        } else if (gameMode == 2) {
            canvas.loadFrm(49, landingFrames, false);
        } else {
            canvas.loadFrm(47, landingFrames, false);
        }
        canvas.loadFrm(17, opponentReadyFrames, false);
        canvas.loadFrm(18, opponentRunFrames, false);
        canvas.loadFrm(9, playerReadyFrames, false);
        canvas.loadFrm(19, opponentServeFrames, false);
        canvas.loadFrm(10, playerRunFrames, false);
        canvas.loadFrm(20, opponentSwingFrames, false);
        canvas.loadFrm(11, playerServeFrames, false);
        canvas.loadFrm(21, opponentWinFrames, false);
        canvas.loadFrm(12, playerSwingFrames, false);
        canvas.loadFrm(22, opponentPose5Frames, false);
        canvas.loadFrm(13, playerWinFrames, false);
        canvas.loadFrm(23, opponentPose6Frames, false);
        canvas.loadFrm(14, playerPose5Frames, false);
        canvas.loadFrm(24, opponentPose7Frames, false);
        canvas.loadFrm(15, playerPose6Frames, false);
        canvas.loadFrm(25, opponentPose8Frames, false);
        canvas.loadFrm(16, playerPose7Frames, false);
        canvas.loadFrm(26, opponentPose9Frames, false);
        canvas.loadFrm(28, ballFrames, false);
        canvas.loadFrm(38, set38Frames, false);
        canvas.loadFrm(27, set27Frames, false);
        canvas.loadFrm(39, scoreboardFrames, false);
        canvas.loadFrm(40, scoreboardBackFrames, false);
        canvas.loadFrm(41, bannerFrames, false);
        canvas.loadFrm(43, matchMenuFrames, false);
        canvas.loadFrm(29, cursorFrames, false);
        // The court is the only set loaded with the true flag. Its resource index is 4 + mode, so
        // mode 1 loads resource 5.
        canvas.loadFrm(4 + mode, courtFrames, true);
        // Records the court's slot-4 rectangle in positions, centred on the screen like the court
        // itself.
        canvas.getActRectm(GameCanvas.SCR_W / 2, GameCanvas.SCR_H / 2, courtFrames, 0, positions, 4);
        byte[] ratings = new byte[5];
        // Ratings are the player stats divided by ten and rounded, so 70 gives 7 and 80 gives 8.
        for (int i = 0; i < ratings.length; i++) {
            ratings[i] = (byte) roundToDigits(playerStats[i], 1);
        }
        // The player Side is built from the rounded ratings and the saved player name.
        playerSide = new Side(this, ratings, playerName, true);
        playerSide.setPose(0);
        String[] data = new String[1];
        Vector pool = new Vector();
        canvas.loadTxt(0, pool);
        // A new set of three opponents is drawn only when none is chosen. A career run therefore
        // meets the same three opponents until the stage changes.
        if (picks[0] < 0) {
            picks = randomDistinct(3);
        }
        // stageWins[stage] is 0 to 2 here and chooses one of the three picks. Slot 0 of that entry
        // is the name, and slots 1 to 5 are its five stats.
        canvas.accessPackedSlot(pool, picks[stageWins[stage]], 0, 0, data, false);
        byte[] opponentRatings = new byte[5];
        for (int i = 0; i < 5; i++) {
            opponentRatings[i] = (byte) canvas.accessPackedSlot(pool, picks[stageWins[stage]], i + 1, 0, null, false);
        }
        // The opponent Side is named after slot 0 of the chosen entry and rated with slots 1 to 5
        // of the same entry.
        opponentSide = new Side(this, opponentRatings, data[0], false);
        opponentSide.setPose(0);
        // Only the serving side is activated; scoreGame switches between them after each point.
        if (playerServes) {
            playerSide.activate();
        } else {
            opponentSide.activate();
        }
        // The left and right score anchors come from slots 0 and 2 of banner frame 0.
        canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, bannerFrames, 0, leftScoreRect, 0);
        canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, bannerFrames, 0, rightScoreRect, 2);
        // Starts at 1, so layoutRects[0] stays null. drawSummary reads only slots 1 to 12.
        for (int i = 1; i < layoutRects.length; i++) {
            layoutRects[i] = new short[4];
            canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, scoreboardFrames, 5, layoutRects[i], i);
        }
        rally = new Renderer(this);
        // statPoints starts each match at 0, and only updateStatPoints sets it.
        statPoints = 0;
    }

    /** 返回当前阶段 */
    int getStage() {
        return stage;
    }

    /** 返回当前等级 */
    int getLevel() {
        return level;
    }

    /** 更新累计分数并调整难度 */
    void updateStatPoints() {
        statPoints = 0;
        // Sums the five stage win counts, so a level with three wins at every stage gives 15.
        for (int i = 0; i < stageWins.length; i++) {
            statPoints += stageWins[i];
        }
        if (level > 9) {
            // The two cuts always total 15 whatever adjust is. Each call above level 9 removes 15
            // points from playerStats 0 and 3 together.
            int adjust = canvas.rand(16);
            playerStats[0] -= adjust;
            playerStats[3] -= 15 - adjust;
        }
    }

    /** 重置权重为默认值 */
    void resetPlayerStats() {
        playerStats = new byte[]{60, 60, 60, 60, 80};
    }

    /** 启动一局新比赛 */
    boolean startMatch(int mode, int minScore, boolean withBet, String name) {
        playerName = name;
        // Outside career mode, opponents are drawn again for every match. In career mode the saved
        // picks carry over.
        if (!withBet) {
            picks = new byte[]{-1, -1, -1};
        }
        playerServes = true;
        // Any mode above 3 becomes 47. initGame then loads court resource 51 and the default
        // landing frames.
        if (mode > 3) {
            mode = 47;
        }
        gameMode = mode;
        initGame(mode);
        targetScore = minScore;
        resultCode = 0;
        displayScore = 0;
        roundIndex = 0;
        statCounters = new int[5];
        // Three rounds of two scores each; the match needs two round wins.
        roundResults = new byte[3][2];
        careerMode = withBet;
        showArrow = false;
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }
        ended = false;
        drawing = false;
        // Writes match state 4 into field 0. update advances the sides only in this state.
        bitField(0, 4, true);
        loading = false;
        // In career mode, the current stage's win count (0 to 2) is shown first as a banner token.
        if (withBet) {
            startResultAnimation(stageWins[stage], null);
        }

        // Each startResultAnimation call blocks until its banner has slid out. startMatch
        // therefore returns only after the intro sequence has played, and the music is then
        // stopped.
        playLoop(1);
        startResultAnimation(17, null);
        stopMusic();
        return true;
    }

    /** 根据战绩计算得分与奖励 */
    void computeRanking() {
        // Indexed by one stage's win count. No wins costs 100, while one, two and three wins add
        // 10, 50 and 200, so a level won at every stage adds 1000.
        int[] stagePoints = {-100, 10, 50, 200};
        for (int i = 0; i < stageWins.length; i++) {
            totalScore += stagePoints[stageWins[i]];
        }

        // Five distinct entries from text table 0 serve as a reference field. Each one scores ten
        // times the sum of its five stats plus 500, so stats totalling 35 give 850.
        byte[] sampled = randomDistinct(5);
        Vector pool = new Vector();
        canvas.loadTxt(0, pool);
        int high = 0;
        int low = 1000;
        String[] data = new String[1];
        for (int i = 0; i < sampled.length; i++) {
            int sum = canvas.accessPackedSlot(pool, sampled[i], 1, 0, null, false);
            sum += canvas.accessPackedSlot(pool, sampled[i], 2, 0, null, false);
            sum += canvas.accessPackedSlot(pool, sampled[i], 3, 0, null, false);
            sum += canvas.accessPackedSlot(pool, sampled[i], 4, 0, null, false);
            sum += canvas.accessPackedSlot(pool, sampled[i], 5, 0, null, false);
            int score = sum * 10 + 500;
            canvas.accessPackedSlot(pool, sampled[i], 0, 0, data, false);
            rankNames[i] = data[0];
            if (score < low) {
                low = score;
            }
            if (score > high) {
                high = score;
            }
        }
        // Reaching the best sampled score gives 1 and marks the run finished. Landing between
        // gives 2 plus rand(3). At or below the lowest gives (1000 - totalScore) / 5, so a
        // total of 200 gives 160.
        if (totalScore >= high) {
            rewardPoints = 1;
            finished = true;
        } else if (totalScore > low) {
            rewardPoints = 2 + canvas.rand(3);
        } else {
            rewardPoints = (1000 - totalScore) / 5;
        }
    }

    /** 结束本局并清理对战对象 */
    boolean finishRound(boolean quick) {
        // The progress record is saved before the profile, so a statsRecordId added by saveStats
        // is written into the profile too. This happens whether the match was decided or quit.
        if (careerMode) {
            saveStats(0);
        }
        saveProfile();
        playerSide = null;
        opponentSide = null;
        selectedIndex = -1;
        // The frames are released after the sides are dropped. Setting ended then keeps paint
        // blank and makes update return true.
        clearVectors();
        ended = true;
        return true;
    }

    /** 读取游戏配置信息 */
    void loadProfile() {
        RecordStore store = null;
        try {
            loading = true;
            // Passing true creates the store if it does not exist. An empty store gets a first
            // profile written from the defaults.
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                saveProfile();
                return;
            }
            // The profile is read from record 1, which is the id the first addRecord returns in a
            // new RecordStore.
            byte[] data = store.getRecord(1);
            if (data == null) {
                store.closeRecordStore();
                return;
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dis = new DataInputStream(buffer);
            // The reads must follow saveProfile's field order. If a read fails, reading stops
            // there and the fields already read keep their new values.
            try {
                toggles = (byte[]) canvas.readArray(dis, 0, 3);
                playerStats = (byte[]) canvas.readArray(dis, 0, 3);
                // Each record id is stored as one signed byte. -1 reads back correctly, but ids
                // above 127 come back negative.
                profileRecordId = dis.readByte();
                statsRecordId = dis.readByte();
                canvas.name = dis.readUTF();
            } catch (Exception ex) {
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 保存游戏配置信息 */
    boolean saveProfile() {
        boolean ok = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The inner catch only closes the stream, and the bytes written before a failure are
            // still stored.
            try {
                canvas.writeArray(dos, toggles, 3);
                canvas.writeArray(dos, playerStats, 3);
                dos.write(profileRecordId);
                dos.write(statsRecordId);
                dos.writeUTF(canvas.name);
            } catch (Exception ex) {
                dos.close();
            }
            dos.close();
            byte[] data = bos.toByteArray();

            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // An empty store gets a new record whose id is kept; otherwise the record at
            // profileRecordId is overwritten.
            if (store.getNumRecords() <= 0) {
                profileRecordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(profileRecordId, data, 0, data.length);
            }
            store.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

    /** 保存比赛进度与结果 */
    boolean saveStats(int mode) {
        boolean ok = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            try {
                // loadStats reads this layout back in the same order, but loads the first array
                // into stageWins.
                canvas.writeArray(dos, savedStageWins, 3);
                canvas.writeArray(dos, playerStats, 3);
                canvas.writeArray(dos, picks, 3);
                dos.writeUTF(playerName);
                dos.writeByte(level);
                dos.writeByte(stage);
                dos.writeInt(rewardPoints);
                dos.writeInt(totalScore);
                dos.writeBoolean(finished);
            } catch (Exception ex) {
            }
            dos.close();
            byte[] data = bos.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // The first save adds the record and keeps its id. The profile must be saved
            // afterwards to keep that id, and finishRound does so.
            if (statsRecordId < 0) {
                statsRecordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(statsRecordId, data, 0, data.length);
            }
            store.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

    /** 读取最近一次对局进度 */
    boolean loadStats(boolean refresh) {
        boolean ok = false;
        RecordStore store = null;
        try {
            loading = true;
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Without a known progress record id, nothing is read and the method returns false.
            if (statsRecordId < 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] data = store.getRecord(statsRecordId);
            if (data == null) {
                store.closeRecordStore();
                return false;
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dis = new DataInputStream(buffer);
            try {
                // Must follow saveStats' field order. ok becomes true only after every field has
                // been read.
                stageWins = (byte[]) canvas.readArray(dis, 0, 3);
                playerStats = (byte[]) canvas.readArray(dis, 0, 3);
                picks = (byte[]) canvas.readArray(dis, 0, 3);
                playerName = dis.readUTF();
                level = dis.readByte();
                stage = dis.readByte();
                rewardPoints = dis.readInt();
                totalScore = dis.readInt();
                finished = dis.readBoolean();
                ok = true;
            } catch (Exception ex) {
            }
            dis.close();
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
        }
        return ok;
    }

    /** 渲染双方角色 */
    void drawSides(Graphics g) {
        // The opponent is drawn first so the player appears on top of it.
        opponentSide.draw(g);
        playerSide.draw(g);
    }

    /** 更新双方状态，必要时标记重绘 */
    void updateSides(boolean refresh, int key) {
        // Each part may be null, either before initGame has run or after finishRound has cleared
        // the sides.
        if (playerSide != null) {
            playerSide.update(key, refresh);
        }
        if (opponentSide != null) {
            opponentSide.update(key, refresh);
        }
        if (rally != null) {
            rally.update(refresh);
        }
        // Once the match has ended, no redraw is requested.
        if (!ended) {
            dirtyFlags |= 3;
        }
    }

    /** 播放结果提示动画 */
    void startResultAnimation(int token, int[] scores) {
        // Blocks the caller. The banner slides in a quarter screen per 50 ms frame, holds at full
        // width for about ten frames while tickCount climbs past 10, then slides out in four more
        // steps before showResult is cleared.
        slideOffset = 0;
        tickCount = 0;
        resultType = token;
        showResult = true;
        resultScores = scores;
        while (true) {
            updateSides(false, 0);
            canvas.redraw();
            slideOffset += GameCanvas.SCR_W / 4;
            if (slideOffset >= GameCanvas.SCR_W) {
                slideOffset = GameCanvas.SCR_W;
                tickCount++;
                if (tickCount > 10) {
                    while (slideOffset < GameCanvas.SCR_W * 2) {
                        slideOffset += GameCanvas.SCR_W / 4;
                        updateSides(false, 0);
                        canvas.redraw();
                        canvas.wait(50);
                    }

                    drawing = false;
                    showResult = false;
                    canvas.resetKeyState();
                    canvas.redraw();
                    return;
                }
            }
            canvas.wait(50);
        }
    }

    /** 绘制中央信息面板与分数 */
    void drawResult(Graphics g) {
        // The sides are drawn under the banner here because paint skips drawSides while showResult
        // is set.
        drawSides(g);
        canvas.paintAct(g, bannerFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 2, -1);
        // Text appears only once the banner has fully slid in, and it stays while the banner
        // slides out.
        if (slideOffset >= GameCanvas.SCR_W) {
            if (resultType < 0) {
                canvas.paintAct(g, bannerFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 1, -1);
                // Negative tokens print resultScores, which must then be non-null. Every call in
                // this class passes null together with a non-negative token.
                canvas.drawNumber(g, leftScoreRect[0], leftScoreRect[1], String.valueOf(resultScores[0]), true, canvas.sharedFrames, 9);
                canvas.drawNumber(g, rightScoreRect[0], rightScoreRect[1], String.valueOf(resultScores[1]), false, canvas.sharedFrames, 9);
                g.setColor(16777215);
            } else if (resultType == 17) {
                g.setColor(16777215);
                g.drawString(playerSide.getName() + " VS " + opponentSide.getName(),
                        GameCanvas.SCR_W / 2,
                        GameCanvas.SCR_H / 2 - canvas.font.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (resultType == 15) {
                g.setColor(16777215);
                g.drawString(playerSide.label + canvas.getStr(14, 15),
                        GameCanvas.SCR_W / 2,
                        GameCanvas.SCR_H / 2 - canvas.font.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (resultType == 18) {
                g.setColor(16777215);
                g.drawString(opponentSide.label + canvas.getStr(14, 15),
                        GameCanvas.SCR_W / 2,
                        GameCanvas.SCR_H / 2 - canvas.font.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                g.setColor(16777215);
                // Any other token indexes text table 14 directly. Stage win counts 0 to 2 and
                // tokens 12 and 13 each select their own string.
                g.drawString(canvas.getStr(14, resultType),
                        GameCanvas.SCR_W / 2,
                        GameCanvas.SCR_H / 2 - canvas.font.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** 展示回合结算页面 */
    void runSummary(boolean skip) {
        // skip is true when the player opens the scoreboard and false when scoreGame shows it
        // after a point. Only in the second case do the sides keep animating.
        showSummary = true;
        // In skip mode drawSummary paints the backdrop once. After a point the flag starts set, so
        // the match screen stays visible behind the board.
        if (skip) {
            backgroundDrawn = false;
        } else {
            backgroundDrawn = true;
        }
        while (true) {
            if (!skip) {
                updateSides(false, 0);
            }
            // The steps shown are 1 to 4, and the loop exits on the pass after step 4. summaryStep
            // is reset to 0 for the next call.
            if (summaryStep > 3) {
                drawing = false;
                summaryStep = 0;
                showSummary = false;
                canvas.resetKeyState();
                return;
            }

            summaryStep++;
            // Step 2 is the fully shown position, with no lift. After a point it holds for ten 50
            // ms frames; when the player opened it, it waits for the right soft key.
            if (summaryStep == 2) {
                tickCount = 0;
                if (!skip) {
                    while (tickCount < 10) {
                        tickCount++;
                        updateSides(false, 0);
                        canvas.redraw();
                        canvas.wait(50);
                    }
                } else {
                    // 等待右软键返回
                    while (canvas.pollKey() != -7) {
                        // A pause returns with showSummary still set and summaryStep at 2. The
                        // board stays up, and the next runSummary call continues from step 3.
                        if (canvas.paused) {
                            canvas.resetKeyState();
                            canvas.wait(50);
                            canvas.redraw();
                            return;
                        }
                        canvas.redraw();
                        canvas.wait(50);
                    }
                    canvas.resetKeyState();
                }
            }

            canvas.redraw();
            canvas.wait(50);
        }
    }

    /** 渲染回合总结画面 */
    void drawSummary(Graphics g) {
        if (!backgroundDrawn) {
            drawPanel(g, 0, 0, GameCanvas.SCR_W, GameCanvas.SCR_H);
            g.setColor(16777215);
            canvas.paintAct(g, scoreboardBackFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 11, -1, null);
            backgroundDrawn = true;
        }

        // Indexed by each Side's score index: index 0 shows 0, 1 shows 15, 2 shows 30, 3 shows 40
        // and 4 shows 45.
        int[] values = new int[]{0, 15, 30, 40, 45};
        int lift = 0;
        // Every element is raised by 31 pixels at steps 0 and 4, by 21 at steps 1 and 3, and not
        // at all at step 2, which gives the board its slide in and out.
        if (summaryStep == 0 || summaryStep == 4) {
            lift = 31;
        } else if (summaryStep == 1 || summaryStep == 3) {
            lift = 21;
        }

        canvas.paintAct(g, scoreboardFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, summaryStep, -1);
        canvas.paintAct(g, scoreboardFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 5, 14);
        for (int i = 0; i < roundResults.length; i++) {
            // Round i uses rectangles 2i+1 for the player and 2i+2 for the opponent, so round 2
            // uses 5 and 6.
            canvas.drawNumber(g, layoutRects[i * 2 + 1][0], layoutRects[i * 2 + 1][1] - lift, String.valueOf(roundResults[i][0]), false, canvas.menuItems, 4);
            canvas.drawNumber(g, layoutRects[i * 2 + 2][0], layoutRects[i * 2 + 2][1] - lift, String.valueOf(roundResults[i][1]), false, canvas.menuItems, 4);
        }
        canvas.drawNumber(g, layoutRects[7][2], layoutRects[7][1] - lift, String.valueOf(values[playerSide.getScoreIndex()]), true, canvas.menuItems, 5);
        canvas.drawNumber(g, layoutRects[8][2], layoutRects[8][1] - lift, String.valueOf(values[opponentSide.getScoreIndex()]), true, canvas.menuItems, 5);
        g.setColor(3122944);
        g.drawString(playerSide.getName(), layoutRects[9][0], layoutRects[9][1] - lift, Graphics.LEFT | Graphics.TOP);
        g.drawString(opponentSide.getName(), layoutRects[10][0], layoutRects[10][1] - lift, Graphics.LEFT | Graphics.BOTTOM);
        // The serve marker sits beside the player's name when the player serves, and beside the
        // opponent's otherwise.
        if (playerServes) {
            canvas.paintAct(g, scoreboardFrames, layoutRects[11][0], layoutRects[11][1] - lift, 6, -1);
        } else {
            canvas.paintAct(g, scoreboardFrames, layoutRects[12][0], layoutRects[12][1] - lift, 6, -1);
        }
    }

    /** 背景面板绘制（空实现） */
    private void drawPanel(Graphics g, int x, int y, int w, int h) {
    }

    /** 绘制游戏内菜单界面 */
    void drawSubmenu(Graphics g) {
        short[] rect = new short[4];
        if (!backgroundDrawn) {
            drawPanel(g, 0, 0, GameCanvas.SCR_W, GameCanvas.SCR_H);
            backgroundDrawn = true;
        }
        // Frame 0's rectangle bounds the drawing. Frame menuIndex shows the chosen row, and its
        // slot 0 places the cursor.
        canvas.getActRect(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, matchMenuFrames, 0, rect);
        canvas.paintAct(g, matchMenuFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, menuIndex, -1, rect);
        short[] region = new short[4];
        canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, matchMenuFrames, menuIndex, region, 0);
        // frameTick is advanced on every paint, which steps the cursor animation.
        canvas.paintAct(g, cursorFrames, region[0], region[1], GameCanvas.frameTick++, -1, null);
    }

    /**
     * 绘制说明面板与滚动文本
     */
    public void drawDialog(Graphics g, int x, int y, int width, int height, int arc, int fill, String[] lines) {
        // Ten extra pixels of height leave room for the scroll markers and the OK label along the
        // bottom edge.
        height += 10;
        g.setColor(fill);
        g.fillRoundRect(x, y, width, height, arc, arc);
        g.setColor(16777215);
        g.drawRoundRect(x, y, width, height, arc, arc);
        // Draws visibleRows lines starting at scrollOffset, so lines must hold at least
        // scrollOffset + visibleRows entries.
        int first = scrollOffset;
        for (int i = 0; i < visibleRows; i++) {
            canvas.drawStr(lines[first], g, x + width / 2, y + 5 + i * canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
            first++;
        }

        // The down marker shows while rows remain below the window, and the up marker while the
        // view is scrolled past the first row.
        if (scrollOffset >= 0 && rowCount - scrollOffset > visibleRows) {
            canvas.paintAct(g, helpFrames, (GameCanvas.SCR_W >> 1) - 10, y + height - 10, 4, 1);
        }

        if (scrollOffset <= rowCount - visibleRows && scrollOffset > 0) {
            canvas.paintAct(g, helpFrames, (GameCanvas.SCR_W >> 1) + 10, y + height - 10, 4, 0);
        }

        canvas.drawStr("确定", g, x + 5, y + height + 1, Graphics.LEFT | Graphics.BOTTOM);
    }

    /** 绘制说明文本对话框 */
    void drawHelp(Graphics g) {
        // The dialog covers the middle four fifths of the screen, the same height handleKey uses
        // to work out visibleRows.
        drawDialog(g, GameCanvas.SCR_W / 10, GameCanvas.SCR_H / 10, 4 * GameCanvas.SCR_W / 5, 4 * GameCanvas.SCR_H / 5, 8, 10567620, canvas.instInfo);
    }

    /** 绘制提示动画 */
    void drawArrow(Graphics g) {
        if (!showArrow) {
            return;
        }
        if (toggles[1] == 0) {
            return;
        }
        int x = GameCanvas.SCR_W / 2;
        int y = GameCanvas.SCR_H / 2 + 11;
        // (flagBits[0] % 8) / 2 cycles through frames 0 to 3, changing every two update calls.
        // Call 13 gives 13 % 8 = 5, which is frame 2.
        canvas.paintAct(g, landingFrames, x + offset[0], y - offset[1], (flagBits[0] % 8) / 2, -1);
    }

    /** 渲染设置选项 */
    void drawSettings(Graphics g) {
        canvas.paintAct(g, settingsFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 0, -1, null);
        canvas.paintAct(g, settingsFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 5, 0);
        short[] rect = new short[4];
        canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, settingsFrames, 0, rect, 0);
        // Rows 0 to 2 take their rectangles from slots 3 to 5 of settings frame 0. Labels come
        // from text table 16 entries 0 to 2, and the two state words from entries 3 and 4.
        for (int i = 0; i < 3; i++) {
            canvas.getActRectm(GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, settingsFrames, 0, rect, i + 3);
            g.setColor(16157696);
            g.drawString(canvas.getStr(16, i), 40, (rect[1] + rect[3]) / 2 - canvas.font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            if (i == menuCursor) {
                g.setColor(0);
                // The highlighted row's cursor frame follows the last key: frame 2 after -3, frame
                // 3 after -4, and frame 1 otherwise.
                if (lastKey == -3) {
                    canvas.paintAct(g, settingsFrames, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, 2, -1);
                } else if (lastKey == -4) {
                    canvas.paintAct(g, settingsFrames, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, 3, -1);
                } else {
                    canvas.paintAct(g, settingsFrames, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, 1, -1);
                }
            } else {
                g.setColor(10987431);
            }
            g.drawString(toggles[i] > 0 ? canvas.getStr(16, 3) : canvas.getStr(16, 4), (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2 - canvas.font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** 主渲染入口，根据当前状态绘制 */
    void paint(Graphics g) {
        // The tests run in this order. Ended, loading and settings each draw alone. The court is
        // then drawn beneath the menu, help and quit screens, and only the plain match screen
        // clears dirtyFlags.
        if (ended) {
            return;
        }
        if (loading) {
            return;
        }
        if (inSettings) {
            drawSettings(g);
            return;
        }
        drawCourt(g, new short[]{0, 0, GameCanvas.SCR_W, GameCanvas.SCR_H});
        if (inSubmenu) {
            canvas.paintAct(g, courtFrames, GameCanvas.SCR_W / 2, GameCanvas.SCR_H / 2, 0, -1, null);
            drawSubmenu(g);
            return;
        }
        if (inHelp) {
            drawHelp(g);
            return;
        }
        if (inQuit) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.SCR_W, GameCanvas.SCR_H);
            canvas.paintAct(g, matchMenuFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 4, -1);
            return;
        }

        drawScore(g);
        // The sides are drawn only once per frame: by drawResult while a banner is up, and here
        // otherwise.
        if (!showResult) {
            drawSides(g);
        }
        if (showResult) {
            drawResult(g);
        }
        if (showSummary) {
            drawSummary(g);
        }
        dirtyFlags = 0;
    }

    /** 绘制分数信息 */
    void drawScore(Graphics g) {
        short[] rect = new short[4];
        canvas.getActRectm(GameCanvas.SCR_W / 2, GameCanvas.SCR_H / 2, scoreboardFrames, 7, rect, 0);
        canvas.paintAct(g, scoreboardFrames, GameCanvas.SCR_W >> 1, GameCanvas.SCR_H >> 1, 7, -1);
        // Prints displayScore at the horizontal midpoint of scoreboard frame 7's slot 0, 3 pixels
        // right and 3 pixels down.
        canvas.drawNumber(g, rect[0] + (rect[2] - rect[0]) / 2 + 3, rect[1] + 3, String.valueOf(displayScore), true, canvas.menuItems, 6);
    }

    /** 读取或写入状态位字段 */
    int bitField(int fieldId, int value, boolean write) {
        int result = 0;

        if (write) {
            // Fields 0 to 3 are bytes in flagBits[1], starting at bit 8·fieldId. A write clears
            // those 8 bits and ORs in value without masking it, so value must fit in 8 bits or it
            // spills into higher fields.
            if (fieldId < 4) {
                int shift = fieldId * 8;
                int mask = 255 << shift;
                flagBits[1] &= ~mask;
                flagBits[1] |= value << shift;
            } else {
                // Higher ids are 16-bit fields in flagBits[2]. Java uses only the low 5 bits of an
                // int shift distance, so id 4 shifts by 64 mod 32 = 0 and id 5 by 80 mod 32 = 16.
                int shift = fieldId * 16;
                int mask = 65535 << shift;
                flagBits[2] &= ~mask;
                flagBits[2] |= value << shift;
            }
        } else if (fieldId < 4) {
            // Reading field 0 after startMatch's write gives (flagBits[1] >> 0) & 255 = 4.
            result = flagBits[1] >> fieldId * 8 & 255;
        } else {
            result = flagBits[2] >> fieldId * 16 & 65535;
        }

        return result;
    }

    /** 用二分法求整数平方根，保留符号 */
    static int integerSqrt(long value) {
        // Takes the root of |value| and puts value's sign back on the result. For 50 the search
        // narrows to 6 and 9 and returns 7, so -50 gives -7.
        int sign = value >= 0L ? 1 : -1;
        long num = Math.abs(value);
        long low = 0L;
        long high = num;
        long mid = (low + high) / 2L;

        while ((high - low) / 2L > 1L) {
            // For num above 0, low² always stays below num. The product is therefore non-positive
            // exactly when mid² ≥ num, and the search keeps whichever half brackets the root until
            // low and high are within three of each other.
            long sqr = compareSquare(low, num) * compareSquare(mid, num);
            if (sqr <= 0L) {
                high = mid;
                mid = (low + high) / 2L;
            } else {
                low = mid;
                mid = (low + high) / 2L;
            }
        }

        return (int) (sign * mid);
    }

    /** 比较平方差值 */
    static long compareSquare(long sample, long target) {
        // Returns 1, -1 or 0 as sample² is above, below or equal to target.
        long diff = sample * sample - target;
        if (diff > 0L) {
            return 1L;
        } else if (diff < 0L) {
            return -1L;
        } else {
            return 0L;
        }
    }

    /** 加载音效资源 */
    void loadSound(int itemId) {
        try {
            // Ids 0 to 4 load the bundled background MIDI, punch WAV, win MIDI, lose MIDI and loop
            // WAV into player. An unknown id leaves player unchanged, and creation errors are only
            // printed.
            switch (itemId) {
                case 0:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                    break;
                case 1:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/punch.wav"), "audio/x-wav");
                    break;
                case 2:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/win.mid"), "audio/midi");
                    break;
                case 3:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/lose.mid"), "audio/midi");
                    break;
                case 4:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/wula.wav"), "audio/x-wav");
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 循环播放背景音乐 */
    void playBackground() {
        if (toggles[2] == 0) {
            return;
        }
        // 400 is Player.STARTED, so a background track that is already running is left alone
        // rather than restarted.
        if (player != null && currentMusic == 0 && player.getState() == 400) {
            return;
        }
        // The previous sound is closed and replaced, so only one sound plays at a time.
        currentMusic = 0;
        if (player != null) {
            player.close();
        }
        player = null;

        try {
            loadSound(0);
            // realize and prefetch load the MIDI before start, and a loop count of -1 repeats it
            // until it is stopped.
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 播放胜利音效 */
    void playWinSound() {
        if (toggles[2] == 0) {
            return;
        }
        // Uses the same replace-and-start steps as playBackground, but plays once and skips
        // prefetch.
        if (player != null && currentMusic == 2 && player.getState() == 400) {
            return;
        }
        currentMusic = 2;
        if (player != null) {
            player.close();
        }
        player = null;

        try {
            loadSound(2);
            player.realize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 播放失败音效 */
    void playLoseSound() {
        if (toggles[2] == 0) {
            return;
        }
        // Same steps as playWinSound, with the lose track.
        if (player != null && currentMusic == 3 && player.getState() == 400) {
            return;
        }
        currentMusic = 3;
        if (player != null) {
            player.close();
        }
        player = null;

        try {
            loadSound(3);
            player.realize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 播放循环音效 */
    void playLoop(int count) {
        if (toggles[2] == 0) {
            return;
        }

        try {
            // Skips realize and prefetch, which start performs itself. count is how many times the
            // sound plays, so scoreGame's 2 plays it twice.
            if (player != null && currentMusic == 4 && player.getState() == 400) {
                return;
            }
            currentMusic = 4;
            if (player != null) {
                player.close();
            }
            player = null;
            loadSound(4);
            player.setLoopCount(count);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 停止当前音乐播放 */
    void stopMusic() {
        try {
            // Stops the player without closing it, and currentMusic is kept. The next play call
            // still reloads the sound, because the player's state is no longer STARTED.
            if (player == null) {
                return;
            }
            player.stop();
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        }
    }

    /** 对数值进行四舍五入 */
    static int roundToDigits(long value, int digits) {
        // Rounds half away from zero, one digit per step. With one digit, 75 gives 8 and -75 gives
        // -8. With two digits, 145 becomes 15 and then 2.
        int sign = value >= 0L ? 1 : -1;
        long num = Math.abs(value);
        for (int i = 0; i < digits; i++) {
            long remainder = num % 10L;
            if (remainder >= 5L) {
                num = num / 10L + 1L;
            } else {
                num /= 10L;
            }
        }

        return (int) num * sign;
    }

    /** 结算双方比分，必要时播放音效 */
    void settle(boolean playerWon) {
        // In rally phase 2 the roles swap: a player win resolves the opponent's Side and a loss
        // resolves the player's. In any other phase the winner's Side is resolved.
        if (rally.getPhase() == 2) {
            if (playerWon) {
                opponentSide.resolve();
            } else {
                if (playerSide.tries < 1) {
                    statCounters[2]++;
                }
                playerSide.resolve();
            }
        } else if (playerWon) {
            if (playerSide.tries < 1) {
                statCounters[2]++;
            }
            playerSide.resolve();
        } else {
            opponentSide.resolve();
        }

        // Both tries counts are cleared for the next point.
        playerSide.tries = 0;
        opponentSide.tries = 0;
        // A rally of more than two shots plays the looped sound once.
        if (rallyShots > 2) {
            playLoop(1);
        }
    }
}
