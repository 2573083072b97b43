/*
 * Builds the game's resource files in a target directory. makeSets fills shared static tables
 * through tile, act and set: tile lays colour bands down each image and records source rectangles,
 * act collects frames of placements, and set stores each set's image and actions. pack then
 * serialises strings, tiles, frames, the opponent table and the sets into res.png, and bandImage
 * paints each image's bands into an indexed PNG. makeSets must run before pack and bandImage, and
 * pack runs twice because the offsets it writes are only known after one pass.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

// 生成游戏资源：res.png 打包数据（文字、对手表、图块与动作）、占位图片与静音音效
// 运行：java tools/MakeResources.java src/main/resources
@SuppressWarnings("unchecked")
public class MakeResources {

    static final int W = 240;
    static final int H = 320;
    /**
     * Number of set slots; set ids double as image numbers, and bands, sets and the packed set
     * table all have this length.
     */
    static final int SETS = 53;
    /** 透明色 */
    static final int CLEAR = -1;
    /** 双方精灵图的原始调色板，与 GameCanvas.sourcePalette2/3 相同 */
    static final int[] PALETTE2 = {15729924, 12059908, 8914436, 5570560};
    static final int[] PALETTE3 = {7243003, 5400282, 4149171, 2504337};
    /**
     * Court colours used by the four court sets and by the matching quick-match previews in set
     * 34.
     */
    static final int[] COURTS = {0x3C8C3C, 0xB4643C, 0x3C64B4, 0x785AA0};

    /** 每张图的色带：int[]{宽, 高, 颜色, 图块编号}，自上而下排列 */
    static Vector[] bands = new Vector[SETS];
    /** 图块：int[]{图片, 源 x, 源 y, 宽, 高} */
    static Vector tiles = new Vector();
    /** 图元：每个是一组摆放 int[] */
    static Vector frms = new Vector();
    /** 图集：int[]{图片, 动作...} */
    static int[][] sets = new int[SETS][];

    /** 图块（同图同尺寸同色时复用），返回编号 */
    static int tile(int img, int w, int h, int colour) {
        if (bands[img] == null) {
            bands[img] = new Vector();
        }
        int y = 0;
        // Looks for an identical band in this image. While scanning, y sums band heights so a new
        // band starts just below the last one; after bands of heights 7 and 20 it starts at y 27.
        for (int i = 0; i < bands[img].size(); i++) {
            int[] b = (int[]) bands[img].elementAt(i);
            if (b[0] == w && b[1] == h && b[2] == colour) {
                return b[3];
            }
            y += b[1];
        }
        // 源坐标以 12 位存放
        if (y + h >= 2048) {
            throw new IllegalStateException("image " + img + " is too tall");
        }
        // The band keeps the new tile's index so a later identical request reuses it; the tile's
        // source is x 0 and y at the band's top, with the requested width even though the painted
        // band spans the image's full width.
        bands[img].addElement(new int[]{w, h, colour, tiles.size()});
        tiles.addElement(new int[]{img, 0, y, w, h});
        return tiles.size() - 1;
    }

    /** 以绘制原点为中心偏移 (dx, dy) 摆放的图块 */
    static int off(int img, int colour, int dx, int dy, int w, int h) {
        // Packs the tile index from bit 20 up, dx + 512 in bits 10-19 and dy + 512 in bits 0-9, so
        // offsets must stay within -512..511; tile 3 at (-10, 4) gives 3<<20 | 502<<10 | 516.
        return tile(img, w, h, colour) << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** 在屏幕中央绘制时，左上角落在屏幕 (x, y) 的图块 */
    static int rect(int img, int colour, int x, int y, int w, int h) {
        // Turns a top-left screen position into the rectangle centre's offset from the screen
        // centre (120, 160): x 40, y 140, w 160, h 40 has its centre at (120, 160) and gives
        // offset (0, 0).
        return off(img, colour, x + (w >> 1) - W / 2, y + (h >> 1) - H / 2, w, h);
    }

    /** 由一组摆放组成的动作 */
    static int act(int[] placed) {
        frms.addElement(placed);
        // Returns the new frame's index in frms with bit 31 set, so frame ids grow in call order
        // across all sets.
        return 0x80000000 | (frms.size() - 1);
    }

    static int act(int placed) {
        return act(new int[]{placed});
    }

    static void set(int id, int img, int[] actions) {
        // Slot 0 holds the image number, then the action ids; a later call with the same id
        // replaces the set.
        int[] s = new int[actions.length + 1];
        s[0] = img;
        System.arraycopy(actions, 0, s, 1, actions.length);
        sets[id] = s;
    }

    /** 每个动作一个偏移 (0, 0) 的图块 */
    static void blocks(int id, int img, int count, int w, int h, int colour) {
        // All count frames request the same size and colour, so tile() hands back one shared tile
        // for them.
        int[] a = new int[count];
        for (int i = 0; i < count; i++) {
            a[i] = act(off(img, colour, 0, 0, w, h));
        }
        set(id, img, a);
    }

    /**
     * Tile and frame numbers come from global counters, so the order of these calls fixes every
     * packed index. Sets 3, 37 and 50 are never filled and are packed as empty.
     */
    static void makeSets() {
        set(0, 0, new int[]{act(rect(0, 0x303030, 40, 140, 160, 40))});
        // 开场动画：逐帧变宽的色块，后 6 帧循环
        int[] intro = new int[10];
        for (int i = 0; i < intro.length; i++) {
            // Each frame widens by 16 and moves left by 8, keeping the block centred on x 120 and
            // y 160; frame 9 sits at x 28 with width 184 and colour 0x2050A0 + 9 * 0x0C0800 =
            // 0x8C98A0.
            intro[i] = act(rect(1, 0x2050A0 + i * 0x0C0800, 100 - i * 8, 130, 40 + i * 16, 60));
        }
        set(1, 1, intro);
        // 数字 0-9、'-'、'/'、'+'（记分牌）
        blocks(2, 9, 13, 4, 7, 0x202020);
        // 球场：背景、边线、上下栏、场地（图块 4 即场地矩形）、球网、中线
        for (int c = 0; c < 5; c++) {
            // Courts 0-3 become sets and images 4-7 with COURTS colours; the fifth goes to 51 with
            // its own court colour.
            int id = c < 4 ? 4 + c : 51;
            set(id, id, new int[]{act(new int[]{
                rect(id, 0x2E4034, 0, 0, W, H),
                rect(id, 0xF0F0F0, 26, 54, 188, 242),
                rect(id, 0x14241A, 0, 0, W, 26),
                rect(id, 0x14241A, 0, 296, W, 24),
                rect(id, c < 4 ? COURTS[c] : 0x2D6E5A, 30, 58, 180, 234),
                rect(id, 0xDDDDDD, 26, 174, 188, 3),
                rect(id, 0xF0F0F0, 119, 110, 2, 128)})});
        }
        blocks(8, 8, 1, 8, 8, 0x808080);
        // 双方的动作图集：每个两帧，颜色取自精灵图的四色色带
        for (int k = 0; k < 18; k++) {
            // Sets 9-16 draw from image 3 and sets 17-26 from image 2, with the colour cycling
            // through that image's palette by k % 4; k 10 uses image 2 and PALETTE2[2]. With two
            // frame heights, each image ends up with eight bands.
            int img = k < 8 ? 3 : 2;
            int colour = (img == 3 ? PALETTE3 : PALETTE2)[k % 4];
            set(9 + k, img, new int[]{act(off(img, colour, 0, 0, 18, 28)), act(off(img, colour, 0, 0, 18, 26))});
        }
        blocks(27, 27, 1, 8, 8, 0x808080);
        blocks(28, 28, 1, 6, 6, 0xE6F03C);
        // 菜单光标，四帧
        int[] cursor = new int[4];
        // 0xFFB400 appears twice, so frames 1 and 3 share one tile.
        int[] cursorColours = {0xFFD200, 0xFFB400, 0xFF9600, 0xFFB400};
        for (int i = 0; i < 4; i++) {
            cursor[i] = act(off(29, cursorColours[i], 0, 0, 12, 12));
        }
        set(29, 29, cursor);
        set(30, 30, new int[]{act(rect(30, 0x24405A, 0, 0, W, H))});
        // Main menu with seven rows and career menu with three.
        menu(31, 7);
        menu(32, 3);
        // 飘落的装饰：动作 0-2 定位，动作 3 绘制
        set(33, 33, new int[]{
            act(off(33, 0x5A3C78, -80, -168, 16, 16)),
            act(off(33, 0x5A3C78, 0, -168, 16, 16)),
            act(off(33, 0x5A3C78, 80, -168, 16, 16)),
            act(off(33, 0x5A3C78, 8, 8, 16, 16))});
        // 快速比赛设置：四种球场、箭头、两行的选中标记
        set(34, 34, new int[]{
            act(rect(34, COURTS[0], 45, 55, 150, 90)),
            act(rect(34, COURTS[1], 45, 55, 150, 90)),
            act(rect(34, COURTS[2], 45, 55, 150, 90)),
            act(rect(34, COURTS[3], 45, 55, 150, 90)),
            act(new int[]{rect(34, 0xF0F0F0, 22, 88, 12, 24), rect(34, 0xF0F0F0, 206, 88, 12, 24)}),
            act(rect(34, 0xFFD200, 22, 88, 12, 24)),
            act(rect(34, 0xFFD200, 206, 88, 12, 24)),
            act(rect(34, 0xFFD200, 60, 250, 120, 4)),
            act(rect(34, 0xFFD200, 45, 150, 150, 4))});
        // 每盘局数 1-6：几个圆点代表几局，动作 6 为这一行的箭头
        int[] games = new int[7];
        // Action k shows k + 1 pips 14 apart and centred on x 120; for k 2 the pips start at 120 -
        // 21 + 2 = 101, then 115 and 129.
        for (int k = 0; k < 6; k++) {
            int[] pips = new int[k + 1];
            for (int j = 0; j <= k; j++) {
                pips[j] = rect(35, 0xF0F0F0, W / 2 - (k + 1) * 7 + j * 14 + 2, 215, 10, 10);
            }
            games[k] = act(pips);
        }
        games[6] = act(new int[]{rect(35, 0xF0F0F0, 30, 208, 12, 24), rect(35, 0xF0F0F0, 198, 208, 12, 24)});
        set(35, 35, games);
        // 说明、关于、属性分配的面板
        set(36, 36, new int[]{
            act(rect(36, 0xF0E8D0, 30, 50, 180, 250)),
            act(new int[]{off(36, 0x606060, -8, 7, 6, 10), off(36, 0x606060, 40, 7, 6, 10)}),
            act(new int[]{off(36, 0x606060, -8, 7, 6, 10), off(36, 0xF68C00, 40, 7, 6, 10)}),
            act(new int[]{off(36, 0xF68C00, -8, 7, 6, 10), off(36, 0x606060, 40, 7, 6, 10)}),
            act(new int[]{off(36, 0x808080, 0, 0, 10, 6), off(36, 0x707070, 0, 0, 10, 6), rect(36, 0xC0B090, 45, 171, 150, 2)}),
            act(new int[]{rect(36, 0x4A7AA0, 60, 58, 120, 20), rect(36, 0x7A4AA0, 60, 58, 120, 20), rect(36, 0xA07A4A, 60, 58, 120, 20)})});
        blocks(38, 38, 1, 8, 8, 0x808080);
        // 记分牌：动作 0-4 是落下与升起时的面板，动作 5 的图块 1-12 是各项的位置
        int[] offsets = {31, 21, 0, 21, 31};
        int[] board = new int[8];
        // The panel top is 95 minus offsets[i], giving y 64, 74, 95, 74, 64 across actions 0-4.
        for (int i = 0; i < 5; i++) {
            board[i] = act(rect(39, 0xF4F0E0, 20, 95 - offsets[i], 200, 130));
        }
        int[] layout = new int[15];
        layout[0] = rect(39, 0xE0D8C0, 20, 95, 200, 20);
        // Columns sit at x 130, 156 and 182, each with one cell on the row at y 118 and one at y
        // 178; slots 1, 3 and 5 take the upper cells and slots 2, 4 and 6 the lower ones.
        for (int i = 0; i < 3; i++) {
            layout[i * 2 + 1] = rect(39, 0xE0D8C0, 130 + i * 26, 118, 20, 14);
            layout[i * 2 + 2] = rect(39, 0xE0D8C0, 130 + i * 26, 178, 20, 14);
        }
        layout[7] = rect(39, 0xE0D8C0, 196, 118, 14, 14);
        layout[8] = rect(39, 0xE0D8C0, 196, 178, 14, 14);
        layout[9] = rect(39, 0xE0D8C0, 30, 112, 90, 14);
        layout[10] = rect(39, 0xE0D8C0, 30, 200, 90, 14);
        layout[11] = rect(39, 0xE0D8C0, 112, 115, 6, 6);
        layout[12] = rect(39, 0xE0D8C0, 112, 181, 6, 6);
        layout[13] = rect(39, 0xE0D8C0, 20, 205, 200, 20);
        layout[14] = rect(39, 0xB0A080, 24, 160, 192, 2);
        board[5] = act(layout);
        board[6] = act(off(39, 0xE6F03C, 3, 3, 6, 6));
        board[7] = act(rect(39, 0xF4F0E0, 90, 2, 60, 22));
        set(39, 39, board);
        // 记分牌的底框（动作 11）
        int[] frame = new int[12];
        // Actions 0-10 are identical 8x8 grey placements sharing one tile; only action 11 draws
        // the frame.
        for (int i = 0; i < 11; i++) {
            frame[i] = act(off(40, 0x808080, 0, 0, 8, 8));
        }
        frame[11] = act(rect(40, 0x203040, 14, 84, 212, 152));
        set(40, 40, frame);
        // 横幅：动作 0 的图块 0 和 2 是左右比分位置，动作 2 是横幅底
        int[] scores = new int[]{rect(41, 0x203040, 40, 140, 40, 40), rect(41, 0x304050, 100, 140, 40, 40), rect(41, 0x203040, 160, 140, 40, 40)};
        set(41, 41, new int[]{act(scores), act(scores), act(rect(41, 0x1A1A40, 0, 136, W, 48))});
        blocks(42, 42, 13, 8, 12, 0xF0F0F0);
        // 比赛内菜单：四行，动作 k 的图块 0 是选中的第 k 行；动作 4 是退出确认
        int[] rows = new int[5];
        for (int k = 0; k < 4; k++) {
            int[] r = new int[4];
            r[0] = rect(43, 0xFFD200, 50, 100 + k * 40, 140, 30);
            // n fills r[1..3] with the three rows other than k; for k 2 the yellow row at y 180
            // comes first, then blue rows at 100, 140 and 220.
            for (int j = 0, n = 1; j < 4; j++) {
                if (j != k) {
                    r[n++] = rect(43, 0x3A6A8C, 50, 100 + j * 40, 140, 30);
                }
            }
            rows[k] = act(r);
        }
        rows[4] = act(rect(43, 0x8C2828, 40, 120, 160, 80));
        set(43, 43, rows);
        // 选色：五个阶段的画面、等级数字、调色框（透明）与箭头
        int[] colour = new int[7];
        int[] stageColours = {0x6A8C5A, 0x8C7A5A, 0x5A7A8C, 0x7A5A8C, 0x8C5A5A};
        for (int s = 0; s < 5; s++) {
            colour[s] = act(new int[]{rect(44, 0xF0E8D0, 95, 40, 50, 24), rect(44, stageColours[s], 40, 70, 160, 100)});
        }
        int[] digits = new int[10];
        // Ten equal placements collapse into one tile, giving one frame with ten entries.
        for (int d = 0; d < 10; d++) {
            digits[d] = off(44, 0x202020, 0, 0, 12, 18);
        }
        colour[5] = act(digits);
        // The CLEAR colour becomes a palette entry that png marks transparent in tRNS.
        colour[6] = act(new int[]{rect(44, CLEAR, 70, 200, 100, 50), rect(44, 0xF0F0F0, 180, 213, 12, 24), rect(44, 0xF0F0F0, 48, 213, 12, 24)});
        set(44, 44, colour);
        // 阶段卡：面板与五行，动作 1、2 是两胜与三胜的标记
        int[] cards = new int[6];
        cards[0] = rect(45, 0xF0E8D0, 20, 50, 200, 250);
        for (int i = 0; i < 5; i++) {
            cards[i + 1] = rect(45, 0xE0D4B0, 30, 80 + i * 44, 180, 30);
        }
        set(45, 45, new int[]{act(cards), act(off(45, 0xC0C0C0, 162, 15, 16, 16)), act(off(45, 0xFFD200, 162, 15, 16, 16))});
        // 声音、统计、排名与比赛内设置共用的面板；图块 3-5 是设置的三行
        int[] panel = new int[6];
        panel[0] = rect(46, 0x4F5F6F, 20, 50, 200, 250);
        panel[1] = rect(46, 0x34495E, 20, 50, 200, 24);
        panel[2] = rect(46, 0x34495E, 20, 276, 200, 24);
        // The three setting rows sit at y 104, 133 and 162.
        for (int k = 0; k < 3; k++) {
            panel[k + 3] = rect(46, 0xF0E8D0, 130, 104 + k * 29, 80, 26);
        }
        set(46, 46, new int[]{
            act(panel),
            act(new int[]{off(46, 0xF0F0F0, -50, 0, 10, 20), off(46, 0xF0F0F0, 50, 0, 10, 20)}),
            act(new int[]{off(46, 0xFFD200, -50, 0, 10, 20), off(46, 0xF0F0F0, 50, 0, 10, 20)}),
            act(new int[]{off(46, 0xF0F0F0, -50, 0, 10, 20), off(46, 0xFFD200, 50, 0, 10, 20)}),
            act(new int[]{off(46, 0x3CC83C, 0, 0, 60, 24), off(46, 0xC83C3C, 0, 0, 60, 24), off(46, 0xDDDDDD, -30, 0, 50, 18), off(46, 0xBBBBBB, 30, 0, 50, 18)}),
            act(new int[]{rect(46, 0x4A7AA0, 60, 52, 120, 20), rect(46, 0x7AA04A, 60, 52, 120, 20), rect(46, 0xA04A7A, 60, 52, 120, 20)})});
        // 落点提示，三种比赛模式各一套
        for (int id = 47; id <= 49; id++) {
            // Sizes 10, 12, 14, 12 pulse the marker; the repeated 12 makes frames 1 and 3 share a
            // tile, and each of sets 47-49 gets its own image.
            int[] sizes = {10, 12, 14, 12};
            int[] a = new int[4];
            for (int i = 0; i < 4; i++) {
                a[i] = act(off(id, 0xFF5050, 0, 0, sizes[i], sizes[i]));
            }
            set(id, id, a);
        }
        // 生涯开场动画
        int[] ending = new int[24];
        for (int i = 0; i < ending.length; i++) {
            // Each frame grows 8 wider and 4 taller while staying centred on (120, 160); the
            // colour steps by 0x060402, so frame 23 is 0xCA7C3E.
            ending[i] = act(rect(52, 0x402010 + i * 0x060402, 110 - i * 4, 150 - i * 2, 20 + i * 8, 20 + i * 4));
        }
        set(52, 52, ending);
    }

    /** 主菜单与生涯菜单：动作 0 的图块 k 是第 k 行的标签，1 行底，2 选中行，3 上下滚动标记 */
    static void menu(int id, int count) {
        int[] labels = new int[count];
        for (int k = 0; k < count; k++) {
            // Each row's colour drops by 0x0C0A04 so no two labels merge into one tile; row 6 of
            // seven is 0x90B8D8 - 0x483C18 = 0x487CC0.
            labels[k] = off(id, 0x90B8D8 - k * 0x0C0A04, 0, 0, 100, 18);
        }
        set(id, id, new int[]{
            act(labels),
            act(off(id, 0x3A6A8C, 0, 0, 141, 34)),
            act(off(id, 0x6AA0C8, 0, 0, 141, 34)),
            act(new int[]{off(id, 0xF0F0F0, 0, 0, 16, 8), off(id, 0xD0D0D0, 0, 0, 16, 8)})});
    }

    static String[] strings() {
        // Seventeen fixed slots, written by pack in index order; slots without text hold empty
        // strings rather than null, because writeUTF throws on null.
        String[] s = new String[17];
        for (int i = 0; i < s.length; i++) {
            s[i] = "";
        }
        s[3] = "【游戏目标】\n在街头网球赛中\n击败对手，赢得\n冠军。\n【比赛规则】\n每分从发球开始。\n球落在界内而对\n方没有回击，击\n球方得分；球出\n界，击球方失分。\n一局的得分依次\n为0、15、30、40，\n40平后须连得两\n分，45表示占先。\n先赢满本盘局数\n的一方赢得一盘，\n三盘两胜。\n【操作】\n左右键或4、6键：\n左右移动。\n确定键或5键：\n发球、回球。\n球飞来时，箭头\n标出落点，跑到\n落点附近按5键\n回击。\n左软键：菜单。\n右软键：记分牌。\n【生涯模式】\n每个阶段最多三\n名对手，三连胜\n进入下一阶段，\n输一场本阶段\n结束。五个阶段\n后按成绩排名，\n并获得属性点数\n分配给各项属性。";
        s[4] = "\n\n\n\n\n\n正在加载...";
        s[8] = "\n\n\n阶段成绩\n比赛统计\n\n\n\n生涯结束\n\n本级排名\n\n剩余点数：";
        s[9] = "得分率\n直接得分率\n回球次数\n击球出界\n%\n.0";
        s[10] = "街区赛\n区域赛\n城市赛\n全国赛\n总决赛";
        s[11] = "：未胜\n：一胜\n：两胜\n：三连胜";
        s[12] = "速度\n力量\n技巧\n反应";
        s[13] = "继续上次的生涯\n开始新的生涯";
        s[14] = "本阶段第一场\n本阶段第二场\n本阶段第三场\n\n\n\n\n\n\n\n\n\n盘点\n赛点\n\n 获胜";
        s[15] = "生涯结束。你没能在排名中位列第一，继续努力吧！\n恭喜！你在排名中位列第一，成为街头网球的王者！";
        s[16] = "震动\n落点提示\n声音\n开\n关";
        return s;
    }

    /** 对手表：名字与五项属性（速度、力量、技巧、反应、稳定，各 4 位打包在一个 int 中） */
    static final String[] NAMES = {"阿杰", "小龙", "大熊", "老周", "阿明", "小飞", "石头", "阿宽", "黑豹", "小林",
        "阿浩", "大伟", "铁手", "小马", "阿强", "火箭", "老何", "阿光", "旋风", "小虎"};
    /**
     * Row r holds NAMES[r]'s five stats; each value must stay below 16 to fit its 4-bit field.
     */
    static final int[][] STATS = {
        {3, 3, 2, 3, 3}, {4, 2, 3, 3, 2}, {2, 5, 3, 2, 3}, {3, 3, 4, 3, 3}, {4, 3, 3, 4, 2},
        {5, 3, 3, 3, 3}, {3, 5, 4, 3, 2}, {4, 4, 3, 4, 3}, {6, 4, 3, 3, 3}, {4, 4, 4, 4, 4},
        {4, 5, 4, 4, 4}, {5, 5, 4, 3, 4}, {3, 7, 4, 4, 4}, {5, 4, 5, 5, 4}, {5, 5, 5, 5, 4},
        {7, 5, 4, 5, 4}, {5, 5, 6, 5, 5}, {6, 6, 5, 5, 5}, {7, 6, 5, 6, 5}, {6, 6, 6, 6, 6}};

    /**
     * Writes the field count, row count and field names, then one descriptor per field and two
     * shorts of 1, then each row's name followed by its packed stats.
     */
    static byte[] opponents() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        String[] fields = {"名字", "速度", "力量", "技巧", "反应", "稳定"};
        dos.writeShort(fields.length);
        dos.writeShort(NAMES.length);
        for (int i = 0; i < fields.length; i++) {
            dos.writeUTF(fields[i]);
        }
        // 描述字：类型（0 为字符串）、行内下标、位移、位数
        dos.writeInt(0);
        for (int i = 0; i < 5; i++) {
            // Stat i's descriptor has 1 in the low bits, shift i*4 at bit 16 and width 4 at bit
            // 24; for i 2 that gives 0x04080001.
            dos.writeInt(1 | (i * 4) << 16 | 4 << 24);
        }
        dos.writeShort(1);
        dos.writeShort(1);
        for (int r = 0; r < NAMES.length; r++) {
            dos.writeUTF(NAMES[r]);
            int packed = 0;
            for (int i = 0; i < 5; i++) {
                // Stat i goes to bits 4i..4i+3, so row 0 {3, 3, 2, 3, 3} packs to 0x33233.
                packed |= STATS[r][i] << (i * 4);
            }
            dos.writeInt(packed);
        }
        return bos.toByteArray();
    }

    /** res.png：头部、偏移表、文字、图块、图元，随后是对手表与各图集 */
    static byte[] pack(int[] tableOffsets, int[] setOffsets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Placeholder for the header, patched at the end once the total length is known.
        dos.writeInt(0);
        // Six offset tables, of which only tables 1, 3 and 4 have content; table 3 is SETS zeros
        // and the others are written as length 0.
        int[][] offsetTables = new int[6][];
        offsetTables[1] = tableOffsets;
        offsetTables[3] = new int[SETS];
        offsetTables[4] = setOffsets;
        for (int i = 0; i < offsetTables.length; i++) {
            // Tables 1 and 4 are written before this call fills them, so the first pass writes
            // zeros. Their lengths are the same in both passes, so the offsets recorded in the
            // first pass still hold in the second.
            writeInts(dos, offsetTables[i]);
        }
        dos.writeUTF("res");
        String[] s = strings();
        dos.writeShort(s.length);
        for (int i = 0; i < s.length; i++) {
            dos.writeUTF(s[i]);
        }
        dos.writeShort(0);
        dos.writeShort(tiles.size());
        for (int i = 0; i < tiles.size(); i++) {
            int[] t = (int[]) tiles.elementAt(i);
            // Image in the top byte, x + 2048 in bits 12-23 and y + 2048 in bits 0-11; the second
            // int is width << 12 | height.
            dos.writeInt(t[0] << 24 | (t[1] + 2048) << 12 | (t[2] + 2048));
            dos.writeInt(t[3] << 12 | t[4]);
        }
        dos.writeShort(frms.size());
        for (int i = 0; i < frms.size(); i++) {
            writeInts(dos, (int[]) frms.elementAt(i));
        }
        dos.writeByte(0);
        // head is where the opponent table begins, right after the strings, tiles and frames.
        int head = dos.size();
        byte[] table = opponents();
        tableOffsets[0] = head;
        dos.write(table);
        for (int id = 0; id < SETS; id++) {
            // Each set's start offset is recorded before the set is written.
            setOffsets[id] = dos.size();
            int[] s2 = sets[id];
            if (s2 == null) {
                // Empty slot: two zero shorts in place of the 1 and the image number.
                dos.writeShort(0);
                dos.writeShort(0);
                continue;
            }
            dos.writeShort(1);
            dos.writeShort(s2[0]);
            dos.writeShort(s2.length - 1);
            for (int i = 1; i < s2.length; i++) {
                dos.writeInt(s2[i]);
            }
        }
        byte[] out = bos.toByteArray();
        // Table count in the top byte and total length in the low 24 bits, stored big-endian over
        // the placeholder; the length must stay below 2^24 to leave the count intact.
        int header = offsetTables.length << 24 | out.length;
        out[0] = (byte) (header >> 24);
        out[1] = (byte) (header >> 16);
        out[2] = (byte) (header >> 8);
        out[3] = (byte) header;
        return out;
    }

    static void writeInts(DataOutputStream dos, int[] a) throws IOException {
        // Null and empty arrays both come out as a zero count.
        if (a == null) {
            dos.writeShort(0);
            return;
        }
        dos.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            dos.writeInt(a[i]);
        }
    }

    /** 8 位调色板 PNG；size 大于 0 时用 tEXt 块补足到正好 size 字节 */
    static byte[] png(int w, int h, int[] palette, byte[] pixels, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Every scanline starts with filter type 0, so the deflated data is the raw indices.
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette), default compression and filter, no interlace.
        d.write(new byte[]{8, 3, 0, 0, 0});
        chunk(dos, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        byte[] trns = null;
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
            // tRNS is cut off at the CLEAR index: earlier entries are 255 (opaque) and the CLEAR
            // entry stays 0 (transparent); PNG treats palette entries past its end as opaque.
            if (palette[i] == CLEAR) {
                trns = new byte[i + 1];
                for (int j = 0; j < i; j++) {
                    trns[j] = (byte) 255;
                }
            }
        }
        chunk(dos, "PLTE", plte);
        if (trns != null) {
            chunk(dos, "tRNS", trns);
        }
        if (size > 0) {
            // Each chunk costs 12 bytes beyond its data, so this leaves room for tEXt, IDAT and
            // IEND to end the file at exactly size bytes; a size too small for the rest makes the
            // length negative and throws.
            byte[] text = new byte[size - dos.size() - 12 - (z.size() + 12) - 12];
            System.arraycopy("Comment".getBytes("ISO-8859-1"), 0, text, 0, 7);
            // Byte 7 stays 0 as the separator after the keyword; the rest is padding spaces.
            for (int i = 8; i < text.length; i++) {
                text[i] = ' ';
            }
            chunk(dos, "tEXt", text);
        }
        chunk(dos, "IDAT", z.toByteArray());
        chunk(dos, "IEND", new byte[0]);
        return bos.toByteArray();
    }

    static void chunk(DataOutputStream dos, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(t);
        crc.update(data);
        dos.writeInt(data.length);
        dos.write(t);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }

    /** 由色带画出一张图：每个色带占宽 w 高 h 的一条 */
    static byte[] bandImage(Vector list, int[] fixedPalette, int size) throws IOException {
        // Width is the widest band, at least 1; height is the sum of band heights.
        int w = 1;
        int h = 0;
        for (int i = 0; i < list.size(); i++) {
            int[] b = (int[]) list.elementAt(i);
            w = Math.max(w, b[0]);
            h += b[1];
        }
        Vector colours = new Vector();
        // A fixed palette pins its colours to indices 0 onward in order, even colours that no band
        // uses.
        if (fixedPalette != null) {
            for (int i = 0; i < fixedPalette.length; i++) {
                colours.addElement(Integer.valueOf(fixedPalette[i]));
            }
        }
        byte[] pixels = new byte[w * h];
        int y = 0;
        for (int i = 0; i < list.size(); i++) {
            int[] b = (int[]) list.elementAt(i);
            Integer c = Integer.valueOf(b[2]);
            if (!colours.contains(c)) {
                colours.addElement(c);
            }
            byte index = (byte) colours.indexOf(c);
            // Each band fills full rows from y, in the same order and heights tile() used, so
            // every tile's source rectangle lands on its colour.
            for (int r = y; r < y + b[1]; r++) {
                for (int x = 0; x < w; x++) {
                    pixels[r * w + x] = index;
                }
            }
            y += b[1];
        }
        int[] palette = new int[colours.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = ((Integer) colours.elementAt(i)).intValue();
        }
        return png(w, h, palette, pixels, size);
    }

    /** 一小节无声的 MIDI */
    static byte[] midi() {
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20,
            (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    /** 0.1 秒无声的 8 kHz 8 位单声道 WAV */
    static byte[] wav() throws IOException {
        // 800 one-byte samples at 8000 Hz last 0.1 s.
        int n = 800;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeBytes("RIFF");
        // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
        // writes it big-endian; 36 + n counts everything after the first 8 bytes.
        dos.writeInt(Integer.reverseBytes(36 + n));
        dos.writeBytes("WAVEfmt ");
        dos.writeInt(Integer.reverseBytes(16));
        dos.writeShort(Short.reverseBytes((short) 1));
        dos.writeShort(Short.reverseBytes((short) 1));
        dos.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate because each sample is one byte on one channel.
        dos.writeInt(Integer.reverseBytes(8000));
        dos.writeShort(Short.reverseBytes((short) 1));
        dos.writeShort(Short.reverseBytes((short) 8));
        dos.writeBytes("data");
        dos.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // 0x80 is the zero level for unsigned 8-bit PCM.
            dos.write(0x80);
        }
        return bos.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Replaces any existing file of that name.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // Fills bands, tiles, frms and sets, which pack and bandImage read.
        makeSets();
        int[] tableOffsets = new int[1];
        int[] setOffsets = new int[SETS];
        // 第一遍算出对手表与各图集的偏移，第二遍把它们写进偏移表
        pack(tableOffsets, setOffsets);
        write(dir, "res.png", pack(tableOffsets, setOffsets));
        // cacheImages 跳过 offsetTables[3][0] 字节后，每张图读一个长度为 0 的块
        write(dir, "resimg.png", new byte[SETS * 2]);
        // Images with no bands get no file.
        for (int i = 0; i < SETS; i++) {
            // 双方的精灵图：调色板正好是四种原始颜色，文件长度固定
            if (i == 2) {
                write(dir, "2.png", bandImage(bands[2], PALETTE2, 4834));
            } else if (i == 3) {
                write(dir, "3.png", bandImage(bands[3], PALETTE3, 6483));
            } else if (bands[i] != null) {
                write(dir, i + ".png", bandImage(bands[i], null, 0));
            }
        }
        // One 200x120 band per image; the second image swaps a new colour into the same vector.
        Vector plain = new Vector();
        plain.addElement(new int[]{200, 120, 0x24405A});
        write(dir, "exit.png", bandImage(plain, null, 0));
        plain.setElementAt(new int[]{200, 120, 0x5A4024}, 0);
        write(dir, "last.png", bandImage(plain, null, 0));
        // The three MIDI files have identical silent content, as do the two WAV files.
        write(dir, "music.mid", midi());
        write(dir, "win.mid", midi());
        write(dir, "lose.mid", midi());
        write(dir, "punch.wav", wav());
        write(dir, "wula.wav", wav());
    }
}
