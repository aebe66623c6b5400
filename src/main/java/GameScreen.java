/*
 * Runs a whole tile-map role-playing game on one full-screen canvas driven by a single thread. run
 * calls update and then repaints about every 60 ms. update dispatches on gameState, or runs one
 * script opcode while sceneMode is 1, and paint draws the matching screen and then the script
 * overlay. Key presses become small action codes in keyAction, which each handler reads once and
 * clears. Map layers, event tables and a per-map bytecode script come from resources; the script
 * places actors, shows dialog, moves the camera, sets flags and starts battles. Battles use six
 * static slots, give turns by accumulated action points and time attacks with a moving bar,
 * stepping through battleState, and the party, bag, position and saved flags go to one record in a
 * record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主画布：负责状态切换、按键、绘制、战斗与剧情脚本
public class GameScreen extends FullCanvas implements Runnable {

    // 记录按键的值
    public int keyAction;

    // 是否调试
    public boolean debugEnabled = true;

    // 绘制菜单的参数
    public String[] menuLabels = null;

    // 地图参数(以格子为单位)
    private byte mapCols;

    /**
     * mapCols and mapRows are read as signed bytes from the map resource. Every per-cell array is
     * indexed [col][row], and pixel sizes are these counts times 16.
     */
    private byte mapRows;

    /**
     * Off-screen copy of the whole map, mapCols * 16 by mapRows * 16 pixels, created by
     * loadMapData. drawMap repaints the two tile layers into it only when dirty is set, then
     * copies the camera's window to the screen.
     */
    private Image mapImage = null;

    /**
     * Graphics of mapImage; it is null after releaseMapData until the next map loads.
     */
    private Graphics mapGraphics = null;

    private Image backBuffer = null;

    private Graphics backGraphics = null;

    // 地图缓存需要重绘
    private boolean dirty = true;

    // 本帧没有方向输入
    public boolean canMove = true;

    /**
     * Layers 0 and 1 hold 1-based tile numbers drawn by drawMap; in layer 0 a value above 120
     * selects an animation instead. Layer 2 is collision: 1 blocks a cell. checkCollision, the
     * talk check and syncMapCollision all read or write it.
     */
    private byte[][][] mapLayers; // [3][mapCols][mapRows]

    /**
     * Indexed [animation][frame][4], read from the .am resource. drawMap draws entries 0 and 1 of
     * a frame as 1-based tiles and uses entry 3 of frame 0 as the number of loop passes each frame
     * lasts.
     */
    private short[][][] animFrames; // 地图的动画帧

    /**
     * Static and replaced per map: loadMapData picks one of three sheets by id range, below 50, 50
     * to 99, and 100 and up.
     */
    public static Image tileSheet = null;

    /**
     * Sheet width / 16. Tile n (1-based) sits at column (n - 1) % tilesPerRow and row (n - 1) /
     * tilesPerRow; with 8 per row, tile 10 is index 9, column 1, row 1, source pixel (16, 16).
     */
    public int tilesPerRow;

    // 地图事件计数
    public byte triggerCount = 0;

    /**
     * talkEventCount and stepEventCount, with triggerCount, give the number of rows in triggers,
     * talkEvents and stepEvents; loops use these counts.
     */
    public byte talkEventCount = 0;

    public byte stepEventCount = 0;

    /**
     * Battle trigger cells as [row, col]. loadMapData puts here every event whose third byte is
     * above 99, and checkCollision sets a row to -1, -1 when it fires, so each trigger starts one
     * battle per map load.
     */
    public byte[][] triggers;

    /**
     * Rows of [row, col, script line] for events on blocked cells; pressing confirm while facing
     * such a cell seeks that line.
     */
    public byte[][] talkEvents;

    /**
     * Rows of [row, col, script line] for events on open cells. Stepping onto one with a positive
     * line runs it, and removeEvent turns one off by setting its line to -1.
     */
    public byte[][] stepEvents;

    /**
     * [row, col] of the step event that fired last. While the player's box still touches that
     * cell, checkCollision reports nothing, so the event does not fire again on every frame; -1
     * means none is remembered.
     */
    public byte[] lastCell = new byte[2];

    public boolean pendingMove = false;

    // 触发的脚本段号
    public byte pendingTarget = -1;

    // 屏幕尺寸
    private static int screenWidth;

    /**
     * Set to 176 by 208 in the constructor and changed by sizeChanged. initLayout computes the
     * message box geometry from it only once, in the constructor.
     */
    private static int screenHeight;

    // 帮助页面
    public String[] textLines = null;

    /**
     * [page][0] is a title and [page][1] a body. showHelp fills four pages, and textLines holds
     * the wrapped body of page pageIndex.
     */
    public String[][] helpPages = null;

    public int pageIndex = 0;

    // 当前游戏状态
    public byte gameState;

    // 帮助页面关闭后返回的状态
    public byte returnState;

    // 摄像机
    public int cameraX = 0;

    public int cameraY = 0;

    public int prevCameraX = 0;

    public int prevCameraY = 0;

    // 移动的部分
    public byte facing = 0;
    /**
     * Compared with facing in isDoubleTap, so a second press counts as a double tap only when it
     * is in the same direction as the first.
     */
    public byte lastFacing = 0;

    // 地图上的角色
    public static MapActor[] actors = new MapActor[16];

    // 队伍成员
    public static BattleUnit[] party = new BattleUnit[2];

    // 战斗单位：0-1 为队伍,2-5 为敌人
    public static BattleUnit[] battleSlots = new BattleUnit[6];

    /**
     * Index in actors that updateCamera centres on; focusCamera can point it at another actor for
     * a scripted camera move while playerIndex stays the same.
     */
    public int focusActor;

    // 当前玩家ID
    private int playerIndex = 0;

    /**
     * 背包相关
     */
    public byte bagSize = 0; // 实际的背包大小

    /**
     * Ten rows, of which the first bagSize are in use. removeItem shifts later rows up, so the
     * used rows stay together from row 0.
     */
    public byte[][] bag = null; // 第一个位是道具ID,第二个位是道具个数


    // 图片数字
    public Image numberSheet = null;
    // 第三方的LOGO
    public Image companyLogo = null;
    // 软件的LOGO
    public Image softLogo = null;
    public Image fxImage = null;
    // 聊天气泡
    public Image talkBubble = null;

    // 菜单资源
    public Image optionFrame = null;
    // 菜单选中
    public Image optionSelected = null;
    // 菜单栏
    public Image menuBackground = null;
    public Image bgImage = null;
    /**
     * Title image loaded by showLogo, drawn on the logo screen and behind the main menu, and set
     * to null when a game starts or loads.
     */
    public Image logoImage = null;

    // 手形光标
    public Image handIcon = null;
    /**
     * upArrow is drawn at the top-left and downArrow at the bottom-right of the battle, equipment
     * and help screens.
     */
    public Image upArrow = null;
    public Image downArrow = null;


    /**
     * Four panel frames loaded as /frame0.png to /frame3.png; drawItemMenu places them around its
     * sections.
     */
    public Image[] frames = new Image[4];
    /**
     * Strips of 16x16 icons in one row; drawToolIcon and drawSkillIcon cut out the cell at id *
     * 16.
     */
    public Image toolIcons = null;
    public Image skillIcons = null;

    // 信息框的坐标
    public int messageY;
    /**
     * messageX and messageY are the centre of the message box. Its half-height messageOffset grows
     * by 2 px per frame from 0 to messageTargetOffset, and the text shows only once it is fully
     * open.
     */
    public int messageX;
    public int messageBoxHeight;
    /**
     * Equal to the screen width; it is also the width of the battle hint strip.
     */
    public int messageWidth;
    public int messageOffset;
    public int messageTargetOffset;
    /**
     * Single line shown in the message box; null hides the text while the box still draws.
     */
    public String messageText;
    /**
     * Wrapped NPC dialog lines for drawTalk, shown two at a time starting at messageLineIndex.
     */
    public String[] messageLines;
    public int messageLineCount;
    public int messageLineIndex;
    /**
     * Top of the speech bubble. showMessage puts it at the top of the screen when the focus actor
     * is in the lower half, and at the bottom otherwise.
     */
    public int talkY = 0;
    /**
     * 99 is set by clearTalk; showMessage with type 99 also switches to gameState 0, which paints
     * a black screen behind the bubble.
     */
    public byte messageType = 0;

    /**
     * Rows of the menu drawn by drawMenu. menuIndex is the highlighted row, and a non-null
     * menuTitle adds a title row above them.
     */
    public String[] menuOptions = null;
    public int menuIndex = 0;
    public String menuTitle = null;

    /**
     * Counter reused by several screens: the logo sequence counts it up to 60, the save screen
     * from 0 to 60, and the message box raises it every 5 frames and auto-confirms at 3.
     */
    public byte timer = 0;

    /**
     * Started at the end of the constructor; it runs run() for the life of the canvas.
     */
    private Thread gameThread = null;

    /**
     * 字体资源
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Line height of the small system font; all text rows and box sizes are laid out from it.
     */
    public static final int fontHeight = font.getHeight();

    /**
     * Width of one sample wide character in that font, used as a character-width unit when placing
     * text.
     */
    public static final int chineseCharWidth = font.stringWidth("\u6211");

    /**
     * Helper for sound, text wrapping and reading script streams; the static ResourceLoader
     * methods load images and give random numbers.
     */
    public ResourceLoader resources = new ResourceLoader();

    /**
     * 1000 divided by the length in milliseconds of the last loop pass, sleep included.
     */
    public static int fps = 0;

    /**
     * Counts loop passes and wraps from 2400 to 0. Many animations step on frameCounter % n, and
     * 2400 is a multiple of every such n used here (2, 3, 4, 5, 15, 40), so the wrap does not
     * break their rhythm.
     */
    public static int frameCounter = 0;

    /**
     * Whether sound plays. playMusic still records lastMusic when it is off, so resumeMusic can
     * start that track later.
     */
    public boolean musicOn = true;

    /**
     * While false the game loop neither updates nor paints. Volatile, so the waiting loop sees
     * showNotify set it again.
     */
    public volatile boolean visible = true;

    /**
     * Byte id of the current map, which names both the map resource and the .gs script. 100 means
     * no map is loaded yet, and changeMap then skips loadMapData.
     */
    private byte mapId = 0;

    /**
     * The id before loadMapData replaced it; loadMapData restarts the script only when the new id
     * differs from it.
     */
    private byte previousMapId = 0;

    /**
     * True when the record store holds exactly one record; the main menu skips its second row
     * while it is false.
     */
    private boolean hasSave = false;

    /**
     * Once it is set together with visible false, run calls Main.instance.exit and the thread
     * ends.
     */
    public boolean exitRequested = false;

    // 表情动画
    private AnimPlayer browAnim = null;

    /**
     * 双击检测
     */
    public long lastTapTime = 0L;
    public long lastReleaseTime = 0L;
    /**
     * Set, with moveDirection, when a blocked step slides the player 4 px toward the nearer cell
     * line; both are cleared at the start of every map input pass.
     */
    public boolean moving = false;
    public byte moveDirection = 0;
    // 最后音乐ID
    public byte lastMusic = -1;
    // 储存音乐
    public byte savedMusic = -1;

    // 调试组合键的前一个按键
    public byte pendingDigit = 0;
    // 加载文字
    public String loadingText = "";

    /**
     * Number of enemies placed for this battle; checkBattleWinner declares a win when that many
     * are dead.
     */
    private byte enemyCount;

    /**
     * Party members present when the battle started, deaths not subtracted; when that many are
     * dead the battle is lost.
     */
    private byte livingPlayerCount;

    /**
     * Action points a unit needs for a turn: 25 times the summed actionSpeed of all units in the
     * battle, set by startBattle.
     */
    private int chargeThreshold;

    /**
     * Skill points for a full skill bar: 100 times the summed skillSpeed, set by startBattle.
     */
    private int skillThreshold;

    /**
     * Battle sub-state: 1 player aims and times the bar, 2 enemy attack, 5 hit animation, 6 death
     * check and next turn, 7 quit confirm, 8 battle menu, 9 apply skill or item, 10 choose skill
     * or item target, 11 caster effect, 12 target effects, 13 result messages, 14 tip message.
     */
    public static byte battleState;

    /**
     * Slot whose turn it is; startNextTurn sets it to -1 so advanceCharge begins its search at
     * slot 0.
     */
    private byte activeSlot = 0;
    /**
     * Slot being aimed at; on an enemy turn startNextTurn picks a party slot here.
     */
    private byte targetSlot = 0;
    /**
     * True when the acting party member's skill bar is full; it unlocks keys 1 and 3 and the wide
     * card in drawBattleSlots.
     */
    public boolean canUseSkill = false;
    /**
     * Counts even frames during hit and effect animations; damage numbers rise 1 px per count.
     * setDamage resets it.
     */
    public int actionTimer = 0;
    /**
     * Timing-bar phase run by updatePhase: 0 aiming, 1 moving right, 2 moving left, 3 resolve.
     */
    public byte attackPhase = 0;
    /**
     * Result class set by setGaugeState, 1 to 3 on player turns and 4 to 6 on enemy turns, which
     * picks the formula in applyDamage.
     */
    public byte effectType = 0;

    /**
     * Marker position on the 150-unit timing bar, from 0 to 150.
     */
    public int barPosition = 0;
    public int gaugeSpeed = 1;
    /**
     * Time the current sweep began. updatePhase takes the position as 4 * elapsed ms / 20, that is
     * elapsed / 5, so a full 150-unit sweep takes about 750 ms.
     */
    public long phaseStartTime = 0L;
    public long phaseNow = 0L;
    /**
     * Width in pixels of the hit window, 2, 4 or 6; gaugeOffset centres it on the bar, for example
     * (150 - 6) / 2 = 72.
     */
    public int gaugeWidth = 0;
    public int gaugeOffset = 0;
    /**
     * Completed right sweeps; after the third return to 0 the attack resolves by itself.
     */
    public byte barCycles = 0;
    /**
     * Drives the result messages: 0 just won, 1 showing a drop, 2 showing experience, 3 lost.
     */
    public byte battleResult = -1;
    /**
     * Slot whose drop or experience message is shown next: slots 2 to 5 for drops, then 0 and 1
     * for experience.
     */
    public int resultIndex = 3;
    /**
     * Item id of the drop being shown; it is added to the bag when that message is confirmed.
     */
    public byte lootType = 0;
    /**
     * Slots receiving the current skill effect; effectAnims[i + 1] plays on
     * battleSlots[battleMemberSlots[i]].
     */
    public byte[] battleMemberSlots = null;
    /**
     * Id of the skill or item in use. actionType 4 reads it as an item id into herbNames and
     * herbEffects, every other type as a skill id.
     */
    public byte selectedItem = 0;
    /**
     * How the chosen skill or item is aimed: 0 one enemy, 1 all enemies, 2 one party member, 3
     * whole party, 4 an item on one member; applyAction sets -1 when done.
     */
    public byte actionType = 0;
    /**
     * Rows of [stat, value] for a skill, or a single row of four herb values for an item, consumed
     * by applyAction.
     */
    public byte[][] effectTable = null;
    public AnimPlayer[] effectAnims = null;
    /**
     * Toggled by the # key in handleSpecialKeys; it hides only the hint strip drawn by
     * drawBattleHint.
     */
    public boolean showBattleUi = true;
    /**
     * Absolute value of the last damage. drawNumber draws it with damageKind as the row of the
     * digit strip.
     */
    public int damageValue = 0;
    public byte damageKind = 0;
    public boolean showDamage = false;
    /**
     * Digit shown over a waiting enemy, counted down from 4 by updateBattle and put back to 4 by
     * updatePhase.
     */
    public byte attackCountdown = 4;

    // 各资源图片
    public Image topImage = null;
    /**
     * Battle backdrop and ground tile set by the script's scene opcode; drawBattle draws the
     * ground tile eleven times across at y 80.
     */
    public Image tileImage = null;
    /**
     * These battle images load on the first battle and stay until releaseBattleImages, called from
     * clearCaches.
     */
    public Image runBar = null;
    public Image attackBar = null;
    public Image blockBar = null;
    public Image cardImage = null;
    public Image trough = null;
    public Image troughCard = null;
    public Image skillImage1 = null;
    public Image skillImage3 = null;
    // 战斗位置
    public static final int[][] charPositions = new int[][]{{
            124, 100
    }, {
            143, 80
    }, {
            64, 72
    }, {
            64, 112
    }, {
            15, 72
    }, {
            15, 112
    }};

    /**
     * What confirming a tip does in updateTip: 0 plays the skill animation, 1 applies the item, 2
     * returns to battleState 1.
     */
    public byte tipMode = 0;

    /**
     * Focused section of the equipment screen: 0 portrait and stats, 1 the three equipment boxes,
     * 2 the skill row, 3 the item row.
     */
    public int equipSection = 0;

    /**
     * Party index shown on the equipment screen.
     */
    public int equipMember = 0;

    /**
     * Box focused in section 1: 0 weapon, 1 armor, 2 accessory.
     */
    public int equipBox = 0;

    /**
     * Bag row previewed in the item row, or -1 to show the equipped item; confirm equips the
     * previewed one.
     */
    public int selectedBagSlot = 0;

    /**
     * Index into the member's skills previewed in the skill row, or -1 to show the equipped skill.
     */
    public int selectedSkillSlot = 0;

    public byte messageMode = 0;

    /**
     * Text of the bottom strip of the equipment screen, built by describeState or buildItemInfo.
     */
    public String infoText = "";

    /**
     * Set by openItemMenu. It decides where the right soft key returns, and it also gates left on
     * the skill row and right on the equipment row, so from a battle those two keys do nothing
     * there.
     */
    public boolean openedFromMap = true;

    /**
     * Each member's ready pose when the equipment screen opened, put back by restorePoses.
     */
    public boolean[] savedReady;

    public byte encounterCount = 0;

    // 随机遇敌的怪物表
    public byte[] encounterTable = null;

    /**
     * Script and overlay mode. 1 runs the script, 2 waits frames, 5 shows NPC dialog, 6 walks an
     * NPC, 7 fades, 8 shows a choice menu, 9 holds the camera, 11 shows a notice; 3 and 4 leave
     * control to the game state. While it is 1, update runs the script instead of the state
     * handler.
     */
    private int sceneMode;

    // 地图脚本信息
    private InputStream scriptStream = null;

    // 是否跳过脚本
    private boolean skipScript = false;

    // 脚本的ID
    private byte scriptId = 0;

    // 是否为剧情战斗
    public boolean bossFight = false;

    /**
     * Painted frames left in a script wait; drawTransition counts it down.
     */
    public byte waitFrames = 0;

    /**
     * Actor walked by moveNpc; targetPos is the coordinate on the walking axis where it stops.
     */
    public byte npcIndex = 0;

    // 目标位置
    public int targetPos = 0;

    /**
     * When false the camera stays where focusCamera put it.
     */
    public boolean cameraFollow = true;

    /**
     * How many frames a camera hold lasts; holdTimer counts the frames so far.
     */
    public int holdFrames = 0;

    public int holdTimer = 0;

    /**
     * Direction of the current fade; fadeWidth and fadeHeight size the black squares.
     */
    public boolean fadingOut = false;

    public int fadeWidth = 0;

    public int fadeHeight = 0;

    /**
     * Script lines to jump to: the choice-menu options in order, or [win, lose] for a boss fight.
     */
    private byte[] branchLines = null;

    /**
     * menuCount is the option count of the script choice menu and menuHeight its pixel height,
     * used by drawPanel for centring.
     */
    private int menuCount = 0;
    private int menuHeight = 0;
    /**
     * Opened and closed inside each of the save methods.
     */
    public RecordStore saveStore = null;

    /**
     * Script flags. savedFlags are saved with the game and sessionFlags last only for the session;
     * both map a name to an Integer.
     */
    public Hashtable savedFlags = new Hashtable();
    public Hashtable sessionFlags = new Hashtable();
    /**
     * Player cell and facing read from a save; setFade(false) places the player there and resets
     * them to -1, so it happens once.
     */
    public byte savedX = -1;
    public byte savedY = -1;
    public byte savedFace = -1;


    /**
     * Entry 0 is empty, matching the zero row 0 of monsterStats.
     */
    public static final String[] monsterNames = new String[]{
            "", "\u7070\u8863\u4eba", "\u566c\u4eba\u82b1", "\u8759\u8760",
            "\u9ed1\u8863\u4eba", "\u874e\u5b50", "\u7ea2\u86c7", "\u767d\u8863\u4eba"
    };


    /**
     * One row per monster type, row 0 all zero. randomDrop reads column 7 as the herb id dropped,
     * where 0 means no drop.
     */
    public static byte[][] monsterStats = new byte[][]{
            {
                    0, 0, 0, 0, 0, 0, 0, 0
            }, {
            1, 1, 5, 3, 2, 2, 1, 0
    }, {
            1, 2, 8, 6, 4, 4, 2, 1
    }, {
            2, 3, 6, 5, 1, 4, 2, 1
    }, {
            2, 4, 9, 10, 2, 8, 4, 1
    }, {
            3, 5, 7, 6, 5, 4, 4, 1
    }, {
            3, 6, 15, 12, 10, 6, 8, 2
    }, {
            4, 7, 9, 5, 3, 3, 4, 3
    }, {
            4, 8, 17, 10, 6, 7, 8, 6
    }, {
            5, 9, 10, 6, 4, 7, 7, 2
    }, {
            5, 10, 19, 12, 8, 9, 14, 3
    }, {
            6, 11, 20, 7, 7, 5, 6, 2
    }, {
            6, 12, 40, 14, 14, 9, 12, 3
    }, {
            7, 13, 20, 7, 5, 8, 7, 0
    }, {
            7, 14, 40, 14, 10, 12, 14, 0
    }
    };


    /**
     * Image and data resource names per monster entry; row 0 is empty.
     */
    public static String[][] monsterSprites = new String[][]{
            {
                    "", ""
            }, {
            "f_mon1.png", "f_mon1.bin"
    }, {
            "f_mon2.png", "f_mon2.bin"
    }, {
            "f_mon3.png", "f_mon3.bin"
    }, {
            "f_mon4.png", "f_mon4.bin"
    }, {
            "f_mon5.png", "f_mon5.bin"
    }, {
            "f_mon6.png", "f_mon6.bin"
    }, {
            "f_mon7.png", "f_mon7.bin"
    }
    };

    /**
     * Indexed by a unit's weapon, armor or accessory id; the same id indexes equipBonus.
     */
    public String[] equipNames = new String[]{
            "\u65e0", "\u968f\u5fc3", "\u5feb\u610f", "\u7075\u86c7", "\u8349\u83bd", "\u88c2\u5730",
            "\u6458\u661f", "\u65b0\u6708", "\u5929\u5251", "\u65e0", "\u62a4\u7532", "\u98ce\u884c", "\u7d2b\u7535",
            "\u96f7\u795e", "\u706b\u4e91", "\u661f\u6708", "\u9f99\u7532", "\u65e0", "\u62a4\u8155", "\u84dd\u5149",
            "\u9752\u5149", "\u9f99\u956f", "\u51e4\u956f", "\u98ce\u73e0", "\u52ab\u73e0"
    };

    /**
     * One row per equipment id. Equipping adds the new row minus the old one, so an all-zero row
     * such as row 0 removes the old bonus and adds nothing.
     */
    public static final byte[][] equipBonus = new byte[][]{
            new byte[]{
                    0, 0, 0, 0, 0
            },
            new byte[]{
                    1, 0, 0, 0, 0
            },
            new byte[]{
                    2, 0, 0, 1, 0
            },
            new byte[]{
                    3, 0, 0, 2, 0
            },
            new byte[]{
                    1, 0, 0, 0, 0
            },
            new byte[]{
                    2, 1, 0, 0, 0
            },
            new byte[]{
                    1, 0, 0, 0, 0
            },
            new byte[]{
                    2, 0, 1, 0, 0
            },
            new byte[]{
                    50, 5, 5, 5, 0
            },
            new byte[]{
                    0, 0, 0, 0, 0
            },
            new byte[]{
                    0, 0, 0, 0, 5
            },
            new byte[]{
                    0, 0, 0, 1, 10
            },
            new byte[]{
                    0, 0, 0, 2, 15
            },
            new byte[]{
                    0, 0, 0, 3, 15
            },
            new byte[]{
                    0, 1, 0, 0, 7
            },
            new byte[]{
                    0, 0, 1, 0, 7
            },
            new byte[]{
                    0, 5, 5, 5, 50
            },
            new byte[]{
                    0, 0, 0, 0, 0
            },
            new byte[]{
                    0, 1, 0, 0, 0
            },
            new byte[]{
                    0, 0, 0, 1, 0
            },
            new byte[]{
                    0, 2, 0, 0, 0
            },
            new byte[]{
                    0, 0, 0, 2, 0
            },
            new byte[]{
                    0, 0, 2, 0, 0
            },
            new byte[]{
                    0, 0, 4, 0, 0
            },
            new byte[]{
                    0, 50, 50, 50, 0
            }
    };

    /**
     * Item names indexed by item id; id 0 is the empty slot.
     */
    public static final String[] herbNames = new String[]{
            "\u65e0", "\u78a7\u5e7d\u8349", "\u65b0\u6708\u8349", "\u8089\u829d\u8349",
            "\u4e09\u53f6\u7ea2", "\u9f99\u820c\u706b", "\u67af\u5fc3\u8349", "\u4e94\u8f6e\u8349",
            "\u5b89\u795e\u8349", "\u661f\u7f57\u7d2b"
    };

    /**
     * Per item: hp, strength, agility and intelligence changes, the order in which applyAction
     * applies them as stats 1, 4, 5 and 6.
     */
    public static final byte[][] herbEffects = new byte[][]{
            {
                    0, 0, 0, 0
            }, {
            5, 0, 0, 0
    }, {
            15, 0, 0, 0
    }, {
            30, 0, 0, 0
    }, {
            0, 5, 0, 0
    }, {
            0, 10, 0, 0
    }, {
            0, 0, 5, 0
    }, {
            0, 0, 10, 0
    }, {
            0, 0, 0, 5
    }, {
            0, 0, 0, 10
    }
    };


    /**
     * Indexed by skill id. Ids 1 to 6 act on enemies and 7 and up on the party, as useItem and
     * buildItemInfo split them.
     */
    public static final String[] skillNames = new String[]{
            "\u65e0", "\u640f\u547d", "\u5206\u5f71", "\u9525\u5fc3", "\u5f00\u5c71",
            "\u88c2\u5730", "\u6740\u6c14", "\u6cbb\u6108", "\u79fb\u884c\u6362\u4f4d", "\u811a\u5e95\u62b9\u6cb9", ""
    };


    /**
     * Effect animation name per skill id; entry 0 is the caster effect that applyEffect plays for
     * every skill.
     */
    public static final String[] skillSprites = new String[]{
            "sk_3", "sk_1", "sk_1", "sk_1", "sk_2", "sk_2", "sk_0", "sk_0", "sk_0", "sk_0", ""
    };

    // 每项：范围(0单体/1全体), 数值, 属性, 数值2, 属性2
    public static final byte[][] skillEffects = new byte[][]{
            {
                    0, 0, 0, 0, -1
            },// 无
            {
                    0, -10, 1, 0, -1
            },// 搏命
            {
                    1, -12, 1, 0, -1
            },// 分影
            {
                    0, -35, 1, 0, -1
            },// 锥心
            {
                    0, -20, 1, 0, -1
            },// 开山
            {
                    0, -20, 1, 0, -1
            },// 裂地
            {
                    1, -5, 1, 0, -1
            },// 杀气
            {
                    0, 40, 1, 0, -1
            },// 治愈
            {
                    1, 1, 2, 0, -1
            },// 移行换位
            {
                    1, 20, 1, 0, -1
            },// 脚底抹油
            {
                    0, 0, 0, 0, -1
            }
    };


    /**
     * Battle backdrops selected by index through the script's scene opcode.
     */
    public static final String[] bgImages = new String[]{
            "/f_back1.png",
            "/f_back0.png",
            "/f_back1.png",
            "/f_back1.png"
    };


    public static final String[] roadImages = new String[]{
            "/f_road0.png", "/f_road0.png", "/f_road0.png", "/f_road0.png"
    };


    public static final String[] animNames = new String[]{
            "anim_1", "anim_1", "anim_1", "anim_1"
    };


    /**
     * Indexed by music id. This class plays 0 on the title, 1 in battle, 2 after a win and 3 after
     * a loss.
     */
    public String[] songFiles = new String[]{
            "/0.mid",
            "/1.mid",
            "/2.mid",
            "/3.mid",
            "/4.mid",
            "/5.mid",
            "/6.mid",
            "/7.mid",
            "/8.mid",
            "/9.mid"
    };

    // 重置地图状态
    public void resetMapState() {
        // Called by the constructor and by loadMapData. A lastCell of -1 means no step event is
        // remembered, so the first step onto any event cell fires.
        lastCell[0] = -1;
        lastCell[1] = -1;
        facing = 0;
        lastFacing = 0;
        triggerCount = 0;
        talkEventCount = 0;
        stepEventCount = 0;
        // The event tables are dropped here; loadMapData counts the new ones up from the zeroed
        // counts above and then rebuilds them.
        triggers = null;
        talkEvents = null;
        stepEvents = null;

        cameraX = 0;
        cameraY = 0;
        prevCameraX = 0;
        prevCameraY = 0;
        playerIndex = 0;
        focusActor = 0;
        // Makes drawMap rebuild the cached map image on the next paint.
        dirty = true;
        keyAction = 0;
        moveDirection = 0;
        moving = false;
        // Refreshes the save flag by opening the record store.
        hasSave = hasSave();
    }

    /**
     * Builds the canvas, loads the shared images and starts the game thread. timer starts at 10,
     * and the logo screen counts it up to 60.
     */
    public GameScreen() {
        bag = new byte[10][2];
        resetMapState();
        // Fixed size set before initLayout, which computes the message box layout from it.
        screenWidth = 176;
        screenHeight = 208;
        initLayout();
        loadImages();
        loadBrow();
        timer = 10;
        // The thread starts last, so its first pass runs with the images above already loaded.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the images used across screens; battle images load in startBattle and tile sheets in
     * loadMapData.
     */
    public void loadImages() {
        companyLogo = ResourceLoader.loadImage("/MoInternet.png");
        softLogo = ResourceLoader.loadImage("/MoSoftStar.png");
        numberSheet = ResourceLoader.loadImage("/number.png");
        talkBubble = ResourceLoader.loadImage("/talk.png");
        optionFrame = ResourceLoader.loadImage("/select.png");
        optionSelected = ResourceLoader.loadImage("/selected.png");
        menuBackground = ResourceLoader.loadImage("/title.png");
        toolIcons = ResourceLoader.loadImage("/tool.png");
        skillIcons = ResourceLoader.loadImage("/skill.png");
        handIcon = ResourceLoader.loadImage("/hand.png");
        upArrow = ResourceLoader.loadImage("/f_up.png");
        downArrow = ResourceLoader.loadImage("/f_down.png");
        // 加载4个边框图
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ResourceLoader.loadImage("/frame" + i + ".png");
        }
    }

    /**
     * A negative id returns before anything changes.
     */
    public void playMusic(int musicId, boolean isLoop) {
        if (musicId < 0) {
            return;
        }
        // lastMusic is recorded even with sound off, so resumeMusic can start this track once
        // sound is turned back on.
        lastMusic = (byte) musicId;
        if (musicOn) {
            resources.playSound(songFiles[musicId], isLoop);
        }
    }


    // 关闭音乐
    public void pauseMusic() {
        // Used by the * key; with musicOn false, later playMusic calls only record the track.
        resources.stopSound();
        musicOn = false;
    }

    // 开始音乐
    public void resumeMusic() {
        // Restarts the last recorded track from the start, looping, whether or not it looped
        // before.
        musicOn = true;
        if (lastMusic >= 0) {
            playMusic(lastMusic, true);
        }
    }

    // 停止音乐
    public void stopMusic() {
        // Forgets the track as well, so a later resumeMusic or showNotify starts nothing.
        lastMusic = -1;
        resources.stopSound();
    }


    public void newGame() {
        resetGame();
        changeMap(100);
    }

    public void resetGame() {
        // party, actors and battleSlots are static, so they keep the previous game's units until
        // they are cleared here.
        for (int i = 0; i < party.length; i++) {
            party[i] = null;
        }

        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }

        for (int i = 0; i < battleSlots.length; i++) {
            battleSlots[i] = null;
        }

        // addItem with id 0 adds an empty row, so bag row 0 holds item 0.
        clearBag();
        addItem(0, 0);

        // 100 marks that no map is loaded; changeMap then skips loadMapData.
        mapId = 100;
        // -1 tells setFade not to place the player from a save.
        savedX = -1;
        savedY = -1;
        savedFace = -1;
        focusActor = 0;
        playerIndex = 0;
        canMove = true;
        gameState = 0;
        battleState = 0;
    }

    public void changeMap(int newMapId) {
        // The loading screen shows until the script loads a map.
        gameState = 5;
        // With a map loaded, loadMapData reloads the current id before mapId changes; because the
        // id is the same, loadMapData does not restart the script itself.
        if (mapId != 100) {
            loadMapData(mapId);
        }
        mapId = (byte) newMapId;
        skipScript = false;
        setScript(mapId);
        seekScript((byte) 0);
    }

    public void loadGame() {
        resetGame();
        readSaveData();
        changeMap(mapId);
    }

    public void clearCaches() {
        // Used when quitting to the title and when the game ends; besides the units it drops every
        // script flag and the battle images.
        for (int i = 0; i < party.length; i++) {
            party[i] = null;
        }

        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }

        for (int i = 0; i < battleSlots.length; i++) {
            battleSlots[i] = null;
        }

        savedFlags.clear();
        sessionFlags.clear();
        releaseBattleImages();
    }

    // 改变屏幕
    public void sizeChanged(int newWidth, int newHeight) {
        // Only the stored size changes; initLayout is not run again, so the message box keeps the
        // layout computed at construction.
        screenWidth = newWidth;
        screenHeight = newHeight;
    }


    public void hideNotify() {
        // While visible is false, run skips update and paint until showNotify sets it again; sound
        // stops meanwhile.
        visible = false;
        resources.stopSound();
    }


    public void showNotify() {
        // resumeMusic replays lastMusic from the start, looping.
        visible = true;
        if (musicOn) {
            resumeMusic();
        }
    }


    public void run() {
        // Each pass runs update, repaint and serviceRepaints, which waits for the paint, so paint
        // never overlaps the next update; the sleep then fills the pass to 60 ms, about 16 frames
        // per second.
        while (true) {
            if (visible) {
                // 避免计数溢出,每40帧回收一次
                if (frameCounter == 2400) {
                    frameCounter = 0;
                }
                if (frameCounter % 40 == 0) {
                    System.gc();
                }
                frameCounter++;

                long startTime = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();

                // A pass that takes 60 ms or more is not shortened; the next one starts at once.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                try {
                    if (elapsed < 60) {
                        Thread.sleep(60 - elapsed);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // Measured over the whole pass including the sleep, so the divisor is normally at
                // least about 60 ms.
                fps = (int) (1000L / (System.currentTimeMillis() - startTime));
                continue;
            }
            // Reached only while visible is false; the quit paths set both flags together.
            if (exitRequested) {
                Main.instance.exit();
                return;
            }
        }
    }

    /**
     * Folds raw key codes into keyAction: 2 up, 4 down, 6 left, 8 right, 5 confirm, 9 left soft,
     * 10 right soft, 11 #, 12 *; keypad 0, 1, 3, 7 and 9 keep their character codes 48 to 57.
     */
    public void keyPressed(int keyCode) {
        // While the script runs (sceneMode 1) presses are not recorded, so keys cannot cut into
        // script steps.
        if (sceneMode != 1) {
            // abs folds the negative codes the canvas reports for arrow and soft keys onto 1 to 7,
            // while keypad keys arrive as character codes, so 2, 8, 4, 6 and 5 double as
            // directions and confirm.
            int code = Math.abs(keyCode);
            // A code not listed leaves keyAction as it was.
            switch (code) {
                case 1:
                case 50:
                    keyAction = 2; // 上
                    break;
                case 2:
                case 56:
                    keyAction = 4; // 下
                    break;
                case 3:
                case 52:
                    keyAction = 6; // 左
                    break;
                case 4:
                case 54:
                    keyAction = 8; // 右
                    break;
                case 5:
                case 53:
                    keyAction = 5; // 确认
                    break;
                case 6:
                    keyAction = 9; // 左软键
                    break;
                case 7:
                    keyAction = 10; // 右软键
                    break;
                case 35:
                    keyAction = 11; // 井号键
                    break;
                case 42:
                    keyAction = 12; // 星号键
                    break;
                case 48:
                case 49:
                case 51:
                case 55:
                case 57:
                    keyAction = code;
                    break;
                default:
                    break;
            }
        }

        if (keyAction < 0) {
            return;
        }

        // 调试：战斗中先按0再按9回满己方体力,先按0再按7击倒全部敌人
        if (debugEnabled && gameState == 7 && (battleState == 1 || battleState == 2)) {
            // Pressing 0 arms the combo; any key other than 0, 9 or 7 disarms it, and 9 or 7
            // without the arming 0 disarms it too.
            if (keyAction == 48) {
                pendingDigit = 48;
            } else if (keyAction == 57) {
                // pendingDigit is not cleared after a successful combo, so pressing 9 or 7 again
                // repeats the effect.
                if (pendingDigit == 48) {
                    for (int i = 0; i < 2; i++) {
                        if (party[i] != null) {
                            party[i].hp = party[i].maxHp;
                        }
                    }
                } else {
                    pendingDigit = 0;
                }
            } else if (keyAction == 55) {
                if (pendingDigit == 48) {
                    for (int i = 2; i < 6; i++) {
                        if (battleSlots[i] != null) {
                            // hp -1 makes checkDeaths mark each of these enemies dead at its next
                            // pass.
                            battleSlots[i].hp = -1;
                        }
                    }
                } else {
                    pendingDigit = 0;
                }
            } else {
                pendingDigit = 0;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releases are ignored while a script runs or an NPC walks.
        if (sceneMode != 1 && sceneMode != 6) {
            // The same codes as keyPressed are folded into the direction values 2, 4, 6, 8.
            int code = Math.abs(keyCode);
            switch (code) {
                case 1:
                case 50:
                    code = 2;
                    break;
                case 2:
                case 56:
                    code = 4;
                    break;
                case 3:
                case 52:
                    code = 6;
                    break;
                case 4:
                case 54:
                    code = 8;
                    break;
                default:
                    break;
            }
            // Only map walking reacts to a release: a player in state 2 (step walk) facing the
            // released direction returns to state 1. State 3, entered by a double tap, keeps
            // walking.
            if (gameState == 3) {
                // 松开方向键时停止持续行走
                MapActor player = actors[playerIndex];
                switch (code) {
                    case 2:
                        if (player.state == 2 && player.direction == 0) {
                            player.state = 1;
                        }
                        break;
                    case 4:
                        if (player.state == 2 && player.direction == 1) {
                            player.state = 1;
                        }
                        break;
                    case 6:
                        if (player.state == 2 && player.direction == 2) {
                            player.state = 1;
                        }
                        break;
                    case 8:
                        if (player.state == 2 && player.direction == 3) {
                            player.state = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each handler calls this after reading keyAction, so a press acts once.
     */
    public void clearKey() {
        keyAction = 0;
    }

    public void update() {
        // The loading text animates only while gameState is 5.
        if (gameState == 5) {
            updateLoadingText();
        }
        // * and # are handled in every state before any state handler sees the key.
        handleSpecialKeys();
        // updateTransition runs before the state handler and clears the key in every overlay mode
        // it handles, so during a wait, fade, dialog or choice the state handler sees no key.
        updateTransition();

        // While the script runs, the game state is paused and runScript carries out one opcode per
        // frame.
        if (sceneMode == 1) {
            runScript();
        } else {
            switch (gameState) {
                case 1:
                    // 退出确认
                    if (keyAction == 9) {
                        // Left soft confirms quitting to the title and drops all caches; right
                        // soft returns to the map.
                        clearCaches();
                        showLogo();
                    } else if (keyAction == 10) {
                        gameState = 3;
                    }
                    clearKey();
                    break;
                case 2:
                    // Stops the loop's work; run then calls exit.
                    visible = false;
                    exitRequested = true;
                    break;
                case 3:
                    updateMapInput();
                    break;
                case 4:
                    updateHelpInput();
                    break;
                case 6:
                    updateMainMenuInput();
                    break;
                case 7:
                    updateBattle();
                    break;
                case 8:
                    updateItemMenu();
                    break;
                case 9:
                    updateSaveScreen();
                    break;
                case 10:
                    updateLogo();
                    break;
                case 11:
                    updateLogoScreen();
                    break;
                case 12:
                    updateMapMenu();
                    break;
                case 13:
                    updateEnd();
                    break;
                default:
                    break;
            }
        }
    }

    public void updateSaveScreen() {
        // Once the save is done (timer above 40), confirm jumps straight to the end; otherwise the
        // screen closes when timer reaches 60. Example: timer 0 writes the record, jumps to 20 and
        // is counted up from 21 to 60, about 40 frames; paint shows the first message up to 40 and
        // the second after.
        if (timer > 40 && keyAction == 5) {
            timer = 60;
        }
        clearKey();

        if (timer == 60) {
            timer = 0;
            gameState = 3;
            return;
        }
        if (timer < 20) {
            writeSaveData();
            timer = 20;
        }
        timer++;
    }

    public void handleSpecialKeys() {
        // * toggles music and is consumed; System.gc runs afterwards.
        if (keyAction == 12) {
            if (musicOn) {
                pauseMusic();
            } else {
                resumeMusic();
            }
            clearKey();
            System.gc();
            return;
        }

        // # toggles the battle hint but is not cleared here, so the state handler also receives
        // keyAction 11.
        if (keyAction == 11) {
            if (showBattleUi) {
                disableBattleUi();
            } else {
                enableBattleUi();
            }
        }
    }

    public void updateMapMenu() {
        switch (keyAction) {
            case 2:
                // Up and down wrap around the options; adding length - 1 instead of subtracting 1
                // keeps the value non-negative, so 0 goes to 3 with four options.
                menuIndex = (menuIndex + menuOptions.length - 1) % menuOptions.length;
                break;
            case 4:
                menuIndex = (menuIndex + 1) % menuOptions.length;
                break;
            case 5:
            // Left soft confirms the same as the confirm key.
            case 9:
                switch (menuIndex) {
                    case 0:
                        openItemMenu(true);
                        break;
                    case 1:
                        // The save screen counts timer up from 0 and writes the record below 20.
                        timer = 0;
                        gameState = 9;
                        break;
                    case 2:
                        // 12 is the state help returns to, this map menu.
                        showHelp(12);
                        break;
                    case 3:
                        // State 1 is the quit confirmation drawn over the map.
                        gameState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Right soft closes the menu; dirty makes drawMap rebuild the map image under it.
                gameState = 3;
                dirty = true;
                clearMenuState();
                break;
            default:
                break;
        }

        clearKey();
    }


    public void drawConfirmDialog(Graphics g, String s, boolean showControlButton) {
        // A black strip one text line tall plus 3 px above and below, placed one line above the
        // screen middle, with white rules along its top and bottom.
        int y = screenHeight / 2 - fontHeight;

        g.setColor(0);
        g.fillRect(0, y - 3, screenWidth, fontHeight + 6);
        g.setColor(0xffffff);
        g.drawLine(0, y - 2, screenWidth, y - 2);
        g.drawLine(0, y + fontHeight + 1, screenWidth, y + fontHeight + 1);
        g.drawString(s, screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);

        // The two labels sit over the left and right soft keys, which callers read as keys 9 and
        // 10.
        if (showControlButton) {
            g.setColor(0);
            g.fillRect(0, screenHeight - fontHeight - 2, screenWidth, fontHeight + 2);
            g.setColor(0xffffff);
            g.drawString("\u662f", 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u5426", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }


    public void showMainMenu() {
        // Four fixed rows; updateMainMenuInput counts on exactly four.
        String[] list = new String[]{
                "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u8bf4\u660e",
                "\u9000\u51fa\u6e38\u620f"
        };

        clearMenu();
        setMenu(null, list);
        gameState = 6;
    }

    // 设置镜头
    private synchronized void updateCamera() {
        // Called from paint with the lock held. A map narrower or shorter than the screen gets a
        // negative offset that centres it. Otherwise the focus actor's tile centre is kept at the
        // screen centre, clamped to [0, map size - screen size]. Example with a 176-px screen and
        // a 20-column (320-px) map: actor x 200 gives 200 + 8 - 88 = 120, and the largest allowed
        // value is 144. An 8-column (128-px) map gives -(176 - 128) / 2 = -24. With cameraFollow
        // false the camera stays where focusCamera put it.
        try {
            prevCameraX = cameraX;
            prevCameraY = cameraY;
            if (cameraFollow) {
                if (mapCols * 16 <= screenWidth) {
                    cameraX = -(screenWidth - mapCols * 16) / 2;
                } else {
                    if (actors[focusActor].getX() >= (screenWidth >> 1) - 8) {
                        cameraX = actors[focusActor].getX() + 8 - (screenWidth >> 1);
                    } else {
                        cameraX = 0;
                    }

                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (cameraX > mapCols * 16 - screenWidth) {
                        cameraX = mapCols * 16 - screenWidth;
                    }
                }
                // The same rule applies vertically with the 208-px height: a 10-row (160-px) map
                // gives -(208 - 160) / 2 = -24.
                if (mapRows * 16 <= screenHeight) {
                    cameraY = -(screenHeight - mapRows * 16) / 2;
                } else {
                    if (actors[focusActor].getY() >= (screenHeight >> 1) - 8) {
                        cameraY = actors[focusActor].getY() + 8 - (screenHeight >> 1);
                    } else {
                        cameraY = 0;
                    }

                    if (cameraY < 0) {
                        cameraY = 0;
                    } else if (cameraY > mapRows * 16 - screenHeight) {
                        cameraY = mapRows * 16 - screenHeight;
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("error on setCamera");
            ex.printStackTrace();
        }
    }

    // 更新演员移动的状态(停止,移动)
    public void updateActorMove(MapActor actor) {
        // From state 3 a press in the same direction stops the actor (1) and a new direction keeps
        // it in state 3; from any other state a press starts a step walk (2). A double tap sets
        // state 3 either way.
        int state;
        if (actor.state == 3) {
            state = actor.direction == actor.lastDirection ? 1 : 3;
        } else {
            state = 2;
        }

        if (isDoubleTap()) {
            state = 3;
        }

        actor.state = (byte) state;
    }

    // 判断是否双击(间隔小于500毫秒)
    public boolean isDoubleTap() {
        // The first press only records its time. A later press in the same direction within 500 ms
        // is a double tap and clears both times; a slower one becomes the new first press. A press
        // in a new direction leaves the stored time unchanged.
        boolean doubleTap = false;
        if (lastTapTime == 0L) {
            lastTapTime = System.currentTimeMillis();
        } else if (facing == lastFacing) {
            lastReleaseTime = System.currentTimeMillis();
            if (lastReleaseTime - lastTapTime < 500L) {
                doubleTap = true;
                lastTapTime = 0L;
                lastReleaseTime = 0L;
            } else {
                lastTapTime = System.currentTimeMillis();
                lastReleaseTime = 0L;
            }
        }
        return doubleTap;
    }


    private synchronized void updateMapInput() {
        // While an NPC walks, map input is dropped.
        if (sceneMode == 6) {
            clearKey();
            return;
        }
        // Before moving, other actors' cells are marked blocked and the player's own cell cleared,
        // so the collision and talk checks below see NPCs.
        syncMapCollision();
        MapActor player = actors[playerIndex];
        // moving and moveDirection describe only this frame's slide.
        moving = false;
        moveDirection = 0;
        // Position before the move, restored if the step runs into a blocked cell.
        int oldX = player.getX();
        int oldY = player.getY();
        switch (keyAction) {
            case 2:
                // Direction keys clear canMove, and the collision checks after the move run only
                // while it is false.
                canMove = false;
                facing = 0;
                player.direction = 0;
                updateActorMove(player);
                player.lastDirection = player.direction;
                lastFacing = facing;
                pendingMove = false;
                break;
            case 4:
                canMove = false;
                facing = 1;
                player.direction = 1;
                updateActorMove(player);
                player.lastDirection = player.direction;
                lastFacing = facing;
                pendingMove = false;
                break;
            case 5:
                // Talking needs the player aligned to the grid; mid-step the confirm key does
                // nothing.
                if (player.getX() % 16 == 0 && player.getY() % 16 == 0) {
                    byte col = (byte) (player.getX() / 16);
                    byte row = (byte) (player.getY() / 16);
                    // The faced cell: direction 0 is up, 1 down, 2 left, 3 right.
                    switch (player.direction) {
                        case 0:
                            row--;
                            break;
                        case 1:
                            row++;
                            break;
                        case 2:
                            col--;
                            break;
                        case 3:
                            col++;
                            break;
                        default:
                            break;
                    }
                    // Only a blocked cell can hold something to talk to: NPC spawn events sit on
                    // blocked cells, and syncMapCollision marks the cells of the other actors. A
                    // cell outside the map holds nothing.
                    if (col >= 0 && row >= 0 && col < mapCols && row < mapRows && mapLayers[2][col][row] == 1) {
                        for (int i = 0; i < talkEventCount; i++) {
                            // talkEvents rows are [row, col, script line], so index 1 is compared
                            // with the column.
                            if (talkEvents[i][1] == col && talkEvents[i][0] == row) {
                                clearKey();
                                // The script takes over from the next update.
                                seekScript(talkEvents[i][2]);
                                return;
                            }
                        }
                        // Otherwise an actor standing in the faced cell runs its eventId as a
                        // script line; 99 means it has nothing to say.
                        for (int i = 0; i < 16; i++) {
                            MapActor other = actors[i];
                            if (other != null && col == other.getX() / 16 && row == other.getY() / 16
                                    && other.eventId != 99) {
                                seekScript(other.eventId);
                                return;
                            }
                        }
                    }
                }
                break;
            case 6:
                canMove = false;
                facing = 2;
                player.direction = 2;
                updateActorMove(player);
                player.lastDirection = player.direction;
                lastFacing = facing;
                pendingMove = false;
                break;
            case 8:
                canMove = false;
                facing = 3;
                player.direction = 3;
                updateActorMove(player);
                player.lastDirection = player.direction;
                lastFacing = facing;
                pendingMove = false;
                break;
            case 9:
                if (player.state == 1) {
                    // The field menu opens only while the player stands still (state 1).
                    setMenu(null, new String[]{
                            "\u88c5\u5907\u5c5e\u6027", "\u4fdd\u5b58\u6e38\u620f",
                            "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"
                    });
                    gameState = 12;
                }
                break;
            default:
                break;
        }
        clearKey();
        // Called every frame, whether or not a key was pressed this frame.
        player.move(player.direction, true);
        // Keeps the player inside the map: x from 0 to (mapCols - 1) * 16 and y from 0 to (mapRows
        // - 1) * 16.
        if (player.getX() < 0) {
            player.setX(0);
        } else if (player.getX() > mapCols * 16 - 16) {
            player.setX(mapCols * 16 - 16);
        }
        if (player.getY() < 0) {
            player.setY(0);
        } else if (player.getY() > mapRows * 16 - 16) {
            player.setY(mapRows * 16 - 16);
        }
        if (!canMove) {
            // The box is inset 1 px on each side and 14 px across, so a grid-aligned player tests
            // only its own cell; at x 32 it spans 33 to 47, column 2 only.
            switch (checkCollision(player.getX() + 1, player.getY() + 1, 14, 14)) {
                // 0: a step event fired and its script line is in pendingTarget.
                case 0:
                    // Stops actor 0 before the script runs.
                    actors[0].state = 1;
                    seekScript(pendingTarget);
                    dirty = true;
                    break;
                // 1: a battle trigger, which starts a random battle rather than a boss fight.
                case 1:
                    bossFight = false;
                    startBattle();
                    actors[0].state = 1;
                    break;
                // 2: blocked. An auto-walking player returns to the old position and stops.
                case 2:
                    if (player.state == 3) {
                        player.setX(oldX);
                        player.setY(oldY);
                        player.state = 1;
                        break;
                    }
                    if (player.state == 2) {
                        // 被阻挡时向格子对齐方向滑动
                        int offsetX = player.getX() % 16;
                        int offsetY = player.getY() % 16;
                        switch (player.direction) {
                            case 0:
                            case 1:
                                // Moving up or down: aligned in x it just stops; otherwise it
                                // slides 4 px toward the nearer column, to the right when 8 or
                                // more px past a column. Example: x 40 is 8 past column 2, so it
                                // slides right toward 48.
                                if (offsetX == 0) {
                                    player.setX(oldX);
                                    player.setY(oldY);
                                } else if (offsetX >= 8) {
                                    moving = true;
                                    moveDirection = 3;
                                    player.setY(oldY);
                                    player.setX(player.getX() + 4);
                                } else {
                                    moving = true;
                                    moveDirection = 2;
                                    player.setY(oldY);
                                    player.setX(player.getX() - 4);
                                }
                                break;
                            case 2:
                            case 3:
                                // Moving left or right applies the same rule along y.
                                if (offsetY == 0) {
                                    player.setX(oldX);
                                    player.setY(oldY);
                                } else if (offsetY >= 8) {
                                    moving = true;
                                    moveDirection = 1;
                                    player.setX(oldX);
                                    player.setY(player.getY() + 4);
                                } else {
                                    moving = true;
                                    moveDirection = 0;
                                    player.setX(oldX);
                                    player.setY(player.getY() - 4);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    private byte checkCollision(int x, int y, int width, int height) {
        try {
            // Returns 2 when any covered cell is blocked, else 1 for an unspent battle trigger,
            // else 0 for a new step event, else -1. Blocking is checked over all cells before any
            // event, so a blocked cell wins.
            int startTileCol = x / 16;
            int startTileRow = y / 16;
            int endTileCol = (x + width) / 16;
            int endTileRow = (y + height) / 16;

            // 检测当前动作所占格子所有的图块
            for (int col = startTileCol; col <= endTileCol; col++) {
                for (int row = startTileRow; row <= endTileRow; row++) {
                    // 阻挡层为1视为阻挡
                    if (mapLayers[2][col][row] == 1) {
                        return 2;
                    }
                }
            }
            // 检查事件图层(换地图和战斗)
            for (int col = startTileCol; col <= endTileCol; col++) {
                for (int row = startTileRow; row <= endTileRow; row++) {
                    // 检查战斗事件
                    for (int i = 0; i < triggerCount; i++) {
                        if (triggers[i][0] == row && triggers[i][1] == col) {
                            // The same cell as the last fired event counts as nothing.
                            if (lastCell[0] == row && lastCell[1] == col) {
                                return -1;
                            }
                            lastCell[0] = -1;
                            lastCell[1] = -1;
                            // The trigger is spent for the rest of this map load.
                            triggers[i][0] = -1;
                            triggers[i][1] = -1;
                            return 1;
                        }
                    }
                    // 如果事件脚本编号大于0，则说明碰撞区域触发事件
                    for (int i = 0; i < stepEventCount; i++) {
                        // A line of 0 or less is off; removeEvent sets -1.
                        if (stepEvents[i][0] == row && stepEvents[i][1] == col && stepEvents[i][2] > 0) {
                            if (lastCell[0] == row && lastCell[1] == col) {
                                return -1;
                            }
                            lastCell[0] = (byte) row;
                            lastCell[1] = (byte) col;
                            pendingTarget = stepEvents[i][2]; // 记录下个脚本段号
                            return 0;
                        }
                    }
                }
            }

            // Touching no event cell clears lastCell, so an event can fire again when the player
            // steps back onto it.
            lastCell[0] = -1;
            lastCell[1] = -1;
            return -1;
        } catch (Exception ex) {
            // Any exception counts as nothing new.
            ex.printStackTrace();
            return -1;
        }
    }


    /**
     * Reads <id>.am next to this class: an animation count, then for each animation a skipped
     * byte, a frame count and four bytes per frame.
     */
    private void loadAnimData(int id) {
        // 读取.am文件
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(id + ".am"));
        try {
            byte animCount = stream.readByte();
            // A first byte of 48 leaves animFrames null, which turns off animated tiles in
            // drawMap.
            if (animCount == 48) {
                animFrames = null;
                return;
            }
            // Layer 0 values 121 to 127 select rows 1 to 7, since a signed byte goes up to 127.
            animFrames = new short[animCount][][];

            for (int i = 0; i < animCount; i++) {
                // 跳过一个字节
                stream.readByte();
                // 帧的个数
                byte frameCount = stream.readByte();
                // Each frame's four entries are read with read(), so they are unsigned 0 to 255.
                animFrames[i] = new short[frameCount][4];
                for (int frame = 0; frame < frameCount; frame++) {
                    for (int k = 0; k < 4; k++) {
                        animFrames[i][frame][k] = (short) stream.read();
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("LoadingAnimData error");
            ex.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // 加载表情动画
    public void loadBrow() {
        // One emote animation shared by all actors; a failed load leaves browAnim null.
        try {
            browAnim = new AnimPlayer("brow");
        } catch (IOException ex) {
            debugLog("loading brow data is error");
        }
    }

    public void releaseMapData() {
        // Drops the current map's images and tables before the next map is read.
        tileSheet = null;
        mapImage = null;
        mapGraphics = null;
        mapLayers = null;
        triggers = null;
        talkEvents = null;
        stepEvents = null;
        animFrames = null;
    }


    private void loadMapData(int id) {
        releaseMapData();
        try {
            debugLog("mapID:" + id);

            // Takes the id in place before this load; below it decides whether to restart the
            // script.
            previousMapId = mapId;
            mapId = (byte) id;
            // Every actor is dropped with the old map.
            for (int i = 0; i < 16; i++) {
                actors[i] = null;
            }

            // The tile sheet depends on the id range: below 50, 50 to 99, 100 and up.
            if (id < 50) {
                tileSheet = ResourceLoader.loadImage("/map_0.png");
            } else if (id < 100) {
                tileSheet = ResourceLoader.loadImage("/map_50.png");
            } else {
                tileSheet = ResourceLoader.loadImage("/map_100.png");
            }

            tilesPerRow = tileSheet.getWidth() / 16;

            // resetMapState zeroes the event counts and camera before the new map is read; mapId
            // is set again just after it.
            resetMapState();
            mapId = (byte) id;
            // The map resource is named by the id in decimal, relative to this class.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("" + mapId));
            try {
                // Format: columns, rows, then for each of three layers a flag byte and, if it is
                // non-zero, rows * cols bytes in row order. A layer with flag 0 stays all zero.
                mapCols = stream.readByte(); // 宽(格)
                mapRows = stream.readByte(); // 高(格)
                mapLayers = new byte[3][mapCols][mapRows];
                for (int layer = 0; layer < 3; layer++) {
                    if (stream.readByte() != 0) {
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                mapLayers[layer][col][row] = stream.readByte();
                            }
                        }
                    }
                }
                // The event count is one unsigned byte; each event is row, column and a script
                // value.
                int eventCount = stream.read();
                byte[][] events = new byte[eventCount][4];
                for (int i = 0; i < eventCount; i++) {
                    events[i][0] = stream.readByte();
                    events[i][1] = stream.readByte();
                    events[i][2] = stream.readByte();
                    // A value above 99 is a battle trigger; otherwise an event on a blocked cell
                    // (layer 2 is 1) is a talk event, and any other a step event. The fourth byte
                    // records the kind for the second pass.
                    if (events[i][2] > 99) {
                        events[i][3] = 1;
                        triggerCount++;
                    } else if (mapLayers[2][events[i][1]][events[i][0]] == 1) {
                        events[i][3] = 2;
                        talkEventCount++;
                    } else {
                        events[i][3] = 0;
                        stepEventCount++;
                    }
                }
                stream.close();
                // The second pass copies each event into its own table, keeping file order.
                triggers = new byte[triggerCount][2];
                talkEvents = new byte[talkEventCount][3];
                stepEvents = new byte[stepEventCount][3];
                int triggerIndex = 0;
                int talkIndex = 0;
                int cellIndex = 0;
                for (int i = 0; i < eventCount; i++) {
                    if (events[i][3] == 1) {
                        triggers[triggerIndex][0] = events[i][0];
                        triggers[triggerIndex][1] = events[i][1];
                        triggerIndex++;
                    } else if (events[i][3] == 2) {
                        talkEvents[talkIndex][0] = events[i][0];
                        talkEvents[talkIndex][1] = events[i][1];
                        talkEvents[talkIndex][2] = events[i][2];
                        talkIndex++;
                    } else if (events[i][3] == 0) {
                        stepEvents[cellIndex][0] = events[i][0];
                        stepEvents[cellIndex][1] = events[i][1];
                        stepEvents[cellIndex][2] = events[i][2];
                        cellIndex++;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            mapImage = Image.createImage(mapCols * 16, mapRows * 16);
            mapGraphics = mapImage.getGraphics();
            loadAnimData(mapId);
            System.gc();
            if (id != previousMapId) {
                setScript((byte) id);
                seekScript((byte) 0);
            }
            // A map change started by the script (sceneMode 4) hands control back to the script.
            if (sceneMode == 4) {
                sceneMode = 1;
            }
        } catch (Exception ex) {
            debugLog("Exceptio on LoadingMapData()");
            ex.printStackTrace();
        }
    }

    public void drawSoundPrompt(Graphics g) {
        // A full-screen question with yes over the left soft key and no over the right, read by
        // updateLogo.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3?", screenWidth / 2, screenHeight / 2 - fontHeight,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u662f", 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u5426", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }


    public void updateMainMenuInput() {
        // Down wraps through the four rows; with no save, row 1 is skipped to row 2, so from row 0
        // down gives 2.
        if (keyAction == 4) {
            menuIndex = (menuIndex + 1) % 4;
            // 没有存档时跳过"继续游戏"
            if (!hasSave && menuIndex == 1) {
                menuIndex = 2;
            }
        } else if (keyAction == 2) {
            // Up adds 3, the same as -1 mod 4; with no save row 1 becomes 0.
            menuIndex = (menuIndex + 3) % 4;
            if (!hasSave && menuIndex == 1) {
                menuIndex = 0;
            }
        } else if (keyAction == 5 || keyAction == 9) {
            switch (menuIndex) {
                // 开始新的游戏
                case 0:
                    // The title image is released before the game loads.
                    logoImage = null;
                    stopMusic();
                    clearMenuState();
                    newGame();
                    break;
                // 继续游戏
                case 1:
                    logoImage = null;
                    stopMusic();
                    clearMenuState();
                    loadGame();
                    break;
                // 帮助说明
                case 2:
                    // 6 is the main menu state that help returns to.
                    showHelp(6);
                    break;
                // 退出游戏
                case 3:
                    stopMusic();
                    visible = false;
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
        clearKey();
    }


    public void updateHelpInput() {
        switch (keyAction) {
            // Left and right page through the help with wrap-around and wrap the page body to the
            // screen width minus 18 px.
            case 6:
                pageIndex = (pageIndex + helpPages.length - 1) % helpPages.length;
                textLines = resources.wrapText(helpPages[pageIndex][1], font, screenWidth - 18, " ,.?!\n");
                break;
            case 8:
                pageIndex = (pageIndex + 1) % helpPages.length;
                textLines = resources.wrapText(helpPages[pageIndex][1], font, screenWidth - 18, " ,.?!\n");
                break;
            case 10:
                // Right soft returns to the state recorded by showHelp.
                gameState = returnState;
                clearHelp();
                break;
            default:
                break;
        }
        clearKey();
    }


    public void drawBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public synchronized void paint(Graphics g) {
        // Synchronized, like updateMapInput and exitBattle, so neither runs in the middle of a
        // paint.
        drawBackground(g);
        g.setFont(font);
        switch (gameState) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                // The camera is recomputed on every paint of a map state, before the map is drawn.
                updateCamera();
                drawMap(g);
                drawActors(g);
                drawConfirmDialog(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", true);
                break;
            case 3:
                updateCamera();
                drawMap(g);
                drawActors(g);
                break;
            case 4:
                drawHelp(g);
                break;
            case 5:
                drawLoading(g);
                break;
            case 6:
                drawMainMenu(g);
                break;
            case 7:
                drawBattle(g);
                break;
            case 8:
                drawItemMenu(g);
                break;
            case 9:
                updateCamera();
                drawMap(g);
                drawActors(g);
                // timer up to 40 shows the first message, above 40 the second.
                if (timer <= 40) {
                    drawConfirmDialog(g, "\u4fdd\u5b58\u4e2d,\u8bf7\u7a0d\u540e", false);
                    break;
                }
                if (timer > 40) {
                    drawConfirmDialog(g, "\u4fdd\u5b58\u6210\u529f!", false);
                }
                break;
            case 10:
                drawLogo(g);
                break;
            case 11:
                drawLogoScreen(g);
                break;
            case 12:
                updateCamera();
                drawMap(g);
                drawActors(g);
                drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
                break;
            case 13:
                drawEnd(g);
                break;
            default:
                break;
        }
        // The script overlay is drawn last, over every state.
        drawTransition(g);
    }

    public void drawLogo(Graphics g) {
        // timer below 30 shows the first logo, 30 to 59 the second, and 60 the sound prompt.
        if (timer < 30) {
            g.drawImage(companyLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (timer < 60) {
            g.drawImage(softLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (timer == 60) {
            drawSoundPrompt(g);
        }
    }

    public void updateLogo() {
        // At 60 the screen waits for a soft key: left turns sound on, right turns it off, and both
        // go to the title.
        if (timer == 60) {
            if (keyAction == 9) {
                musicOn = true;
                showLogo();
            } else if (keyAction == 10) {
                musicOn = false;
                showLogo();
            }
        } else {
            timer++;
        }
        clearKey();
    }

    public void showLogo() {
        // Loads the title image, starts music 0 looping and drops the two startup logos; quitting
        // from a game also comes here.
        logoImage = ResourceLoader.loadImage("/logo.png");
        playMusic(0, true);
        gameState = 11;
        companyLogo = null;
        softLogo = null;
    }

    public void drawLogoScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void updateLogoScreen() {
        // Any recorded key opens the main menu.
        if (keyAction > 0) {
            showMainMenu();
        }
        clearKey();
    }

    public void clearMenu() {
    }

    public void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        // The menu is 88 px wide, so x is (176 - 88) / 2 = 44 on the default screen.
        drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
    }


    public void drawHandCursor(Graphics g, int x, int y, int direction) {
        // Every fourth frame the hand shifts 2 px along its pointing axis to bob; direction also
        // picks its 16-px cell in handIcon.
        if (frameCounter % 4 == 0) {
            switch (direction) {
                case 0:
                    x += 2;
                    break;
                case 1:
                    x -= 2;
                    break;
                case 2:
                    y += 2;
                    break;
                case 3:
                    y -= 2;
                    break;
                default:
                    break;
            }
        }
        drawClipped(g, x, y, handIcon, direction * 16, 0, 16, 16);
    }

    // layout 为0时从x向右绘制,为1时从x向左绘制
    public final void drawNumber(Graphics g, int num, int x, int y, int type, int layout) {
        // Left-aligned: magnitude starts at the place value of the leading digit, and each digit
        // is num / magnitude. Example: 305 has three digits, magnitude 100, giving 3, then 0, then
        // 5, 5 px apart.
        if (layout == 0) {
            String numStr = "" + num;
            int numDigits = numStr.length();
            int magnitude = 1;
            for (int i = 1; i < numDigits; i++) {
                magnitude *= 10;
            }
            int index = 0;

            // 绘制正负号
            if (type == 1) {
                // Types 1 and 2 draw a sign glyph (cell 10 or 11) first and move the digits 5 px
                // right.
                drawDigit(g, 10, x, y, type);
                x += 5;
            } else if (type == 2) {
                drawDigit(g, 11, x, y, type);
                x += 5;
            }
            do {
                int digit = num / magnitude;
                num %= magnitude;
                magnitude /= 10;
                drawDigit(g, digit, x + (index++) * 5, y, type);
            } while (magnitude > 0);

        } else if (layout == 1) {
            // 从右到左绘制
            int index = 0;
            // Right-aligned: digits go leftwards from x, so x is the right edge; a value of 0
            // draws nothing.
            while (num > 0) {
                drawDigit(g, num % 10, x - (index + 1) * 5, y, type);
                num /= 10;
                index++;
            }
        }
    }


    // 绘制数字
    private void drawDigit(Graphics g, int digit, int x, int y, int type) {
        // Each glyph is 5x7 px; the column is the digit and the row is the type.
        drawClipped(g, x, y, numberSheet, digit * 5, type * 7, 5, 7);
    }

    // 绘制道具图标
    public void drawToolIcon(Graphics g, int toolId, int x, int y) {
        // Icons are 16x16 in one row, so the id is the column.
        drawClipped(g, x, y, toolIcons, toolId * 16, 0, 16, 16);
    }

    // 绘制技能图标
    public void drawSkillIcon(Graphics g, int skillId, int x, int y) {
        drawClipped(g, x, y, skillIcons, skillId * 16, 0, 16, 16);
    }

    public void drawMessageBox(Graphics g) {
        // The box's half-height is messageOffset, so updateMessage calls make it open outward from
        // a line.
        g.setColor(0);
        g.fillRect(0, messageY - messageOffset - 2, messageWidth, 2 * messageOffset + 5);
        g.setColor(0xffffff);
        g.drawLine(0, messageY - messageOffset, messageWidth, messageY - messageOffset);
        g.drawLine(0, messageY + messageOffset, messageWidth, messageY + messageOffset);

        // The text shows only once the box is fully open, vertically centred on messageY.
        if (messageOffset == messageTargetOffset && messageText != null) {
            g.setColor(0xffffff);
            g.drawString(messageText, messageX, messageY - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 信息框展开,停留一段时间后自动确认
    public void updateMessage() {
        // Once open, timer rises every 5 frames and at 3 fakes a confirm, so the box closes by
        // itself roughly 11 to 15 frames after opening. While it opens, keys are dropped.
        if (messageOffset >= messageTargetOffset) {
            messageOffset = messageTargetOffset;
            if (frameCounter % 5 == 0) {
                timer++;
            }
            if (timer == 3) {
                keyAction = 5;
            }
        } else {
            clearKey();
            messageOffset += 2;
        }
    }

    // 显示NPC对话
    public void showMessage(String text, int type) {
        try {
            // Wraps to 140 px, breaking at the characters in the break set.
            messageLines = resources.wrapText(text, font, 140, " ,.?!\n");
            messageType = (byte) type;
            // The bubble goes on the opposite half from the focus actor: at the top when the actor
            // is below mid-screen, else at the bottom.
            if (actors[focusActor].getY() - cameraY > screenHeight / 2) {
                talkY = 0;
            } else {
                talkY = screenHeight - talkBubble.getHeight();
            }
            messageLineCount = messageLines.length;
            messageLineIndex = 0;
            if (messageType == 99) {
                gameState = 0;
            }
            // Mode 5 shows the bubble and lets advanceTalk page it; the script resumes once the
            // dialog ends.
            sceneMode = 5;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 绘制NPC对话
    public void drawTalk(Graphics g) {
        g.drawImage(talkBubble, 1, talkY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        // Two lines per page, starting at messageLineIndex.
        for (int i = 0; i < 2; i++) {
            if (i + messageLineIndex < messageLineCount) {
                g.drawString(messageLines[messageLineIndex + i], 18, talkY + 6 + (fontHeight + 1) * i,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // 清除NPC对话
    public void clearTalk() {
        messageLineCount = 0;
        messageLineIndex = 0;
        messageLines = null;
        messageType = 99;
    }

    // 前进NPC对话
    public boolean advanceTalk() {
        // Confirm or down pages two lines; false after the last page tells updateTransition to
        // resume the script. Example: five lines show 0-1, then 2-3, then 4, then end.
        if (keyAction == 5 || keyAction == 4) {
            if (messageLineIndex + 2 >= messageLineCount) {
                clearTalk();
                clearKey();
                return false;
            }
            messageLineIndex += 2;
        }
        clearKey();
        return true;
    }

    /**
     * The text starts three character widths left of centre.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(255, 255, 255);
        g.drawString(loadingText, (screenWidth >> 1) - chineseCharWidth * 3, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
    }

    // 加载时的文字
    public void updateLoadingText() {
        // Dots are chosen by testing frameCounter for divisibility by 4, 3 and 2 in that order;
        // all four strings have the same length, so the drawn text keeps its start.
        if (frameCounter % 4 == 0) {
            loadingText = "\u52a0\u8f7d\u4e2d      ";
        } else if (frameCounter % 3 == 0) {
            loadingText = "\u52a0\u8f7d\u4e2d .    ";
        } else if (frameCounter % 2 == 0) {
            loadingText = "\u52a0\u8f7d\u4e2d . .  ";
        } else {
            loadingText = "\u52a0\u8f7d\u4e2d . . .";
        }
        // Keys pressed during loading are dropped.
        clearKey();
    }

    // 按Y坐标排序后绘制地图角色
    public void drawActors(Graphics g) {
        // Actors are painted by increasing y, so one lower on screen overlaps one above it.
        try {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int count = 0;
            for (int i = 0; i < 16; i++) {
                if (actors[i] != null) {
                    count++;
                }
            }

            int[] ys = new int[count];
            int[] indices = new int[count];
            int n = 0;
            for (int i = 0; i < 16; i++) {
                if (actors[i] != null) {
                    ys[n] = actors[i].getY();
                    indices[n] = i;
                    n++;
                }
            }

            // Exchange sort of at most 16 entries, moving indices along with their y values.
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (ys[i] > ys[j]) {
                        int tmp = ys[i];
                        ys[i] = ys[j];
                        ys[j] = tmp;
                        tmp = indices[i];
                        indices[i] = indices[j];
                        indices[j] = tmp;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                MapActor actor = actors[indices[i]];
                // Anchored at the bottom centre of the actor's 16-px cell, so a taller sprite
                // extends upward.
                actor.draw(g, actor.getX() + 8 - cameraX, actor.getY() + 16 - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
                // An actor with a non-zero emote shows the shared emote animation 6 px above its
                // cell; the animation advances on even frames once for each actor drawn with it.
                if (actor.emote != 0) {
                    browAnim.draw(g, actor.getX() + 8 - cameraX, actor.getY() - cameraY - 6,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    if (frameCounter % 2 == 0) {
                        browAnim.nextFrame();
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("error on renderPlayer");
            ex.printStackTrace();
        }
    }

    // 角色所在格子写入阻挡层,主角所在格子清空
    public void syncMapCollision() {
        // Cells come from each actor's top-left pixel divided by 16.
        for (int i = 0; i < 16; i++) {
            if (actors[i] != null) {
                int col = actors[i].getX() / 16;
                int row = actors[i].getY() / 16;
                if (i == playerIndex) {
                    mapLayers[2][col][row] = 0;
                } else {
                    mapLayers[2][col][row] = 1;
                }
            }
        }
    }

    private synchronized void drawMap(Graphics g) {
        try {
            g.setColor(0);
            // The fill is black first, so a negative camera from updateCamera leaves a black
            // border around a map smaller than the screen.
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The whole map image is rebuilt only when dirty; otherwise the cached image is
            // reused.
            if (dirty) {
                dirty = false;
                // Background colour under cells whose tiles draw nothing.
                mapGraphics.setColor(11969099);
                mapGraphics.fillRect(0, 0, mapCols * 16, mapRows * 16);
                for (int layer = 0; layer < 2; layer++) {
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            // Values up to 120 are static tiles. A value of 0 gives tile index -1,
                            // a source x of -16, which shifts the image outside the clip, so an
                            // empty cell draws nothing.
                            if (mapLayers[layer][col][row] <= 120) {
                                drawClipped(mapGraphics, col * 16, row * 16, tileSheet,
                                        (mapLayers[layer][col][row] - 1) % tilesPerRow * 16,
                                        (mapLayers[layer][col][row] - 1) / tilesPerRow * 16, 16, 16);
                            }
                        }
                    }
                }
            }
            // Copies the camera's window of the map image to the screen.
            drawClipped(g, 0, 0, mapImage, cameraX, cameraY, screenWidth, screenHeight);
            if (animFrames != null) { // 实现地图的动画效果
                // Visible cell range from the camera; offsetX and offsetY are the pixel parts
                // within the first cell.
                int offsetX = cameraX % 16;
                int offsetY = cameraY % 16;
                int startCol = cameraX / 16;
                int startRow = cameraY / 16;
                int endCol = (cameraX + screenWidth) / 16;
                int endRow = (cameraY + screenHeight) / 16;
                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        // Layer 0 values above 120 select an animation row, and both tile entries
                        // of its current frame are drawn over the cached map. Example: delay 5 and
                        // 4 frames show frame frameCounter / 5 % 4.
                        if (row >= 0 && col >= 0 && row < mapRows && col < mapCols && mapLayers[0][col][row] > 120) {
                            int anim = mapLayers[0][col][row] - 120;
                            int length = animFrames[anim].length;
                            short delay = animFrames[anim][0][3];
                            for (int k = 0; k < 2; k++) {
                                int tile = animFrames[anim][frameCounter / delay % length][k] - 1;
                                drawClipped(g, (col - startCol) * 16 - offsetX, (row - startRow) * 16 - offsetY,
                                        tileSheet, tile % tilesPerRow * 16, tile / tilesPerRow * 16, 16, 16);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("renderMap error:" + ex.toString());
            ex.printStackTrace();
        }
    }


    // 开始战斗
    public void startBattle() {
        // Sets up battleSlots. Slots 0 and 1 are the party members themselves, the same objects,
        // so their stats carry over between battles. Slots 2 to 5 hold the enemies: a boss fight
        // keeps those placed by startBossFight, otherwise a random group from encounterTable fills
        // from slot 2. The method ends in battleState 6, so the first update runs checkDeaths, which
        // picks who acts first.
        if (runBar == null) {
            // Battle images load once and stay loaded until releaseBattleImages.
            runBar = ResourceLoader.loadImage("/runnbar.png");
            attackBar = ResourceLoader.loadImage("/break_acttack.png");
            blockBar = ResourceLoader.loadImage("/block.png");
            cardImage = ResourceLoader.loadImage("/card.png");
            troughCard = ResourceLoader.loadImage("/trough_card.png");
            trough = ResourceLoader.loadImage("/trough.png");
            skillImage1 = ResourceLoader.loadImage("/skill_1.png");
            skillImage3 = ResourceLoader.loadImage("/skill_3.png");
        }

        // The map music is remembered so exitBattle can resume it.
        if (lastMusic >= 0) {
            savedMusic = lastMusic;
        } else {
            savedMusic = -1;
        }

        try {
            battleState = 0;
            livingPlayerCount = 0;
            enemyCount = 0;
            for (int i = 0; i < 2; i++) {
                if (party[i] != null) {
                    livingPlayerCount++;
                    // Action points start at 0 in every battle; skill points are not reset here,
                    // so they carry over.
                    party[i].actionPoints = 0;
                }
            }
            for (int i = 0; i < 2; i++) {
                battleSlots[i] = party[i];
            }
            if (bossFight) {
                for (int i = 2; i < 6; i++) {
                    if (battleSlots[i] != null) {
                        enemyCount++;
                        battleSlots[i].slot = (byte) i;
                    }
                }
            } else {
                for (int i = 2; i < 6; i++) {
                    battleSlots[i] = null;
                }
                BattleUnit[] enemies = randomEnemies();
                // enemyCount holds the number of enemies; checkBattleWinner compares the
                // dead enemies against it.
                enemyCount = (byte) enemies.length;
                for (int i = 0; i < enemyCount; i++) {
                    battleSlots[2 + i] = enemies[i];
                    battleSlots[2 + i].slot = (byte) (2 + i);
                }
            }
            chargeThreshold = 0;
            skillThreshold = 0;

            for (int i = 0; i < 6; i++) {
                BattleUnit unit = battleSlots[i];
                if (unit != null) {
                    // Units are placed at charPositions by slot and take that slot as their
                    // position index, which swapPositions later changes.
                    unit.setPosition(charPositions[unit.slot][0], charPositions[unit.slot][1]);
                    unit.position = unit.slot;
                    unit.idle();
                    chargeThreshold += unit.actionSpeed;
                    skillThreshold += unit.skillSpeed;
                }
            }
            // A unit acts each time its actionPoints reach chargeThreshold, which is 25 x the sum
            // of every unit's actionSpeed. The skill bar is full at skillThreshold, which is 100 x
            // the sum of skillSpeed. Example: speeds 2, 2, 3, 3 sum to 10 and give 250, so a unit
            // with speed 3 acts after about 84 additions.
            chargeThreshold *= 25;
            skillThreshold *= 100;
            gameState = 7;
            battleState = 6;
            playMusic(1, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void releaseBattleImages() {
        runBar = null;
        attackBar = null;
        blockBar = null;
        cardImage = null;
        troughCard = null;
        trough = null;
        skillImage1 = null;
        skillImage3 = null;
    }

    // 返回3表示队伍全灭,0表示敌人全灭,-1表示继续
    public byte checkBattleWinner() {
        int result = -1;
        int deadPlayers = 0;
        for (int i = 0; i < 2; i++) {
            if (battleSlots[i] != null && battleSlots[i].dead) {
                deadPlayers++;
            }
        }
        // Both dead counts are compared with counts taken at the start; if both sides are wiped
        // out, the enemy check comes last and the result is a win.
        if (deadPlayers == livingPlayerCount) {
            result = 3;
        }
        int deadEnemies = 0;
        for (int i = 2; i < 6; i++) {
            if (battleSlots[i] != null && battleSlots[i].dead) {
                deadEnemies++;
            }
        }
        if (deadEnemies == enemyCount) {
            result = 0;
        }
        return (byte) result;
    }

    public void startNextTurn() {
        // Resets the bar, then lets advanceCharge pick the next unit.
        resetPhase();
        activeSlot = -1;
        advanceCharge();
        // A party slot acts: the first living enemy is preselected as the target and player input
        // opens (state 1).
        if (activeSlot < 2) {
            for (int i = 2; i < 6; i++) {
                if (battleSlots[i] != null && !battleSlots[i].dead) {
                    targetSlot = (byte) i;
                    break;
                }
            }
            // The skill and item keys stay locked until skillPoints reach skillThreshold;
            // applyAction empties the bar again.
            if (battleSlots[activeSlot].skillPoints >= skillThreshold) {
                canUseSkill = true;
            } else {
                canUseSkill = false;
            }
            battleSlots[activeSlot].ready();
            // The hit window is sized from attacker and target stats before the player confirms.
            computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], true);
            battleState = 1;
            return;
        }
        // 敌人行动：选择存活的队员,都存活时选位置靠后的
        byte target = 0;
        // Encodes who lives: 5 for slot 0, 10 for slot 1, 15 for both. With both alive it attacks
        // the member with the lower position index, slot 0 on a tie.
        if (battleSlots[0] != null && !battleSlots[0].dead) {
            target = 5;
        }
        if (battleSlots[1] != null && !battleSlots[1].dead) {
            target += 10;
        }
        if (target == 5) {
            target = 0;
        } else if (target == 10) {
            target = 1;
        } else if (target == 15) {
            if (battleSlots[0].position > battleSlots[1].position) {
                target = 1;
            } else {
                target = 0;
            }
        }
        targetSlot = target;
        battleSlots[activeSlot].ready();
        computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], false);
        // State 2 runs the enemy's countdown.
        battleState = 2;
    }

    // 累积行动值,找出下一个行动的单位
    public void advanceCharge() {
        // Cycles through the slots after activeSlot, adding each living unit's actionSpeed, until
        // one unit's actionPoints reach chargeThreshold. That unit becomes activeSlot. The loop
        // ends only by return, so at least one living unit needs a positive actionSpeed. Skill
        // points grow only for party slots 0 and 1 and are capped at skillThreshold.
        int next = (activeSlot + 1) % 6;
        // The header wraps next with ++next % 6, so slot cycles 0 to 5 over and over. Example:
        // threshold 250 and actionSpeed 3 reach 252 after 84 additions; the unit acts at its next
        // visit and keeps 2 points.
        for (int slot = next; slot < 6; slot = ++next % 6) {
            if (battleSlots[slot] != null && !battleSlots[slot].dead) {
                BattleUnit unit = battleSlots[slot];
                if (unit.actionPoints >= chargeThreshold) {
                    activeSlot = (byte) slot;
                    unit.actionPoints -= chargeThreshold;
                    return;
                }
                unit.actionPoints += unit.actionSpeed;
                if (slot < 2 && unit.skillPoints < skillThreshold) {
                    unit.skillPoints += unit.skillSpeed;
                    if (unit.skillPoints > skillThreshold) {
                        unit.skillPoints = skillThreshold;
                    }
                }
                // repaint only requests a paint; the bars update on screen at the next paint.
                repaint();
            }
        }
    }

    public void drawBattle(Graphics g) {
        drawBackground(g);
        // Order: arrows, backdrop, a row of 11 ground tiles at y 80 (11 * 16 = 176 px), living
        // units, party cards, timing bar, hint, then the overlay for battleState.
        g.drawImage(upArrow, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(topImage, 0, 16, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 11; i++) {
            g.drawImage(tileImage, i * 16, 80, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(downArrow, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        for (int i = 0; i < 6; i++) {
            if (battleSlots[i] != null && !battleSlots[i].dead) {
                battleSlots[i].draw(g);
            }
        }
        drawBattleSlots(g);
        drawGauge(g);
        if (showBattleUi) {
            drawBattleHint(g);
        }
        switch (battleState) {
            case 1:
                g.setColor(65535);
                // In state 1 the hand points at the target with its hp above it.
                drawHandCursor(g, battleSlots[targetSlot].screenX + 5, battleSlots[targetSlot].screenY - 16, 2);
                drawNumber(g, battleSlots[targetSlot].hp, battleSlots[targetSlot].screenX,
                        battleSlots[targetSlot].screenY - 18, 1, 0);
                break;
            case 2:
                // A waiting enemy shows its countdown as 3, 2, 1.
                if (attackPhase == 0 && attackCountdown > 0 && attackCountdown < 4) {
                    drawNumber(g, attackCountdown, battleSlots[activeSlot].screenX, battleSlots[activeSlot].screenY - 18, 0, 0);
                }
                break;
            case 5:
                // The damage number rises 1 px per counted frame.
                drawNumber(g, damageValue, battleSlots[targetSlot].screenX,
                        battleSlots[targetSlot].screenY - 7 - actionTimer, damageKind, 0);
                break;
            case 7:
                drawConfirmDialog(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", true);
                break;
            case 8:
                drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
                break;
            case 10:
                drawHandCursor(g, battleSlots[targetSlot].screenX + 5, battleSlots[targetSlot].screenY - 16, 2);
                break;
            case 11:
                effectAnims[0].draw(g, battleSlots[activeSlot].screenX, battleSlots[activeSlot].screenY, Graphics.TOP | Graphics.LEFT);
                break;
            case 12:
                // Each living target shows its effect animation, plus the damage number when
                // showDamage is set.
                for (int i = 0; i < battleMemberSlots.length; i++) {
                    BattleUnit unit = battleSlots[battleMemberSlots[i]];
                    if (unit != null && !unit.dead) {
                        if (showDamage) {
                            drawNumber(g, damageValue, unit.screenX, unit.screenY - 7 - actionTimer, damageKind, 0);
                        }
                        effectAnims[i + 1].draw(g, unit.screenX, unit.screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 13:
                drawMessageBox(g);
                break;
            case 14:
                drawMessageBox(g);
                break;
            default:
                break;
        }
    }

    public void enableBattleUi() {
        showBattleUi = true;
    }

    public void disableBattleUi() {
        showBattleUi = false;
    }

    public void drawBattleHint(Graphics g) {
        String hint = null;
        switch (battleState) {
            case 1:
                // A moving bar (attackPhase not 0) shows a different message from target
                // selection.
                if (attackPhase != 0) {
                    hint = battleSlots[activeSlot].name + "\u5bfb\u627e\u51fa\u62db\u65f6\u673a";
                    break;
                }
                hint = battleSlots[activeSlot].name + "\u9009\u62e9\u653b\u51fb\u5bf9\u8c61";
                break;
            case 2:
                if (attackPhase != 0) {
                    hint = battleSlots[activeSlot].name + "\u5bfb\u627e\u51fa\u62db\u65f6\u673a";
                    break;
                }
                hint = battleSlots[activeSlot].name + "\u51c6\u5907\u653b\u51fb";
                break;
            case 10:
                // In target choice, skills (types 0 and 2) name the skill and items (4) name the
                // herb; types 1 and 3 never wait for a target and show nothing.
                if (actionType != 0 && actionType != 2) {
                    if (actionType == 4) {
                        hint = "\u9009\u62e9" + herbNames[selectedItem] + "\u7684\u4f7f\u7528\u5bf9\u8c61";
                    }
                    break;
                }
                hint = "\u9009\u62e9" + skillNames[selectedItem] + "\u7684\u4f7f\u7528\u5bf9\u8c61";
                break;
            default:
                break;
        }
        if (hint != null) {
            g.setColor(0);
            // Hint strip at y 20, one line tall plus 6 px, as wide as the message box.
            g.fillRect(0, 20, messageWidth, fontHeight + 6);
            g.setColor(0xffffff);
            g.drawLine(0, 21, messageWidth, 21);
            g.drawLine(0, 20 + fontHeight + 5, messageWidth, 20 + fontHeight + 5);
            g.setColor(0xffffff);
            g.drawString(hint, messageX, 23, Graphics.TOP | Graphics.HCENTER);
        }
    }


    public void showTip(int mode, String text) {
        // Shows a message in battleState 14; tipMode says what confirming it does.
        tipMode = (byte) mode;
        showText(text);
        battleState = 14;
    }


    public void updateTip() {
        // The box auto-confirms, so the follow-up also runs without a key.
        updateMessage();
        if (keyAction == 5) {
            clearText();
            switch (tipMode) {
                case 0:
                    battleState = 11;
                    break;
                case 1:
                    applyAction();
                    break;
                case 2:
                    battleState = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the party cards along the bottom. Bars are 30 px wide, scaling hp, actionPoints and
     * skillPoints against maxHp, chargeThreshold and skillThreshold; for example hp 15 of 40 gives
     * 15 * 30 / 40 = 11 px. The active member with a full skill bar gets a wider card with skill
     * and item icons for keys 1 and 3. A dead member shows a cross over the portrait.
     */
    public void drawBattleSlots(Graphics g) {
        try {
            for (int i = 0; i < 2; i++) {
                if (battleSlots[i] == null) {
                    continue;
                }
                BattleUnit unit = battleSlots[i];
                // Cards are 87 px apart: member 0 at x 2, member 1 at x 89.
                g.drawImage(cardImage, 2 + i * 87, 172, Graphics.TOP | Graphics.LEFT);
                g.drawImage(unit.portrait, 4 + i * 87, 174, Graphics.TOP | Graphics.LEFT);
                if (i == activeSlot && canUseSkill) {
                    g.drawImage(troughCard, 10 + i * 87, 172, Graphics.TOP | Graphics.LEFT);
                    drawClipped(g, 13 + i * 87, 176, trough, 0, 0, unit.hp * 30 / unit.maxHp, 3);
                    drawClipped(g, 13 + i * 87, 180, trough, 0, 4, unit.actionPoints * 30 / chargeThreshold, 4);
                    drawClipped(g, 13 + i * 87, 185, trough, 0, 9, unit.skillPoints * 30 / skillThreshold, 3);
                    drawNumber(g, unit.hp, i * 87 + 34, 170, 0, 0);
                    g.drawImage(cardImage, 48 + i * 87, 172, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(cardImage, 68 + i * 87, 172, Graphics.TOP | Graphics.LEFT);
                    drawSkillIcon(g, unit.skill, 48 + i * 87 + 2, 174);
                    drawToolIcon(g, unit.item, 68 + i * 87 + 2, 174);
                    g.drawImage(skillImage1, 59 + i * 87, 185, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(skillImage3, 77 + i * 87, 185, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(troughCard, 22 + i * 87, 172, Graphics.TOP | Graphics.LEFT);
                    if (!unit.dead) {
                        drawClipped(g, 25 + i * 87, 176, trough, 0, 0, unit.hp * 30 / unit.maxHp, 3);
                        drawClipped(g, 25 + i * 87, 180, trough, 0, 4, unit.actionPoints * 30 / chargeThreshold, 4);
                        drawClipped(g, 25 + i * 87, 185, trough, 0, 9, unit.skillPoints * 30 / skillThreshold, 3);
                        drawNumber(g, unit.hp, i * 87 + 36, 170, 0, 0);
                    } else {
                        g.setColor(16711680);
                        g.drawLine(4 + i * 87, 174, 4 + i * 87 + 16, 190);
                        g.drawLine(4 + i * 87 + 16, 174, 4 + i * 87, 190);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateBattle() {
        switch (battleState) {
            case 1:
                // The bar moves in updatePhase while the keys below are read.
                updatePhase();
                if (attackPhase == 0 && frameCounter % 2 == 0) {
                    battleSlots[activeSlot].animate();
                }
                switch (keyAction) {
                    case 2:
                        if (attackPhase == 0) {
                            // Up and right step to the previous living enemy, down and left to the
                            // next; each change resizes the hit window.
                            targetSlot = prevSlot(targetSlot);
                            computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], true);
                        }
                        break;
                    case 4:
                        if (attackPhase == 0) {
                            targetSlot = nextSlot(targetSlot);
                            computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], true);
                        }
                        break;
                    case 5:
                        // The first confirm starts the bar; a confirm while it moves sets phase 3,
                        // and the next updatePhase resolves the attack at the current position.
                        if (attackPhase == 0) {
                            phaseStartTime = System.currentTimeMillis();
                            attackPhase = 1;
                            break;
                        }
                        if (attackPhase != 0) {
                            attackPhase = 3;
                        }
                        break;
                    case 6:
                        if (attackPhase == 0) {
                            targetSlot = nextSlot(targetSlot);
                            computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], true);
                        }
                        break;
                    case 8:
                        if (attackPhase == 0) {
                            targetSlot = prevSlot(targetSlot);
                            computeGauge(battleSlots[activeSlot], battleSlots[targetSlot], true);
                        }
                        break;
                    case 9:
                        if (attackPhase == 0) {
                            // Left soft opens the battle menu only before the bar starts.
                            setMenu(null, new String[]{
                                    "\u88c5\u5907\u5c5e\u6027", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"
                            });
                            battleState = 8;
                        }
                        break;
                    case 49:
                        // Keys 1 and 3 use the equipped skill or item, only with a full skill bar
                        // and before the bar starts.
                        if (canUseSkill && attackPhase == 0) {
                            useItem(12);
                        }
                        break;
                    case 51:
                        if (canUseSkill && attackPhase == 0) {
                            useItem(13);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                updatePhase();
                // On an enemy turn confirm works too: it starts or stops the enemy's bar.
                if (keyAction == 5) {
                    if (attackPhase == 0) {
                        attackPhase = 1;
                    } else if (attackPhase != 0) {
                        attackPhase = 3;
                    }
                }
                if (attackPhase == 0) {
                    if (frameCounter % 2 == 0) {
                        battleSlots[activeSlot].animate();
                    }
                    // attackCountdown starts at 4 and drops by one every 15 frames while the enemy
                    // waits.
                    if (frameCounter % 15 == 0) {
                        attackCountdown--;
                    }
                    if (attackCountdown == 0) {
                        // When the countdown reaches 0 a confirm is faked and the method returns
                        // before clearKey, so the next frame's update sees it and starts the bar
                        // by itself. attackCountdown then stays 0 until updatePhase puts it back to 4.
                        keyAction = 5;
                        return;
                    }
                }
                break;
            case 5:
                updateAttack();
                break;
            case 6:
                checkDeaths();
                break;
            case 7:
                // Quit confirm: left soft goes to the title and drops all caches; right soft
                // resumes aiming.
                if (keyAction == 9) {
                    clearCaches();
                    showLogo();
                    break;
                }
                if (keyAction == 10) {
                    battleState = 1;
                }
                break;
            case 8:
                switch (keyAction) {
                    case 2:
                        // The battle menu stops at its ends instead of wrapping.
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;
                    case 4:
                        if (menuIndex < menuOptions.length - 1) {
                            menuIndex++;
                        }
                        break;
                    case 5:
                    case 9:
                        switch (menuIndex) {
                            case 0:
                                // From battle the equipment screen's right soft key returns to
                                // gameState 7.
                                openItemMenu(false);
                                break;
                            case 1:
                                showHelp(7);
                                break;
                            case 2:
                                battleState = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        battleState = 1;
                        clearMenuState();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                applyAction();
                break;
            case 10:
                // 选择技能或道具的目标
                if (keyAction != 2 && keyAction != 6) {
                    if (keyAction != 4 && keyAction != 8) {
                        if (keyAction == 5) {
                            applyEffect();
                            break;
                        }
                        // Right soft cancels back to aiming with the first living enemy
                        // reselected: nextSlot(1) starts from slot 2.
                        if (keyAction == 10) {
                            battleState = 1;
                            targetSlot = nextSlot(1);
                        }
                        break;
                    }
                    // Down or right: enemy targets step forward, party targets step through the
                    // two members, and types 1 and 3 apply at once.
                    if (actionType != 2 && actionType != 4) {
                        if (actionType == 0) {
                            targetSlot = nextSlot(targetSlot);
                            break;
                        }
                        applyEffect();
                        break;
                    }
                    targetSlot = nextTarget(targetSlot, true);
                    break;
                }
                // Up or left: enemy targets step back and party targets step through the members
                // the other way.
                if (actionType != 2 && actionType != 4) {
                    if (actionType == 0) {
                        targetSlot = prevSlot(targetSlot);
                    }
                    break;
                }
                targetSlot = nextTarget(targetSlot, false);
                break;
            case 11:
            case 12:
                updateAnim();
                break;
            case 13:
                // Result messages chain: each confirm acts on battleResult and showResults shows
                // the next message.
                updateMessage();
                if (keyAction == 5) {
                    clearText();
                    switch (battleResult) {
                        case 0:
                            // After the win text, drops start at slot 2.
                            resultIndex = 2;
                            battleResult = 1;
                            showResults();
                            break;
                        case 1:
                            // Confirming a drop adds one of that item to the bag.
                            addItem(lootType, 1);
                            resultIndex++;
                            showResults();
                            break;
                        case 2:
                            // Confirming an experience message applies it to that member.
                            levelUp(resultIndex);
                            resultIndex++;
                            showResults();
                            break;
                        case 3:
                            dirty = true;
                            gameState = 3;
                            for (int i = 0; i < 2; i++) {
                                // On a loss dead members are revived with experience reset to 0;
                                // hp is left as it was.
                                if (party[i] != null && party[i].dead) {
                                    party[i].dead = false;
                                    party[i].exp = 0;
                                }
                            }
                            // A lost boss fight continues the script at its lose line; a lost
                            // random battle ends the game.
                            if (bossFight) {
                                seekScript(branchLines[1]);
                                break;
                            }
                            endGame();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
                updateTip();
                break;
            default:
                break;
        }
        // Every battle state drops the key at the end of the frame, except the enemy countdown
        // path that returns early.
        clearKey();
    }

    // 下一个存活的敌人
    public byte nextSlot(int slot) {
        // Steps through enemy slots 2 to 5 with wrap, skipping empty and dead ones; a result below
        // 2 becomes 2, so from 5 the next is 2. It needs at least one living enemy to return.
        do {
            int next = (slot + 1) % 6;
            slot = next < 2 ? 2 : next;
        } while (battleSlots[slot] == null || battleSlots[slot].dead);
        return (byte) slot;
    }

    // 上一个存活的敌人
    public byte prevSlot(int slot) {
        // Steps backwards; stepping to slot 1 wraps to 5, so from 2 the previous is 5.
        do {
            int prev = (slot + 5) % 6;
            slot = prev == 1 ? 5 : prev;
        } while (battleSlots[slot] == null || battleSlots[slot].dead);
        return (byte) slot;
    }

    public void updateAttack() {
        // Attacker and target animate on even frames until both finish and more than 8 counts have
        // passed; then damage is applied once.
        BattleUnit attacker = battleSlots[activeSlot];
        BattleUnit target = battleSlots[targetSlot];
        if (frameCounter % 2 == 0) {
            if (!attacker.isAnimDone()) {
                attacker.animate();
            }
            if (!target.isAnimDone()) {
                target.animate();
            }
            actionTimer++;
        }
        if (attacker.isAnimDone() && target.isAnimDone() && actionTimer > 8) {
            actionTimer = 0;
            attacker.idle();
            target.idle();
            // Death is checked in state 6.
            target.hp -= damageValue;
            // A target whose side is 0 gains twice the damage in action points, capped at a full
            // bar, so being hit brings its next turn closer.
            if (target.side == 0) {
                target.actionPoints += damageValue * 2;
                if (target.actionPoints > chargeThreshold) {
                    target.actionPoints = chargeThreshold;
                }
            }
            battleState = 6;
        }
    }

    public void updateAnim() {
        if (frameCounter % 2 == 0) {
            // State 11 plays the caster's pose and effectAnims[0]; once the caster's animation is
            // done and more than 8 counts have passed, the targets' effects play (state 12).
            if (battleState == 11) {
                BattleUnit caster = battleSlots[activeSlot];
                if (!caster.isAnimDone()) {
                    caster.animate();
                }
                if (!effectAnims[0].isFinished()) {
                    effectAnims[0].nextFrame();
                }
                if (caster.isAnimDone() && caster.isAnimDone() && actionTimer > 8) {
                    actionTimer = 0;
                    caster.idle();
                    battleState = 12;
                }
                actionTimer++;
            } else if (battleState == 12) {
                // State 12 animates each living target and its effect; after more than 3 counts
                // state 9 lets applyAction apply the result.
                for (int i = 0; i < battleMemberSlots.length; i++) {
                    BattleUnit unit = battleSlots[battleMemberSlots[i]];
                    if (unit != null && !unit.dead) {
                        unit.animate();
                        if (unit.isAnimDone()) {
                            unit.idle();
                        }
                    }
                }
                if (effectAnims != null) {
                    for (int i = 1; i < effectAnims.length; i++) {
                        if (!effectAnims[i].isFinished()) {
                            effectAnims[i].nextFrame();
                        }
                    }
                }
                if (actionTimer > 3) {
                    actionTimer = 0;
                    battleState = 9;
                }
                actionTimer++;
            }
        }
    }


    public void checkDeaths() {
        for (int i = 0; i < 6; i++) {
            // A unit at hp 0 or below dies once; the dead flag keeps it from being counted again.
            if (battleSlots[i] != null && !battleSlots[i].dead && battleSlots[i].hp <= 0) {
                battleSlots[i].dead = true;
                if (i >= 2) {
                    // 击倒敌人获得经验,按等级差计算,范围1-99
                    int gain = 5 + (battleSlots[i].level - battleSlots[activeSlot].level) * 2;
                    if (gain <= 0) {
                        gain = 1;
                    }
                    if (gain > 99) {
                        gain = 99;
                    }
                    // Experience goes to whoever acted this turn. Example: enemy level 3 and
                    // attacker level 5 give 5 + (-2) * 2 = 1; level 8 against 2 gives 17.
                    battleSlots[activeSlot].expGain += gain;
                }
            }
        }
        byte winner = checkBattleWinner();
        // Otherwise the next turn starts.
        if (winner == 0 || winner == 3) {
            endBattle(winner);
        } else {
            startNextTurn();
        }
    }

    public void endBattle(byte result) {
        // State 13 shows the text; confirming it leads through showResults.
        battleResult = result;
        if (battleResult == 0) { // 胜利
            playMusic(2, false);
            showText("\u6218\u6597\u80dc\u5229");
        } else {
            // 失败
            playMusic(3, false);
            showText("\u6218\u6597\u5931\u8d25");
        }
        battleState = 13;
    }

    // 依次显示敌人掉落(2-5)和队员经验(0-1)
    public void showResults() {
        try {
            // Walks slots 2 to 5 for drops, then 0 and 1 for experience, skipping empty slots by
            // calling itself; resultIndex 6 wraps to 0.
            boolean skip = false;
            if (resultIndex == 6) {
                battleResult = 2;
                resultIndex = 0;
            }
            // Reaching slot 2 again with battleResult 2 means the experience messages are done, so
            // the battle ends.
            if (resultIndex >= 2) {
                if (battleResult == 2) {
                    exitBattle();
                    return;
                }
                battleResult = 1;
                if (battleSlots[resultIndex] != null) {
                    // randomDrop returns -1 for no drop, which skips this slot.
                    lootType = randomDrop(battleSlots[resultIndex].monsterType);
                    if (lootType > 0) {
                        showText("\u83b7\u5f97" + herbNames[lootType]);
                        return;
                    }
                    skip = true;
                } else {
                    skip = true;
                }
            } else {
                battleResult = 2;
                if (battleSlots[resultIndex] != null) {
                    // Above level 17 the gain is set to 0 before it is shown.
                    if (battleSlots[resultIndex].level > 17) {
                        battleSlots[resultIndex].expGain = 0;
                    }
                    String text = battleSlots[resultIndex].name + "\u83b7\u5f97"
                            + battleSlots[resultIndex].expGain + "\u70b9\u7ecf\u9a8c";
                    // A level-up note is added when experience would reach 99.
                    if (battleSlots[resultIndex].exp + battleSlots[resultIndex].expGain >= 99) {
                        text = text + "\u5347\u7ea7";
                    }
                    showText(text);
                } else {
                    skip = true;
                }
            }
            if (skip) {
                resultIndex++;
                showResults();
            }
        } catch (Exception ex) {
            debugLog("fightResultManager() error !!!!!!!!!!");
            ex.printStackTrace();
        }
    }


    public synchronized void exitBattle() {
        // Stops the battle music; afterwards a boss script continues or the map track resumes.
        stopMusic();
        dirty = true;
        gameState = 3;
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                if (party[i] != null) {
                    // Fallen members come back with 5 hp after a win or an escape.
                    party[i].expGain = 0;
                    if (party[i].dead) {
                        party[i].dead = false;
                        party[i].hp = 5;
                    }
                }
            } else {
                // Enemy slots are cleared; party slots keep their units.
                battleSlots[i] = null;
            }
        }
        if (bossFight) {
            // A won boss fight continues the script at the win line.
            seekScript(branchLines[0]);
        } else if (savedMusic >= 0) {
            playMusic(savedMusic, true);
            savedMusic = -1;
        }
    }

    public void levelUp(int index) {
        // Only party indexes 0 and 1 gain levels.
        if (index >= 2) {
            return;
        }
        BattleUnit unit = party[index];
        if (unit != null) {
            // 99 experience makes a level and the excess carries over: exp 90 plus a gain of 15
            // gives one level and exp 6.
            if (unit.exp + unit.expGain >= 99) {
                // Below level 17 a level adds 5 max hp, a full heal and one point each of
                // strength, agility and intelligence; from 17 exp stays at 99 and hp gains 5
                // instead.
                if (unit.level < 17) {
                    unit.level++;
                    unit.exp = (byte) (unit.exp + unit.expGain - 99);
                    unit.maxHp += 5;
                    unit.hp = unit.maxHp;
                    unit.strength++;
                    unit.agility++;
                    unit.intelligence++;
                } else {
                    unit.exp = 99;
                    unit.hp += 5;
                }
            } else {
                unit.exp += unit.expGain;
            }
            unit.updateStats();
        }
    }


    public void applyDamage(boolean isPlayer) {
        // effectType from setGaugeState selects the formula; most use the base damage + strength /
        // 2 + intelligence / 3.
        int damage = 0;
        BattleUnit attacker = battleSlots[activeSlot];
        BattleUnit target = battleSlots[targetSlot];
        switch (effectType) {
            case 1:
                // 1, a player hit inside the window, doubles the base.
                damage = 2 * (attacker.damage + attacker.strength / 2 + attacker.intelligence / 3);
                break;
            case 2: {
                int base = attacker.damage + attacker.strength / 2 + attacker.intelligence / 3;
                // 2, a player hit outside the window but within 25 to 125, scales the base by
                // position; past the window the mirror 150 - pos is used, so damage grows toward
                // the middle. Example: base 10 at position 50 gives 10 * 50 / 72 = 6.
                int pos = barPosition;
                if (pos > gaugeOffset) {
                    pos = 150 - pos;
                }
                damage = base * pos / 72;
                break;
            }
            // 3, the bar stopped near an end on a player turn: no damage.
            case 3:
                damage = 0;
                break;
            // 4, an enemy bar stopped inside the window: no damage.
            case 4:
                damage = 0;
                break;
            // 5, an enemy bar stopped outside the window within 25 to 125: the base minus the
            // scaled part, at least 1. Example: base 10 at position 60 gives 10 - 600 / 72 = 2.
            case 5: {
                int base = attacker.damage + attacker.strength / 2 + attacker.intelligence / 3;
                int pos = barPosition;
                if (pos > gaugeOffset) {
                    pos = 150 - pos;
                }
                damage = base - base * pos / 72;
                if (damage == 0) {
                    damage = 1;
                }
                break;
            }
            // 6, an enemy bar stopped near an end: the attacker's full damage.
            case 6:
                damage = attacker.damage;
                break;
            default:
                break;
        }
        // kind 2 picks row 2 of the digit strip; setDamage also resets actionTimer for the hit
        // animation.
        setDamage(true, damage, 2);
        attacker.attack();
        target.hurt();
        battleState = 5;
    }

    // 12 为技能,13 为道具
    public void useItem(int kind) {
        BattleUnit unit = battleSlots[activeSlot];
        // 12 comes from key 1 (skill) and 13 from key 3 (item).
        if (kind == 12) {
            selectedItem = unit.skill;
            // An empty slot shows a tip whose confirm returns to aiming.
            if (selectedItem <= 0) {
                showTip(2, "\u4f60\u6ca1\u6709\u88c5\u5907\u6280\u80fd!");
                return;
            }
        } else if (kind == 13) {
            selectedItem = unit.item;
            if (selectedItem <= 0) {
                showTip(2, "\u4f60\u6ca1\u6709\u88c5\u5907\u9053\u5177!");
                return;
            }
        }
        // Items always target a party member; nextTarget(-1, true) finds the first living one.
        if (kind == 13) {
            effectTable = new byte[1][4];
            effectTable[0][0] = herbEffects[selectedItem][0];
            effectTable[0][1] = herbEffects[selectedItem][1];
            effectTable[0][2] = herbEffects[selectedItem][2];
            effectTable[0][3] = herbEffects[selectedItem][3];
            targetSlot = nextTarget(-1, true);
            actionType = 4;
            battleState = 10;
        } else {
            // A skill with a second stat (column 4 above 0) gets two rows; otherwise one row when
            // column 2 is positive.
            if (skillEffects[selectedItem][4] > 0) {
                effectTable = new byte[2][2];
                effectTable[0][0] = skillEffects[selectedItem][2];
                effectTable[0][1] = skillEffects[selectedItem][1];
                effectTable[1][0] = skillEffects[selectedItem][4];
                effectTable[1][1] = skillEffects[selectedItem][3];
            } else if (skillEffects[selectedItem][2] > 0) {
                effectTable = new byte[1][2];
                effectTable[0][0] = skillEffects[selectedItem][2];
                effectTable[0][1] = skillEffects[selectedItem][1];
            }
            // Ids up to 6 act on enemies: single-target ones wait for a target (state 10),
            // all-target ones apply at once. Higher ids act on the party in the same two ways.
            if (selectedItem <= 6) {
                if (skillEffects[selectedItem][0] == 0) {
                    actionType = 0;
                    battleState = 10;
                } else {
                    actionType = 1;
                    applyEffect();
                }
            } else if (skillEffects[selectedItem][0] == 0) {
                actionType = 2;
                targetSlot = nextTarget(-1, true);
                battleState = 10;
            } else {
                actionType = 3;
                applyEffect();
            }
        }
    }


    /**
     * Starts the chosen skill or item. Single-target cases list one slot; the all-target cases
     * collect the slots of living enemies or party members. effectAnims[0] is the caster's effect,
     * plus one per target. Enemy skills go straight to the animation. Party skills first show
     * their name, and tipMode 0 then plays the animation. Items show a message and return before
     * the caster animation; confirming it (tipMode 1) applies them directly.
     */
    public void applyEffect() {
        switch (actionType) {
            case 0:
                battleMemberSlots = new byte[1];
                battleMemberSlots[0] = battleSlots[targetSlot].slot;
                // The target's hurt pose starts before the effect plays.
                battleSlots[targetSlot].hurt();
                try {
                    effectAnims = new AnimPlayer[2];
                    effectAnims[0] = new AnimPlayer(skillSprites[0]);
                    effectAnims[1] = new AnimPlayer(skillSprites[selectedItem]);
                    effectAnims[0].setSequence(0);
                    effectAnims[1].setSequence(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                battleState = 11;
                break;
            case 1: {
                String slots = "";
                for (int i = 2; i < 6; i++) {
                    if (battleSlots[i] != null && !battleSlots[i].dead) {
                        // Slot numbers are gathered as characters of a String and copied into
                        // battleMemberSlots afterwards.
                        slots = slots + (char) battleSlots[i].slot;
                        battleSlots[i].hurt();
                    }
                }
                battleMemberSlots = new byte[slots.length()];
                effectAnims = new AnimPlayer[slots.length() + 1];
                for (int i = 0; i < battleMemberSlots.length; i++) {
                    battleMemberSlots[i] = (byte) slots.charAt(i);
                }
                try {
                    for (int i = 0; i < effectAnims.length; i++) {
                        if (i == 0) {
                            effectAnims[i] = new AnimPlayer(skillSprites[0]);
                            effectAnims[i].setSequence(0);
                        } else {
                            effectAnims[i] = new AnimPlayer(skillSprites[selectedItem]);
                            effectAnims[i].setSequence(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                battleState = 11;
                break;
            }
            case 2:
                battleMemberSlots = new byte[1];
                battleMemberSlots[0] = battleSlots[targetSlot].slot;
                try {
                    effectAnims = new AnimPlayer[2];
                    effectAnims[0] = new AnimPlayer(skillSprites[0]);
                    effectAnims[1] = new AnimPlayer(skillSprites[selectedItem]);
                    effectAnims[0].setSequence(0);
                    effectAnims[1].setSequence(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showTip(0, skillNames[selectedItem]);
                break;
            case 3: {
                // 剧情战斗中不能逃跑
                if (selectedItem == 9 && bossFight) {
                    showTip(2, "\u4e0d\u80fd\u4f7f\u7528");
                    break;
                }
                String slots = "";
                for (int i = 0; i < 2; i++) {
                    if (battleSlots[i] != null && !battleSlots[i].dead) {
                        slots = slots + (char) battleSlots[i].slot;
                    }
                }
                battleMemberSlots = new byte[slots.length()];
                effectAnims = new AnimPlayer[slots.length() + 1];
                for (int i = 0; i < battleMemberSlots.length; i++) {
                    battleMemberSlots[i] = (byte) slots.charAt(i);
                }
                try {
                    for (int i = 0; i < effectAnims.length; i++) {
                        if (i == 0) {
                            effectAnims[i] = new AnimPlayer(skillSprites[0]);
                            effectAnims[i].setSequence(0);
                        } else {
                            effectAnims[i] = new AnimPlayer(skillSprites[selectedItem]);
                            effectAnims[i].setSequence(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showTip(0, skillNames[selectedItem]);
                break;
            }
            case 4:
                showTip(1, "\u4f7f\u7528\u4e86" + herbNames[selectedItem]);
                return;
            default:
                break;
        }
        // Every case except the item use (4) resets the damage display and starts the caster's
        // cast pose.
        setDamage(false, 0, 0);
        battleSlots[activeSlot].cast();
    }

    // 在队伍中查找下一个存活的成员
    public byte nextTarget(int index, boolean forward) {
        // Finds the next living party member after index in the given direction, wrapping between
        // 0 and 1; if none is found within a few tries the starting index is returned, and an
        // index of 2 or more returns unchanged. Example: from 0 with member 1 dead and 0 alive, it
        // returns 0.
        byte result = (byte) index;
        int tries = 0;
        while (index < 2) {
            if (forward) {
                index = (index + 1) % 2;
            } else {
                index = (index + 2 - 1) % 2;
            }
            if (party[index] != null && !party[index].dead) {
                result = (byte) index;
                break;
            }
            if (tries > 2) {
                break;
            }
            tries++;
        }
        return result;
    }

    public void applyStat(BattleUnit unit, int stat, int value) {
        // Stat numbers: 0 action, 1 hp, 2 slot, 3 level, 4 strength, 5 agility, 6 intelligence, 7
        // damage, 19 action speed, 20 skill speed; others are ignored, but updateStats still runs.
        // Values are added, so a skill row of stat 1 and value -20 takes 20 hp.
        switch (stat) {
            case 0:
                unit.action += value;
                break;
            case 1:
                unit.hp += value;
                break;
            case 2:
                unit.slot += value;
                break;
            case 3:
                unit.level += value;
                break;
            case 4:
                unit.strength += value;
                break;
            case 5:
                unit.agility += value;
                break;
            case 6:
                unit.intelligence += value;
                break;
            case 7:
                unit.damage += value;
                break;
            case 19:
                unit.actionSpeed += value;
                break;
            case 20:
                unit.skillSpeed += value;
                break;
            default:
                break;
        }
        unit.updateStats();
    }

    // 结算技能或道具的效果
    public void applyAction() {
        try {
            if (effectTable != null) {
                switch (actionType) {
                    case 0:
                        // Single enemy: one row on the target.
                        applyStat(battleSlots[targetSlot], effectTable[0][0], effectTable[0][1]);
                        break;
                    case 1:
                        // All enemies: every row on each living enemy.
                        for (int i = 2; i < 6; i++) {
                            if (battleSlots[i] != null && !battleSlots[i].dead) {
                                for (int k = 0; k < effectTable.length; k++) {
                                    applyStat(battleSlots[i], effectTable[k][0], effectTable[k][1]);
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        // Party skills act by id: 7 applies its rows to targetSlot, 8 swaps
                        // positions, 9 leaves the battle.
                        switch (selectedItem) {
                            case 7:
                                for (int k = 0; k < effectTable.length; k++) {
                                    applyStat(battleSlots[targetSlot], effectTable[k][0], effectTable[k][1]);
                                }
                                break;
                            case 8:
                                swapPositions();
                                break;
                            case 9:
                                exitBattle();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Items: the herb columns go to hp, strength, agility and intelligence,
                        // then one of the item is used up.
                        applyStat(battleSlots[targetSlot], 1, effectTable[0][0]);
                        applyStat(battleSlots[targetSlot], 4, effectTable[0][1]);
                        applyStat(battleSlots[targetSlot], 5, effectTable[0][2]);
                        applyStat(battleSlots[targetSlot], 6, effectTable[0][3]);
                        removeItem(selectedItem, 1);
                        break;
                    default:
                        break;
                }
            }
            // The turn ends: the skill bar empties and state 6 checks deaths and picks the next
            // unit.
            actionType = -1;
            effectTable = null;
            effectAnims = null;
            battleSlots[activeSlot].skillPoints = 0;
            canUseSkill = false;
            battleState = 6;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDamage(boolean show, int value, int kind) {
        // Negative values are stored positive; kind picks the digit row.
        showDamage = show;
        damageValue = Math.abs(value);
        damageKind = (byte) kind;
        actionTimer = 0;
    }

    public void resetPhase() {
        attackPhase = 0;
        barPosition = 0;
    }

    // 出招条往返移动,三个来回后自动结算
    public void updatePhase() {
        if (attackPhase == 1) {
            // Right sweep: position is elapsed ms / 5; values below 13 show as 0, so the marker
            // waits at the start for about 65 ms.
            phaseNow = System.currentTimeMillis();
            int pos = 4 * (int) (phaseNow - phaseStartTime) / 20;
            if (pos < 150) {
                if (pos < 13) {
                    barPosition = 0;
                } else {
                    barPosition = pos;
                }
            } else {
                // At 150 a cycle is counted and the bar turns back.
                barCycles++;
                phaseStartTime = System.currentTimeMillis();
                phaseNow = System.currentTimeMillis();
                barPosition = 150;
                attackPhase = 2;
            }
        } else if (attackPhase == 2) {
            phaseNow = System.currentTimeMillis();
            int pos = 4 * (int) (phaseNow - phaseStartTime) / 20;
            if (pos < 150) {
                barPosition = 150 - pos;
            } else if (barCycles == 3) {
                barPosition = 0;
                attackPhase = 3;
            } else {
                phaseStartTime = System.currentTimeMillis();
                phaseNow = System.currentTimeMillis();
                barPosition = 0;
                attackPhase = 1;
            }
        } else if (attackPhase == 3) {
            // Resolve: reset the bar counters and countdown, classify the stop position, then
            // apply damage; battleState 1 marks a player turn.
            barCycles = 0;
            attackCountdown = 4;
            attackPhase = 0;
            if (battleState == 1) {
                setGaugeState(true);
                applyDamage(true);
            } else {
                setGaugeState(false);
                applyDamage(false);
            }
        }
    }

    public void drawGauge(Graphics g) {
        // Draws the bar image, the hit window one pixel column at a time from gaugeOffset, and the
        // marker at barPosition, all offset 13 px from the left.
        g.drawImage(runBar, 1, 158, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < gaugeWidth; i++) {
            g.drawImage(attackBar, i + gaugeOffset + 13, 165, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(blockBar, barPosition + 13 - 6, 149, Graphics.TOP | Graphics.LEFT);
    }


    public void setGaugeState(boolean isPlayer) {
        // Positions 25 to 125 count as a hit, and inside gaugeOffset to gaugeOffset + gaugeWidth
        // as a full hit. Example with width 6: the window is 72 to 78, so 75 is full, 100 partial
        // and 130 misses.
        if (barPosition > 24 && barPosition < 126) {
            if (barPosition >= gaugeOffset && barPosition <= gaugeWidth + gaugeOffset) {
                if (isPlayer) {
                    effectType = 1;
                } else {
                    effectType = 4;
                }
            } else if (isPlayer) {
                effectType = 2;
            } else {
                effectType = 5;
            }
        } else if (isPlayer) {
            effectType = 3;
        } else {
            effectType = 6;
        }
    }


    public void computeGauge(BattleUnit attacker, BattleUnit target, boolean isPlayer) {
        // Player turn: the ratio of the attacker's strength + intelligence / 2 to the target's; 6
        // or more gives a 6-px window, 3 to 5 gives 4, less gives 2. Example: 20 against 6 gives
        // 3, a 4-px window.
        phaseStartTime = System.currentTimeMillis();
        if (isPlayer) {
            int ratio = (attacker.strength + attacker.intelligence / 2) / (target.strength + target.intelligence / 2);
            if (ratio >= 6) {
                gaugeWidth = 6;
            } else if (ratio >= 3 && ratio <= 5) {
                gaugeWidth = 4;
            } else {
                gaugeWidth = 2;
            }
            int speedRatio = (attacker.intelligence + attacker.agility / 2) / (target.intelligence + target.agility / 2);
            if (speedRatio >= 6) {
                gaugeSpeed = 3;
            } else if (speedRatio >= 3 && speedRatio <= 5) {
                gaugeSpeed = 4;
            } else {
                gaugeSpeed = 6;
            }
        } else {
            // Enemy turn: the party target's agility + strength / 2 against the attacker's, so a
            // nimbler defender gets a wider window to stop the bar in.
            int ratio = (target.agility + target.strength / 2) / (attacker.agility + attacker.strength / 2);
            if (ratio >= 6) {
                gaugeWidth = 6;
            } else if (ratio >= 3 && ratio <= 5) {
                gaugeWidth = 4;
            } else {
                gaugeWidth = 2;
            }
            int speedRatio = (target.intelligence + target.agility / 2) / (attacker.intelligence + attacker.agility / 2);
            if (speedRatio >= 6) {
                gaugeSpeed = 3;
            } else if (speedRatio >= 3 && speedRatio <= 5) {
                gaugeSpeed = 4;
            } else {
                gaugeSpeed = 6;
            }
        }
        // Centres the window on the bar: (150 - 4) / 2 = 73.
        gaugeOffset = (150 - gaugeWidth) / 2;
    }


    public void showText(String text) {
        // Starts the box closed, so updateMessage opens it and its auto-confirm count starts
        // again.
        messageText = text;
        messageOffset = 0;
        timer = 0;
    }


    public void clearText() {
        messageText = null;
        messageOffset = 0;
        timer = 0;
    }


    public void initLayout() {
        // Box centred on the screen; the open half-height is fontHeight - 2, for example 12 for a
        // 14-px font.
        messageX = screenWidth >> 1;
        messageY = screenHeight >> 1;
        messageBoxHeight = fontHeight * 2;
        messageTargetOffset = messageBoxHeight / 2 - 2;
        messageOffset = 0;
        messageWidth = screenWidth;
    }


    public void showHelp(int state) {
        // Records where to return and builds the four pages again on every call.
        returnState = (byte) state;
        helpPages = new String[4][2];
        helpPages[0][0] = "\u6e38\u620f\u7b80\u4ecb";
        helpPages[0][1] = "\u56db\u5927\u4e16\u5bb6\u4e3a\u4e89\u593a\u5929\u5251\u795e\u5175\u800c\u5f15\u53d1\u8fde\u4e32\u60ca\u9669\u6545\u4e8b\uff0c\u4e3b\u4eba\u516c\u56e0\u593a\u5ae1\u4e4b\u4e89\u88ab\u9677\u5bb3\u6d41\u8f6c\u5954\u88ad\u5404\u5730\uff0c\u7ec8\u4e8e\u53d1\u73b0\u8fd9\u4e2a\u4e16\u754c\u7684\u771f\u76f8\u3002\u5947\u5e7b\u6b66\u4fa0\u9898\u6750\u60c5\u666f\u6e38\u620f\uff0c\u5b8f\u5927\u66f2\u6298\u7684\u6545\u4e8b\uff0c\u521b\u65b0\u7684\u6218\u6597\u6a21\u5f0f\uff0c\u4ee5\u53ca\u65b0\u9896\u8868\u73b0\u624b\u6cd5\uff0c\u90fd\u4f7f\u5f97\u8fd9\u90e8\u89d2\u8272\u626e\u6f14\u5c06\u6210\u4e3a\u624b\u673a\u4e0a\u7684\u7ecf\u5178\u4e4b\u4f5c\u3002";
        helpPages[1][0] = "\u6309\u952e\u8bf4\u660e";
        helpPages[1][1] = "\u65b9\u5411\u952e\uff1a\u89d2\u8272\u884c\u8d70/\u5207\u6362\u83dc\u5355\n\uff08\u53cc\u51fb\u540e\u53ef\u81ea\u52a8\u884c\u8d70\uff09\n\u5de6\u8f6f\u952e\uff1a\u83dc\u5355/\u786e\u8ba4\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u4e2d\u5fc3\u952e\uff1a\u786e\u8ba4/\u89e6\u53d1\u4e8b\u4ef6\n\u661f\u53f7\u952e\uff1a\u97f3\u4e50\u5f00\u5173\n\u4e95\u53f7\u952e\uff1a\u6218\u6597\u63d0\u793a\u5f00\u5173";
        helpPages[2][0] = "\u5173\u4e8e\u6e38\u620f";
        helpPages[2][1] = "\u7b56\u5212\uff1aALPHA\u3001BETA\uff08\u5267\u672c\uff09\n\u7a0b\u5e8f\uff1aGAMMA\n\u7f8e\u672f\uff1aDELTA\u3001EPSILON\n\u97f3\u4e50\uff1aZETA\n\u6d4b\u8bd5\uff1aETA\u3001THETA";
        helpPages[3][0] = "\u5ba2\u670d\u4fe1\u606f";
        helpPages[3][1] = "\u53d1\u884c\u5546\uff1aExample Publisher\n\u5f00\u53d1\u5546\uff1aExample Studio\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\nsupport@publisher.example";
        // The first page is wrapped with a break set that has no space, unlike the page turns in
        // updateHelpInput.
        textLines = resources.wrapText(helpPages[0][1], font, screenWidth - 18, ",.?!\n");
        pageIndex = 0;
        // State 4 draws the help until right soft returns.
        gameState = 4;
    }

    public void clearHelp() {
        pageIndex = 0;
        textLines = null;
    }

    // type 0为装备,1为技能,2为道具
    public void buildItemInfo(int type, int id, int count) {
        // A count above 0 starts the text with the count.
        infoText = "";
        if (count > 0) {
            infoText = " \u6570\u91cf " + count;
        }
        switch (type) {
            case 0:
                // Id 0 clears the text, including any count.
                if (id == 0) {
                    infoText = "";
                    break;
                }
                if (equipBonus[id][0] != 0) {
                    infoText = infoText + " \u4f24\u5bb3 " + equipBonus[id][0];
                }
                if (equipBonus[id][1] != 0) {
                    infoText = infoText + " \u529b\u91cf " + equipBonus[id][1];
                }
                if (equipBonus[id][2] != 0) {
                    infoText = infoText + " \u667a\u529b " + equipBonus[id][2];
                }
                if (equipBonus[id][3] != 0) {
                    infoText = infoText + " \u654f\u6377 " + equipBonus[id][3];
                }
                if (equipBonus[id][4] != 0) {
                    infoText = infoText + " \u4f53\u529b " + equipBonus[id][4];
                }
                break;
            case 1:
                if (id == 0) {
                    infoText = "";
                    break;
                }
                // Skill ids above 6 get one label and the rest another, matching the party and
                // enemy split in useItem.
                if (id > 6) {
                    infoText = infoText + " \u5bf9\u5df1 ";
                } else {
                    infoText = infoText + " \u5bf9\u654c ";
                }
                if (skillEffects[id][0] == 0) {
                    infoText = infoText + " \u5355\u4f53 ";
                } else {
                    infoText = infoText + " \u5168\u4f53 ";
                }
                // Columns 2 and 4 name stats, where -1 means none; both are printed with column
                // 1's value.
                if (skillEffects[id][2] >= 0) {
                    infoText = infoText + statName(skillEffects[id][2]) + skillEffects[id][1];
                }
                if (skillEffects[id][4] >= 0) {
                    infoText = infoText + statName(skillEffects[id][4]) + skillEffects[id][1];
                }
                break;
            case 2:
                if (id == 0) {
                    infoText = "";
                    break;
                }
                if (herbEffects[id][0] != 0) {
                    infoText = infoText + " \u4f53\u529b " + herbEffects[id][0];
                }
                if (herbEffects[id][1] != 0) {
                    infoText = infoText + " \u529b\u91cf " + herbEffects[id][1];
                }
                if (herbEffects[id][2] != 0) {
                    infoText = infoText + " \u654f\u6377 " + herbEffects[id][2];
                }
                if (herbEffects[id][3] != 0) {
                    infoText = infoText + " \u667a\u529b " + herbEffects[id][3];
                }
                break;
            default:
                break;
        }
    }

    public String statName(int stat) {
        // Unknown stat numbers give an empty string.
        String name = "";
        switch (stat) {
            case 0:
                name = " \u52a8\u4f5c ";
                break;
            case 1:
                name = " \u4f53\u529b ";
                break;
            case 2:
                name = " \u4f4d\u7f6e ";
                break;
            case 3:
                name = " \u7b49\u7ea7 ";
                break;
            case 4:
                name = " \u529b\u91cf ";
                break;
            case 5:
                name = " \u654f\u6377 ";
                break;
            case 6:
                name = " \u667a\u529b ";
                break;
            case 7:
                name = " \u4f24\u5bb3 ";
                break;
            case 19:
                name = " \u884c\u52a8\u6062\u590d\u901f\u5ea6 ";
                break;
            case 20:
                name = "\u6280\u80fd\u6062\u590d\u901f\u5ea6";
                break;
            case 21:
                name = " \u5176\u4ed6 ";
                break;
            default:
                break;
        }
        return name;
    }


    /**
     * Opens the equipment screen on member 0, which must exist. Each member's ready pose is
     * remembered so restorePoses can put it back on exit. fromMap also decides whether the right
     * soft key returns to the map menu or to the battle.
     */
    public void openItemMenu(boolean fromMap) {
        try {
            savedReady = new boolean[2];
            for (int i = 0; i < 2; i++) {
                if (party[i] != null) {
                    savedReady[i] = party[i].isReady();
                }
            }
            equipSection = 0;
            equipMember = 0;
            equipBox = 0;
            selectedBagSlot = -1;
            selectedSkillSlot = -1;
            party[equipMember].showcase();
            infoText = describeState(equipMember);
            openedFromMap = fromMap;
            gameState = 8;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void restorePoses() {
        // Members whose pose was ready go back to ready and the others to idle, undoing showcase.
        for (int i = 0; i < 2; i++) {
            if (party[i] != null) {
                if (savedReady[i]) {
                    party[i].ready();
                } else {
                    party[i].idle();
                }
            }
        }
    }

    // 绘制三角箭头,type 0下 1上 2左 3右
    public void drawSymbol(Graphics g, int color, int type, int x, int y, int w, int h) {
        // Solid triangles drawn as rows of lines: type 0 widens downward from a point at the top,
        // type 1 narrows downward, type 2 widens to the right and type 3 narrows to the right.
        g.setColor(color);
        switch (type) {
            case 0:
                for (int i = 0; i <= w / 2; i++) {
                    g.drawLine(x + w / 2 - i, y + i, x + w / 2 + i, y + i);
                }
                break;
            case 1:
                for (int i = 0; i <= w / 2; i++) {
                    g.drawLine(x + i, y + i, x + w - i, y + i);
                }
                break;
            case 2:
                for (int i = 0; i <= h / 2; i++) {
                    g.drawLine(x + i, y + h / 2 - i, x + i, y + h / 2 + i);
                }
                break;
            case 3:
                for (int i = 0; i <= h / 2; i++) {
                    g.drawLine(x + i, y + i, x + i, y + h - i);
                }
                break;
            default:
                break;
        }
    }

    public void drawItemMenu(Graphics g) {
        // Fixed layout for the 176-px screen: a stats panel, three equipment boxes, skill and item
        // rows and an info strip, with the focused section lit.
        g.setColor(8028224);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(upArrow, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(downArrow, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(15918477);
        g.fillRect(2, 18, screenWidth - 4, 61);
        g.fillRect(2, 82, 55, 39);
        g.fillRect(60, 82, 55, 39);
        g.fillRect(118, 82, 55, 39);
        g.fillRect(2, 125, screenWidth - 4, 20);
        g.fillRect(2, 147, screenWidth - 4, 20);
        g.fillRect(2, 169, screenWidth - 4, 20);
        // 高亮当前选中的区域
        g.setColor(16187057);
        if (equipSection == 0) {
            g.fillRect(3, 19, screenWidth - 4 - 2, 59);
        } else if (equipSection == 1) {
            if (equipBox == 0) {
                g.fillRect(3, 83, 53, 37);
            } else if (equipBox == 1) {
                g.fillRect(61, 83, 53, 37);
            } else if (equipBox == 2) {
                g.fillRect(119, 83, 53, 37);
            }
        } else if (equipSection == 2) {
            g.fillRect(3, 126, screenWidth - 4 - 2, 20);
        } else if (equipSection == 3) {
            g.fillRect(3, 148, screenWidth - 4 - 2, 20);
        }
        drawSymbol(g, 16711680, 2, 11, 34, 4, 7);
        drawSymbol(g, 16711680, 3, 37, 34, 4, 7);
        g.drawImage(frames[0], 3, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[1], 3, 83, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[1], 61, 83, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[1], 119, 83, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[2], 3, 126, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[2], 3, 148, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[2], 3, 170, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[3], 28, 126, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[3], 28, 148, Graphics.TOP | Graphics.LEFT);
        // Label positions come from measureCentered and are moved 3 px down.
        int[] labelPos = measureCentered("\u6280\u80fd", 28, 126, 40, 18);
        labelPos[1] += 3;
        drawOutlinedText("\u4e00", 8, labelPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u6280\u80fd", labelPos[0], labelPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u4e09", 8, labelPos[1] + 22, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u9053\u5177", labelPos[0], labelPos[1] + 22, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);

        // 人物信息
        BattleUnit unit = party[equipMember];
        // The member's sprite, then its name and six stats in two columns.
        unit.drawAt(g, 19, 27, Graphics.TOP | Graphics.LEFT);
        int[] namePos = measureCentered(unit.name, 10, 58, 32, 16);
        drawOutlinedText(unit.name, namePos[0], namePos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        int valueOffset = chineseCharWidth * 2;
        int[] statPos = measureCentered("\u7b49\u7ea7", 57, 22, 48, 16);
        statPos[1] += 3;
        drawOutlinedText("\u7b49\u7ea7", 57, statPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.level, 51 + valueOffset + 8, statPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u7ecf\u9a8c", 114, statPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.exp, 108 + valueOffset + 8, statPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u4f53\u529b", 57, statPos[1] + 18, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.hp, 51 + valueOffset + 8, statPos[1] + 18, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u529b\u91cf", 114, statPos[1] + 18, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.strength, 108 + valueOffset + 8, statPos[1] + 18, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u654f\u6377", 57, statPos[1] + 36, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.agility, 51 + valueOffset + 8, statPos[1] + 36, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u667a\u529b", 114, statPos[1] + 36, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("" + unit.intelligence, 108 + valueOffset + 8, statPos[1] + 36, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);

        // 装备
        int[] equipPos = measureCentered("\u6b66\u5668", 3, 83, 53, 18);
        equipPos[1] += 3;
        drawOutlinedText("\u6b66\u5668", equipPos[0], equipPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u9632\u5177", equipPos[0] + 59, equipPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        drawOutlinedText("\u9970\u54c1", equipPos[0] + 118, equipPos[1], Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        int[] weaponPos = measureCentered(equipNames[unit.weapon], 3, 103, 53, 18);
        drawOutlinedText(equipNames[unit.weapon], weaponPos[0], weaponPos[1] + 3, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        int[] armorPos = measureCentered(equipNames[unit.armor], 62, 103, 53, 18);
        drawOutlinedText(equipNames[unit.armor], armorPos[0], armorPos[1] + 3, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        int[] accessoryPos = measureCentered(equipNames[unit.accessory], 121, 103, 53, 18);
        drawOutlinedText(equipNames[unit.accessory], accessoryPos[0], accessoryPos[1] + 3, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);

        // 技能
        byte skill;
        // While browsing, the skill row previews skills[selectedSkillSlot]; otherwise it shows the
        // equipped skill.
        if (selectedSkillSlot == -1) {
            skill = unit.skill;
        } else {
            skill = unit.skills[selectedSkillSlot];
        }
        drawSymbol(g, 16711680, 2, 72, 132, 4, 7);
        drawSymbol(g, 16711680, 3, 98, 132, 4, 7);
        drawSkillIcon(g, skill, 79, 128);
        int[] skillPos = measureCentered(skillNames[skill], 104, 130, 62, 14);
        drawOutlinedText(skillNames[skill], skillPos[0], skillPos[1] + 1, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);

        // 道具
        byte item;
        if (selectedBagSlot == -1) {
            item = unit.item;
        } else {
            item = bag[selectedBagSlot][0];
        }
        drawSymbol(g, 16711680, 2, 72, 153, 4, 7);
        drawSymbol(g, 16711680, 3, 98, 153, 4, 7);
        drawToolIcon(g, item, 79, 150);
        int[] itemPos = measureCentered(herbNames[item], 104, 152, 62, 14);
        drawOutlinedText(herbNames[item], itemPos[0], itemPos[1] + 1, Graphics.TOP | Graphics.LEFT, g, 6579300, 0);
        // infoText in red with a grey outline.
        drawOutlinedText(infoText, 10, 174, Graphics.TOP | Graphics.LEFT, g, 6579300, 16711680);
    }

    public void updateItemMenu() {
        // The shown member animates every fourth frame.
        if (frameCounter % 4 == 0) {
            party[equipMember].animate();
        }

        switch (keyAction) {
            case 2:
                // Up and down move between sections without wrapping; previews reset and infoText
                // describes the newly focused section.
                equipSection = equipSection - 1 < 0 ? 0 : equipSection - 1;
                equipBox = 0;
                selectedSkillSlot = -1;
                selectedBagSlot = -1;
                switch (equipSection) {
                    case 0:
                        infoText = describeState(equipMember);
                        break;
                    case 1:
                        buildItemInfo(0, party[equipMember].weapon, 0);
                        break;
                    case 2:
                        buildItemInfo(1, party[equipMember].skill, 0);
                        break;
                    case 3: {
                        // The item row shows how many of the equipped item the bag holds.
                        byte count = getBagCount(party[equipMember].item);
                        buildItemInfo(2, party[equipMember].item, count);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 4:
                equipSection = equipSection + 1 > 3 ? 3 : equipSection + 1;
                equipBox = 0;
                selectedSkillSlot = -1;
                selectedBagSlot = -1;
                switch (equipSection) {
                    case 0:
                        infoText = describeState(equipMember);
                        break;
                    case 1:
                        buildItemInfo(0, party[equipMember].weapon, 0);
                        break;
                    case 2:
                        buildItemInfo(1, party[equipMember].skill, 0);
                        break;
                    case 3: {
                        byte count = getBagCount(party[equipMember].item);
                        buildItemInfo(2, party[equipMember].item, count);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
                // Confirm equips the previewed skill or bag item; nothing leaves the bag.
                if (equipSection == 2) {
                    if (selectedSkillSlot != -1) {
                        party[equipMember].skill = party[equipMember].skills[selectedSkillSlot];
                        selectedSkillSlot = -1;
                    }
                    break;
                }
                if (equipSection == 3 && selectedBagSlot != -1) {
                    party[equipMember].item = bag[selectedBagSlot][0];
                    selectedBagSlot = -1;
                }
                break;
            case 6:
                // In the stats section left and right switch member, skipping missing and dead
                // ones.
                if (equipSection == 0) {
                    party[equipMember].idle();
                    equipMember = nextTarget(equipMember, false);
                    party[equipMember].showcase();
                    infoText = describeState(equipMember);
                } else if (equipSection == 1) {
                    // (box + 2) % 3 steps left with wrap.
                    equipBox = (equipBox + 2) % 3;
                    if (equipBox == 0) {
                        buildItemInfo(0, party[equipMember].weapon, 0);
                    } else if (equipBox == 1) {
                        buildItemInfo(0, party[equipMember].armor, 0);
                    } else if (equipBox == 2) {
                        buildItemInfo(0, party[equipMember].accessory, 0);
                    }
                } else if (equipSection == 2 && openedFromMap) {
                    selectedSkillSlot = party[equipMember].cycleSkill(selectedSkillSlot, false);
                    buildItemInfo(1, party[equipMember].skills[selectedSkillSlot], 0);
                } else if (equipSection == 3) {
                    selectedBagSlot = cycleBag(selectedBagSlot, false);
                    buildItemInfo(2, bag[selectedBagSlot][0], bag[selectedBagSlot][1]);
                }
                break;
            case 8:
                if (equipSection == 0) {
                    party[equipMember].idle();
                    equipMember = nextTarget(equipMember, true);
                    party[equipMember].showcase();
                    infoText = describeState(equipMember);
                } else if (equipSection == 1 && openedFromMap) {
                    equipBox = (equipBox + 1) % 3;
                    if (equipBox == 0) {
                        buildItemInfo(0, party[equipMember].weapon, 0);
                    } else if (equipBox == 1) {
                        buildItemInfo(0, party[equipMember].armor, 0);
                    } else if (equipBox == 2) {
                        buildItemInfo(0, party[equipMember].accessory, 0);
                    }
                } else if (equipSection == 2) {
                    selectedSkillSlot = party[equipMember].cycleSkill(selectedSkillSlot, true);
                    buildItemInfo(1, party[equipMember].skills[selectedSkillSlot], 0);
                } else if (equipSection == 3) {
                    selectedBagSlot = cycleBag(selectedBagSlot, true);
                    buildItemInfo(2, bag[selectedBagSlot][0], bag[selectedBagSlot][1]);
                }
                break;
            case 10:
                // Right soft restores poses and returns to the map menu (12) or the battle (7).
                restorePoses();
                if (openedFromMap) {
                    gameState = 12;
                    break;
                }
                gameState = 7;
                break;
            default:
                break;
        }

        clearKey();
    }


    public String describeState(int index) {
        if (party[index] == null) {
            return "";
        }
        // Seven bands: hp below 5, then below 1/5, 2/5, 3/5 and 4/5 of maxHp, below max, and full.
        // Example: maxHp 40 and hp 20 pass 5, 8 and 16 and fall in the band below 24.
        byte hp = party[index].hp;
        byte maxHp = party[index].maxHp;
        String state;
        if (hp < 5) {
            state = "\u5944\u5944\u4e00\u606f";
        } else if (hp < maxHp / 5) {
            state = "\u8fd9\u4e2a\u5bb6\u4f19\u5feb\u4e0d\u884c\u4e86";
        } else if (hp < maxHp * 2 / 5) {
            state = "\u91cd\u4f24\uff0c\u6025\u9700\u533b\u6cbb";
        } else if (hp < maxHp * 3 / 5) {
            state = "\u8f7b\u4f24\u4e0d\u4e0b\u706b\u7ebf";
        } else if (hp < maxHp * 4 / 5) {
            state = "\u4e9a\u5065\u5eb7\u72b6\u6001";
        } else if (hp < maxHp) {
            state = "\u72b6\u6001\u826f\u597d";
        } else {
            state = "\u55f7\u545c~\u751f\u9f99\u6d3b\u864e";
        }
        return state;
    }


    /**
     * 居中绘制文字
     *
     * @param title 绘制的文字
     * @param px    容器X坐标
     * @param py    容器Y坐标
     * @param pw    容器宽度
     * @param ph    容器高度
     * @return 返回坐标位置 X,Y
     */
    public int[] measureCentered(String title, int px, int py, int pw, int ph) {
        int[] ret = new int[2];
        int titleWidth = font.stringWidth(title);
        // Integer division, so odd spare space puts the extra pixel to the right.
        ret[0] = px + (pw - titleWidth) / 2;
        ret[1] = py + (ph - fontHeight) / 2;
        return ret;
    }


    public byte getBagCount(int itemId) {
        byte count = 0;
        // Only ids 1 to 9 are looked up; other ids and items not in the bag give 0.
        if (itemId < 10 && itemId > 0) {
            for (int i = 0; i < bagSize; i++) {
                if (bag[i][0] == itemId) {
                    return bag[i][1];
                }
            }
            return count;
        }
        return count;
    }


    public void drawOutlinedText(String text, int px, int py, int anchor, Graphics g, int outlineColor, int textColor) {
        // Four copies offset 1 px in each direction form the outline, then the text itself is
        // drawn on top.
        g.setColor(outlineColor);
        g.drawString(text, px + 1, py, anchor);
        g.drawString(text, px - 1, py, anchor);
        g.drawString(text, px, py + 1, anchor);
        g.drawString(text, px, py - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, px, py, anchor);
    }

    public void setMenu(String title, String[] items) {
        // menuIndex always restarts at the top.
        menuTitle = title;
        menuOptions = items;
        menuIndex = 0;
    }


    public void clearMenuState() {
        menuOptions = null;
        menuIndex = 0;
    }


    public void drawMenu(Graphics g, int x, int y) {
        // Each row is 23 px and a title takes the first; text is centred at x + 44, the middle of
        // the 88-px frame.
        if (menuTitle != null) {
            g.setColor(0);
            g.drawImage(menuBackground, x, y, Graphics.TOP | Graphics.LEFT);
            // >> binds looser than -, so this is (23 - fontHeight) / 2, centring the text in a
            // row.
            drawOutlinedText(menuTitle, x + 44, y + 1 + (23 - fontHeight >> 1), Graphics.TOP | Graphics.HCENTER, g, 0xff, 0);
            y += 23;
        }
        for (int i = 0; i < menuOptions.length; i++) {
            if (i == menuIndex) {
                g.setColor(0xffffff);
                g.drawImage(optionSelected, x, y + i * 23, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(menuOptions[i], x + 44, y + 1 + i * 23 + (23 - fontHeight >> 1),
                        Graphics.TOP | Graphics.HCENTER, g, 6579300, 0xffffff);
            } else {
                g.setColor(0);
                g.drawImage(optionFrame, x, y + i * 23, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(menuOptions[i], x + 44, y + 1 + i * 23 + (23 - fontHeight >> 1),
                        Graphics.TOP | Graphics.HCENTER, g, 6579300, 0);
            }
        }
    }

    public void drawHelp(Graphics g) {
        // Title at the top, then the wrapped page lines starting one line below it; the two hands
        // mark the page-turn sides.
        g.setColor(806187);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(upArrow, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(downArrow, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        drawHandCursor(g, 5, 16, 0);
        drawHandCursor(g, screenWidth - 16 - 5, 16, 1);
        g.setFont(font);
        g.setColor(0x00ff00);
        g.drawString(helpPages[pageIndex][0], screenWidth >> 1, 18, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < textLines.length; i++) {
            g.setColor(16777215);
            g.drawString(textLines[i], 9, 21 + (i + 1) * fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawClipped(Graphics g, int x, int y, Image img, int tx, int ty, int width, int height) {
        // Draws the width x height region at (tx, ty) of img at (x, y) by clipping and offsetting
        // the whole image, then restores a full-screen clip. Example: source (32, 16) drawn at (0,
        // 0) puts the image at (-32, -16).
        g.setClip(x, y, width, height);
        g.drawImage(img, x - tx, y - ty, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    public void debugLog(String message) {
        if (debugEnabled) {
            System.out.println("debug:::" + message);
        }
    }


    public void clearBag() {
        bag = null;
        bag = new byte[10][2];
        bagSize = 0;
    }


    public void addItem(int itemId, int count) {
        int i = 0;
        // A row holding the id gets the count added, capped at 99, so 95 plus 10 gives 99; id 0
        // never matches, so each call with id 0 adds a new row. An id not found goes into a new
        // row at the end.
        while (i < bagSize) {
            if (bag[i][0] != itemId || itemId == 0) {
                i++;
                continue;
            }
            if (bag[i][1] + count <= 99) {
                bag[i][1] += count;
            } else {
                bag[i][1] = 99;
            }
            break;
        }

        if (i == bagSize && bagSize <= 10) {
            bag[bagSize][0] = (byte) itemId;
            bag[bagSize][1] = (byte) count;
            bagSize++;
        }
    }

    public byte cycleBag(int index, boolean forward) {
        // Wraps through the used rows; an empty bag gives -1. From -1 forward gives row 0, and
        // backward with four rows gives (-1 + 4 - 1) % 4 = 2.
        int next = -1;
        if (bagSize > 0) {
            if (forward) {
                next = (index + 1) % bagSize;
            } else {
                next = (index + bagSize - 1) % bagSize;
            }
        }
        return (byte) next;
    }


    public void removeItem(int itemId, int count) {
        // Takes count from the first row with that id; at 0 the row is removed, the rows below
        // move up, and any member holding the item has it unequipped.
        for (int i = 0; i < bagSize; i++) {
            if (bag[i][0] != itemId) {
                continue;
            }
            bag[i][1] -= count;
            if (bag[i][1] <= 0) {
                bag[i][1] = 0;
                // 用完的道具从队员身上卸下
                for (int k = 0; k < 2; k++) {
                    if (party[k] != null && party[k].item == bag[i][0]) {
                        party[k].item = 0;
                    }
                }
                // 删除项目
                for (int k = i; k < bagSize - 1; k++) {
                    bag[k][0] = bag[k + 1][0];
                    bag[k][1] = bag[k + 1][1];
                }
                i--;
                bagSize--;
            }
            break;
        }
    }


    public void swapPositions() {
        // Same 5, 10, 15 encoding as startNextTurn: a lone survivor toggles between positions 0
        // and 1, and two survivors exchange positions and screen points.
        byte alive = 0;
        if (battleSlots[0] != null && !battleSlots[0].dead) {
            alive = 5;
        }
        if (battleSlots[1] != null && !battleSlots[1].dead) {
            alive += 10;
        }
        if (alive == 5) {
            if (party[0].position == 0) {
                party[0].position = 1;
            } else {
                party[0].position = 0;
            }
            party[0].setPosition(charPositions[party[0].position][0], charPositions[party[0].position][1]);
        } else if (alive == 10) {
            if (party[1].position == 0) {
                party[1].position = 1;
            } else {
                party[1].position = 0;
            }
            party[1].setPosition(charPositions[party[1].position][0], charPositions[party[1].position][1]);
        } else if (alive == 15) {
            int x = charPositions[party[0].position][0];
            int y = charPositions[party[0].position][1];
            byte position = party[0].position;
            party[0].setPosition(charPositions[party[1].position][0], charPositions[party[1].position][1]);
            party[0].position = party[1].position;
            party[1].setPosition(x, y);
            party[1].position = position;
        }
    }

    // 按权重展开怪物表
    public void buildRandomTable(byte[] types, byte[] weights) {
        // Each type is repeated weight times into a ten-entry list; with weights 5, 3, 2 the list
        // holds five of the first type, three of the second and two of the third. Entries past the
        // weights' total stay 0.
        encounterTable = new byte[10];
        int n = 0;
        for (int i = 0; i < weights.length; i++) {
            for (int k = 0; k < weights[i]; k++) {
                encounterTable[n] = types[i];
                n++;
            }
        }
    }


    public BattleUnit[] randomEnemies() {
        // Rolls below 10 give two enemies, 10 to 14 three, 15 to 19 four, and any higher roll one.
        int roll = ResourceLoader.random(0, 20);
        int count;
        if (roll < 10) {
            count = 2;
        } else if (roll < 15) {
            count = 3;
        } else if (roll < 20) {
            count = 4;
        } else {
            count = 1;
        }
        BattleUnit[] enemies = new BattleUnit[count];
        for (int i = 0; i < enemies.length; i++) {
            // Each enemy's type is taken from encounterTable at a random index, so the weights act
            // as relative odds.
            enemies[i] = new BattleUnit(encounterTable[ResourceLoader.random(0, 9)]);
        }
        return enemies;
    }


    /**
     * A roll below 5 drops the item in column 7 of monsterStats for that monster type. A 0 in that
     * column, or a failed roll, gives -1, meaning no drop.
     */
    public byte randomDrop(int monsterType) {
        byte drop;
        if (ResourceLoader.random(0, 10) < 5) {
            drop = monsterStats[monsterType][7];
            if (drop == 0) {
                drop = -1;
            }
        } else {
            drop = -1;
        }
        return drop;
    }


    public void setScript(byte id) {
        // Only records the id and enters script mode; seekScript opens the stream.
        scriptId = id;
        sceneMode = 1;
    }

    // 定位到脚本的第 line 段
    public void seekScript(byte line) {
        try {
            if (scriptStream != null) {
                scriptStream.close();
                scriptStream = null;
            }
            scriptStream = resources.openStream("/" + scriptId + ".gs");
            scriptStream.skip(line * 2);
            int offset = resources.readInt(scriptStream, 2);
            scriptStream.skip(offset);
            // sceneMode 1 makes update run the script from the next frame.
            sceneMode = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void runScript() {
        // Reads one opcode per call. Operands are always read, even while skipScript is set, so
        // the stream stays aligned, and only the action is skipped until an opcode 9 ends the
        // skip.
        switch (sceneMode) {
            case 1: {
                switch (ResourceLoader.readByte(scriptStream)) {
                    // Opcode 1 changes map: loading screen, and sceneMode 4 tells loadMapData to
                    // give control back to the script.
                    case 1: {
                        // 切换地图
                        byte newMap = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            gameState = 5;
                            sceneMode = 4;
                            loadMapData(newMap);
                        }
                        break;
                    }
                    case 2:
                        if (!skipScript) {
                        }
                        break;
                    case 3:
                        if (!skipScript) {
                        }
                        break;
                    case 4:
                        ResourceLoader.readByte(scriptStream);
                        break;
                    // Opcode 5 ends the script (mode 3) and closes the stream, leaving control to
                    // the game state.
                    case 5:
                        // 脚本结束
                        if (!skipScript) {
                            try {
                                sceneMode = 3;
                                scriptStream.close();
                                scriptStream = null;
                            } catch (Exception ex) {
                            }
                            System.gc();
                        }
                        break;
                    // Opcode 6 jumps to another line of the same script.
                    case 6: {
                        byte line = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            seekScript(line);
                        }
                        break;
                    }
                    // Opcode 7 sets a flag: name, 4-byte value, then the add and persistent
                    // booleans.
                    case 7: {
                        String name = resources.readString(scriptStream);
                        int value = resources.readInt(scriptStream, 4);
                        boolean add = resources.readBoolean(scriptStream);
                        boolean persistent = resources.readBoolean(scriptStream);
                        if (!skipScript) {
                            setFlag(name, value, add, persistent);
                        }
                        break;
                    }
                    // Opcode 8 compares two flags; compareFlags may set skipScript, so the opcodes
                    // up to the next 9 are skipped.
                    case 8: {
                        String first = resources.readString(scriptStream);
                        String second = resources.readString(scriptStream);
                        boolean lessOrEqual = resources.readBoolean(scriptStream);
                        if (!skipScript) {
                            compareFlags(first, second, lessOrEqual);
                        }
                        break;
                    }
                    // Opcode 9 ends any skip.
                    case 9:
                        skipScript = false;
                        break;
                    case 10:
                        // 交还主角的控制
                        if (!skipScript) {
                            if (actors[playerIndex] != null) {
                                actors[playerIndex].state = 1;
                            }
                            // Opcode 10 returns control: the player stands, the camera and control
                            // go back to actor 0, and the map state resumes.
                            focusActor = 0;
                            playerIndex = 0;
                            sceneMode = 4;
                            gameState = 3;
                        }
                        break;
                    case 11: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        String name = resources.readString(scriptStream);
                        // Indexes up to 2 add or rename a member and 90 and up remove one, as
                        // setPartyMember reads them; others are dropped.
                        if (!skipScript && (index <= 2 || index >= 90)) {
                            setPartyMember(index, name);
                        }
                        break;
                    }
                    // Opcode 12 changes one party member's stat by index, stat number, value and
                    // add flag.
                    case 12: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        byte stat = ResourceLoader.readByte(scriptStream);
                        byte value = ResourceLoader.readByte(scriptStream);
                        boolean add = resources.readBoolean(scriptStream);
                        if (!skipScript) {
                            // An index above 2 returns without the break; its operands are already
                            // read.
                            if (index > 2) {
                                return;
                            }
                            modifyStat(index, stat, value, add);
                        }
                        break;
                    }
                    // Opcode 13 adds an NPC or, with direction 99 or more, removes one.
                    case 13: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        byte eventId = ResourceLoader.readByte(scriptStream);
                        byte imageId = ResourceLoader.readByte(scriptStream);
                        byte animId = ResourceLoader.readByte(scriptStream);
                        byte col = ResourceLoader.readByte(scriptStream);
                        byte row = ResourceLoader.readByte(scriptStream);
                        byte direction = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            addNpc(index, eventId, imageId, animId, col, row, direction);
                        }
                        break;
                    }
                    // Opcode 14 writes one cell value into a map layer.
                    case 14: {
                        byte value = ResourceLoader.readByte(scriptStream);
                        byte col = ResourceLoader.readByte(scriptStream);
                        byte row = ResourceLoader.readByte(scriptStream);
                        byte layer = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            setMapCell(value, col, row, layer);
                        }
                        break;
                    }
                    // Opcode 15 walks an actor a number of cells; mode 6 holds the script until it
                    // arrives.
                    case 15: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        byte direction = ResourceLoader.readByte(scriptStream);
                        byte steps = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            moveNpc(index, direction, steps);
                        }
                        break;
                    }
                    // Opcode 16 shows dialog text of the given type.
                    case 16: {
                        byte type = ResourceLoader.readByte(scriptStream);
                        String text = resources.readString(scriptStream);
                        if (!skipScript) {
                            showMessage(text, type);
                        }
                        break;
                    }
                    case 17: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        byte emote = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            // Emote 0 hides it; any other value picks sequence emote - 1 of the
                            // shared animation, so every emoting actor shows the same one.
                            if (emote != 0) {
                                browAnim.setSequence(emote - 1);
                            }
                            if (index < 16 && actors[index] != null) {
                                actors[index].emote = emote;
                            }
                        }
                        break;
                    }
                    case 19: {
                        byte count = ResourceLoader.readByte(scriptStream);
                        String title = resources.readString(scriptStream);
                        String options = resources.readString(scriptStream);
                        byte[] lines = new byte[count];
                        // Opcode 19 always carries five line bytes; only the first count are kept.
                        for (int i = 0; i < 5; i++) {
                            if (i < count) {
                                lines[i] = ResourceLoader.readByte(scriptStream);
                            } else {
                                ResourceLoader.readByte(scriptStream);
                            }
                        }
                        if (!skipScript) {
                            showChoiceMenu(count, title, options, lines);
                        }
                        break;
                    }
                    // Opcode 20 fixes or follows the camera, or switches the controlled actor,
                    // through focusCamera.
                    case 20: {
                        byte col = ResourceLoader.readByte(scriptStream);
                        byte row = ResourceLoader.readByte(scriptStream);
                        int steps = resources.readInt(scriptStream, 4);
                        byte actor = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            focusCamera(col, row, steps, actor);
                        }
                        break;
                    }
                    // Opcode 22 starts a boss fight with four enemy types, 99 for an empty slot,
                    // and win and lose lines.
                    case 22: {
                        byte enemy1 = ResourceLoader.readByte(scriptStream);
                        byte enemy2 = ResourceLoader.readByte(scriptStream);
                        byte enemy3 = ResourceLoader.readByte(scriptStream);
                        byte enemy4 = ResourceLoader.readByte(scriptStream);
                        byte winLine = ResourceLoader.readByte(scriptStream);
                        byte loseLine = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            startBossFight(enemy1, enemy2, enemy3, enemy4, winLine, loseLine);
                        }
                        break;
                    }
                    // Opcode 23 ends the game.
                    case 23:
                        if (!skipScript) {
                            onGameEnd();
                        }
                        break;
                    // Opcodes 24 and 25 fade in and out.
                    case 24:
                        if (!skipScript) {
                            setFade(false);
                        }
                        break;
                    case 25:
                        if (!skipScript) {
                            setFade(true);
                        }
                        break;
                    // Opcode 26 plays a music id, looping.
                    case 26: {
                        byte music = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            playMusic(music, true);
                        }
                        break;
                    }
                    case 27:
                        // Opcode 27's operand byte is read and ignored.
                        ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            stopMusic();
                        }
                        break;
                    // Opcode 28 sets the battle backdrop, ground and encounter table.
                    case 28: {
                        byte background = ResourceLoader.readByte(scriptStream);
                        byte road = ResourceLoader.readByte(scriptStream);
                        byte monster1 = ResourceLoader.readByte(scriptStream);
                        byte weight1 = ResourceLoader.readByte(scriptStream);
                        byte monster2 = ResourceLoader.readByte(scriptStream);
                        byte weight2 = ResourceLoader.readByte(scriptStream);
                        byte monster3 = ResourceLoader.readByte(scriptStream);
                        byte weight3 = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            loadSceneSprites(background, road, monster1, weight1, monster2, weight2, monster3, weight3);
                        }
                        break;
                    }
                    // Opcode 29 reads one byte and does nothing with it.
                    case 29:
                        ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                        }
                        break;
                    // Opcode 30 waits a number of painted frames.
                    case 30: {
                        byte frames = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            setWait(frames);
                        }
                        break;
                    }
                    // Opcode 31 shows a notice box.
                    case 31: {
                        String text = resources.readString(scriptStream);
                        if (!skipScript) {
                            showNotice(text);
                        }
                        break;
                    }
                    // Opcode 32 turns off the step events with that script line.
                    case 32: {
                        byte eventId = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            removeEvent(eventId);
                        }
                        break;
                    }
                    // Opcode 33 adds items to the bag.
                    case 33: {
                        byte itemId = ResourceLoader.readByte(scriptStream);
                        byte count = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            addItem(itemId, count);
                        }
                        break;
                    }
                    // Opcode 34 teaches a skill to the party member at that index.
                    case 34: {
                        byte index = ResourceLoader.readByte(scriptStream);
                        byte skill = ResourceLoader.readByte(scriptStream);
                        if (!skipScript) {
                            party[index].learnSkill(skill);
                        }
                        break;
                    }
                    // Opcodes not listed, such as 18 and 21, read nothing more.
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Draws the overlay for sceneMode and also advances the script timers, which count painted
     * frames. Mode 2 counts waitFrames down and mode 9 counts holdTimer up to holdFrames; both then
     * resume the script.
     */
    public void drawTransition(Graphics g) {
        switch (sceneMode) {
            case 2:
                // Counted on paint, so a wait lasts that many painted frames.
                waitFrames--;
                if (waitFrames == 0) {
                    sceneMode = 1;
                }
                break;
            case 5:
                drawTalk(g);
                break;
            case 7:
                drawFade(g);
                break;
            case 8:
                drawPanel(g);
                break;
            case 9:
                holdTimer++;
                if (holdTimer > holdFrames) {
                    holdTimer = 0;
                    sceneMode = 1;
                }
                break;
            case 11:
                drawMessageBox(g);
                break;
            default:
                break;
        }
    }

    public void updateTransition() {
        switch (sceneMode) {
            // Script-driven modes drop keys.
            case 1:
            case 2:
            case 7:
            case 9:
            case 10:
                clearKey();
                break;
            case 5:
                if (!advanceTalk()) {
                    sceneMode = 1;
                }
                clearKey();
                break;
            case 6:
                clearKey();
                // The NPC walk advances once per frame.
                updateNpcWalk();
                break;
            case 8:
                // 剧情选项
                if (keyAction == 5) {
                    // The chosen option continues at its own script line, taken from branchLines as
                    // set by showChoiceMenu.
                    seekScript(branchLines[menuIndex]);
                } else if (keyAction == 2) {
                    // Adding menuCount - 1 wraps up without going negative.
                    menuIndex = (menuIndex + menuCount - 1) % menuCount;
                } else if (keyAction == 4) {
                    menuIndex = (menuIndex + 1) % menuCount;
                }
                clearKey();
                break;
            case 11:
                updateMessage();
                if (keyAction == 5) {
                    clearText();
                    sceneMode = 1;
                }
                clearKey();
                break;
            default:
                break;
        }
    }

    // 使地图事件失效
    public void removeEvent(int eventId) {
        try {
            // Matches on the script line, not the cell, so every step event with that line is
            // turned off.
            for (int i = 0; i < stepEventCount; i++) {
                if (stepEvents[i][2] == eventId) {
                    stepEvents[i][2] = -1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setFade(boolean out) {
        fadingOut = out;
        // Fading out grows black squares from 0 to 16 px; fading in starts from full squares.
        if (fadingOut) {
            fadeWidth = 0;
            fadeHeight = 0;
        } else {
            // Fading in after loading a save creates the player at the saved cell.
            if (savedX >= 0) {
                try {
                    // 按存档位置创建主角
                    actors[0] = new MapActor("npc_0");
                    actors[0].setX(savedX * 16);
                    actors[0].setY(savedY * 16);
                    actors[0].setDirection(savedFace);
                    savedX = -1;
                    savedY = -1;
                    savedFace = -1;
                } catch (Exception ex) {
                    debugLog("SC_COM_FADEIN create role error");
                }
            }
            fadeWidth = 16;
            fadeHeight = 16;
            // The map state shows under the fade-in.
            gameState = 3;
        }
        sceneMode = 7;
    }

    public void onGameEnd() {
        endGame();
    }

    public void endGame() {
        // Clears units and flags, then shows the end box in state 13; confirming it goes back to
        // the title.
        clearCaches();
        showText("\u6e38\u620f\u7ed3\u675f!");
        gameState = 13;
    }

    public void drawEnd(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawMessageBox(g);
    }


    public void updateEnd() {
        // The box auto-confirms, so the title returns without a key.
        updateMessage();
        if (keyAction == 5) {
            showLogo();
        }
        clearKey();
    }

    // 剧情战斗：99 表示该位置没有敌人
    public void startBossFight(int enemy1, int enemy2, int enemy3, int enemy4, int winLine, int loseLine) {
        // Any id below 99 creates that enemy type. branchLines keeps the win line at 0 and the lose
        // line at 1 for exitBattle and the defeat branch. sceneMode 4 holds the script until one
        // of those lines is sought.
        for (int i = 2; i < 6; i++) {
            battleSlots[i] = null;
        }
        if (enemy1 < 99) {
            battleSlots[2] = new BattleUnit(enemy1);
        }
        if (enemy2 < 99) {
            battleSlots[3] = new BattleUnit(enemy2);
        }
        if (enemy3 < 99) {
            battleSlots[4] = new BattleUnit(enemy3);
        }
        if (enemy4 < 99) {
            battleSlots[5] = new BattleUnit(enemy4);
        }
        branchLines = new byte[2];
        branchLines[0] = (byte) winLine;
        branchLines[1] = (byte) loseLine;
        bossFight = true;
        startBattle();
        sceneMode = 4;
    }


    public void setWait(int frames) {
        // waitFrames is a byte, so values above 127 wrap.
        waitFrames = (byte) frames;
        sceneMode = 2;
    }

    /**
     * Changes a party member's stat from the script: with add the value is added, otherwise it
     * replaces the stat. Sums are cut to a byte, so they wrap past 127. Changing an equipment slot
     * trades the old item's bonus for the new item's. Unknown members and stat numbers are ignored.
     */
    public void modifyStat(byte index, byte stat, byte value, boolean add) {
        if (index < 2 && party[index] != null) {
            BattleUnit unit = party[index];
            switch (stat) {
                case 0:
                    unit.setAction(add ? (byte) (unit.action + value) : value);
                    break;
                case 1:
                    unit.hp = add ? (byte) (unit.hp + value) : value;
                    break;
                case 2:
                    unit.slot = add ? (byte) (unit.slot + value) : value;
                    break;
                case 3:
                    unit.level = add ? (byte) (unit.level + value) : value;
                    break;
                case 4:
                    unit.strength = add ? (byte) (unit.strength + value) : value;
                    break;
                case 5:
                    unit.agility = add ? (byte) (unit.agility + value) : value;
                    break;
                case 6:
                    unit.intelligence = add ? (byte) (unit.intelligence + value) : value;
                    break;
                case 7:
                    unit.damage = add ? (byte) (unit.damage + value) : value;
                    break;
                case 8:
                    unit.attribute8 = add ? (byte) (unit.attribute8 + value) : value;
                    break;
                case 9:
                    unit.attribute9 = add ? (byte) (unit.attribute9 + value) : value;
                    break;
                case 10:
                    unit.attribute10 = add ? (byte) (unit.attribute10 + value) : value;
                    break;
                case 11:
                    unit.maxHp = add ? (byte) (unit.maxHp + value) : value;
                    break;
                case 12:
                    unit.skill = add ? (byte) (unit.skill + value) : value;
                    break;
                case 13:
                    unit.item = add ? (byte) (unit.item + value) : value;
                    break;
                case 14: {
                    byte old = unit.weapon;
                    unit.weapon = add ? (byte) (unit.weapon + value) : value;
                    // The old id lets addEquipBonus swap bonuses: weapon 1 to 8 adds 50 - 1 = 49
                    // damage.
                    addEquipBonus(index, old, unit.weapon);
                    break;
                }
                case 15: {
                    byte old = unit.armor;
                    unit.armor = add ? (byte) (unit.armor + value) : value;
                    addEquipBonus(index, old, unit.armor);
                    break;
                }
                case 16: {
                    byte old = unit.accessory;
                    unit.accessory = add ? (byte) (unit.accessory + value) : value;
                    addEquipBonus(index, old, unit.accessory);
                    break;
                }
                case 17:
                    unit.exp = add ? (byte) (unit.exp + value) : value;
                    break;
                default:
                    break;
            }
            // applyChanges runs even for an ignored stat number.
            unit.applyChanges();
            return;
        }
    }


    /**
     * Trades the bonus of oldEquip for that of newEquip in the column order damage, strength,
     * intelligence, agility, maxHp.
     */
    public void addEquipBonus(int index, int oldEquip, int newEquip) {
        BattleUnit unit = party[index];
        unit.damage += equipBonus[newEquip][0] - equipBonus[oldEquip][0];
        unit.strength += equipBonus[newEquip][1] - equipBonus[oldEquip][1];
        unit.intelligence += equipBonus[newEquip][2] - equipBonus[oldEquip][2];
        unit.agility += equipBonus[newEquip][3] - equipBonus[oldEquip][3];
        unit.maxHp += equipBonus[newEquip][4] - equipBonus[oldEquip][4];
        unit.updateStats();
    }

    // 加载战斗场景并设置遇敌怪物表
    public void loadSceneSprites(byte background, byte road, byte monster1, byte weight1,
                                 byte monster2, byte weight2, byte monster3, byte weight3) {
        // 加载背景图
        topImage = ResourceLoader.loadImage(bgImages[background]);
        // 加载地面图
        tileImage = ResourceLoader.loadImage(roadImages[road]);
        // Three monster types and their weights go to buildRandomTable.
        byte[] types = new byte[3];
        byte[] weights = new byte[3];
        types[0] = monster1;
        types[1] = monster2;
        types[2] = monster3;
        weights[0] = weight1;
        weights[1] = weight2;
        weights[2] = weight3;
        buildRandomTable(types, weights);
    }


    public void addNpc(int index, int eventId, int imageId, int animId, int col, int row, int direction) {
        try {
            if (direction >= 99) {
                // 删除NPC,还原map上的碰撞值为无效
                if (actors[index] != null) {
                    int actorCol = actors[index].getX() / 16;
                    int actorRow = actors[index].getY() / 16;
                    if (actorCol < mapCols && actorRow < mapRows) {
                        mapLayers[2][actorCol][actorRow] = 0;
                    }
                }
                actors[index] = null;
            } else {
                MapActor actor;
                // Picture from a static image when imageId is below 99, else an animated sprite
                // set when animId is below 99, else an empty actor.
                if (imageId < 99) {
                    actor = new MapActor(ResourceLoader.loadImage("/npc_" + imageId + ".png"));
                } else if (animId < 99) {
                    actor = new MapActor("npc_" + animId);
                } else {
                    actor = new MapActor();
                }
                actor.setX(col * 16);
                actor.setY(row * 16);
                actor.setDirection(direction);
                // The script line run when the player talks to the actor; 99 means none.
                actor.eventId = (byte) eventId;
                actors[index] = actor;
            }
        } catch (Exception ex) {
            debugLog("addNpc erro!");
            ex.printStackTrace();
        }
    }

    // index 大于等于90时移除队员
    public void setPartyMember(int index, String name) {
        try {
            // Index 90 + n removes member n; an existing member is renamed rather than recreated,
            // keeping its stats.
            if (index >= 90) {
                party[index - 90] = null;
            } else if (party[index] == null) {
                party[index] = new BattleUnit(name, index);
            } else {
                party[index].name = name;
                party[index].slot = (byte) index;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void moveNpc(int index, int direction, int steps) {
        // Frees the actor's current cell and sets the stop coordinate: y for up and down, x for
        // left and right, steps cells away. Example: y 64 moving down 3 cells stops at 112.
        npcIndex = (byte) index;
        int col = actors[npcIndex].getX() / 16;
        int row = actors[npcIndex].getY() / 16;
        if (col < mapCols && row < mapRows) {
            mapLayers[2][col][row] = 0;
        }
        actors[npcIndex].setDirection(direction);
        if (direction == 1) {
            targetPos = actors[npcIndex].getY() + steps * 16;
        } else if (direction == 0) {
            targetPos = actors[npcIndex].getY() - steps * 16;
        } else if (direction == 3) {
            targetPos = actors[npcIndex].getX() + steps * 16;
        } else {
            targetPos = actors[npcIndex].getX() - steps * 16;
        }
        sceneMode = 6;
    }


    public void focusCamera(int col, int row, int steps, int actor) {
        // actor above 16 fixes the camera on the cell for steps frames; steps above 0 follows that
        // actor for steps frames; otherwise that actor becomes the player.
        if (actor > 16) {
            // 镜头固定在指定格子
            cameraFollow = false;
            holdTimer = 0;
            holdFrames = steps;
            cameraX = col * 16;
            cameraY = row * 16;
            sceneMode = 9;
        } else if (steps > 0) {
            cameraFollow = true;
            focusActor = actor;
            holdTimer = 0;
            holdFrames = steps;
            dirty = true;
            sceneMode = 9;
        } else {
            // 切换控制的角色
            cameraFollow = true;
            focusActor = actor;
            playerIndex = actor;
            int actorCol = actors[actor].getX() / 16;
            int actorRow = actors[actor].getY() / 16;
            // The new player's cell is cleared so it does not block its own moves.
            mapLayers[2][actorCol][actorRow] = 0;
        }
        dirty = true;
    }


    private void drawFade(Graphics g) {
        // Each painted frame the squares grow or shrink 1 px, so a fade takes 16 frames; a full
        // fade-out leaves a black screen (state 0), and either end resumes the script.
        if (fadingOut) {
            fadeWidth++;
            fadeHeight++;
            if (fadeWidth > 16) {
                fadeWidth = 16;
            }
            if (fadeHeight > 16) {
                fadeHeight = 16;
            }
            if (fadeWidth == 16 && fadeHeight == 16) {
                gameState = 0;
                sceneMode = 1;
            }
        } else {
            fadeWidth--;
            fadeHeight--;
            if (fadeWidth < 0) {
                fadeWidth = 0;
            }
            if (fadeHeight < 0) {
                fadeHeight = 0;
            }
            if (fadeWidth == 0 && fadeHeight == 0) {
                sceneMode = 1;
            }
        }
        // 分块绘制黑色方格
        int x = 0;
        int y = 0;
        // One square per 16-px cell: 176 / 16 = 11 columns and 208 / 16 = 13 rows.
        int cols = screenWidth >> 4;
        int rows = screenHeight >> 4;
        g.setColor(0);
        for (byte i = 0; i < cols; i++) {
            for (byte k = 0; k < rows; k++) {
                g.fillRect(x, y, fadeWidth, fadeHeight);
                y += 16;
            }
            x += 16;
            y = 0;
        }
    }


    public void updateNpcWalk() {
        // Keeps the actor walking and snaps it onto targetPos once it reaches or passes it.
        MapActor actor = actors[npcIndex];
        boolean arrived = false;
        actor.state = 2;
        actor.move(actor.direction, true);
        switch (actor.direction) {
            case 0:
                if (actor.getY() <= targetPos) {
                    actor.setY(targetPos);
                    arrived = true;
                }
                break;
            case 1:
                if (actor.getY() >= targetPos) {
                    actor.setY(targetPos);
                    arrived = true;
                }
                break;
            case 2:
                if (actor.getX() <= targetPos) {
                    actor.setX(targetPos);
                    arrived = true;
                }
                break;
            case 3:
                if (actor.getX() >= targetPos) {
                    actor.setX(targetPos);
                    arrived = true;
                }
                break;
            default:
                break;
        }
        if (arrived) {
            actor.state = 1;
            dirty = true;
            sceneMode = 1;
        }
    }

    // 显示剧情选项菜单,lines 为各选项跳转的脚本段号
    public void showChoiceMenu(int count, String title, String options, byte[] lines) {
        // Shows a script choice menu. The options are split on '|', and lines[i] is the script
        // line for option i, kept in branchLines. The panel height counts a title row when a title
        // is present.
        menuCount = count;
        String[] items = ResourceLoader.split(options, '|');
        branchLines = lines;
        menuHeight = title == null ? 23 * count : 23 * (count + 1);
        setMenu(title, items);
        sceneMode = 8;
    }


    /**
     * Centred vertically using the menuHeight set by showChoiceMenu.
     */
    public void drawPanel(Graphics g) {
        drawMenu(g, (screenWidth - 88) / 2, (screenHeight - menuHeight) / 2);
    }


    public void showNotice(String text) {
        // Mode 11 shows the box; a confirm or the auto-confirm resumes the script.
        showText(text);
        sceneMode = 11;
    }

    // 比较两个剧情变量,不满足条件时跳过后续脚本
    public void compareFlags(String first, String second, boolean lessOrEqual) {
        // Missing flags read as -1. With lessOrEqual the next block is skipped when first <=
        // second, otherwise when they differ; flags 3 and 5 with lessOrEqual skip it.
        int firstValue = getFlag(first);
        int secondValue = getFlag(second);
        skipScript = false;
        if (lessOrEqual) {
            skipScript = firstValue <= secondValue;
        } else {
            skipScript = firstValue != secondValue;
        }
    }


    public void setMapCell(int value, int col, int row, int layer) {
        // dirty rebuilds the map image; a layer 2 change alters collision at once.
        mapLayers[layer][col][row] = (byte) value;
        dirty = true;
    }

    // persistent 为 true 时写入会被存档的变量表
    private void setFlag(String name, int value, boolean add, boolean persistent) {
        // With add the old value is added to the given one, without it the given one replaces it;
        // a missing flag just takes the given value.
        if (persistent) {
            if (savedFlags.containsKey(name)) {
                if (add) {
                    value += ((Integer) savedFlags.get(name)).intValue();
                }
                savedFlags.remove(name);
            }
            savedFlags.put(name, new Integer(value));
        } else {
            if (sessionFlags.containsKey(name)) {
                if (add) {
                    value += ((Integer) sessionFlags.get(name)).intValue();
                }
                sessionFlags.remove(name);
            }
            sessionFlags.put(name, new Integer(value));
        }
    }


    public int getFlag(String name) {
        // A saved flag wins over a session flag of the same name; -1 when neither has it.
        int value = -1;
        if (savedFlags.containsKey(name)) {
            value = ((Integer) savedFlags.get(name)).intValue();
        } else if (sessionFlags.containsKey(name)) {
            value = ((Integer) sessionFlags.get(name)).intValue();
        }
        return value;
    }


    public boolean hasSave() {
        boolean exists = false;
        try {
            // Opening with create true makes an empty store if none exists; exactly one record
            // means a save.
            saveStore = RecordStore.openRecordStore("xuanyuanDB", true);
            if (saveStore.getNumRecords() == 1) {
                exists = true;
            } else {
                exists = false;
            }
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            debugLog("hasOldGame() error......");
        }
        return exists;
    }

    public void readSaveData() {
        try {
            // Reads record 1 in the order writeSaveData writes it, so a change to one needs the
            // same change in the other.
            saveStore = RecordStore.openRecordStore("xuanyuanDB", true);
            byte[] record = saveStore.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

            mapId = stream.readByte();
            savedX = stream.readByte();
            savedY = stream.readByte();
            savedFace = stream.readByte();
            // Each member is rebuilt at its saved slot, and initStats runs before its skills are
            // learned again.
            byte memberCount = stream.readByte();
            for (int i = 0; i < memberCount; i++) {
                String name = stream.readUTF();
                byte index = stream.readByte();
                party[index] = new BattleUnit(name, index);
                party[index].setAction(stream.readByte());
                party[index].hp = stream.readByte();
                party[index].level = stream.readByte();
                party[index].strength = stream.readByte();
                party[index].agility = stream.readByte();
                party[index].intelligence = stream.readByte();
                party[index].damage = stream.readByte();
                party[index].attribute8 = stream.readByte();
                party[index].attribute9 = stream.readByte();
                party[index].attribute10 = stream.readByte();
                party[index].maxHp = stream.readByte();
                party[index].skill = stream.readByte();
                party[index].item = stream.readByte();
                party[index].weapon = stream.readByte();
                party[index].armor = stream.readByte();
                party[index].accessory = stream.readByte();
                party[index].exp = stream.readByte();
                party[index].initStats();
                byte skillCount = stream.readByte();
                for (int k = 0; k < skillCount; k++) {
                    party[index].learnSkill(stream.readByte());
                }
            }
            clearBag();
            byte itemCount = stream.readByte();
            for (int i = 0; i < itemCount; i++) {
                // Java evaluates arguments left to right, so the id is read before the count; the
                // saved empty row 0 comes back as row 0.
                addItem(stream.readByte(), stream.readByte());
            }
            savedFlags = new Hashtable();
            byte flagCount = stream.readByte();
            for (int i = 0; i < flagCount; i++) {
                String key = stream.readUTF();
                // Flag values are stored in one byte, so only -128 to 127 survive a save.
                byte value = stream.readByte();
                savedFlags.put(key, new Integer(value));
            }
            stream.close();
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            debugLog("loadRecordStoreData error");
            ex.printStackTrace();
        }
    }

    public void writeSaveData() {
        try {
            saveStore = RecordStore.openRecordStore("xuanyuanDB", true);
            // An existing save is replaced by deleting the whole store, since addRecord always
            // appends and hasSave looks for exactly one record.
            if (saveStore.getNumRecords() == 1) {
                saveStore.closeRecordStore();
                RecordStore.deleteRecordStore("xuanyuanDB");
                saveStore = RecordStore.openRecordStore("xuanyuanDB", true);
            }
            hasSave = true;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(mapId);
            // The position comes from actor 0, in cells.
            byte col = (byte) (actors[0].getX() / 16);
            byte row = (byte) (actors[0].getY() / 16);
            byte direction = actors[0].direction;
            stream.writeByte(col);
            stream.writeByte(row);
            stream.writeByte(direction);
            int memberCount = 0;
            for (int i = 0; i < 2; i++) {
                if (party[i] != null) {
                    memberCount++;
                }
            }
            stream.writeByte(memberCount);
            for (int i = 0; i < 2; i++) {
                if (party[i] == null) {
                    continue;
                }
                stream.writeUTF(party[i].name);
                // The slot byte is read back as the member's index.
                stream.writeByte(party[i].slot);
                stream.writeByte(party[i].action);
                stream.writeByte(party[i].hp);
                stream.writeByte(party[i].level);
                stream.writeByte(party[i].strength);
                stream.writeByte(party[i].agility);
                stream.writeByte(party[i].intelligence);
                stream.writeByte(party[i].damage);
                stream.writeByte(party[i].attribute8);
                stream.writeByte(party[i].attribute9);
                stream.writeByte(party[i].attribute10);
                stream.writeByte(party[i].maxHp);
                stream.writeByte(party[i].skill);
                stream.writeByte(party[i].item);
                stream.writeByte(party[i].weapon);
                stream.writeByte(party[i].armor);
                stream.writeByte(party[i].accessory);
                stream.writeByte(party[i].exp);
                byte skillCount = party[i].skillCount;
                stream.writeByte(skillCount);
                for (int k = 0; k < skillCount; k++) {
                    stream.writeByte(party[i].skills[k]);
                }
            }
            stream.writeByte(bagSize);
            for (int i = 0; i < bagSize; i++) {
                stream.writeByte(bag[i][0]);
                stream.writeByte(bag[i][1]);
            }
            // The flag count is written as one byte.
            stream.writeByte(savedFlags.size());

            Enumeration keys = savedFlags.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                int value = ((Integer) savedFlags.get(key)).intValue();
                stream.writeUTF(key);
                stream.writeByte(value);
            }
            byte[] data = bytes.toByteArray();
            saveStore.addRecord(data, 0, data.length);
            bytes.close();
            stream.close();
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            debugLog("saveRecordStroeData error");
            ex.printStackTrace();
        }
    }

}
