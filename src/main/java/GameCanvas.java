/*
 * Runs the game's screens: the constructor loads one packed resource file into resbuf and its
 * index tables, run() is the loop thread that polls keys and advances a screen state held in sta,
 * and paint() draws whatever sta selects. Animation data comes from resbuf through loadFrm into
 * Vectors whose element 0 lists image indexes and whose element 1 is the action table. updImgs
 * reference-counts those indexes, so images load when a Vector first needs them and are dropped
 * when none holds them. keyPressed and keyReleased store key events in a few fields, and pollKey
 * reads them back once per frame, turning digit keys into direction codes. Match logic and its
 * drawing go to the DiceBattleGame in cat, and two sprite images are recolored by rewriting the
 * palette and CRC of their PNG bytes before decoding.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runs its own loop thread through run() and receives the name form's commands through
 * commandAction; drawing happens in paint, driven by the redraw calls the loop makes.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
  // 资源文件路径
  private String resPath = "/res.png";
  /**
   * Read only by cacheImages, which skips offsetTables[3][0] bytes before the first per-image
   * block.
   */
  private String resimgPath = "/resimg.png";
  /**
   * Holds the whole resource file. The constructor reads the 4-byte header separately and then
   * fills the buffer from index 4, so any offset stored in offsetTables works directly as a skip
   * count from the start of this buffer.
   */
  public byte[] resbuf;
  // 游戏多媒体资源句柄
  protected Image[] images;
  /**
   * One raw byte block per image, filled by cacheImages; an entry that is already non-null is not
   * read again.
   */
  byte[][] colors2 = null;
  // 随机数生成器
  private Random random = new Random();
  private boolean clr = true;
  /**
   * Reference counts per image index, changed by updImgs; an image whose count is zero or below is
   * set to null on the next load pass.
   */
  private byte[] imageRefs;
  MIDlet midlet = null;
  /**
   * Palette chosen on the color screen, or -1 to let updImgs pick one at random; it indexes
   * palettes.
   */
  byte paletteIndex = -1;
  /**
   * Working copy of the five player stats while they are edited on the training screen.
   */
  byte[] editedStats = new byte[5];
  private String[] endingLines;
  // 换色用的原始调色板
  int[] sourcePalette2 = {15729924, 12059908, 8914436, 5570560};
  /**
   * Four colors looked for in image 3's PNG palette; recolorSprite replaces the color at position
   * j here with the color at position j of the chosen palettes row, and sourcePalette2 does the
   * same for image 2.
   */
  int[] sourcePalette3 = {7243003, 5400282, 4149171, 2504337};
  /**
   * Eight rows of four 0xRRGGBB colors. Rows are matched to sourcePalette2 or sourcePalette3 by
   * position when images 2 and 3 are recolored, and column 0 fills the swatch on the color screen.
   */
  int[][] palettes = {{16777215, 14080215, 10000536, 6316128}, {16767232, 14663168, 12295936, 9665792},
      {5361710, 4568616, 3905826, 3045403}, {16745216, 14643968, 12279808, 9653248},
      {7243003, 5400282, 4149171, 2504337}, {15729924, 12059908, 8914436, 5570560},
      {13592063, 12198143, 10617067, 8782014}, {3684408, 2368548, 1250067, 0}};
  int[] extraColors = {280084, 281108, 283156, 285204};
  int[][] extraColorPairs = {{280133, 281160, 283214, 285268}, {4595460, 4857860, 5382404, 5906948}};
  int[] bgColors = {1868341, 2198333, 1873471, 2400844, 3452500, 10929583, 11518911, 280084, 285204};
  int[] bgColors2 = {4422006, 3899505, 3770745, 4232069, 5283982, 11518911, 1856579, 1656123, 1856579};

  // 图形变量
  private int[][] offsetTables;
  /**
   * Two ints per tile, unpacked by paintTile and getTileRect.
   */
  private int[] tiles;
  /**
   * Composite frames: an action entry with bit 31 set uses its low 31 bits as an index here, and
   * each int in the frame is one tile placement.
   */
  protected int[][] frms;
  /**
   * Per action, the list of int arrays read after its ps value in the constructor.
   */
  protected int[][][] acts;
  protected int[] ps;
  protected String[] strs;
  protected int[] cid;
  // 参数(屏幕分辨率，设备特性等）
  static short SCR_W = 128, SCR_H = 128;
  /**
   * Device flag byte, read only when the resource header carries device parameters.
   */
  static byte FLG = 0;

  // 控制键定义表
  private byte[] KMAP = null;
  /**
   * Key currently held, or 0; written by keyPressed and consumed by pollKey.
   */
  private int heldKey = 0;
  /**
   * Repeat state for the held key: -1 marks a fresh press not yet reported, a positive value
   * counts polls that return -1000 instead of the key, and 0 lets the key come back on every poll.
   */
  private byte canRep = 0;
  /**
   * Polls left before a new press counts as fresh; a processed release sets it to 16.
   */
  private byte canNext = 0;
  /**
   * Non-zero once keyReleased has seen a release that pollKey has not yet applied.
   */
  private int released = 0;
  /**
   * Progress percentage for the loading overlay, drawn while positive; updImgs sets it from 10 to
   * 100 during an image load and then to -1.
   */
  private byte loadProgress;
  protected Font font = Font.getFont(0, 0, 8);
  /**
   * Font height plus two pixels of spacing between text rows.
   */
  protected byte lineHeight = (byte)(font.getHeight() + 2);
  /**
   * Current screen. It holds the ST_ constants, plus the plain values 2, 3 and 4 that jumpTo uses
   * for the sound, help and about screens.
   */
  private byte sta;
  Vector menuItems = new Vector();
  /**
   * Filled from frame set 42 in run().
   */
  Vector sharedFrames = new Vector();
  /**
   * Background frame set 30, painted behind the menu, quick-match, color, rank and card screens.
   */
  private Vector backdropFrames = new Vector();
  /**
   * Frame set of the current screen; most state changes reload it, and loadFrm releases its
   * previous images first.
   */
  private Vector vec = new Vector();
  /**
   * Second frame set of the current screen: the menu cursor (set 29) or the quick-match digits
   * (set 35).
   */
  private Vector bv = new Vector();
  /**
   * Frame set 33; fallingRect tracks one of its first three actions as it moves down the screen.
   */
  private Vector fallingFrames = new Vector();
  String name = "玩家";
  private TextField nameField;
  private Command okCmd;
  Form nameForm;
  short[] menuRect = new short[4];
  /**
   * Bounds (left, top, right, bottom) of the falling sprite. Several states add 1 to top and
   * bottom each frame and pick a new random one once top reaches SCR_H.
   */
  short[] fallingRect = new short[4];
  /**
   * Five rows for the card screen, filled from parts 1 to 5 of action 0 of frame set 45.
   */
  short[][] stageRects = new short[5][4];
  /**
   * Frame set 46 for the sound settings screen.
   */
  protected Vector soundFrames = new Vector();
  public DiceBattleGame cat;
  /**
   * Ends the loop in run() once set.
   */
  private boolean finished = false;
  /**
   * Set while the canvas is hidden; the loop then only sleeps before redrawing.
   */
  private boolean hide = false;
  private final byte ST_LOGO = 0;
  private final byte ST_LOADED = 1;
  private final byte ST_INTRO = 99;
  private final byte ST_MENU = 100;
  private final byte ST_GAME = 101;
  private final byte ST_EXIT = 102;
  private final byte ST_QUICK = 103;
  private final byte ST_SUBMENU = 104;
  private final byte ST_COLOR = 105;
  private final byte ST_RESULT = 106;
  private final byte ST_RANK = 107;
  private final byte ST_CARD = 108;
  private final byte ST_TRAIN = 109;
  private final byte ST_NET = 113;
  /**
   * Frame counter. During the splash it counts down; afterwards run() adds one each frame and
   * screens use it as an animation clock.
   */
  public static int frameTick = 45;
  /**
   * Shared index whose meaning depends on the screen: intro action, help scroll row, selected stat
   * on the training screen, or the current stage.
   */
  public int ci;
  public int selectedIndex;
  /**
   * Frame set 0, loaded at the start of run() and drawn on the ST_SOUND screen.
   */
  private Vector soundPromptFrames = new Vector();
  public String[] instInfo;
  public String[] aboutLines;
  public String[] storyLines;
  /**
   * Wrapped into aboutLines at 175 pixels in run(), after which this field is set to null.
   */
  public String aboutText = "开发商信息：\n示例游戏开发\n工作室\n为网球经理-环\n球公开赛游戏的\n软件著作权人,\n示例游戏开发\n工作室\n同时负责处理本\n游戏运营的相关\n客户服务及技术\n支持。\n客服电话:\n010-00000000\nEMAIL:service@\nstudio.example";
  /**
   * Wrapped at 200 pixels into storyLines when a name is confirmed.
   */
  public String storyText = "\u8857\u5934\u7f51\u7403\u98ce\u9761\u5168\u56fd,\u4e00\u65f6\u95f4\u5438\u5f15\u4e86\u65e0\u6570\u7684\u7f51\u7403\u7231\u597d\u8005,\u4ed6\u4eec\u4ee5\u8857\u5934\u4e3a\u6218\u573a,\u5f00\u59cb\u4e86\u901f\u5ea6\u4e0e\u529b\u91cf\u7684\u5bf9\u51b3,\u4f46\u662f\u738b\u8005\u53ea\u6709\u4e00\u4e2a,\u51a0\u519b\u8fd8\u5728\u7b49\u5f85,\u5feb\u6765\u5c55\u73b0\u4f60\u7684\u5b9e\u529b,\u8ff8\u53d1\u4f60\u7684\u6fc0\u60c5\u5427\u3002";
  /**
   * Pixels the story text has moved up, raised by 2 each frame.
   */
  int storyScroll = 0;
  /**
   * Set to true in run(); it gives the main menu seven rows instead of six and changes how jumpTo
   * maps menu rows.
   */
  public boolean isLoad;
  public static boolean debugCrCount = false;
  public static boolean resumeMusic;
  public Image lastImg;
  public Image exitImg;
  public boolean closingShown;
  // 菜单滚动参数
  int menuTop = 0;
  /**
   * Number of rows in the current menu, set by loadFrm for frame sets 31 and 32.
   */
  int menuCount = 0;
  /**
   * Rows that fit on screen, recomputed in paint. With SCR_H = 320 the list height is 285 and the
   * row pitch is 38, so 7 rows fit before the value is clamped to menuCount.
   */
  int menuVisible = 0;
  int rowGap = 4;
  int rowHeight = 34;
  /**
   * Used for the cursor's horizontal offset: half of it (70) plus 20 is subtracted from the screen
   * center.
   */
  int cutcursorWidth = 141;
  int listHeight = 0;
  int topMargin = 5;
  /**
   * Set by hideNotify and cleared only by pressing '5' in run().
   */
  public boolean paused;
  private final byte ST_SOUND = 110;
  private final byte ST_ENDING = 111;
  private final byte ST_STORY = 112;
  /**
   * Set to the story state when the ending animation starts.
   */
  private byte prevSta;
  /**
   * Images shown one after another during the countdown at the start of run().
   */
  public Vector splashImages = new Vector();
  Vector endingFrames = new Vector();
  private Command cancelCmd;
  /**
   * Action drawn for the sound screen's arrow: 1 normally, 2 or 3 for one paint after a left or
   * right press.
   */
  public int arrowFrame = 1;
  /**
   * Menu ids for jumpTo. MENU_NET is 8 because it is reached only by remapping row 2 when isLoad
   * is set.
   */
  private final byte MENU_QUICK = 0;
  private final byte MENU_CAREER = 1;
  private final byte MENU_SOUND = 2;
  private final byte MENU_NET = 8;
  private final byte MENU_HELP = 3;
  private final byte MENU_ABOUT = 4;
  private final byte MENU_EXIT = 5;
  private final byte MENU_CONTINUE = 6;
  private final byte MENU_NEW = 7;
  private boolean initAch = true;
  private String[] md = null;
  boolean alw = false;
  /**
   * Palettes last chosen for image 3 and for image 2 in updImgs; -1 means no choice pending.
   */
  int lastPal = -1;
  int lastPal2 = -1;
  /**
   * When any of the low three bits of hintFlags is set, a non-null hintLines makes drawMenuPanel
   * show one row fewer.
   */
  private String[] hintLines = null;
  private String[] cmp2 = null;
  private byte hintFlags;
  private int[] selectionRow = null;
  /**
   * Last code returned by pollKey in states that store it; paint reads it to highlight the arrow
   * just pressed.
   */
  public int lastKey;
  /**
   * Two quick-match rows, each {active, value}. A first element of 0 or more marks a row active,
   * and run() checks only row 0's flag. Row 0's value runs 0 to 3, row 1's 0 to 5.
   */
  private int[][] quickRows = new int[][]{{-1, 0}, {-1, 0}};
  short[] panelRect = new short[4];
  short[] colorRect = new short[4];
  /**
   * When 0 or more, paint covers the screen with bars of width transitionSize: type 1 from the
   * top, 3 from the bottom, 0 from the left and any other from the right.
   */
  public byte transitionType = -1;
  public byte transitionSize;
  long st = System.currentTimeMillis();
  /**
   * Lookup table for crc32, built on first use and set to null after each recolorSprite call.
   */
  private int[] crcTable;
  private short tick = 0;
  /**
   * Number each state in run() sets for its screen.
   */
  public byte logo = 0;

  /**
   * Reads the resource header: bits 24-31 give the number of offset tables, bit 23 says device
   * parameters and a key map follow, and bits 0-22 give the total length including the header. A
   * header of 0x06800400 means 6 tables, parameters present and 1024 bytes. Any exception ends
   * loading without a message, and fields not yet reached keep their defaults.
   */
  public GameCanvas()
  {
    try
    {
      setFullScreenMode(true);
      random.setSeed(System.currentTimeMillis());
      InputStream is = this.getClass().getResourceAsStream(resPath);
      DataInputStream dis = new DataInputStream(is);
      int l = dis.readInt();
      boolean hm = (l >> 23 & 1) != 0; // 是否带设备参数和键值表

      offsetTables = new int[l >> 24][];
      // Masks off the count and the flag; the count was taken on the line above, before the mask.
      resbuf = new byte[l &= 0x7fffff];
      // Reads the rest of the file starting at index 4, so resbuf indexes equal file offsets.
      dis.read(resbuf, 4, l - 4);
      dis.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(resbuf);
      dis = new DataInputStream(bais);
      // Skips the four header bytes, which stay zero in resbuf.
      dis.skip(4);
      {
        // 根据文件信息分层读取资源
        for (int i = 0; i < offsetTables.length; i++)
          offsetTables[i] = (int[])readArray(dis, 0, 1);
        // Table 3 has one entry per image, so its length sizes the image, block and
        // reference-count arrays; table 4 holds frame-set offsets for loadFrm and table 1 text
        // offsets for loadTxt.
        images = new Image[offsetTables[3].length];
        colors2 = new byte[offsetTables[3].length][];
        imageRefs = new byte[images.length];
        // A string is read here and not kept.
        dis.readUTF();
        strs = (String[])readArray(dis, 0, 0);
        cid = (int[])readArray(dis, 0, 1);
        // Each tile takes two ints in tiles, so the stored tile count is doubled. Because the
        // length is passed in explicitly, readArray does not read a length prefix for this array.
        tiles = (int[])readArray(dis, dis.readShort() << 1, 1);
        // 导入图元
        l = dis.readShort();
        frms = new int[l][];
        for (int i = 0; i < l; i++)
          frms[i] = (int[])readArray(dis, 0, 1);
        // 读取动作(逻辑动作和图形帧)
        byte actLen = dis.readByte();
        ps = new int[actLen];
        acts = new int[actLen][][];
        for (int i = 0; i < actLen; i++)
        {
          ps[i] = dis.readInt();
          short frmLen = dis.readByte();
          acts[i] = new int[frmLen][];
          for (int j = 0; j < frmLen; j++)
            acts[i][j] = (int[])readArray(dis, 0, 1);
        }
        // 读取屏幕参数和键值处理表
        if (hm)
        {
          // These values override the static defaults, but SCR_W and SCR_H are set again after
          // loading.
          FLG = dis.readByte();
          SCR_W = dis.readShort();
          SCR_H = dis.readShort();
          byte cLen = dis.readByte();
          // The key map holds cLen pairs of bytes, read with an explicit length, so no length
          // prefix is read.
          if (cLen > 0) KMAP = (byte[])readArray(dis, cLen << 1, 3);
        }
      }
      dis.close();
      // The screen size is fixed at 240 by 320 whatever the header carried; this runs only if
      // loading got this far without an exception.
      SCR_W = 240;
      SCR_H = 320;
    }
    catch (Exception e)
    {}
  }

  /**
   * Handles the name form. OK with a non-empty name starts a new career: it shows the scrolling
   * story, resets the career fields on cat and seeds editedStats. An empty name returns without
   * leaving the form. Cancel goes back to the career submenu.
   */
  public void commandAction(Command cmd, Displayable disp)
  {
    if (cmd == okCmd)
    {
      name = nameField.getString();
      if (name.length() == 0) return;
      storyScroll = 0;
      sta = ST_STORY;
      storyLines = parseStr(storyText, 200);
      showDisplay(this);
      // Frame set 36 with its images is loaded now, ahead of the training screen that follows the
      // story and the ending animation.
      ci = cat.getStage();
      loadFrm(36, vec, true);
      getActRectm(SCR_W >> 1, SCR_H >> 1, vec, 0, panelRect, 0);
      cat.rallyShots = 0;
      cat.level = 0;
      cat.rewardPoints = 1000;
      cat.totalScore = 0;
      cat.statPoints = 10;
      cat.resetPlayerStats();
      // Any of three fixed names sets all five stats to 99 before the copy below.
      if (name.compareTo("CYK") == 0 || name.compareTo("ZKY") == 0 || name.compareTo("千人斩") == 0)
        cat.playerStats = new byte[]{99, 99, 99, 99, 99};
      // editedStats is the copy being edited, and cat.playerStats holds the committed values it may
      // not drop below.
      for (int i = 0; i < editedStats.length; i++) editedStats[i] = cat.playerStats[i];
    }
    else if (cmd == cancelCmd)
    {
      // Cancel returns to the submenu and puts the canvas back on the display.
      sta = ST_SUBMENU;
      showDisplay(this);
    }
  }

  /**
   * Builds a new form with a text field of at most three characters and fresh OK and Cancel
   * commands. commandAction compares commands by identity, so it answers only the commands from
   * the latest call.
   */
  void showNameInput()
  {
    nameField = new TextField("您的昵称:", "", 3, TextField.ANY);
    nameForm = new Form("输入昵称");
    nameForm.setCommandListener(this);
    okCmd = new Command("确定", Command.OK, 1);
    nameForm.addCommand(okCmd);
    cancelCmd = new Command("取消", Command.CANCEL, 1);
    nameForm.addCommand(cancelCmd);
    nameForm.append(nameField);
    showDisplay(nameForm);
  }

  /**
   * Number of actions in a frame set loaded by loadFrm, which is the length of its element 1.
   */
  static int getCount(Vector vec)
  {
    return ((int[])vec.elementAt(1)).length;
  }

  //外部数据访问接口
  protected Object readArray(DataInputStream dis, int blen, int type) throws IOException
  {
    // Reads one array of type 0 (UTF strings), 1 (ints), 2 (shorts) or 3 (bytes). A blen of 0 or
    // less means a short length prefix is read first; a length still 0 or less returns null
    // without reading more, and an unknown type returns null.
    if (blen <= 0) blen = dis.readShort();
    if (blen <= 0) return null;
    switch (type)
    {
      case 0:
      {
        String[] tmpStr = new String[blen];
        for (int i = 0; i < blen; i++) tmpStr[i] = dis.readUTF();
        return tmpStr;
      }
      case 1:
      {
        int[] tmpInt = new int[blen];
        for (int i = 0; i < blen; i++) tmpInt[i] = dis.readInt();
        return tmpInt;
      }
      case 2:
      {
        short[] tmpShort = new short[blen];
        for (int i = 0; i < blen; i++) tmpShort[i] = dis.readShort();
        return tmpShort;
      }
      case 3:
      {
        byte[] tmpByte = new byte[blen];
        // Fills the array with a single read call.
        dis.read(tmpByte);
        return tmpByte;
      }
      default:
        return null;
    }
  }

  /**
   * Writes the layout readArray reads when given blen 0: a short length, then the elements. A null
   * array becomes length 0, which readArray turns back into null; an unknown type writes nothing.
   */
  protected void writeArray(DataOutputStream dos, Object arr, int type) throws IOException
  {
    if (arr == null)
    {
      dos.writeShort(0);
      return;
    }
    switch (type)
    {
      case 0:
      {
        String[] tmpStr = (String[])arr;
        dos.writeShort(tmpStr.length);
        for (int i = 0; i < tmpStr.length; i++)
          dos.writeUTF(tmpStr[i]);
        break;
      }
      case 1:
      {
        int[] tmpInt = (int[])arr;
        dos.writeShort(tmpInt.length);
        for (int i = 0; i < tmpInt.length; i++)
          dos.writeInt(tmpInt[i]);
        break;
      }
      case 2:
      {
        short[] tmpShort = (short[])arr;
        dos.writeShort(tmpShort.length);
        for (int i = 0; i < tmpShort.length; i++)
          dos.writeShort(tmpShort[i]);
        break;
      }
      case 3:
      {
        byte[] tmpByte = (byte[])arr;
        dos.writeShort(tmpByte.length);
        dos.write(tmpByte);
        break;
      }
      default:
        break;
    }
  }

  // 按描述字(类型/下标/位移/位数)读写打包的字段
  int accessPackedSlot(Vector vec, int offset, int basIdx, int intVal, String[] strLst, boolean put)
  {
    // Reads or writes one field of a text table loaded by loadTxt, where element 1 holds field
    // descriptors and row n sits at elements 2n+2 (strings) and 2n+3 (ints). A descriptor's low
    // byte 0 means a string field; bits 8-15 give the index in the row, 16-23 the shift and 24-31
    // the width. For 0x04050301 a get returns (ints[3] >> 5) & 15. Out-of-range rows or
    // descriptors return 0.
    offset = offset * 2 + 2;
    if ((offset + 1) >= vec.size()) return 0;
    int[] basArr = (int[])vec.elementAt(1);
    if (basIdx >= basArr.length) return 0;
    int a = basArr[basIdx];
    int bidx = a >> 8 & 0xff;
    int b = a >> 16 & 0xff;
    int bits = a >> 24 & 0xff;
    // String fields go through strLst[0]: a put copies it into the row and a get copies the row's
    // value into it; the method returns 0 either way.
    if ((a & 0xff) == 0)
    {
      if (strLst != null)
      {
        if (put) ((String[])vec.elementAt(offset))[bidx] = strLst[0];
        else strLst[0] = ((String[])vec.elementAt(offset))[bidx];
      }
    }
    else
    {
      int[] aiv = (int[])vec.elementAt(offset + 1);
      if (!put)
      {
        int v = aiv[bidx] >> b;
        // A width of 32 or more returns the shifted word unmasked.
        if (bits < 32) v &= (1 << bits) - 1;
        return v;
      }
      if (bits >= 32) aiv[bidx] = intVal;
      else
      {
        int mask = (1 << bits) - 1;
        int val = intVal & mask;
        // Clears only the field's bits before OR-ing in the masked value, so other fields in the
        // same int stay as they were. Putting 20 into a 4-bit field stores 20 & 15 = 4.
        aiv[bidx] &= ~(mask << b);
        aiv[bidx] |= (val << b);
      }
    }
    return 0;
  }

  /**
   * Returns a value from 0 to max - 1 when max is positive; for max of 0 or less the absolute
   * value is returned unreduced.
   */
  protected int rand(int max)
  {
    int v = Math.abs(random.nextInt());
    if (max > 0) v %= max;
    return v;
  }

  // 图片引用计数，fl&1 增加/减少，fl&2 加载缺失的图片
  void updImgs(short[] arr, int fl)
  {
    // Each in-range index in arr has its count raised when fl & 1 is set, or lowered otherwise.
    // When fl & 2 is set, images with a count of 0 or less are dropped and each referenced image
    // not yet in memory is created, images 2 and 3 after recoloring.
    if (arr != null) for (int i = 0; i < arr.length; i++)
    {
      short idx = arr[i];
      if (idx >= 0 && idx < images.length)
        if ((fl & 1) != 0) imageRefs[idx]++;
        else imageRefs[idx]--;
    }
    if ((fl & 2) != 0)
    {
      // need counts the images to create, so the progress bar can be scaled.
      int need = 0;
      for (int i = 0; i < imageRefs.length; i++)
        if (imageRefs[i] <= 0) images[i] = null;
        else if (images[i] == null) need++;
      if (need > 0)
      {
        // The overlay is updated only after the splash, once sta is ST_LOADED or later.
        if (sta >= ST_LOADED)
        {
          // Progress runs from 10 to 100 as images load. With need = 4 and 2 done, loadProgress =
          // 10 + 90*2/4 = 55.
          loadProgress = 10;
          redraw();
        }
        int done = 0;
        try
        {
          for (int i = 0; i < imageRefs.length; i++)
            if ((imageRefs[i] > 0) && (images[i] == null))
            {
              // Image 2 uses this value only as the palette to avoid.
              if (paletteIndex < 0) lastPal = rand(palettes.length);
              else lastPal = paletteIndex;
              // Images 2 and 3 are recolored. The loop visits 2 before 3, so image 2 first picks a
              // palette different from lastPal. Then image 3, unless a palette was chosen with
              // paletteIndex, picks one different from image 2's.
              if (i == 3)
              {
                if (paletteIndex >= 0) lastPal = paletteIndex;
                else while (lastPal2 >= 0)
                {
                  lastPal = rand(palettes.length);
                  if (lastPal != lastPal2) lastPal2 = -1;
                }
                byte[] bt = new byte[6483];
                // The PNG bytes are read raw so that recolorSprite can rewrite the palette before
                // decoding.
                InputStream is = CatMID.instance.getClass().getResourceAsStream("/" + i + ".png");
                is.read(bt);
                is.close();
                bt = recolorSprite(bt, palettes[lastPal], sourcePalette3);
                images[i] = Image.createImage(bt, 0, bt.length);
              }
              else if (i == 2)
              {
                // Draws lastPal2 until it differs from lastPal, then sets lastPal to -1 to leave
                // the loop; image 3 later treats a lastPal2 of 0 or more as the palette to avoid.
                while (lastPal >= 0)
                {
                  lastPal2 = rand(palettes.length);
                  if (lastPal != lastPal2) lastPal = -1;
                }
                byte[] bt = new byte[4834];
                InputStream is = CatMID.instance.getClass().getResourceAsStream("/" + i + ".png");
                is.read(bt);
                is.close();
                bt = recolorSprite(bt, palettes[lastPal2], sourcePalette2);
                images[i] = Image.createImage(bt, 0, bt.length);
              }
              else images[i] = Image.createImage("/" + i + ".png");
              // done counts only created images, so with need = 3 the bar steps through 40, 70 and
              // 100.
              done++;
              if (sta >= ST_LOADED)
              {
                loadProgress = (byte)(10 + 90 * done / need);
                redraw();
              }
            }
          // Clears the overlay at the end of the pass, also when only loadFrm's increments had
          // raised it.
          if (loadProgress >= 0)
          {
            loadProgress = -1;
            redraw();
          }
        }
        catch (Exception e)
        {
          // On failure the overlay is cleared and the remaining images stay null; paintTile skips
          // tiles whose image is null.
          e.printStackTrace();
          loadProgress = -1;
        }
      }
    }
  }

  /**
   * Lowers the counts for the Vector's image list and empties it. Images are not dropped here;
   * that waits for the next updImgs call with fl & 2.
   */
  void relImg(Vector vec)
  {
    if (vec != null)
    {
      if (vec.size() > 0) updImgs((short[])vec.elementAt(0), 0);
      vec.removeAllElements();
    }
  }

  /**
   * Same, but passes fl to updImgs; with fl = 2 the counts are lowered and unreferenced images are
   * dropped at once.
   */
  void relImg(Vector vec, int fl)
  {
    if (vec != null)
    {
      if (vec.size() > 0) updImgs((short[])vec.elementAt(0), fl);
      vec.removeAllElements();
    }
  }

  /**
   * Replaces vec's contents with frame set id: a short array of image indexes (element 0) and an
   * int action table (element 1), read at offsetTables[4][id]. With clr true the images load now;
   * with clr false only the counts rise and loadProgress grows. Callers load several sets in a row
   * and pass true only on the last, so one load pass creates the images for all of them.
   */
  boolean loadFrm(int id, Vector vec, boolean clr)
  {
    // Releasing first keeps counts balanced; an image shared by the old and new set keeps a count
    // above zero and is not reloaded.
    relImg(vec);
    ByteArrayInputStream is = new ByteArrayInputStream(resbuf);
    DataInputStream dis = new DataInputStream(is);
    short[] head = null;
    try
    {
      try
      {
        // Both arrays are added only after both reads succeed, so a read failure leaves vec empty.
        dis.skip(offsetTables[4][id]);
        head = (short[])readArray(dis, 0, 2);
        int[] body = (int[])readArray(dis, 0, 1);
        vec.addElement(head);
        vec.addElement(body);
      }
      catch (Exception e)
      {}
      dis.close();
      updImgs(head, clr ? 3 : 1);
      // Deferred loads raise the progress value so the overlay shows while a group of sets is
      // prepared.
      if (!clr) loadProgress++;
    }
    catch (Exception e)
    {}
    // menuCount is the number of menu rows: 6 or 7 for the main menu depending on isLoad, and 3 for
    // the submenu.
    if (id == 31) menuCount = isLoad ? 7 : 6;
    if (id == 32) menuCount = 3;
    return true;
  }

  /**
   * Loads text table id from offsetTables[1][id] into vec in the layout accessPackedSlot reads:
   * element 0 the field names, element 1 the field descriptors, then a String[] and an int[] for
   * each row. Names and descriptors are read with the explicit count, without a prefix, and two
   * shorts then give the string and int counts per row. A read failure leaves the rows read so far
   * in vec.
   */
  boolean loadTxt(int id, Vector vec)
  {
    vec.removeAllElements();
    ByteArrayInputStream is = new ByteArrayInputStream(resbuf);
    DataInputStream dis = new DataInputStream(is);
    try
    {
      try
      {
        dis.skip(offsetTables[1][id]);
        short length = dis.readShort(), ln = dis.readShort();
        String[] str = (String[])readArray(dis, length, 0);
        int[] pi = (int[])readArray(dis, length, 1);
        vec.addElement(str);
        vec.addElement(pi);
        short strCount = dis.readShort();
        short intCount = dis.readShort();
        for (int i = 0; i < ln; i++)
        {
          String[] row = new String[strCount];
          for (int j = 0; j < strCount; j++)
            row[j] = dis.readUTF();
          vec.addElement(row);
          int[] vals = new int[intCount];
          for (int j = 0; j < intCount; j++)
            vals[j] = dis.readInt();
          vec.addElement(vals);
        }
      }
      catch (Exception e)
      {}
      dis.close();
    }
    catch (Exception e)
    {}
    return true;
  }

  /**
   * Draws action actid of table p at (x, y); actid wraps modulo p.length, so a running counter
   * loops an animation. An entry with bit 31 clear is a single part; with it set, its low bits
   * index frms and each int there is a part. A part packs the tile in bits 20-30 and the x and y
   * offsets in bits 10-19 and 0-9, each stored plus 512, so tile 5 at (-3, 10) is (5 << 20) | (509
   * << 10) | 522. With inx of 0 or more only that part is drawn.
   */
  void paintAct(Graphics g, int[] p, int x, int y, int actid, int inx, short[] clip)
  {
    actid %= p.length;
    int[] actid2 = new int[]{p[actid]};
    if (actid2[0] >> 31 != 0) actid2 = frms[actid2[0] & 0x7fffffff];
    for (int i = 0; i < actid2.length; i++)
      if (inx < 0 || i == inx)
        paintTile(g, actid2[i] >> 20 & 0x7ff, x + ((actid2[i] >> 10 & 0x3ff) - 512), y + ((actid2[i] & 0x3ff) - 512), clip, 0);
  }

  /**
   * A Vector with fewer than two elements, not loaded or already released, draws nothing.
   */
  void paintAct(Graphics g, Vector p, int x, int y, int actid, int inx)
  {
    if (p.size() < 2) return;
    int[] actid2 = (int[])p.elementAt(1);
    paintAct(g, actid2, x, y, actid, inx, null);
  }

  /**
   * Same, passing a clip rectangle through to paintTile.
   */
  void paintAct(Graphics g,Vector p,int x,int y,int actid,int inx,short[]clip)
  {
    if(p.size()<2)return;
    int[]actid2=(int[])p.elementAt(1);
    paintAct(g,actid2,x,y,actid,inx,clip);
  }

  /**
   * Each tile uses two ints in tiles. Word 0 holds the image index in bits 24-31 and the source x
   * and y, each stored +2048, in 12 bits apiece. Word 1 holds s in bits 24-31, the width in bits
   * 12-23 and the height in bits 0-11.
   */
  void paintTile(Graphics g,int tid,int x,int y,short []c,int inx)
  {
    int i=tid<<1;
    Image img=images[tiles[i]>>24&0xff];
    // inx is added to the source x; paintAct always passes 0.
    int ax=(tiles[i]>>12&0xfff)-2048+inx;
    int ay=(tiles[i]&0xfff)-2048;
    int s=tiles[i+1]>>24&0xff;
    int w=tiles[i+1]>>12&0xfff;
    int h=tiles[i+1]&0xfff;
    // A tile whose image is not loaded is skipped.
    if(img==null)return;
    // For s of 1 or 3 only width and height are swapped; no transform is passed to drawImage.
    if(s==1||s==3){w^=h;h^=w;w^=h;}
    // (x, y) is the tile's center.
    int x2=x-(w>>1);
    int y2=y-(h>>1);
    int x1=x2;
    int y1=y2;
    // dx and dy place the whole image so that the tile's source rectangle lands on the target, and
    // the clip shows only the tile. A 16x16 tile at source (64, 32) centered at (100, 100) gives a
    // target of (92, 92), the image drawn at (28, 60) and a 16x16 clip at (92, 92).
    int dx=x2-ax;
    int dy=y2-ay;
    x2+=w;
    y2+=h;
    // c is left, top, right, bottom, and the tile is intersected with it.
    if(c!=null){if(x1<c[0])x1=c[0];if(y1<c[1])y1=c[1];if(x2>c[2])x2=c[2];if(y2>c[3])y2=c[3];}
    // Nothing is drawn when the clipped area is empty or off screen.
    if(x2<=x1||y2<=y1||x1>=SCR_W||y1>=SCR_H||x2<=0||y2<=0)return;
    g.setClip(x1,y1,x2-x1,y2-y1);
    g.drawImage(img,dx,dy,20);
    // The clip is reset to the full screen, not to the caller's clip.
    g.setClip(0,0,SCR_W,SCR_H);
  }

  /**
   * Bounds of all parts of action actid, as left, top, right, bottom around (x, y).
   */
  void getActRect(int x,int y,Vector p,int actid,short[]rect){if(p.size()<2)return;int[]actid2=(int[])p.elementAt(1);getActRectm(x,y,actid2[actid%actid2.length],rect,-1);}
  /**
   * Bounds of part inx of action aid, or of all its parts when inx is negative.
   */
  void getActRectm(int x,int y,Vector p,int aid,short[]rect,int inx){if(p.size()<2)return;int[]actid2=(int[])p.elementAt(1);getActRectm(x,y,actid2[aid%actid2.length],rect,inx);}
  /**
   * Bounds of a tile centered at (x, y), with width and height swapped as in paintTile.
   */
  void getTileRect(int x,int y,int tid,short[]c){int i=tid<<1;int w=tiles[i+1]>>12&0xfff;int h=tiles[i+1]&0xfff;int s=tiles[i+1]>>24&0xff;if(s==1||s==3){w^=h;h^=w;w^=h;}c[0]=(short)(x-(w>>1));c[1]=(short)(y-(h>>1));c[2]=(short)(c[0]+w);c[3]=(short)(c[1]+h);}
  /**
   * The first matching part sets r and later ones widen it to their union; if no part matches, r
   * is left as it was.
   */
  void getActRectm(int x,int y,int actid,short[]r,int inx){short[]buf={0,0,0,0};int[]frmid={actid};int k=0;if(actid>>31!=0)frmid=frms[actid&0x7fffffff];if(frmid.length<=0)return;for(int i=0;i<frmid.length;i++) if(inx<0||i==inx){int tid=frmid[i]>>20&0x7ff;int x2=(frmid[i]>>10&0x3ff)-512;int y2=(frmid[i]&0x3ff)-512;if(k==0){getTileRect(x+x2,y+y2,tid,r);k=1;}else{getTileRect(x+x2,y+y2,tid,buf);if(r[0]>buf[0])r[0]=buf[0];if(r[1]>buf[1])r[1]=buf[1];if(r[2]<buf[2])r[2]=buf[2];if(r[3]<buf[3])r[3]=buf[3];}}}
  // 全局接口（逻辑导出)

  void redraw(){repaint();}
  void wait(int t){try{Thread.sleep(t);}catch(Exception e){}}
  /**
   * A sid outside strs gives null; a negative idx gives the whole string, otherwise one of its
   * '\n'-separated lines.
   */
  String getStr(int sid,int idx){if(sid<0||sid>=strs.length)return null;return idx<0?strs[sid]:getStr(strs[sid],idx);}
  /**
   * Returns line idx of s counting from 0, or an empty string when s has fewer lines. For
   * "A\nB\nC", idx 1 returns "B".
   */
  String getStr(String s,int idx)
  {
    while(s.length()>0)
    {
      int x=s.indexOf('\n');
      String a;
      if(x<0){a=s;s="";}else{a=s.substring(0,x);s=s.substring(x+1);}
      if(idx--<=0)return a;
    }
    return "";
  }
  /**
   * Lines are wrapped by pixel width in font, and '\n' forces a break. A character wider than w
   * still gets its own line.
   */
  String[]parseStr(String s,int w)
  {
    // Consecutive '\n' characters produce empty lines, but a trailing partial line is kept only if
    // it is non-empty.
    Vector v=new Vector();int len=s.length();String t="";char c;int i;
    for(i=0;i<len;i++)
    {
      c=s.charAt(i);
      if(c=='\n'){v.addElement(t);t="";continue;}
      String t2=t+c;
      // When adding c would pass w, the line so far is closed and c starts the next one.
      if(font.stringWidth(t2)>w){v.addElement(t);t=""+c;}
      else t=t2;
    }
    if(t.length()>0)v.addElement(t);
    String[]ss=new String[v.size()];
    for(i=0;i<v.size();i++)ss[i]=(String)v.elementAt(i);
    v.removeAllElements();
    return ss;
  }

  /**
   * Draws a text page: white fill, backdrop and panel actions, then up to h / lineHeight entries
   * of lines starting at index top, inside a clip of (x, y, w, h + 5). With h = 175 and a font
   * height of 16, lineHeight is 18 and 9 rows show. On the help and about screens it adds up and
   * down arrows.
   */
  void drawMenuPanel(Graphics g, int x, int y, int w, int h, String[] lines, int top, int[] icon)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, SCR_W, SCR_H);
    paintAct(g, backdropFrames, SCR_W / 2, SCR_H / 2, 0, -1);
    paintAct(g, vec, SCR_W / 2, SCR_H / 2, 0, -1);
    // Part 1 of action 5 is drawn on the about screen (sta 4), part 0 elsewhere.
    paintAct(g, vec, SCR_W / 2, SCR_H / 2, 5, sta == 4 ? 1 : 0);
    int indent = 0;
    if (icon != null)
    {
      short[] r = {0, 0, 0, 0};
      getActRectm(0, 0, icon[0], r, -1);
      // An icon shifts the text right by the width of its action's bounds.
      indent += r[2] - r[0];
    }
    g.setClip(x, y, w, h + 5);
    int ly = y + 1;
    int rows = h / lineHeight;
    if (hintLines != null && (hintFlags & 7) != 0) rows--;
    for (int i = 0; i < rows; i++)
    {
      int n = i + top;
      if (n >= lines.length) break;
      if (i > 0) g.setColor(13755801);
      if (n < 0) n = 0;
      // '#' 开头的行画成加粗
      if (lines[n].length() > 0 && lines[n].charAt(0) == '#')
      {
        // A '#' line gets one extra pixel above and one below.
        ly++;
        g.setColor(13948116);
        g.drawString(lines[n].substring(1), x + indent, ly, 20);
        g.setColor(0);
        g.drawString(lines[n].substring(1), x + indent + 1, ly, 20);
        ly++;
      }
      else
      {
        // Each line is drawn twice, light and then black one pixel to the right, which thickens
        // the text.
        g.setColor(13948116);
        g.drawString(lines[n], x + indent, ly, 20);
        g.setColor(0);
        g.drawString(lines[n], x + indent + 1, ly, 20);
      }
      ly += lineHeight;
    }
    if (sta == 3 || sta == 4)
    {
      // The down arrow shows while more lines remain past ci than fit in the rows; the up arrow
      // shows whenever ci is above 0.
      if (ci >= 0 && lines.length - ci > rows) paintAct(g, vec, SCR_W / 2 + 14 + 3, ly + 10, 4, 1);
      if (ci > 0) paintAct(g, vec, SCR_W / 2 - 14 - 3, ly + 10, 4, 0);
    }
    // The full-screen clip is restored for later drawing.
    g.setClip(0, 0, SCR_W, SCR_H);
  }

  /**
   * Draws each digit of s as part d of action 5 in v, spaced by w + gap. align 0 starts at x, 2
   * centers on x, and any other value right-aligns the last digit at x - 7. s must hold only
   * digits, since each character goes through Integer.parseInt.
   */
  void drawDigits(Graphics g, Vector v, String s, int x, int y, int gap, int w, int align)
  {
    char[] cs = s.toCharArray();
    if (align == 0)
    {
      for (int i = 0; i < cs.length; i++)
        paintAct(g, v, x + i * (gap + w), y, 5, Integer.parseInt(cs[i] + ""));
    }
    else if (align == 2)
    {
      // Subtraction binds before the shift. For "12" with w = 13 and gap 0: (26 - 0 - 13) >> 1 =
      // 6, so the digits go at x - 6 and x + 7.
      int sx = x - (s.length() * (w + gap) - gap - w >> 1);
      for (int i = 0; i < cs.length; i++)
        paintAct(g, v, sx + i * (gap + w), y, 5, Integer.parseInt(cs[i] + ""));
    }
    else
    {
      for (int i = cs.length - 1; i >= 0; i--)
        paintAct(g, v, x - 7 - (cs.length - 1 - i) * (gap + w), y, 5, Integer.parseInt(cs[i] + ""));
    }
  }

  /**
   * Draws s with one action per character: '0' to '9' are actions 0 to 9, '-' is 10, '/' is 11 and
   * '+' is 12; characters that map outside 0 to 12 are skipped. step is the advance per character.
   */
  protected void drawNumber(Graphics g, int x, int y, String s, boolean right, Vector v, int step)
  {
    // Right alignment puts the last character at x: for "12/5" with step 8 and x = 100 the first
    // one goes at 76.
    if (right) x -= (s.length() - 1) * step;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      int d = c - 48;
      switch (c)
      {
        case '+':
          d = 12;
          break;
        case '-':
          d = 10;
          break;
        case '/':
          d = 11;
          break;
        default:
          break;
      }
      if (d >= 0 && d <= 12) paintAct(g, v, x + i * step, y, d, -1);
    }
  }

  /**
   * Platform repeat events are ignored; pollKey produces repeats from the held key.
   */
  protected void keyRepeated(int a){}

  // mode&1 左右键，mode&2 上下键，mode&4 循环
  static int navigateIndex(int idx, int count, int key, int mode)
  {
    // Moves idx one step: -2 or -4 forward, -1 or -3 back. Mode 2 enables up/down (-1, -2), 1
    // enables left/right (-3, -4) and 4 wraps at the ends. With count 5, idx 4 and key -2, mode 6
    // gives 0 while mode 2 keeps 4.
    if (key == -2 && (mode & 2) != 0 || key == -4 && (mode & 1) != 0)
    {
      if (idx + 1 < count) idx++;
      else if ((mode & 4) != 0) idx = 0;
    }
    if (key == -1 && (mode & 2) != 0 || key == -3 && (mode & 1) != 0)
    {
      if (idx > 0) idx--;
      else if ((mode & 4) != 0) idx = count - 1;
    }
    return idx;
  }

  /**
   * Lets cat release its player, if the game was created.
   */
  void releaseGame()
  {
    if (cat != null) cat.releasePlayer();
  }

  /**
   * Loop thread: shows the splash countdown, prepares text, the game and the menu assets, then
   * runs one state step, a redraw and a wait per frame until finished is set. Each state reads one
   * key with pollKey, and most call resetKeyState afterwards, so a held key acts once per press.
   */
  public void run()
  {
    // Each splash image gets 5 ticks of 500 ms. With 2 images, frameTick runs from 11 down to 1:
    // image 0 shows for 6..10 and image 1 for 1..5.
    frameTick=splashImages.size()*5+1;
    // Loaded with its images before the countdown, for the ST_SOUND screen.
    loadFrm(0, soundPromptFrames, true);
    while(frameTick>0)
    {
      frameTick--;
      wait(500);
      redraw();
    }
    // From here on updImgs shows the loading overlay while images load.
    sta=ST_LOADED;
    frameTick=0;
    // Each setup step raises loadProgress so the overlay bar grows; the next image load pass sets
    // it back to -1.
    loadProgress++;
    // Help text is wrapped to two thirds of the screen width less 10 pixels, 150 at 240 wide, and
    // the source string is released.
    instInfo=parseStr(strs[3],2*SCR_W/3-10);
    strs[3]=null;
    aboutLines=parseStr(aboutText,175);
    aboutText=null;
    loadProgress++;
    // The game gets the length of offset table 5, or 0 when that table is absent.
    cat=new DiceBattleGame(this, offsetTables[5] == null ? 0 : offsetTables[5].length);
    loadProgress++;
    isLoad=true;
    if(Config.soundEnabled)
    {
      cat.toggles[2]=1;
      cat.playBackground();
    }else cat.toggles[2]=0;
    sta=ST_INTRO;
    // Reads the per-image blocks before the intro's frame sets load; the overlay advances per
    // image.
    cacheImages();
    // Sets 2 and 1 only take counts here; the load of set 42 with clr true creates the images for
    // all three.
    loadFrm(2,menuItems,false);
    loadFrm(1,vec,false);
    loadFrm(42,sharedFrames,true);
    int x=0;
    try
    {
    long t1=System.currentTimeMillis();
    // Hidden or paused frames skip the state logic but still reach the redraw and timing below.
    while(!finished)
    {
      if(hide)wait(50);
      else if(paused)
      {
        // While paused, only '5' resumes. An in-match menu left open by the pause is reopened by
        // feeding in the left soft key.
        if(pollKey()==53){paused=false;if(sta!=ST_GAME&&sta!=ST_SOUND)cat.playBackground();if(DiceBattleGame.inSubmenu)keyPressed(-6);}
        // Key state is cleared on every paused frame unless an in-match menu is open.
        if(!DiceBattleGame.inSubmenu)resetKeyState();
      }
      else
      {
        switch(sta)
        {
          // Sound settings. -6 returns to the menu and drops this screen's images at once; -4 and
          // -3 both toggle music and pick the arrow action that paint shows for one frame.
          case 2:
            logo=5;
            lastKey=pollKey();
            switch(lastKey)
            {
              case -6:sta=ST_MENU;relImg(soundFrames,2);break;
              case -4:case 54:if(cat.toggles[2]==0){cat.toggles[2]=1;cat.playBackground();}else{cat.toggles[2]=0;cat.stopMusic();} arrowFrame=3;break;
              case -3:case 52:if(cat.toggles[2]==0){cat.toggles[2]=1;cat.playBackground();}else{cat.toggles[2]=0;cat.stopMusic();} arrowFrame=2;break;
            }
            resetKeyState();
            break;
          // Help (3) and about (4) pages.
          case 3:
          case 4:  //操作说明
          {
            logo=3;
            // ni bounds the scroll row: lines minus the rows of a 175-pixel panel, plus 5. With 20
            // lines and lineHeight 18 that is 20 - 9 + 5 = 16, so ci runs 0 to 15; the about page
            // uses a fixed 10.
            int ni=(sta==3?instInfo.length:aboutLines.length)-175/lineHeight+5;
            if(ni<0)ni=0;
            if(sta==4)ni=10;
            int key=pollKey();
            ci=navigateIndex(ci,ni,key,2);
            // -6 returns to the menu and reloads its frame set with images.
            if(key==-6){sta=ST_MENU;loadFrm(31,vec,true);}
            resetKeyState();
            break;
          }
          case ST_INTRO:  //开场动画.
            logo=2;
            // x counts frames from 0 to 100 and back to 0, so ci advances every second frame.
            if(++x>100)x=0;
            // Past the last action ci jumps back to count - 6, so the last six actions loop: with
            // 40 actions it cycles through 34 to 39.
            if(x%2==0&&++ci>getCount(vec)-1)ci=getCount(vec)-6;
            lastKey=pollKey();
            if(lastKey!=0)           //直接进入游戏.
            {
              selectedIndex=0;
              sta=ST_MENU;
              // Menu sets 30, 31 and 33 take counts only; loading set 29 with images creates all
              // four together.
              loadFrm(30,backdropFrames,false);
              loadFrm(31,vec,false);
              getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);
              loadFrm(33,fallingFrames,false);
              getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
              loadFrm(29,bv,true);
            }
            resetKeyState();
            break;
          case ST_MENU:case ST_SUBMENU:  //功能菜单界面.
            logo=4;
            lastKey=pollKey();
            // The falling sprite moves down one pixel per frame and gets a new random action once
            // its top reaches the bottom.
            fallingRect[1]++;fallingRect[3]++;
            if(fallingRect[1]>=SCR_H)getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
            switch(lastKey)
            {
              case-6: case-5:
                  // In the submenu, row 1 starts a new career, row 0 continues, and row 2 goes
                  // back to the main menu with its frame set reloaded.
                  if(sta==ST_SUBMENU){if(selectedIndex==1){jumpTo(MENU_NEW);}else if(selectedIndex==0){jumpTo(MENU_CONTINUE);}else{selectedIndex=0;sta=ST_MENU;loadFrm(31,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);}}
                  else
                  {
                      // Main-menu rows go to jumpTo, which maps them to menu ids.
                      if(sta!=4)menuTop=0;jumpTo(selectedIndex);
                  }
                  break;
              case-4:
              // Moving past the last visible row scrolls by one: with menuVisible 6, menuTop 0 and
              // selectedIndex 5, a press gives menuTop 1 and selectedIndex 6.
              case-2: if((selectedIndex<menuCount-1)){if(selectedIndex-menuTop==menuVisible-1)menuTop++;selectedIndex++;}break;
              case -3:
              // Moving up from the top visible row scrolls back by one.
              case -1: if(selectedIndex>0){if(selectedIndex==menuTop)menuTop--;selectedIndex--;}break;
            }
            resetKeyState();
            break;
          // cat.update returns true when the match screen is over; the result code then picks the
          // next screen.
          case ST_GAME:
            lastKey=pollKey();
            if(cat.update(lastKey))
            {
              loadProgress++;
              selectedIndex=0;
              cat.playBackground();
              // A career result of 0 or more goes to the result screen, with code 3 releasing the
              // player first. Code -1 returns to the menu, with the career row selected in career
              // mode. Any other code also shows the result screen.
              if(cat.careerMode&&cat.getResultCode()>=0){if(cat.getResultCode()==3){cat.releasePlayer();}sta=ST_RESULT;loadFrm(46,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);}
              else if(cat.getResultCode()==-1){sta=ST_MENU;if(cat.careerMode)selectedIndex=1;loadFrm(30,backdropFrames,false);loadFrm(31,vec,false);getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);loadFrm(33,fallingFrames,false);loadFrm(29,bv,true);}
              else {sta=ST_RESULT;loadFrm(46,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);}
            }
            break;
          // The exit screen has two steps: exitImg first, then the closing image once -6 sets
          // closingShown.
          case ST_EXIT:
            lastKey=pollKey();
            switch(lastKey)
            {
              case -7:
                  // The first confirm shows the closing image and sets closingShown. Any key
                  // handled after that quits the application.
                  if(closingShown)
                  {
                    System.out.println("222222");
                    finished=true;
                    cat.releasePlayer();
                    CatMID.quitApp();
                    break;
                  }
                  if(resumeMusic)
                  {
                    cat.toggles[2]=1;
                    cat.playBackground();
                    resumeMusic=false;
                  }
                  menuTop=0;
                  selectedIndex=0;
                  exitImg=null;
                  sta=ST_MENU;
                  break;
              case -6:
                  // With the closing image shown, -6 passes a web address to platformRequest,
                  // ignores any failure and quits.
                  if(closingShown)
                  {
                    try
                    {
                      CatMID.instance.platformRequest("http://games.example");
                    }
                    catch(Exception e){}
                    finished=true;
                    cat.releasePlayer();
                    CatMID.quitApp();
                    break;
                  }
                  exitImg=null;
                  // Drops the first image and loads the closing one.
                  lastImg=Image.createImage("/last.png");
                  closingShown=true;
                  break;
            }
            resetKeyState();
            break;
          // Quick-match setup. -7 goes back to the menu; -6 or -5 releases the menu's frame sets
          // and starts a match with row 0's value (0 to 3) and row 1's value plus 1 (1 to 6),
          // using a random palette.
          case ST_QUICK:
            logo=6;
            lastKey=pollKey();
            fallingRect[1]++;fallingRect[3]++;
            if(fallingRect[1]>=SCR_H)getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
            switch(lastKey)
            {
              case -7:loadFrm(30,backdropFrames,false);loadFrm(31,vec,false);loadFrm(33,fallingFrames,false);loadFrm(29,bv,true);sta=ST_MENU;break;
              case -6:case -5:relImg(backdropFrames);relImg(vec);relImg(fallingFrames);relImg(bv);relImg(soundFrames);paletteIndex=-1;sta=ST_GAME;cat.startMatch(quickRows[0][1],quickRows[1][1]+1,false,name);break;
              case -4:
                  // Left and right change the active row's value with wrap-around: row 0 over 0 to
                  // 3, row 1 over 0 to 5.
                  if(quickRows[0][0]>=0){if(++quickRows[0][1]>3)quickRows[0][1]=0;break;}
                  if(++quickRows[1][1]>5)quickRows[1][1]=0;
                  break;
              case -3:
                  if(quickRows[0][0]>=0){if(--quickRows[0][1]<0)quickRows[0][1]=3;break;}
                  if(--quickRows[1][1]<0)quickRows[1][1]=5;
                  break;
              // Down makes row 1 active and up makes row 0 active.
              case -2:quickRows[0][0]=-1;quickRows[1][0]=0;break;
              case -1:quickRows[0][0]=0;quickRows[1][0]=-1;break;
            }
            resetKeyState();
            break;
          // Color choice and match result share key handling: -7 only leaves the color screen, and
          // left and right cycle paletteIndex on both screens.
          case ST_COLOR: //选择颜色.
          case ST_RESULT: //比赛结束.
            logo=9;
            lastKey=pollKey();
            fallingRect[1]++;fallingRect[3]++;
            if(fallingRect[1]>=SCR_H)getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
            switch(lastKey)
            {
              case-7:
                  if(sta==ST_COLOR){sta=ST_SUBMENU;loadFrm(32,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);}
                  break;
              case-6:
              case-5:
                  resetKeyState();
                  // All frame sets of the menu family are released before the next screen loads
                  // its own.
                  relImg(backdropFrames);
                  relImg(vec);
                  relImg(fallingFrames);
                  relImg(bv);
                  relImg(soundFrames);
                  if(sta==ST_RESULT)
                  {
                    if(cat.careerMode)
                    {
                      // Career result code 2 opens the color screen and code 3 the card screen;
                      // any other code starts the next career match directly.
                      if(cat.getResultCode()==2){sta=ST_COLOR;ci=cat.getStage();loadFrm(30,backdropFrames,false);loadFrm(33,fallingFrames,false);loadFrm(44,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);getActRectm(SCR_W>>1,SCR_H>>1,vec,0,colorRect,1);paletteIndex=0;break;}
                      // stageRects get parts 1 to 5 of action 0 of set 45, one per stage row.
                      if(cat.getResultCode()==3){sta=ST_CARD;ci=cat.getStage();loadFrm(30,backdropFrames,false);loadFrm(33,fallingFrames,false);loadFrm(45,vec,true);getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);for(int i=0;i<stageRects.length;i++)getActRectm(SCR_W>>1,SCR_H>>1,vec,0,stageRects[i],i+1);break;}
                      sta=ST_GAME;cat.startMatch(cat.getStage(),3,true,name);
                      break;
                    }
                    sta=ST_MENU;loadFrm(30,backdropFrames,false);loadFrm(31,vec,false);loadFrm(33,fallingFrames,false);loadFrm(29,bv,true);
                    if(cat.careerMode){selectedIndex=1;getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);}
                    break;
                  }
                  // Confirming on the color screen starts the career match. paletteIndex keeps the
                  // chosen value, so updImgs recolors image 3 with it and picks a different
                  // palette for image 2.
                  sta=ST_GAME;cat.startMatch(cat.getStage(),3,true,name);
                  break;
              case-4:
                  // paletteIndex cycles through all eight palettes with wrap-around.
                  if(++paletteIndex>palettes.length-1)paletteIndex=0;
                break;
              case-3:
                  if(--paletteIndex<0)paletteIndex=(byte)(palettes.length-1);
                break;
            }
            resetKeyState();
            break;
          case ST_RANK: //结算界面.
            lastKey=pollKey();
            // Other keys leave this frame early, before resetKeyState.
            if(lastKey!=-6&&lastKey!=-5)break;
            // At level 12 or above the level is lowered by one and the menu returns; below that
            // the training screen opens with stageWins cleared.
            if(cat.level>=12)
            {
                cat.level--;
                selectedIndex=0;sta=ST_MENU;
                loadFrm(31,vec,false);
                getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);
                loadFrm(33,fallingFrames,false);
                getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
                loadFrm(29,bv,true);
            }
            else
            {
                sta=ST_TRAIN;
                for(int i=0;i<cat.playerStats.length;i++)editedStats[i]=cat.playerStats[i];
                ci=cat.getStage();
                loadFrm(36,vec,true);
                getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);
                cat.stageWins=new byte[5];
            }
            resetKeyState();
            break;
          case ST_CARD:  //卡牌.
            lastKey=pollKey();
            fallingRect[1]++;fallingRect[3]++;
            if(fallingRect[1]>=SCR_H)getActRect(SCR_W>>1,SCR_H>>1,fallingFrames,rand(3),fallingRect);
            if(lastKey!=-6&&lastKey!=-5)break;
            sta=ST_RANK;
            loadFrm(46,vec,true);
            getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);
            // The panel is shifted left by one font height for the rank list.
            panelRect[0]-=font.getHeight();
            if(cat.level>=12)
            {
              String s;
              if(cat.finished)s=getStr(15,1);
              else s=getStr(15,0);
              endingLines=parseStr(s,170);
            }
            resetKeyState();
            break;
          // Music prompt: -7 leaves music off, -6 turns it on, and both continue to the intro.
          case ST_SOUND:
            lastKey=pollKey();
            switch(lastKey)
            {
              case -7:
                  cat.toggles[2]=0;
                  sta=ST_INTRO;
                  break;
              case -6:
                  cat.toggles[2]=1;
                  cat.playBackground();
                  sta=ST_INTRO;
                  break;
            }
            resetKeyState();
            break;
          case ST_ENDING:  //结束动画.
            // The animation ends by itself when frameTick / 3 reaches the last action, so each
            // action shows for three frames: with 10 actions it ends at frameTick 27. Leaving
            // drops its images at once.
            if(frameTick/3==((int[])endingFrames.elementAt(1)).length-1){sta=ST_TRAIN;relImg(endingFrames,2); break;}
            lastKey=pollKey();
            switch(lastKey)
            {
              // '#' skips to the training screen.
              case'#':sta=ST_TRAIN;relImg(endingFrames,2);break;
            }
            resetKeyState();
            break;
          case ST_STORY:  //故事滚动.
            logo=7;
            lastKey=pollKey();
            switch(lastKey)
            {
              // -7 skips the story straight into the ending animation.
              case -7:
                  prevSta=sta;
                  // frameTick restarts at 0 so the ending begins at its first action.
                  loadFrm(52,endingFrames,true);
                  frameTick=0;
                  sta=ST_ENDING;
                  break;
            }
            // The story ends once every line has scrolled above the top. For 10 lines at a font
            // height of 16, that is storyScroll = 320 + 180 = 500, or 250 frames.
            if(storyScroll-storyLines.length*(font.getHeight()+2)>=SCR_H)
            {
              prevSta=sta;
              loadFrm(52,endingFrames,true);
              frameTick=0;
              sta=ST_ENDING;
              storyScroll=0;
            }
            else storyScroll+=2;
            resetKeyState();
            break;
          // Network prompt: -7 cancels; -6 starts a NetworkTask on a new thread and waits 100 ms
          // before returning to the menu.
          case ST_NET:
            lastKey=pollKey();
            switch(lastKey)
            {
              case -7:
                  sta=ST_MENU;
                  break;
              case -6:
                  new Thread(new NetworkTask(this)).start();
                  try
                  {
                    Thread.sleep(100);
                  }
                  catch(InterruptedException e)
                  {
                    e.printStackTrace();
                  }
                  sta=ST_MENU;
                  break;
            }
            // 继续执行属性分配的按键处理
          case ST_TRAIN:  //队伍属性分配.
            logo=8;
            lastKey=pollKey();
            switch(lastKey)
            {
              case -7:
                  sta=ST_SUBMENU;
                  // Leaving drops this screen's images before the submenu set loads.
                  relImg(vec,2);
                  loadFrm(32,vec,true);
                  getActRectm(SCR_W>>1,SCR_H>>1,vec,selectedIndex,menuRect,0);
                  break;
              // Confirming opens the color screen with palette 0.
              case -6:
              case -5:
                  sta=ST_COLOR;
                  loadFrm(44,vec,true);
                  getActRectm(SCR_W>>1,SCR_H>>1,vec,0,panelRect,0);
                  getActRectm(SCR_W>>1,SCR_H>>1,vec,0,colorRect,1);
                  paletteIndex=0;
                  // Confirming commits the edited values into cat.playerStats.
                  for(int i=0;i<editedStats.length;i++)cat.playerStats[i]=editedStats[i];
                  break;
              case -4:
                  // Raising a stat costs one point from statPoints. At 0 nothing changes, and
                  // values are capped at 99 with the point refunded.
                  if(--cat.statPoints<0){cat.statPoints=0;break;}
                  // With 2 points and a stat at 99, a press takes a point, raises the stat to 100,
                  // sets it back to 99 and returns the point, leaving 2.
                  if(++editedStats[ci]>99){editedStats[ci]=99;cat.statPoints++;}
                  break;
              case -3:
                  // A stat cannot drop below its committed value in cat.playerStats. Each step down
                  // refunds a point.
                  if(--editedStats[ci]<cat.playerStats[ci]){editedStats[ci]=cat.playerStats[ci];break;}
                  cat.statPoints++;
                  break;
              // Up and down cycle ci over 0 to 3, the four rows paint shows.
              case -2:
                  if(++ci>3)ci=0;
                  break;
              case -1:
                  if(--ci<0)ci=3;
                  break;
            }
            resetKeyState();
            break;
        }
      }
      redraw();
      long t2=System.currentTimeMillis();
      // Each frame takes at least 50 ms. frameTick also counts up once per frame as the animation
      // clock.
      if(t2-t1<50)Thread.sleep(50-(t2-t1));
      // t1 restarts after the sleep, so the next frame's measured time includes the state step and
      // the redraw request.
      t1=System.currentTimeMillis();
      frameTick++;
    }
    }
    catch(Exception e){e.printStackTrace();}
  }

  /**
   * Opens the screen for a menu id and loads its frame sets; main-menu rows are first mapped to
   * ids.
   */
  private void jumpTo(int id)
  {
    // 没有存档时菜单项少一项
    if (isLoad && menuCount != 3 && id >= 2)
    {
      // With isLoad on the main menu, row 2 is the network item and rows 3 to 6 become ids 2 to 5,
      // so row 6 gives MENU_EXIT. The submenu (menuCount 3) passes MENU_CONTINUE and MENU_NEW
      // unchanged.
      if (id == 2) id = MENU_NET;
      else id--;
    }
    switch (id)
    {
      case MENU_QUICK:
        sta = ST_QUICK;
        quickRows[0][0] = 0;
        quickRows[0][1] = 0;
        loadProgress++;
        // Set 35 only takes counts; the load of set 34 creates the images for both.
        loadFrm(35, bv, false);
        loadFrm(34, vec, true);
        break;
      case MENU_CAREER:
        sta = ST_SUBMENU;
        selectedIndex = 0;
        loadFrm(32, vec, true);
        getActRectm(SCR_W >> 1, SCR_H >> 1, vec, selectedIndex, menuRect, 0);
        break;
      case MENU_SOUND:
        resetKeyState();
        // From inside a match this id only clears the key state.
        if (sta == ST_GAME) break;
        // Sound settings use the plain state value 2.
        sta = 2;
        loadFrm(46, soundFrames, true);
        break;
      case MENU_HELP:
      case MENU_ABOUT:
        resetKeyState();
        // Help and about use their ids 3 and 4 as the state value, which run and paint handle.
        sta = (byte)id;
        loadFrm(36, vec, true);
        getActRectm(SCR_W >> 1, SCR_H >> 1, vec, 0, panelRect, 0);
        ci = 0;
        break;
      case MENU_EXIT:
        if (sta == ST_GAME)
        {
          // From a match, exit asks cat.finishRound; only when it returns true does the menu come
          // back with frame set 1.
          if (cat.finishRound(true))
          {
            sta = ST_MENU;
            loadFrm(1, vec, true);
          }
          break;
        }
        try
        {
          // If the image fails to load, the error is printed and the exit screen still opens.
          exitImg = Image.createImage("/exit.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        sta = ST_EXIT;
        break;
      case MENU_CONTINUE:
        // A saved career that loads goes to the color screen; otherwise a new career starts with
        // the name form.
        if (cat.loadStats(false))
        {
          sta = ST_COLOR;
          ci = cat.getStage();
          loadFrm(44, vec, true);
          getActRectm(SCR_W >> 1, SCR_H >> 1, vec, 0, panelRect, 0);
          getActRectm(SCR_W >> 1, SCR_H >> 1, vec, 0, colorRect, 1);
          paletteIndex = 0;
          break;
        }
        jumpTo(MENU_NEW);
        break;
      case MENU_NEW:
        showNameInput();
        break;
      case MENU_NET:
        sta = ST_NET;
        break;
      default:
        break;
    }
  }

  /**
   * Draws the screen chosen by sta, then the loading overlay while loadProgress is positive and
   * the transition bars when transitionType is 0 or more, so both cover the screen. Anchors are
   * Graphics constants: 20 is TOP|LEFT, 3 HCENTER|VCENTER, 17 TOP|HCENTER, 24 TOP|RIGHT, 33
   * HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM and 65 HCENTER|BASELINE.
   */
  protected void paint(Graphics g)
  {
    if(paused)
    {
      g.setColor(0);
      g.fillRect(0,0,SCR_W,SCR_H);
      g.setColor(0xff0000);
      // The text is drawn in red at four one-pixel offsets, then in white on top, which outlines
      // it.
      g.drawString("按5键继续",(SCR_W>>1)-1,SCR_H>>1,33);
      g.drawString("按5键继续",(SCR_W>>1)+1,SCR_H>>1,33);
      g.drawString("按5键继续",SCR_W>>1,(SCR_H>>1)+1,33);
      g.drawString("按5键继续",SCR_W>>1,(SCR_H>>1)-1,33);
      g.setColor(0xffffff);
      g.drawString("按5键继续",SCR_W>>1,SCR_H>>1,33);
      return;
    }
    g.setFont(font);
    switch(sta)
    {
          //logo开场动画.
      case ST_LOGO:case ST_LOADED:
        // Nothing is drawn when vec is empty and splashImages is null.
        if(vec.size()<=0&&splashImages==null)break;
        for(int i=0;i<splashImages.size();i++)
        {
          // Splash image i shows while frameTick is in (n*5-(i+1)*5, n*5-i*5], so image 0 comes
          // first as frameTick counts down.
          if(frameTick>splashImages.size()*5-(i+1)*5&&frameTick<=splashImages.size()*5-i*5)
          {
            g.setColor(0xffffff);
            g.fillRect(0,0,SCR_W,SCR_H);
            g.drawImage((Image)splashImages.elementAt(i),SCR_W>>1,SCR_H>>1,3);
          }
        }
        break;
          //声音设置.
      case 2:
          // Parts 0 to 2 of action 0 form the panel; part 0 or 1 of action 4 shows music on or
          // off.
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,0,0);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,0,1);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,0,2);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,5,0);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2-20,4,2);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2-20,4,3);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,4,cat.toggles[2]==1?0:1);
          paintAct(g,soundFrames,SCR_W/2,SCR_H/2,arrowFrame,-1);
          // The highlighted arrow lasts one paint.
          if(arrowFrame!=1)arrowFrame=1;
          break;
      case 3:
          // Help uses a panel two thirds of the screen wide, about a fixed 145 pixels.
          drawMenuPanel(g,45,90,2*SCR_W/3,175,instInfo,ci,null);
          break;
      case 4:
          drawMenuPanel(g,45,90,145,175,aboutLines,ci,null);
          break;
          //open动画.
      case ST_INTRO:
          // The intro plays action ci of frame set 1.
          if(vec.size()>0){
            g.setColor(0xffffff);
            g.fillRect(0,0,SCR_W,SCR_H);
            paintAct(g,vec,SCR_W/2,SCR_H/2,ci,-1);
          }
          break;
          //menu界面.
      case ST_MENU:case ST_SUBMENU:
      {
          logo=4;
          listHeight=SCR_H-topMargin-30;
          menuVisible=listHeight/(rowHeight+rowGap);
          // menuVisible is computed here and used by run() for scrolling, so it takes its value at
          // the first paint of the menu.
          if(menuVisible>menuCount)menuVisible=menuCount;
          int x=SCR_W>>1;
          int rollheight=20;
          // The first row's center is 20 + 5 + 17 = 42 pixels from the top, and each following row
          // is 38 lower.
          int roll_offset=rollheight+topMargin+rowHeight/2;
          paintAct(g,backdropFrames,SCR_W/2,SCR_H/2,0,-1);
          for(int i=0;i<menuVisible;i++)
          {
            paintAct(g,vec,x,roll_offset+i*(rowHeight+rowGap),1,-1);
            if(selectedIndex==i+menuTop)
            {
              // The cursor passes frameTick as the action, which wraps modulo its action count to
              // animate.
              paintAct(g,bv,x-rollheight-cutcursorWidth/2, roll_offset-7+i*(rowHeight+rowGap),frameTick,-1);
              paintAct(g,vec,x ,roll_offset+i*(rowHeight+rowGap),2,-1);
            }
            // Without isLoad, rows after index 2 use the next label part, so part 3 is not shown.
            paintAct(g,vec,x,roll_offset+i*(rowHeight+rowGap),0,isLoad||(i+menuTop<=2)?i+menuTop:i+menuTop+1);
          }
          // The first two submenu rows show a description from string 13.
          if(selectedIndex<2&&sta==ST_SUBMENU)drawStr(getStr(13,selectedIndex),g,SCR_W>>1,SCR_H-45,33);
          if(menuTop>0)
          {
                //scrollbar up.
            paintAct(g,vec,SCR_W>>1,roll_offset-(rowHeight/2)+menuVisible*(rowHeight+rowGap),3,1);
          }
          if(menuTop+menuVisible<menuCount)
          {
                //scrollbar down.
            paintAct(g,vec,SCR_W>>1,roll_offset+menuVisible*(rowHeight+rowGap),3,0);
          }
          break;
      }
          //比赛画面.
      case ST_GAME:
          cat.paint(g);
          break;
      //退出画面.
      case ST_EXIT:
          if(closingShown)
          {
            g.setColor(0x000000);
            g.fillRect(0,0,SCR_W,SCR_H);
            // Images are centered; the subtraction binds before the shift.
            g.drawImage(lastImg,SCR_W-lastImg.getWidth()>>1,SCR_H-lastImg.getHeight()>>1,20);
            break;
          }
          g.setColor(0x000000);
          g.fillRect(0,0,SCR_W,SCR_H);
          g.drawImage(exitImg,SCR_W-exitImg.getWidth()>>1,SCR_H-exitImg.getHeight()>>1,20);
          break;
      case ST_QUICK:
          if(vec.size()>0)
          {
            paintAct(g,backdropFrames,SCR_W/2,SCR_H/2,0,-1);
            paintAct(g,vec,SCR_W/2,SCR_H/2,quickRows[0][1],-1);
            // When row 0 is active its arrow reflects the last left or right press; otherwise the
            // row 1 highlight is drawn.
            if(quickRows[0][0]>=0)
            {
              if(lastKey==-3)paintAct(g,vec,SCR_W/2,SCR_H/2,5,-1);
              else if(lastKey==-4)paintAct(g,vec,SCR_W/2,SCR_H/2,6,-1);
              else paintAct(g,vec,SCR_W/2,SCR_H/2,4,-1);
              paintAct(g,vec,SCR_W/2,SCR_H/2,8,-1);
              paintAct(g,bv,SCR_W/2,SCR_H/2,quickRows[1][1],-1);
              break;
            }
            paintAct(g,vec,SCR_W/2,SCR_H/2,7,-1);
            paintAct(g,vec,SCR_W/2,SCR_H/2,4,-1);
            paintAct(g,bv,SCR_W/2,SCR_H/2,quickRows[1][1],-1);
            paintAct(g,bv,SCR_W/2,SCR_H/2,6,-1);
          }
          break;
      case ST_COLOR:
          if(vec.size()>0)
          {
            paintAct(g,backdropFrames,SCR_W/2,SCR_H/2,0,-1);
            paintAct(g,vec,SCR_W/2,SCR_H/2,cat.getStage(),-1);
            short[] pale=new short[4];
            getActRectm(SCR_W/2,SCR_H/2,vec,6,pale,0);
            // A palette index of -1 is shown as palette 0.
            if(paletteIndex==-1)paletteIndex=0;
            g.setColor(palettes[paletteIndex][0]);
            // The swatch fills the bounds of part 0 of action 6, inset 3 pixels on each side, with
            // the palette's first color.
            g.fillRect(pale[0]+3,pale[1]+3,pale[2] - pale[0]-6,pale[3]-pale[1]-6);
            paintAct(g, vec, SCR_W / 2, SCR_H / 2, 6, -1);
            if(lastKey==-3)paintAct(g,vec,SCR_W>>1,SCR_H>>1,6,2);
            else if(lastKey==-4)paintAct(g,vec,SCR_W>>1,SCR_H>>1,6,1);
            short[] rect=new short[4];
            getActRectm(SCR_W/2,SCR_H/2,vec,cat.getStage(),rect,0);
            // The level plus one is centered on the left edge of the stage action's first part.
            drawDigits(g,vec, String.valueOf(cat.getLevel()+1),rect[0],rect[1],0,13,2);
          }
          break;
      case ST_RESULT:
      {
            g.setColor(1704000);
            g.fillRect(0,0,SCR_W,SCR_H);
            paintAct(g, fallingFrames, fallingRect[0], fallingRect[1], 3, -1);
            paintAct(g, vec, SCR_W/2, SCR_H / 2, 0, -1);
            paintAct(g, vec, SCR_W/2, SCR_H / 2, 5, 1);
            int y=SCR_H/3;
            // Four rows of labels from string 9; values show only when statCounters[0] is
            // non-zero, since it is the divisor.
            for(int i=0;i<4;i++)
            {
              String c=getStr(9,i);
              g.setColor(12105912);
              g.drawString(c,45,y+font.getHeight()*i+16*i,20);
              if(cat.statCounters[0]!=0)
              {
                switch(i)
                {
                  case 0:
                      c=((cat.statCounters[0]-cat.statCounters[1])*100/cat.statCounters[0])+getStr(9,4);
                      break;
                  case 1:
                      // Counter 2 is capped at counter 0 so the second percentage stays at or
                      // below 100; the cap is written back into cat.statCounters.
                      if(cat.statCounters[2]>cat.statCounters[0])cat.statCounters[2]=cat.statCounters[0];
                      c=((cat.statCounters[2])*100/cat.statCounters[0])+getStr(9,5)+getStr(9,4);
                      break;
                  case 2:
                      c=String.valueOf(cat.statCounters[3]);
                      break;
                  case 3:
                      c=String.valueOf(cat.statCounters[4]);
                      break;
                }
                g.setColor(0x000000);
                g.drawString(c,SCR_W-45,y+font.getHeight()*i+16*i,24);
              }
            }
            break;
      }
      case ST_RANK:
      {
          // Below level 12 the rank list is drawn; from level 12, the ending text panel set up on
          // the card screen.
          if(cat.level<12)
          {
            paintAct(g,backdropFrames,SCR_W/2,SCR_H/2,0,-1);
            paintAct(g,vec,SCR_W/2,SCR_H/2,0,-1);
            paintAct(g,vec,SCR_W/2,SCR_H/2,5,2);
            for(int i=0;i<cat.rankNames.length;i++)
            {
              String a=cat.rankNames[i];
              g.setColor(0x000000);
              // rewardPoints is read as the player's 1-based rank: that row turns red and shows
              // playerName.
              if(i==cat.rewardPoints-1){g.setColor(0xff0000);a=cat.playerName;}
              g.drawString(a,45,SCR_H/3+i*(font.getHeight()+4),20);
              g.drawString(String.valueOf(i+1),SCR_W-60,SCR_H/3+i*(font.getHeight()+4),24);
            }
            break;
          }
          g.setColor(0);
          drawMenuPanel(g,48,98,170,180,endingLines,ci,null);
          break;
      }
      case ST_CARD:
          g.setColor(1704000);
          g.fillRect(0,0,SCR_W,SCR_H);
          paintAct(g,backdropFrames,SCR_W/2,SCR_H/2,0,-1);
          paintAct(g, vec, SCR_W / 2, SCR_H / 2, 0, -1);
          g.setColor(1704000);
          for(int i=0;i<cat.stageWins.length;i++)
          {
            // Each stage row shows its label from string 10 and a status from string 11 indexed by
            // stageWins; values 2 and 3 add marks from actions 1 and 2.
            g.drawString(getStr(10,i)+getStr(11,cat.stageWins[i]),45,stageRects[i][1]+4,20);
            if(cat.stageWins[i]==2)paintAct(g, vec, stageRects[i][0] ,stageRects[i][1],1,  -1);
            else if(cat.stageWins[i]==3)paintAct(g, vec, stageRects[i][0] ,stageRects[i][1],2,  -1);
          }
          break;
          //属性分配.
      case ST_TRAIN:
      {
          paintAct(g, vec, SCR_W / 2, SCR_H / 2, 0, -1);
          paintAct(g, vec, SCR_W / 2, SCR_H / 2, 5, 2);
          paintAct(g, vec, SCR_W / 2, SCR_H / 2, 4, 2);
          int gap = 5;
          // Rows 0 to 3 of editedStats are listed, matching the range of ci in run().
          for(int i=0;i<editedStats.length-1;i++) {
            g.setColor(16157696);
            g.drawString(getStr(12, i), 45, 103 + font.getHeight() * i + (gap * i), 20);
            if(i!=ci){
              // The selected row is black; the others are grey, except rows 0 and 3, which turn
              // red above level 9.
              if(cat.level>9&&(i==0||i==3))g.setColor(0xff0000);else g.setColor(12105912);}else g.setColor(0x000000);
            g.drawString(String.valueOf(editedStats[i]),(SCR_W>>1)+20,103+ font.getHeight() * i + (gap * i),20);
            if(i==ci) {
              if (lastKey==-3)paintAct(g, vec, (SCR_W>>1)+20, 103+ font.getHeight() * i + (gap * i), 3, -1);
              else if (lastKey==-4)paintAct(g, vec, (SCR_W>>1)+20,103+font.getHeight() * i + (gap * i), 2, -1);
              else paintAct(g, vec, (SCR_W>>1)+20, 103+font.getHeight() * i + (gap * i), 1, -1);
            }
          }
          g.setColor(16157696);
          g.drawString(getStr(8, 12), 45, 103+ font.getHeight() * 4 + (gap * 4), 20);
          g.setColor(47904);
          g.drawString(String.valueOf(cat.statPoints),(SCR_W>>1)+20,103+ font.getHeight() *4+ (gap * 4),20);
          break;
      }
        case ST_SOUND:
          g.setColor(0x000000);
          g.fillRect(0,0,SCR_W,SCR_H);
          paintAct(g,soundPromptFrames,SCR_W>>1,SCR_H>>1,0,-1);
          break;
          case ST_ENDING:
              g.setColor(0x000000);
              g.fillRect(0,0,SCR_W,SCR_H);
              // Each action shows for three frames of frameTick.
              paintAct(g,endingFrames,SCR_W/2,SCR_H/2,frameTick/3,-1);
              drawStr("按#键跳过",g,SCR_W,SCR_H,40);
          break;
            case ST_STORY:
              g.setColor(0x000000);
              g.fillRect(0, 0, SCR_W, SCR_H);
              g.setColor(0xffffff);
              // The story starts below the screen and rises with storyScroll; a black strip one
              // font height tall is drawn over the bottom before the skip label.
              for(int i=0;i<storyLines.length;i++)
                  g.drawString(storyLines[i],SCR_W>>1,SCR_H-storyScroll+i*(font.getHeight()+2),17);
              g.setColor(0);
              g.fillRect(0, SCR_H - g.getFont().getHeight(), SCR_W, g.getFont().getHeight());
              drawStr("跳过",g,SCR_W,SCR_H,40);
              break;
          case ST_NET:
              g.setColor(0x000000);
              g.fillRect(0, 0, SCR_W, SCR_H);
              g.setColor(0xffffff);
              g.drawString("联网将退出游戏是否继续？",SCR_W/2,SCR_H/2,65);
              g.drawString("确定",0,SCR_H,36);
              g.drawString("取消",SCR_W,SCR_H,40);
              break;
          default:
              break;
    }
        //加载进度(必须位于最顶层.)
    if(loadProgress>0)
    {
      g.setColor(1704000);
      g.fillRect(0,0,SCR_W,SCR_H);
      drawGrid(g,0,0,SCR_W,SCR_H,11,4063366);
      String s=getStr(strs[4],6);
      int x=SCR_W/10*7;
      int w=(SCR_W-x)>>1;
      int sh=SCR_H-lineHeight-16;
      g.setColor(7405568);
      g.fillRect(w,sh,x,3);
      int[] colors={16315673,16303129,16285209,16276249,15669535,12065095,7477626};
      // The clip reveals loadProgress percent of the seven colored segments: at 55 that is 92 of
      // 168 pixels, each segment 24 wide.
      g.setClip(w,sh,x*loadProgress/100,3);
      for (int i = 0; i < colors.length; i++) {
        g.setColor(colors[i]);
        g.fillRect(w+(i*x/colors.length), sh, x / colors.length, 3);
      }
      g.setClip(0, 0, SCR_W, SCR_H);
      g.setColor(12105912);
      g.drawRect(w,sh,x,3);
      g.setColor(16777215);
      g.drawString(s,SCR_W/2,sh-2*font.getHeight(),17);
    }
    // 转场遮罩
    if(transitionType>=0)
    {
      // The whole mask is drawn in one paint, as bars every 10 pixels up to the far edge, so a
      // transitionSize of 10 or more covers the screen. For type 1 with SCR_H 320 the last bar is
      // at y = 310.
      boolean run=true;
      int step=0;
      while(run)
      {
        int x1,y1,w,h;
        switch(transitionType)
        {
          case 1:
          case 3:
            if(step+10>=SCR_H)run=false;
            y1=transitionType==1?step:SCR_H-step-transitionSize;
            x1=0;
            w=SCR_W;
            h=transitionSize;
            break;
          default:
            if(step+10>=SCR_W)run=false;
            x1=transitionType==0?step:SCR_W-step-transitionSize;
            y1=0;
            w=transitionSize;
            h=SCR_H;
            break;
        }
        g.setColor(0x000000);
        g.fillRect(x1,y1,w,h);
        step+=10;
      }
    }
  }

  /**
   * Forgets the current key entirely, so the next report needs a new press.
   */
  protected void resetKeyState()
  {
    released=0;
    heldKey=0;
    canRep=0;
    canNext=0;
  }

  /**
   * Returns one key code per frame. A fresh press is reported once, then -1000 for two polls, then
   * the held key on every poll until reset or release. A release is applied after that poll's
   * report, so a quick tap is still seen, and it sets canNext to 16. Digits 2, 4, 6 and 8 become
   * -1, -3, -4 and -2, and 5 becomes -5 except while paused, so run() can see '5' to resume.
   */
  protected int pollKey()
  {
    int code= 0;
    if(canNext>0)canNext--;
    if(canRep>0){canRep--;code=-1000;}
    else if(heldKey!=0){code=heldKey;if(canRep<0)canRep=2;}
    if(released!=0){released=0;heldKey=0;canRep=0;canNext=16;}
    switch(code)
    {
      case'2':code=-1;break;
      case'4':code=-3;break;
      case'5':if(!paused)code= -5;break;
      case'6':code=-4;break;
      case'8':code=-2;break;
    }
    return code;
  }

  /**
   * A release counts only while a key is held; canNext is raised to 8 here if it had run out.
   */
  protected void keyReleased(int a)
  {
    if(heldKey!=0)
    {
      released=-1;
      if(canNext<=0)canNext=8;
    }
  }

  /**
   * Applies KMAP first: a raw code found at an even position is replaced by the byte after it, and
   * the mapped codes -6 and -7 are then swapped. During the splash a press only shortens the
   * countdown and is not stored as a key.
   */
  protected void keyPressed(int key){
    if(KMAP!=null)
      for(int i=0;i<KMAP.length;i+=2)
      if(key==KMAP[i]){
        key=KMAP[i+1];
        if(key==-6)
        {
          key=-7;
          break;
        }
        if(key==-7)key=-6;
        break;
      }

    if(sta==ST_LOGO&&frameTick>1){
      // 跳过开场画面
      if(frameTick<75){
        // With frameTick 60 a press drops it to 50, a later one to 25, then 1; at 75 or above a
        // press does nothing.
        if(frameTick>50)frameTick=50;
        else if(frameTick>25)frameTick=25;
        else frameTick=1;
      }
    }
    else if(heldKey!=key){
      // A press is fresh only when no key was held and canNext has run out; otherwise canRep 0
      // lets it repeat without the initial delay.
      if(heldKey==0&&canNext<=0)canRep=-1;
      else canRep=0;
      heldKey=key;
      released=0;
    }
  }

  /**
   * Hiding pauses the game and stops music; showing again does not unpause, since paused clears
   * only with '5'.
   */
  protected void hideNotify(){hide=true;paused=true;if(cat!=null)cat.stopMusic();}
  /**
   * All seven low bits of cat.dirtyFlags are set when the canvas is shown again.
   */
  protected void showNotify(){hide=false;if(cat!=null)cat.dirtyFlags=127;}

  void setMidlet(MIDlet m)
  {
    this.midlet = m;
  }

  /**
   * Uses CatMID.instance, not the midlet field.
   */
  void showDisplay(Displayable d)
  {
    Display.getDisplay(CatMID.instance).setCurrent(d);
  }

  /**
   * Table-driven CRC-32 as used by PNG chunks, with the reversed polynomial 0xedb88320.
   */
  private void initCrcTable()
  {
    crcTable = new int[256];
    for (int n = 0; n < 256; n++)
    {
      int c = n;
      for (int k = 0; k < 8; k++)
      {
        if ((c & 1) == 1) c = 0xedb88320 ^ c >>> 1;
        else c >>>= 1;
      }
      crcTable[n] = c;
    }
  }

  private int updateCrc(byte[] buf, int off, int len)
  {
    int c = -1;
    // The table is built on demand because recolorSprite discards it after each use.
    if (crcTable == null) initCrcTable();
    for (int i = off; i < len + off; i++)
      c = crcTable[(c ^ buf[i]) & 0xff] ^ c >>> 8;
    return c;
  }

  /**
   * Complements the running value started at -1, giving the standard CRC-32.
   */
  public int crc32(byte[] buf, int off, int len)
  {
    return ~updateCrc(buf, off, len);
  }

  /**
   * Reads one length-prefixed block per image into colors2 and advances the overlay per image; any
   * read error stops the loop without a message, leaving the remaining entries unset.
   */
  void cacheImages()
  {
    try
    {
      InputStream is = this.getClass().getResourceAsStream(resimgPath);
      DataInputStream dis = new DataInputStream(is);
      // Each image's block is prefixed by a short length. The blocks start after offsetTables[3][0]
      // bytes.
      dis.skipBytes(offsetTables[3][0]);
      for (int i = 0; i < imageRefs.length; i++)
      {
        loadProgress++;
        if (colors2[i] == null)
        {
          byte[] bs = new byte[dis.readShort()];
          dis.read(bs);
          colors2[i] = bs;
        }
        redraw();
      }
      dis.close();
    }
    catch (Exception e)
    {}
  }

  // 替换 PNG 调色板中的颜色并重算 PLTE 块的 CRC
  public byte[] recolorSprite(byte[] src, int[] dst, int[] from)
  {
    // Expects the PLTE chunk right after IHDR: 8 signature bytes and the 25-byte IHDR chunk put
    // the PLTE length at bytes 33-36, its type at 37-40 and its data from 41. Palette entries
    // equal to from[j] become dst[j], and the chunk CRC is recomputed. Returns null if the length
    // is not a multiple of three.
    byte n = src[36]; // PLTE 块长度的低字节
    byte[] out = new byte[src.length];
    if (n % 3 != 0) return null;
    int base = 41;
    int k = 0;
    System.arraycopy(src, 0, out, 0, out.length);
    int replaced = 0;
    // Stops after from.length replacements, four with the palettes used here.
    for (; k < n / 3; k++)
    {
      byte r = out[k * 3 + base];
      byte gr = out[k * 3 + base + 1];
      byte b = out[k * 3 + base + 2];
      System.out.println("r" + k + ":" + r);
      System.out.println("g" + k + ":" + gr);
      System.out.println("b" + k + ":" + b);
      int hit = -1;
      for (int j = 0; j < from.length; j++)
      {
        if (out[k * 3 + base] == (byte)(from[j] >> 16 & 0xff)
            && out[k * 3 + base + 1] == (byte)(from[j] >> 8 & 0xff)
            && out[k * 3 + base + 2] == (byte)(from[j] & 0xff))
        {
          hit = j;
          break;
        }
      }
      if (hit >= 0)
      {
        out[k * 3 + base] = (byte)(dst[hit] >> 16 & 0xff);
        out[k * 3 + base + 1] = (byte)(dst[hit] >> 8 & 0xff);
        out[k * 3 + base + 2] = (byte)(dst[hit] & 0xff);
        replaced++;
        if (replaced > from.length - 1) break;
      }
    }
    // The CRC covers the chunk type and data: for a 16-entry palette, n = 48, that is bytes 37 to
    // 88, stored big-endian at 89 to 92.
    int crc = crc32(out, base - 4, 4 + n);
    int p = base + n;
    out[p] = (byte)(crc >> 24 & 0xff);
    out[p + 1] = (byte)(crc >> 16 & 0xff);
    out[p + 2] = (byte)(crc >> 8 & 0xff);
    out[p + 3] = (byte)(crc & 0xff);
    // The CRC table is dropped after each call.
    crcTable = null;
    return out;
  }

  /**
   * Draws one-pixel lines every step pixels across the area, including its right and bottom edges
   * when they fall on a step.
   */
  void drawGrid(Graphics g, int x, int y, int w, int h, int step, int color)
  {
    for (int i = x; i <= x + w; i += step)
    {
      g.setColor(color);
      g.fillRect(i, y, 1, h);
    }
    for (int i = y; i <= y + h; i += step)
    {
      g.setColor(color);
      g.fillRect(x, i, w, 1);
    }
  }

  /**
   * Draws s in white at the given anchor.
   */
  void drawStr(String s,Graphics g,int x,int y,int i){g.setColor(0xff,0xff,0xff);g.drawString(s,x,y,i);}

  /**
   * Sets the loop's finished flag from outside and returns the value passed.
   */
  static boolean setFinished(GameCanvas gc, boolean finished)
  {
    gc.finished = finished;
    return finished;
  }
}
