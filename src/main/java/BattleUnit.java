/*
 * A battle participant: an enemy (side 1) built from a row of GameScreen.monsterStats, or a party
 * member (side 0) with a portrait and a hero sprite. Both constructors fill the stats, load the
 * sprite, then run init, which learns the empty skill, derives the speeds and sets the idle pose.
 * Every pose change goes through setAction, which records the pose and restarts the matching
 * AnimPlayer sequence; animate and isAnimDone then step and test that sequence.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗单位：队员(side 0)或敌人(side 1)
public class BattleUnit {

    /**
     * Poses, each a sequence of the battle sprite: 0 idle, 1 ready, 2 attack, 3 hurt, 4 cast, 5
     * showcase on the equipment screen.
     */
    private static final int IDLE = 0;
    private static final int READY = 1;
    private static final int ATTACK = 2;
    private static final int HURT = 3;
    private static final int CAST = 4;
    private static final int SHOWCASE = 5;

    public String name = "";

    // 头像
    public Image portrait = null;

    public byte side;
    public byte slot;
    public byte position;
    public byte level;
    public byte exp;
    public byte hp;
    public byte maxHp;
    public byte strength;
    public byte agility;
    public byte intelligence;
    public byte damage;
    // 当前的动作
    public byte action;
    public byte attribute8;
    public byte attribute9;
    public byte attribute10;
    // 装备的技能和道具
    public byte skill;
    public byte item;
    public byte weapon;
    public byte armor;
    public byte accessory;

    /**
     * Learned skill ids; skills[0] is always 0, the empty skill.
     */
    public byte skillCount = 0;
    /**
     * Sized to the number of skill names, so each distinct id within that range fits once, since
     * learnSkill skips duplicates.
     */
    public byte[] skills = new byte[GameScreen.skillNames.length];

    public int expGain;
    public int actionPoints;
    public int skillPoints;
    public int actionSpeed;
    public int skillSpeed;
    public int screenX;
    public int screenY;
    public int monsterType;

    public boolean dead = false;

    private AnimPlayer anim = null;

    /**
     * An enemy of row monsterType of monsterStats: sprite and name row, level, hp, strength,
     * agility, intelligence and damage.
     */
    public BattleUnit(int monsterType) {
        byte[] row = GameScreen.monsterStats[monsterType];
        this.monsterType = monsterType;
        side = 1;
        // row[0] picks both the name and the sprite pair, so monster types can differ in stats
        // while sharing a look.
        name = GameScreen.monsterNames[row[0]];
        level = row[1];
        hp = row[2];
        // Enemies start at full health.
        maxHp = row[2];
        strength = row[3];
        agility = row[4];
        intelligence = row[5];
        damage = row[6];
        // Each monsterSprites entry holds the image path, then the frame data path.
        loadSprite(GameScreen.monsterSprites[row[0]][0], GameScreen.monsterSprites[row[0]][1]);
        // Runs after the stats are set, because initStats reads agility and intelligence.
        init();
    }

    // 队员：index 为队伍中的位置
    public BattleUnit(String name, int index) {
        this.name = name;
        side = 0;
        slot = (byte) index;
        position = (byte) index;
        // loadImage gives null when the file is missing, so portrait may stay null.
        portrait = ResourceLoader.loadImage("/f_face" + index + ".png");
        // No leading slash here because AnimPlayer adds it: index 1 reads "/f_hero1.png" and
        // "/f_hero1.bin".
        loadSprite("f_hero" + index + ".png", "f_hero" + index + ".bin");
        init();
    }

    private void loadSprite(String image, String data) {
        try {
            anim = new AnimPlayer(image, data);
        } catch (Exception ex) {
            System.out.println("BattleUnit sprite " + image + ": " + ex);
        }
    }

    private void init() {
        // skillCount is still 0, so this puts the empty skill at skills[0].
        learnSkill((byte) 0);
        initStats();
        idle();
    }

    /**
     * The pose number is also the sequence index, and setSequence rewinds to frame 0, so setting
     * the current pose again restarts it.
     */
    public void setAction(int pose) {
        action = (byte) pose;
        anim.setSequence(pose);
    }

    public void idle() {
        setAction(IDLE);
    }

    public void ready() {
        setAction(READY);
    }

    public void attack() {
        setAction(ATTACK);
    }

    public void hurt() {
        setAction(HURT);
    }

    public void cast() {
        setAction(CAST);
    }

    public void showcase() {
        setAction(SHOWCASE);
    }

    public boolean isReady() {
        return action == READY;
    }

    public void animate() {
        anim.nextFrame();
    }

    /**
     * True while the last frame shows; nextFrame wraps to 0, so this holds for one frame per pass.
     */
    public boolean isAnimDone() {
        return anim.isFinished();
    }

    public void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public void draw(Graphics g) {
        // screenX and screenY are the frame's top-left corner.
        anim.draw(g, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAt(Graphics g, int x, int y, int anchor) {
        anim.draw(g, x, y, anchor);
    }

    // 学会技能,已学会的不重复记录
    public void learnSkill(byte id) {
        // Only the first skillCount entries are filled, so only they are scanned.
        for (int i = 0; i < skillCount; i++) {
            if (skills[i] == id) {
                return;
            }
        }
        // Example: after init skills starts {0}; learning 2 makes {0, 2} with skillCount 2, and
        // learning 2 again changes nothing.
        skills[skillCount++] = id;
    }

    /**
     * Steps through the learned skills with wrap-around, as cycleBag does through the bag.
     */
    public byte cycleSkill(int index, boolean forward) {
        // The argument and result are positions in skills, not skill ids. With 3 learned skills,
        // forward from 2 gives 0.
        if (forward) {
            return (byte) ((index + 1) % skillCount);
        }
        // Adding skillCount first keeps the left operand non-negative: backward from 0 with 3
        // skills is (0 + 3 - 1) % 3 = 2.
        return (byte) ((index + skillCount - 1) % skillCount);
    }

    // 体力不超过上限
    public void updateStats() {
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * The speeds follow from agility and intelligence and are at least 1, so advanceCharge
     * always finds a unit to act.
     */
    public void initStats() {
        // Agility 5 gives speed 6; agility 0 or a negative byte gives 1.
        actionSpeed = agility > 0 ? agility + 1 : 1;
        skillSpeed = intelligence > 0 ? intelligence + 1 : 1;
    }

    public void applyChanges() {
        // Speeds are derived first, then hp is clamped to a maxHp that may have just changed.
        initStats();
        updateStats();
    }
}
