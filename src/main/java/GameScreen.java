/*
 * Runs a tile-map adventure game on one MIDP Canvas: intro screens, a title menu, walking with
 * story dialog, random turn-based battles, a shop, a brick-breaking minigame and saves. run()
 * loops while running is true. Each tick it updates the state picked by screenState and gameState
 * from the flags keyPressed set, clears the one-shot flags, repaints and sleeps 60 ms. paint goes
 * through drawScene, which draws the same states and also advances some of them, such as battle
 * animations, HP drains and cut-scenes. Images sit in fixed array slots that are loaded, swapped
 * or nulled as screens change, and maps load in a transition's middle phase.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * A small bold monospaced font. paint sets it on every Graphics before drawing, and
     * measureText uses it to center strings as (width - stringWidth) / 2.
     */
    private Font s_font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Cached once at construction and used as the line pitch everywhere: dialog lines are
	 * s_fontHeight + 1 apart, while menus, stats and scrolling text use s_fontHeight + 2.
	 */
	private int s_fontHeight = s_font.getHeight();
    
    /**
     * Queried by pixel position for trigger codes (layer 1), collision (layers 0 and 2) and
     * animated tiles (layer 2). drawTiles also erases layer-2 tiles through setTile, so that layer
     * can change during play.
     */
    public static TileMap2 tileMap;
    /**
     * Built from "/_" + mapId + ".bin" in the loading phase of a transition and given images[49]
     * as its tile sheet. Each map frame renders it into backGraphics.
     */
    public static TileMap mapData;
    
    // 图片资源
    public Image[] images = new Image[60];
    /**
     * Off-screen 176x220 image. The map is rendered into it on each map frame, so during a battle
     * it still holds the last map frame, and the battle screen uses that frame as its backdrop.
     */
    public Image backBuffer;
    /**
     * Pause-menu selection: 0 returns to the game, 1 saves, 2 goes to the title screen.
     */
    public byte menuIndex = 0;
    /**
     * Set to 1 after a save so the pause menu shows the save-done screen. Back resets it to 0 and
     * closes the menu.
     */
    public int subState;
    /**
     * On the sound screen (screenState 8) the right key sets this and the left key clears it.
     * drawScene then starts or stops the music every frame to match, and hideNotify and showNotify
     * check it before touching the player.
     */
    public boolean soundOn = false;
    /**
     * gameState to switch to once the first map has loaded (gameState 0 in transition phase 1). A
     * new game sets 6, the chapter title. Continue sets the gameState read from the save, and the
     * value returns to 0 after use.
     */
    public byte nextState = 0;
    /**
     * Keeps the final battle at storyStep 95 from starting again on later ticks. The title menu
     * clears it on both new game and continue.
     */
    public boolean bossSpawned = false;
    /**
     * Strip drawn across the bottom 12 pixels of maps 7 and 9, repeated four times at 48-pixel
     * steps.
     */
    public Image mapImage;
    /**
     * False while the save-done screen is up. Up and down are then ignored and back closes the
     * menu. It is set true again when back closes it.
     */
    public boolean menuReady = true;
    /**
     * 0 means no save has been read, and the title menu then steps over entry 1 (continue).
     * saveGame writes 2 into the record and loadGame reads it back, so once a save exists the
     * entry becomes reachable.
     */
    public int saveFormat = 0;
	/**
	 * MIDI player set to loop 1000 times. It stays null if creation failed, and startMusic and
	 * stopMusic catch the resulting exceptions.
	 */
	public Player music;
	/**
	 * Count of confirmed pay prompts, kept in the "Sms_save" store. The story gates at storyStep
	 * 4, 10 and 44 need it to be at least 1, 2 and 3, and otherwise switch to the prompt screen,
	 * gameState 9.
	 */
	public static int smsProgress = 0;
    /**
     * Graphics of backBuffer. mapData renders through it, and the map strip for maps 7 and 9 is
     * drawn into it too.
     */
    public Graphics backGraphics;
    /**
     * Loaded on first use by the help and about screens and kept after that.
     */
    public Image cloudImage;
    public int[] colors = {0xF12501, 0xF06D02, 0xF0E402, 0xC0EF03, 0x03EF03, 0x02F0A3, 0x0280F0, 0x5502F0, 0xC002F0};
    /**
     * Pixels the help or about text has scrolled up. It grows by 2 each paint and returns to 0
     * once it passes the text height plus 20. With 9 publisher lines, for example, that height is
     * 9 × (s_fontHeight + 2).
     */
    public short scrollOffset;
    /**
     * Help text for screenState 7. Each entry is one short line, drawn 30 pixels down plus one
     * line pitch per entry, minus scrollOffset.
     */
    public String[] credits = {
        "[游戏内容]：", "猫扑玩伴-仙境传奇", "超级人气形象猫扑再次", "隆重登陆百宝箱平台！", "该游戏秉承猫扑系列华", "丽精美的画风，更是将", 
        "游戏特效和情节深度发", "挥到了极致！被誉为情", "景游戏扛鼎之作！前作", "中勇救手足的BT猫仔小", "扑，蒙神秘人物的感召", 
        "，为了寻找迷失的宝藏", "，再次踏上征程。赶快", "开始冒险吧！", "加入寻宝，体验非凡", "[游戏规则]:", "通过与NPC对话得到任务", 
        "提示然后打怪升级，随", "着游戏情节的发展，将", "完成游戏。", "最后请注意", "如果不在城市是会碰到", "怪物的", "请小心!医院可以买血瓶", 
        "怪物掉的东西一般用来卖", "钱。", "升级会学会新技能哦", "如果在小游戏里存储只能", "从小游戏的开头处开始打", "[操作说明]", "2为上8为下", 
        "4为左6为右", "1:任务提示", "战斗中技能与道具状态", "切换", "3为状态查看", "左软键/OK键:确定", "右软键：游戏中调出菜单", 
        "右软键:取消/返回/跳过", "返回键:返回", 
    };
    /**
     * About text for screenState 9. It is laid out like the help text but starts at y 50.
     */
    public String[] publisherInfo = {
        "发行商:", "Example Games", "Studio", "中国地区独家发行", "www.publisher.example", "客服电话：", "000-00000000", 
        "客服邮箱：", "service@publisher.example", 
    }; 
    /**
     * Minigame playfield: a 128x128 area with its top-left corner at (24, 16). Ball bounces, the
     * brick layout and the paddle limits are all measured from these four values.
     */
    public short areaWidth = 128, areaHeight = 128, areaX = 24, areaY = 16;
    /**
     * Length of the four minigame arrays, set to 50 by initBoard. Indices 0 to 47 are bricks, 48
     * is the ball and 49 is the paddle.
     */
    public byte ballCount = 0;
    /**
     * Top-left pixel positions of each brick, the ball and the paddle, in screen coordinates
     * rather than map coordinates.
     */
    public short[] ballX;
    public short[] ballY;
    /**
     * Which 8-pixel frame of images[27] a brick or the ball shows, 0 to 6, picked at random by
     * initBoard.
     */
    public byte[] ballFrame;
    /**
     * Cleared when the ball hits a brick. drawBoard skips dead entries and checkBricksLeft scans
     * them to find whether any brick is left.
     */
    public boolean[] ballAlive;
    /**
     * Ball speed in pixels per tick. Each bounce flips one sign, and losing a life restores 4 and
     * -4, up and to the right.
     */
    public int ballDx = 4, ballDy = -4;
    /**
     * Minigame lives. Reaching 0 switches to the ordinary game-over screen.
     */
    public int lives = 3;
    
    // 商店状态
    public byte shopMode;
    
    // 商店物品列表
    public String[] potionNames = {
        "药剂(小)￥20", "药剂(中)￥50", "药剂(大)￥80", "武力圣水￥600", "防御圣水￥600"
    };
    /**
     * Description for each buy-list entry, shown in the bottom panel for the entry under the
     * cursor. It runs parallel to the buy list, whose prices are written out in run.
     */
    public String[] itemEffects = {
        "恢复1/3生命", "恢复2/3生命", "恢复全部生命", "攻击力+1", "防御力+1"
    };
    /**
     * Item id held in each of 13 inventory slots, -1 for an empty slot. Ids index itemNames and
     * the 10-pixel icons in images[17].
     */
    public byte[] itemIds = new byte[13];
    /**
     * Amount held in the matching slot of itemIds. A slot with a count of 0 or less is neither
     * drawn nor offered for sale.
     */
    public byte[] itemCounts = new byte[13];
    
    /**
     * Name for each item id 0 to 12. Ids 0 to 9 come from battles, and 10 to 12 are the three
     * potions that also feed potionCounts.
     */
    public String[] itemNames = {
        "甲壳", "绿叶", "种子", "蛇胆", "皮革", "羽毛", "断箭", "矿石", "泥浆", "圣石", "药剂(小)", "药剂(中)", "药剂(大)"
    };
    
    // 怪物名称列表
    public String[] monsterNames = {
        "铁甲", "香草怪", "喀喀种子", "歪歪蛇", "木木呆", "斯比鸟", "布咯布咯", "矿石人", "泥浆怪", "黏土怪", "加比鸟", "香草龙", "喀喀花", "雷斯", "雷斯纳", "洛齐亚", "药剂(小)", "药剂(中)", "药剂(大)", "怪物王"
    };
    
    /**
     * Title chosen by maxHp as titles[maxHp / 10 - 5]. The starting 50 gives entry 0, and each
     * level-up adds 10 to maxHp and moves one entry on. The eight entries cover maxHp 50 to 129.
     */
    public String[] titles = {"喵喵", "可爱", "胆大", "坚强", "勇气", "勇敢", "无敌", "超级"};
    
    /**
     * Text of the battle rewards, built by dropItem and shown as a message box after a win.
     */
    public String battleLog;
    /**
     * Spent in the shop. dropItem adds battle rewards, and selling adds the sale price.
     */
    public int gold = 0;
    /**
     * Experience toward the next level. A level-up resets it to 0, so any surplus is dropped.
     */
    public int experience;
    /**
     * Threshold for the next level. It doubles on each level-up: 400, then 800, then 1600.
     */
    public int experienceNeeded = 400;
    
    // 各章节标题
    public final String[] chapterTitles = {
        "第一章", "第二章", "第三章", "第四章", "第五章", "第六章"
    };
    
    /**
     * Lines shown on the chapter title screen (gameState 6), one row for each chapterIndex from 0
     * to 3.
     */
    public final String[][] chapterTexts = {
        {"这是个充满幻想的故事", "小扑的奇妙冒险现在就", "要开始了，准备好了吗", "来吧！我们一起进入这", "个奇妙的世界吧~"},
        {" 爱情总是让人欲与欲求", "快乐小扑奇妙冒险中也会", "有爱情的苦恼走吧  ", "，让我们继续前进~"},
        {"不知道新的游戏会", "带来什么新的感受呢", "勇敢的小扑，迅速开始", "这场战斗吧"},
        {" 冒险真让人畅快", "小扑迫不急待的", "进入到了后面的", "冒险中了 "}
    };
    
    /**
     * Line shown under the closing bars at the end of a chapter (gameState 5), indexed by
     * chapterIndex after it has been raised.
     */
    public final String[] endingTexts = {
        "新的冒险即将开始", "新的冒险即将开始", "新的冒险即将开始", 
        "新的冒险即将开始", "新的冒险即将开始", "新的冒险即将开始"
    };
    /**
     * Chapter counter for the chapter screens. gameState 5 raises it, a new game resets it, and
     * saves keep it.
     */
    public byte chapterIndex;
    
    // NPC 闲聊文本
    public final String[] chatLines = {
        "^_~ 你好坏，偶怕怕~", "T_T 我的棒棒糖丢了", "^_^ 天气不错，心情也不错", 
        ">O< 心情不爽，想扁人", "孩子，我相信快去吧！", "^_^ 快去吧，我等你的好消息呀", 
        "咳~~咳~~快去吧!", "孩子加油呀！我相信你是最棒的~！", 
        "恩~~是个学术问题", "有个奇妙的仙境...", "呵呵~~~", "拜托了~~", 
        "偶一直在暗恋她...", "谢谢你"
    };
    
    // 任务提示文本
    public final String[] questHints = {
        "[任务提示：从南方出城寻找老爷爷]", "[任务提示：收集药剂(小)X1", 
        "[任务提示：去东北方城市找小狗丢丢]", "[任务提示：返回猫扑城找猫猫]", 
        "[任务提示：请前往郊外寻找老爷爷]", "[任务提示：返回猫扑城找猫猫]"
    };
    /**
     * Which questHints line key 1 shows. The story driver in run sets it as storyStep passes each
     * stage.
     */
    public byte questIndex;
    
    // 介绍文本
    public String[] introText = {
        "这是一个幻想的世界，", "每个人都渴望成为冒险", "家这一个充满荣誉感的", 
        "职业，成为冒险家不但", "可以在世界各地进行历", "险，寻找各处失落的宝", 
        "藏，而且可以凭借自己", "传奇一样的经历得到民", "众的尊重冒险家的测试", 
        "是极其严格的，需要经", "历相当的考验才可以颁", "发冒险家证书凭借证书", 
        "可以得到世界上所有的", "机构对于历险事业的支", "持亦引得无数人来参加", 
        "冒险家的测试。", "我们的主人公小扑就是", "其中的一位...", 
    };
    
    /**
     * Story lines indexed by dialogIndex. In the scripted ranges, run shows guideText[dialogIndex]
     * and raises dialogIndex together with storyStep when a line is closed, so the two normally
     * match. Story jumps elsewhere set both to the same value, and lines of dashes sit between
     * scenes.
     */
    public String[] guideText = {
        "小扑同学，你不是准备今天去参加冒险家测试的么？", 
        "晕倒，差点忘记了，谢谢你提醒我啊！", 
        "恩呐，行李我都帮你收拾好了，赶紧去吧！还有，记得要先找到邀请函哦，否则是不能参加的了！你要加油哦，我等着你的好消息啦！", 
        "好的，我出发咯！", 
        "--------------------------------------------", 
        ":) 老爷爷 您好呀！", 
        "小家伙，你也好啊，在这跑来跑去的做什么呢？", 
        "555，我想去参加冒险家的测试，但是必须先得找到邀请函，我正在到处走走，看能不能找到什么线索了！", 
        "咳咳，我倒是听说了一些关于邀请函的事情，不过，咳咳，你能帮我找一些药材吗？你看我这病，咳咳...", 
        "[任务:收集药剂(小)X1]", 
        "--------------------------------------------", 
        "老爷爷，我找到你需要的药材了！", 
        "哎，真是个好孩子！我听说有个叫丢丢的小孩知道邀请函的事情，你可以去找他问问", 
        "好的，谢谢老爷爷！", 
        "等等，为了感谢你帮我找到药材，我教你一项技能吧！", 
        " -_-′ [学会 逃跑 ]", 
        ".......", "孩子怎么了？", 
        "5555~~怎么是逃跑啊，好丢人了", 
        "呵呵，这有什么丢人的，遇到自己暂时不能对抗的敌人时，就要学会逃跑，男子汉要能屈能伸嘛！", 
        "恩恩，您说的有道理，谢谢，谢谢！", 
        "好孩子，快去吧，有什么不明白的事情可以再来问我，我会帮助你的！", 
        "恩~~~多谢老爷爷了", 
        "我相信你一定会是个很优秀的冒险家的~~", 
        "[任务:前往城市]", 
        "------------------------------", 
        "------------------------------", 
        "你怎么愁眉不展呀？", 
        "这件事情压在偶心里很久了，偶一直暗恋一个很可爱的姑娘...不好意思呀~偶一直不敢对她说~", 
        "......嘿嘿 她是谁哈？", 
        "她...她..她是嘟嘟城的丢丢", 
        "呀~我也是那里来的偶还认识她哩", 
        "啊~她现在怎么样？还好嘛？偶天天想她呀~~555", 
        "嘿嘿~~她的棒棒糖丢了~~很伤心", 
        "啊~~问题好严重呀~~等等~~", 
        "...", "...", "干什么呀？", 
        "这是偶珍藏多年的超好吃的棒棒糖了，偶一直想送她...可没胆量", 
        "嘿嘿~~", "你能帮偶这个忙吗？拜托了呀~~", 
        "...好的~没问题~我正好要回去呐~对了，你知道冒险家测试邀请函的事情吗？", 
        "哦~她的爸爸以前是个大冒险家你最好去问问她！见到她就说偶一直在想她哩", 
        "放心吧~~嘿嘿", "[得到棒棒糖]", 
        "----------------------------------------", 
        "丢丢好久不见了呀~~嘿嘿", 
        "是呀~你还好吗？听说你去参加冒险家测试了结果怎么样呀？", 
        "嘿嘿~~还没拿邀请函呐！没有什么线索呀！有点着急呀~55", 
        "不用着急会有办法的~~对了听说你去嘟嘟城了~有没有..有没有见到丢丢", 
        "嘻嘻~他呀~~他呀~~", 
        "怎么样呀？急死了~说呀~", 
        "没见过~~~", 
        "啊~~~55555", 
        "别哭！别哭！开个玩笑~他很惦记你呀~他听说你的棒棒糖丢了很着急，特意让偶把这个拿来给你呀~", 
        "哎呀~~偶最喜欢的棒棒糖呀~~谢谢呀~~对了，有件事和你说呀~其实~其实丢丢一直很喜欢你噢~你走了的这段时间她经常和我说你说很担心你呀~", 
        "...晕~~怪不得我经常打喷嚏原来是她在念叨偶呀~~", 
        "呵呵~~~她真的很喜欢你，一直想和你说但~~你知道她很腼腆的呀~~", 
        "....我一会就找她去~~其实~~其实~~偶也一直很喜欢她呀~~", 
        "呵呵~~", 
        "对了听说你的父亲是个冒险家？那你知道关于邀请函的事情吗？", 
        "哦~~我爸爸渡假去了~~他以前去过很多地方~~但具体的事情偶不清楚呀！只知道他最珍贵的东西是个掌上游戏机，从来不让偶动", 
        "掌上游戏机？能看看吗？", "...好吧~~", 
        "[得到 掌上游戏机]", 
        "没什么特别的呀！偶玩下看看~~", 
        "[任务：将掌上游戏机里的游戏全部通关]", 
        "----------------------------------------", 
        "----------------------------------------", 
        "----------------------------------------", 
        "怎么回事？地震吗？", "啊~~~那是什么东西~~怎么会在游戏机里出来呀~", 
        "啊~~~~它拿走了项链!", "啊~~怎么办法呀~~~", "我的项链 55555", 
        "别哭了~~咱们要想个办法呀!咦~~这是什么", 
        "[游戏机的屏幕忽然发亮显示了'￡' ]", "喔~~我要把它记下来~~", 
        ".....", "怎么办呀~~对了~我曾经见过一个老冒险家~~他也许知道~", 
        "那你赶紧去问问他吧，救出小扑是关键呀~~", "是~~我现在就去~~", 
        "--------------------------------------", "老爷爷~~5555~~", 
        "好孩子怎么了~有什么需要帮忙的吗?", "[小扑诉说了经过]", 
        "哦~~~这样呀~能给我看看那写奇怪的符号吗?", "可以呀~~", 
        "哦~~这样呀~这是敌人给你留下的信号~ 意思是如果你想要回项链就必须打败他", 
        "谢谢爷爷的指点呀~~我这就去！", "", "", 
        "来把小扑我早就想跟你打一次了", "如果你赢不了我 就不要再想要回你的东西了！", 
        "我一定能打败你！！！"
    };
    
    // 菜单项
    public String[] menuItems;
    public boolean fromMap5;
    /**
     * True while the stats overlay opened with key 3 covers the map. Walking and tile triggers are
     * off meanwhile, and fire or 5 closes it.
     */
    public boolean inMenu;
    /**
     * Only 0 draws the stats lines and the item icons in the overlay.
     */
    public byte statsMode;
    /**
     * Story position. Ranges of it play guideText lines, and single values wait for a map talk, a
     * pay gate or an animation. Steps 24 and 66 end chapters, and 95 starts the final battle.
     */
    public int storyStep;
    
    // 故事状态
    public boolean skipLoad;
    /**
     * Highest skill index learned. The skill list shows level + 1 entries, so 0 means only the
     * first skill.
     */
    public byte level;
    /**
     * Skill in use, equal to itemScroll + cursor in the skill list. It chooses the animation in
     * drawBattle and, on confirm, the effect applied in run.
     */
    public byte selectedItem;
    /**
     * First skill shown in the five-row skill list.
     */
    public byte itemScroll;
    /**
     * Battle copies of attack, defense, enemy attack and enemy defense. They are set when a battle
     * starts, so skill buffs last for that battle only and stay within 3 of the base values.
     */
    public byte battleAtk;
    public byte battleDef;
    public byte battleEnemyAtk;
    public byte battleEnemyDef;
    
    // 技能描述
    public final String[] skillDescriptions;
    
    /**
     * Skill names, parallel to skillDescriptions and to the 16-pixel skill icons in images[18].
     */
    public final String[] skillNames;
    
    // 战斗面板状态
    public byte battlePanel;
    /**
     * Counts of the three potions, ids 10, 11 and 12, for the battle potion bar. addItem and
     * removeItem move it together with the slots, and loadGame rebuilds it.
     */
    public byte[] potionCounts;
    
    // 战斗状态
    public short enemyHp;
    /**
     * Enemy stats from setCombatStats. enemyHp falls by one per battle frame while damage is
     * drained.
     */
    public short enemyMaxHp;
    public byte enemyAtk;
    public byte enemyDef;
    /**
     * Enemy HP the current player action takes, less one. The drain in battlePhase 2 stops once
     * frame exceeds it, so a value of 0 still costs the enemy 1 HP.
     */
    public byte actionLimit;
    /**
     * Enemy kind. It picks the name, the 77-pixel frame in images[11], the stats and the item that
     * can drop.
     */
    public byte enemyType;
    /**
     * Enemy level. It scales setCombatStats and is added to the drop modulus, the gold and the
     * experience.
     */
    public byte enemyLevel;
    /**
     * Player HP the enemy's attack takes, less one, counted the same way as actionLimit.
     */
    public byte turnLimit;
    /**
     * Base attack and defense. levelUp and the shop each raise them by 1.
     */
    public byte attack;
    public byte defense;
    
    // 玩家生命
    public int hp;
    /**
     * Upper bound of hp. It also picks the title through titles[maxHp / 10 - 5].
     */
    public int maxHp;
    // 游戏世界状态
    public byte zone;
    /**
     * True from startMove until the walk stops on a tile boundary. Movement advances only while it
     * is set.
     */
    public boolean moving;
    /**
     * Player position in map pixels. It moves 8 pixels a tick, so it lands on the 16-pixel tile
     * grid every second tick.
     */
    public int playerX;
    public int playerY;
    
    // 菜单光标
    public byte cursor;
    /**
     * Selects the map file "/_" + mapId + ".bin". In triggerAt and checkExits it also decides what
     * each trigger code means.
     */
    public byte mapId;
    
    // 过渡动画
    public boolean transitioning;
    /**
     * Transition look: 0 vertical bars, 1 a grid of growing squares, 2 rounded blocks.
     * getTransitionSteps gives the frame count of each.
     */
    public byte transitionStyle;
    /**
     * 0 while the screen is being covered, 1 while the loading screen shows and resources load.
     */
    public byte transitionPhase;
    /**
     * Frame within the current transition phase, reset to 0 at each phase change.
     */
    public byte transitionFrame;
    
    // 绘制临时变量
    public int[] slideHeights;
    /**
     * What the map screen is doing: 0 standing, 1 walking, 2 a story line, 3 a chat or message
     * box, 4 the shop.
     */
    public byte moveState;
    /**
     * Facing: 0 up, 1 down, 2 left, 3 right. It also picks a 48-pixel group of three 16-pixel
     * frames in images[7].
     */
    public byte moveDirection;
    /**
     * Pixels walked in the current step, +8 per tick, so multiples of 16 mark a tile boundary. As
     * a byte it wraps from 120 to -128, which is still a multiple of 16, so the boundary test
     * keeps working.
     */
    public byte moveTicks;
    /**
     * Shared small counter: the sway direction on the title screen, the walking frame on the map,
     * and the 0 or 2 pixel shake of the enemy in battle.
     */
    public byte animFrame;
    /**
     * Toggled each map frame to alternate the two frames of the animated tiles.
     */
    public int flip;
    /**
     * Step within the battle action in progress: 0 the animation, 1 the shake, 2 the HP drain.
     */
    public int battlePhase;
    /**
     * Frame counter within the current battle phase. On the command and potion bars it toggles
     * between 0 and 1 to blink the cursor.
     */
    public int frame;
    /**
     * 0 or 2 pixels added to the player sprite's x while the enemy's hit lands.
     */
    public int shakeX;
    /**
     * Pixels the dialog text has scrolled. Each press adds two line pitches.
     */
    public int textScroll;
    /**
     * Current dialog text cut into lines by setDialogText. That method always makes the count
     * even, so each page of two lines is full.
     */
    public String[] dialogLines;
    public int dialogIndex;
    /**
     * Characters per dialog line.
     */
    public byte lineWidth;
    /**
     * Axis value that drawWavingImage treats as slicing by rows. Any other axis slices by columns.
     */
    public byte horizontal;
    /**
     * Thickness in pixels of each slice in drawWavingImage.
     */
    public byte sliceSize;
    public int keyPressCount;
    
    // 游戏主状态
    public int screenWidth;
    /**
     * Fixed 176x220 layout size set in the constructor. All positions are computed from these
     * values rather than from the canvas size.
     */
    public int screenHeight;
    /**
     * Top-level screen: 0 splash and loading, 1 logo wave, 2 scrolling intro, 4 title menu, 5 in
     * game, 7 help, 8 sound settings, 9 about.
     */
    public byte screenState;
    /**
     * Sub-state while screenState is 5: 0 loading, 1 map, 2 battle, 3 game over, 4 game cleared, 5
     * chapter-end bars, 6 chapter title, 7 minigame, 9 pay prompt.
     */
    public byte gameState;
    /**
     * General frame counter, reset at screen changes and used by whichever screen is active.
     */
    public int counter;
    /**
     * Top-left of the view in map pixels. Sprites and tiles are drawn at their map position minus
     * these values.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * True while the pause menu is open. run and drawScene then skip the game screens.
     */
    public boolean menuOpen;
    /**
     * Loop condition of run. The title menu's quit entry clears it.
     */
    public boolean running;
    
    /**
     * Width in pixels of text in s_font, used to center strings.
     */
    private int measureText(String text) {
        return s_font.stringWidth(text);
    }
    
    /**
     * Sets every field to its new-game value, then loads the music, the two splash images, the
     * sine table, the back buffer and the map strip. A failure in the image block stops the rest
     * of that block and is ignored.
     */
    public GameScreen() {
        // 构造函数
        menuItems = new String[]{"返回游戏", "存储进度", "主菜单"};
        storyStep = 0;
        level = 0;
        skillDescriptions = new String[]{"挠抓敌人~效果很小", "50%的几率逃跑", "恢复自己的少量生命", "提高攻击力",
                "降低敌人攻击", "提高防御力", "降低敌人的防御", "提高攻击力和防御力", "让敌人昏睡", "无敌的大绝招好可怕哦"};
        skillNames = new String[]{"抓抓~~", "飞猫腿", "圣猫福音", "熊掌猫爪", "绝对诱惑", "钢铁猫皮", "可爱诱惑",
                "神猫护体", "喵喵~~", "我扑~~"};
        potionCounts = new byte[3];
        // Placeholder enemy stats. Every battle overwrites them through setCombatStats.
        enemyHp = 50;
        enemyMaxHp = 50;
        enemyAtk = 2;
        enemyDef = 1;
        actionLimit = 0;
        enemyType = 1;
        // Starting player stats, the same values that a new game and the game-over reset restore.
        hp = 50;
        maxHp = 50;
        attack = 6;
        defense = 6;
        turnLimit = 0;
        // Starting position on map 9, the first map of a new game.
        playerX = 112;
        playerY = 64;
        mapId = 9;
        // Clip heights for the frames of the enemy attack in drawBattle, indexed by frame % 4.
        slideHeights = new int[]{0, 30, 90, 180};
        textScroll = 0;
        // Dialog lines of 9 characters, and 1-pixel slices sliced by rows when axis is 0 in
        // drawWavingImage.
        lineWidth = 9;
        horizontal = 0;
        sliceSize = 1;
        screenWidth = 176; // 设置屏幕宽度
        screenHeight = 220; // 设置屏幕高度
        screenState = 0; // 初始化屏幕状态
        gameState = 0; // 初始化游戏状态
        counter = 0; // 初始化计数器
        menuOpen = false; // 菜单初始状态为关闭
        running = true; // 游戏初始状态为运行
        anyKeyHeld = false;
        hintHeld = false;
        menuHeld = false;
        skipHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        fireHeld = false;
        confirmHeld = false;
        backHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        random = new Random();
        sineTable = null;
        // One sine-table entry per degree. initSineTable reads this value, so it has to be set
        // before that call.
        circleDegrees = 360;
        halfCircle = 0;
        quarterCircle = 0;
        try {
			// Created once here. Play only starts from the sound screen, or from showNotify when
			// soundOn is true.
			music = Manager.createPlayer(getClass().getResourceAsStream("/2.mid"), "audio/midi");
			music.setLoopCount(1000);
		} catch (Exception e) {
		}
        
        // Full-screen mode lets the fixed 176x220 layout use the whole display.
        setFullScreenMode(true);
        try {
            // counter was just set to 0, so the two splash images in slots 0 and 1 load here.
            if (counter == 0) {
                for (byte i = 0; i < 2; i++) {
                    images[i] = Image.createImage("/" + i + ".png");
                }
            }
            
            // The sine table must exist before the logo wave in screenState 1 calls
            // drawWavingImage.
            initSineTable();
            // The map is composed into this buffer each frame and then copied to the screen.
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            mapImage = Image.createImage("/testmap2.png");
            System.gc();
        } catch (Exception e) {
            // 忽略异常
        }
    }
    
    /**
     * Sets the font first so every width from measureText matches what is drawn, then draws the
     * frame.
     */
    public final void paint(Graphics g) {
        g.setFont(s_font);
        drawScene(g);
    }

    /**
     * Draws the current screen, but many branches also move state forward (counters, storyStep,
     * chapterIndex, battle phases), so each paint call is a step of the game as well. Any
     * exception is printed and ends the frame at that point.
     */
    private void drawScene(Graphics g) {
        try {
            // The transition and the pause menu each take over the whole frame. Game screens are
            // drawn only when neither is active.
            if (!transitioning && !menuOpen) {
                if (screenState == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Splash shown while run loads the other images at counter 5, 10 and 15.
                    g.drawImage(images[0], (screenWidth - imageWidth(images[0])) / 2, (screenHeight - imageHeight(images[0])) / 2, 0);
                } else if (screenState == 1) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The logo unfolds over 30 counts with 4 waves across its rows. At counter 15
                    // half its width shows, and the wave amplitude is width × 15 / 120, an eighth
                    // of the width.
                    drawWavingImage(g, counter, 30, 0, images[1], (screenWidth - imageWidth(images[1])) / 2, (screenHeight - imageHeight(images[1])) / 2, 4);
                    // run also advances counter in this state, so whichever side first takes it
                    // past 30 starts the intro with the style-2 transition.
                    counter++;
                    if (counter > 30) {
                        transitioning = true;
                        transitionStyle = 2;
                        counter = 0;
                        screenState = 2;
                        // The splash images are dropped here. Slots 0 and 1 are refilled with the
                        // intro and title images in the transition's loading phase.
                        for (byte i = 0; i < 2; i++) {
                            images[i] = null;
                        }
                        System.gc();
                    }
                } else if (screenState == 2) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    for (byte i = 0; i < introText.length; i++) {
                        // Each line's gray follows its height. setFadeColor gets half the line's y
                        // against half the screen height, so a line at y 100 gets gray 2 × 50 =
                        // 100, a line at the bottom about 220, and lines near the top go black.
                        setFadeColor(g, (screenHeight + i * (s_fontHeight + 1) - counter) / 2, screenHeight / 2);
                        g.drawString(introText[i], (screenWidth - measureText(introText[i])) / 2, screenHeight + i * (s_fontHeight + 1) - counter, 0);
                    }
                    // Shows only the lower half of images[1] at the bottom-right corner. The image
                    // is placed one full height above the bottom, and the clip keeps only its last
                    // half-height.
                    g.setClip(screenWidth - imageWidth(images[1]), screenHeight - imageHeight(images[1]) / 2, imageWidth(images[1]), imageHeight(images[1]) / 2);
                    g.drawImage(images[1], screenWidth - imageWidth(images[1]), screenHeight - imageHeight(images[1]) / 2 - imageHeight(images[1]) / 2, 0);
                    // For the first 15 scroll steps the logo unfolds, where one step is
                    // introText.length × (s_fontHeight + 1) / 100 pixels. After that it is drawn
                    // whole.
                    if (counter < introText.length * (s_fontHeight + 1) / 100 * 15) {
                        drawWavingImage(g, counter, introText.length * (s_fontHeight + 1) / 100 * 15, 0, images[0], (screenWidth - imageWidth(images[0])) / 2, 0, 1);
                    } else {
                        g.setClip((screenWidth - imageWidth(images[0])) / 2, 0, imageWidth(images[0]), imageHeight(images[0]));
                        g.drawImage(images[0], (screenWidth - imageWidth(images[0])) / 2, 0, 0);
                    }
                    // run adds the same step on its side of each tick.
                    counter += introText.length * (s_fontHeight + 1) / 100;
                    // The intro ends when counter reaches the total text height plus 30, or on
                    // back, and the title screen follows.
                    if (counter >= introText.length * (s_fontHeight + 1) + 30 || backHeld) {
                        counter = 0;
                        screenState = 4;
                        gameState = 0;
                        // Slot 0 is freed here. It is loaded again with the dialog panel when a
                        // game starts.
                        images[0] = null;
                        System.gc();
                    }
                } else if (screenState == 4) {
                    // Re-reads both record stores on every title frame, so the game fields and
                    // saveFormat hold the saved values while the menu is up. If either read
                    // throws, the outer catch drops the rest of this frame.
                    loadGame();
                    loadSmsCount();
                    g.drawImage(images[2], 0, 0, 0);
                    g.drawImage(images[20], 0, 0, 0);
                    // Six menu buttons stacked 22 pixels apart. Even rows shift right and odd rows
                    // left by -5 + i + counter, so the stack sways as counter swings. Each label
                    // is the i-th 14-pixel row of images[3], inside a 71x20 button from images[4].
                    for (byte i = 0; i < 6; i++) {
                        g.setClip((screenWidth - 71) / 2 + (i % 2 == 0 ? 1 : -1) * (-5 + i + counter), 78 + i * 22, 71, 20);
                        g.drawImage(images[4], (screenWidth - 71) / 2 + (i % 2 == 0 ? 1 : -1) * (-5 + i + counter), 78 + i * 22, 0);
                        g.setClip((screenWidth - 57) / 2 + (i % 2 == 0 ? 1 : -1) * (-5 + i + counter), 80 + i * 22, 57, 14);
                        g.drawImage(images[3], (screenWidth - 57) / 2 + (i % 2 == 0 ? 1 : -1) * (-5 + i + counter), 80 + i * 22 - i * 14, 0);
                    }
                    // animFrame holds the sway direction: counter climbs to 11, falls to -1, then
                    // climbs again. run runs the same swing on its side.
                    if (animFrame == 0) {
                        counter++;
                        if (counter > 10) {
                            animFrame = 1;
                        }
                    } else {
                        counter--;
                        if (counter < 0) {
                            animFrame = 0;
                        }
                    }
                    // Sparkles: small 7x9 glimpses of images[6] at random spots on the selected
                    // button. At least 5 are drawn, and the loop bound is drawn again on every
                    // pass.
                    for (byte i = 0; i < Math.abs(random.nextInt() % 15) + 5; i++) {
                        int spot = random.nextInt();
                        g.setClip((screenWidth - imageWidth(images[4])) / 2 + (cursor % 2 == 0 ? 1 : -1) * (-5 + cursor + counter) + Math.abs(spot % 71), 78 + cursor * 22 + Math.abs(spot % 11), 7, 9);
                        g.drawImage(images[6], (screenWidth - imageWidth(images[4])) / 2 + (cursor % 2 == 0 ? 1 : -1) * (-5 + cursor + counter) + Math.abs(random.nextInt() % 71) - Math.abs(random.nextInt() % 3) * 7, 78 + cursor * 22 + Math.abs(spot % 11), 0);
                    }
                    // Marker to the left of the selected button.
                    g.setClip(20, 78 + cursor * 22, 18, 18);
                    g.drawImage(images[5], 20, 78 + cursor * 22, 0);
                } else if (screenState == 5) {
                    if (gameState != 0) {
                        if (gameState == 1) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The map is drawn into backBuffer and then copied to the screen, so
                            // the battle screen can reuse the frame.
                            mapData.render(backGraphics);
                            if (mapId == 7 || mapId == 9) {
                                // Tiles the first 48 pixels of mapImage four times across the
                                // bottom 12 rows of the buffer.
                                for (int i = 0; i < 4; i++) {
                                    backGraphics.setClip(i * 48, 208, 48, 12);
                                    backGraphics.drawImage(mapImage, i * 48, 208, 0);
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(backBuffer, 0, 0, 0);
                            // Story shake at step 67. The rest of this frame is shifted 5 pixels
                            // left or right on alternate counts, and after 8 counts the story
                            // moves on to step 68.
                            if (storyStep == 67) {
                                counter++;
                                if (counter % 2 == 0) {
                                    g.translate(-5, 0);
                                } else if (counter % 2 == 1) {
                                    g.translate(5, 0);
                                }
                                if (counter >= 8) {
                                    storyStep++;
                                    counter = 0;
                                }
                            }
                            drawTiles(g);
                            // Step 68: a figure from images[11], the 78-pixel frame at offset 78,
                            // crosses the screen 4 pixels a frame while bobbing by 4 pixels. After
                            // about 43 frames counter passes 170, and the story moves to step 69
                            // and its dialog.
                            if (storyStep == 68) {
                                moving = false;
                                counter += 4;
                                animFrame = animFrame == 1 ? (byte) 0 : (byte) 1;
                                g.setClip(counter - 78, 64 + animFrame * 4, 78, 80);
                                g.drawImage(images[11], counter - 156, 64 + animFrame * 4, 0);
                                if (counter > 170) {
                                    storyStep++;
                                    dialogIndex = storyStep;
                                }
                            }
                            // Standing sprite: the first 16-pixel frame of the facing's group in
                            // images[7].
                            if (moveState == 0) {
                                if (!inMenu) {
                                    g.setClip(playerX - cameraX, playerY - cameraY, 16, 16);
                                    g.drawImage(images[7], playerX - cameraX - moveDirection * 3 * 16, playerY - cameraY, 0);
                                } else if (inMenu) {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    // Stats overlay: the panel from images[14] centered 20 pixels
                                    // above the middle, and the bottom panel images[0] for the
                                    // item icons.
                                    g.drawImage(images[14], (screenWidth - imageWidth(images[14])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20, 0);
                                    g.drawImage(images[0], 0, screenHeight - imageHeight(images[0]), 0);
                                    if (statsMode == 0) {
                                        // The title line uses titles[maxHp / 10 - 5]. At maxHp 70
                                        // that is entry 2.
                                        String[] statLines = {
                                            "小扑", "称号:" + titles[maxHp / 10 - 5], 
                                            "经验:" + experience + "/" + this.experienceNeeded, 
                                            "攻击:" + attack, 
                                            "防御:" + defense, 
                                            "金钱:" + gold
                                        };
                                        g.setColor(0xffffff);
                                        for (byte i = 0; i < statLines.length; i++) {
                                            // Lines are centered as a block whose top is
                                            // (screenHeight - lines × pitch) / 2 - 20.
                                            g.drawString(statLines[i], (screenWidth - measureText(statLines[i])) / 2, (screenHeight - statLines.length * (s_fontHeight + 2)) / 2 - 20 + i * (s_fontHeight + 2), 0);
                                        }
                                        // Held slots show their icon and count: slots 0 to 5 in a
                                        // first row, and 6 to 12 in a second row 15 pixels lower,
                                        // 28 pixels apart. Each slot keeps its own column even
                                        // when others are empty.
                                        for (byte i = 0; i < itemIds.length; i++) {
                                            if (itemCounts[i] > 0) {
                                                if (i <= 5) {
                                                    g.setClip(2 + 28 * i, screenHeight - imageHeight(images[0]) + 10, 10, 10);
                                                    // The 10-pixel icon for an id is chosen by drawing
                                                    // the strip id × 10 pixels to the left inside a
                                                    // 10x10 clip.
                                                    g.drawImage(images[17], 2 + 28 * i - itemIds[i] * 10, screenHeight - imageHeight(images[0]) + 10, 0);
                                                    drawNumber(g, 2 + 28 * i + 10, screenHeight - imageHeight(images[0]) + 10, "X" + itemCounts[i]);
                                                } else {
                                                    g.setClip(2 + 28 * (i - 6), screenHeight - imageHeight(images[0]) + 25, 10, 10);
                                                    g.drawImage(images[17], 2 + 28 * (i - 6) - itemIds[i] * 10, screenHeight - imageHeight(images[0]) + 25, 0);
                                                    drawNumber(g, 2 + 28 * (i - 6) + 10, screenHeight - imageHeight(images[0]) + 25, "X" + itemCounts[i]);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (moveState == 1) {
                                // Walking alternates frames 0 and 1 of the facing's group on every
                                // frame.
                                animFrame = animFrame == 1 ? (byte) 0 : (byte) 1;
                                g.setClip(playerX - cameraX, playerY - cameraY, 16, 16);
                                g.drawImage(images[7], playerX - cameraX - moveDirection * 3 * 16 - 16 * animFrame, playerY - cameraY, 0);
                            } else if (moveState == 2) {
                                // Story lines draw the dialog box first and the player on top.
                                // Chat boxes (state 3) draw the player first, so the box covers
                                // the sprite.
                                drawDialog(g);
                                g.setClip(playerX - cameraX, playerY - cameraY, 16, 16);
                                g.drawImage(images[7], playerX - cameraX - moveDirection * 3 * 16, playerY - cameraY, 0);
                            } else if (moveState == 3) {
                                g.setClip(playerX - cameraX, playerY - cameraY, 16, 16);
                                g.drawImage(images[7], playerX - cameraX - moveDirection * 3 * 16, playerY - cameraY, 0);
                                drawDialog(g);
                            } else if (moveState == 4) {
                                // Shop. The bottom panel carries either the buy description or the
                                // held items.
                                g.setClip(0, screenHeight - imageHeight(images[0]), imageWidth(images[0]), imageHeight(images[0]));
                                g.drawImage(images[0], 0, screenHeight - imageHeight(images[0]), 0);
                                if (shopMode == 1) {
                                    g.setColor(0xffffff);
                                    g.drawString(itemEffects[cursor], 10, screenHeight - imageHeight(images[0]) + 10, 0);
                                } else if (shopMode == 2) {
                                    // held counts the filled slots seen so far. Reaching the last
                                    // slot with none held shows the empty notice.
                                    byte held = 0;
                                    for (byte i = 0; i < itemIds.length; i++) {
                                        if (itemCounts[i] > 0) {
                                            held++;
                                            if (i <= 5) {
                                                g.setClip(2 + 28 * i, screenHeight - imageHeight(images[0]) + 10, 10, 10);
                                                g.drawImage(images[17], 2 + 28 * i - itemIds[i] * 10, screenHeight - imageHeight(images[0]) + 10, 0);
                                                drawNumber(g, 2 + 28 * i + 10, screenHeight - imageHeight(images[0]) + 10, "X" + itemCounts[i]);
                                            } else {
                                                g.setClip(2 + 28 * (i - 6), screenHeight - imageHeight(images[0]) + 25, 10, 10);
                                                g.drawImage(images[17], 2 + 28 * (i - 6) - itemIds[i] * 10, screenHeight - imageHeight(images[0]) + 25, 0);
                                                drawNumber(g, 2 + 28 * (i - 6) + 10, screenHeight - imageHeight(images[0]) + 25, "X" + itemCounts[i]);
                                            }
                                        } else if (i == itemIds.length - 1 && held == 0) {
                                            g.setColor(0xffffff);
                                            g.drawString("无东西", (screenWidth - measureText(itemEffects[cursor])) / 2, screenHeight - imageHeight(images[0]) + 10, 0);
                                        }
                                    }
                                }
                                // Shop list panel, the same images[14] panel the stats overlay
                                // uses.
                                g.setClip((screenWidth - imageWidth(images[14])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20, imageWidth(images[14]), imageHeight(images[14]));
                                g.drawImage(images[14], (screenWidth - imageWidth(images[14])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20, 0);
                                if (shopMode == 1) {
                                    // Arrow beside the buy entry under the cursor, moved one line
                                    // pitch per entry.
                                    g.drawImage(images[15], 10, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + (s_fontHeight + 2) * cursor, 0);
                                    g.setColor(0xffffff);
                                    for (byte i = 0; i < potionNames.length; i++) {
                                        g.drawString(potionNames[i], (screenWidth - measureText(potionNames[i])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + (s_fontHeight + 2) * i, 0);
                                    }
                                    // Current gold, shown below the five buy entries.
                                    g.drawString("金钱" + gold, (screenWidth - measureText("金钱" + gold)) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20 + 5 + (s_fontHeight + 2) * potionNames.length + 5, 0);
                                } else if (shopMode == 2) {
                                    // Builds the held-item list in slot order, the same way run
                                    // does, so cursor indexes the same entry on both sides.
                                    byte count = 0;
                                    for (byte i = 0; i < itemIds.length; i++) {
                                        if (itemCounts[i] > 0) {
                                            count++;
                                        }
                                    }
                                    byte[] ids = new byte[count];
                                    byte[] counts = new byte[count];
                                    byte slot = 0;
                                    for (byte j = 0; j < itemIds.length; j++) {
                                        if (itemCounts[j] > 0) {
                                            ids[slot] = itemIds[j];
                                            counts[slot] = itemCounts[j];
                                            slot++;
                                        }
                                    }
                                    // Sell rows are 10 pixels apart, so the arrow steps 10 pixels
                                    // per cursor position.
                                    g.drawImage(images[15], 10, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + 10 * cursor, 0);
                                    for (byte j = 0; j < count; j++) {
                                        g.setClip((screenWidth - 10) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + j * 10, 10, 10);
                                        g.drawImage(images[17], (screenWidth - 10) / 2 - ids[j] * 10, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + j * 10, 0);
                                        // Sale price next to each icon: 10 + (id - 10) × 15 for
                                        // potions, that is 10, 25 and 40 for ids 10 to 12, and 1
                                        // for any other item. run credits the same amounts.
                                        if (ids[j] >= 10) {
                                            drawNumber(g, (screenWidth - 10) / 2 + 20, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + j * 10, "" + (10 + (ids[j] - 10) * 15));
                                        } else {
                                            drawNumber(g, (screenWidth - 10) / 2 + 20, (screenHeight - imageHeight(images[14])) / 2 - 20 + 10 + j * 10, "1");
                                        }
                                    }
                                } else if (shopMode == 0) {
                                    // Top shop menu with buy and sell, and the arrow on the
                                    // cursor's row.
                                    g.setColor(0xffffff);
                                    g.drawString("购买道具物品", (screenWidth - measureText("购买道具物品")) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20, 0);
                                    g.drawString("出售道具物品", (screenWidth - measureText("出售道具物品")) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20 + (s_fontHeight + 5), 0);
                                    g.drawImage(images[15], (screenWidth - measureText("购买道具物品")) / 2 - 25, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20 + (s_fontHeight + 5) * cursor, 0);
                                }
                            }
                        } else if (gameState == 2) {
                            // The battle screen starts from the last map frame in backBuffer.
                            g.drawImage(backBuffer, 0, 0, 0);
                            drawBattle(g);
                        } else if (gameState == 3) {
                            // Game over. run returns to the title screen on any key.
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.drawString("小扑重新开始吧5555", (screenWidth - measureText("小扑重新开始吧5555")) / 2, (screenHeight - s_fontHeight) / 2, 0);
                        } else if (gameState == 4) {
                            // Game cleared. The lines stack upward in 15-pixel steps from the
                            // middle of the screen.
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.drawString("恭喜你通关", (screenWidth - measureText("恭喜你通关")) / 2, (screenHeight - s_fontHeight) / 2, 0);
                            g.drawString("期待下一个版本", (screenWidth - measureText("期待下一个版本")) / 2, (screenHeight - s_fontHeight) / 2 - 15, 0);
                            g.drawString("感谢您玩这个游戏", (screenWidth - measureText("感谢您玩这个游戏")) / 2, (screenHeight - s_fontHeight) / 2 - 30, 0);
                            g.drawString("按5键或者右软键返回菜单", (screenWidth - measureText("按5键或者右软键返回菜单")) / 2, (screenHeight - s_fontHeight) / 2 - 45, 0);
                        } else if (gameState == 5) {
                            counter++;
                            // chapterIndex moves on when this paint's own step lands on 53. The
                            // clamp at 54 keeps the counter from landing there again.
                            if (counter == 53) {
                                chapterIndex++;
                            }
                            if (counter > 54) {
                                counter = 54;
                            }
                            // Bars grow one pixel per count from the top and the bottom until
                            // counter stops at 54, and the closing text shows only then.
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, counter);
                            g.fillRect(0, screenHeight - counter, screenWidth, counter);
                            g.setColor(0xffffff);
                            if (counter == 54) {
                                g.drawString("本章任务结束", (screenWidth - measureText("本章任务结束")) / 2, 10, 0);
                                // endingTexts has six entries. chapterTexts, used in gameState 6,
                                // has only four rows, so that screen needs chapterIndex 0 to 3.
                                g.drawString(endingTexts[chapterIndex], (screenWidth - measureText(endingTexts[chapterIndex])) / 2, screenHeight - counter + 10, 0);
                            }
                        } else if (gameState == 6) {
                            // Chapter title for chapterIndex with its text lines. run returns to
                            // the map on any key.
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.drawString(chapterTitles[chapterIndex], (screenWidth - measureText(chapterTitles[chapterIndex])) / 2, 20, 0);
                            for (byte i = 0; i < chapterTexts[chapterIndex].length; i++) {
                                g.drawString(chapterTexts[chapterIndex][i], (screenWidth - measureText(chapterTexts[chapterIndex][i])) / 2, 20 + (s_fontHeight + 10) + i * (s_fontHeight + 3), 0);
                            }
                        } else if (gameState == 7) {
                            g.setColor(0xffffff);
                            // The frame, brick sheet and backdrop load on the first minigame frame
                            // and stay loaded.
                            if (images[26] == null) {
                                try {
                                    images[26] = Image.createImage("/PSP.png");
                                    images[27] = Image.createImage("/egg.png");
                                    images[28] = Image.createImage("/bk.png");
                                } catch (Exception e) {
                                    // 忽略异常
                                }
                            }
                            // Backdrop at the playfield first, then the frame image over it, then
                            // bricks, ball and paddle.
                            g.drawImage(images[28], areaX, areaY, 0);
                            g.drawImage(images[26], 0, 0, 0);
                            drawBoard(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.drawString("生命: " + lives, 20, 10, 0);
                            g.drawString("第三章", 100, 10, 0);
                        } else if (gameState == 9) {
                            // Pay prompt text for the next gate, chosen by how many prompts have
                            // been confirmed.
                            switch (smsProgress) {
                                case 0:
                                    g.setColor(0x000000);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(0xffffff);
                                    g.drawString("小扑要出发了，更", 7, 10, 0);
                                    g.drawString("多精彩还在后面哦，", 7, 30, 0);
                                    g.drawString("点击确定1.5元", 7, 50, 0);
                                    g.drawString("游戏继续", 7, 70, 0);
                                    break;
                                case 1:
                                    g.setColor(0x000000);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(0xffffff);
                                    g.drawString("小扑又遇到了更大的", 7, 10, 0);
                                    g.drawString("麻烦，快去看看吧，", 7, 30, 0);
                                    g.drawString("点击确定1.5元", 7, 50, 0);
                                    g.drawString("游戏继续", 7, 70, 0);
                                    break;
                                case 2:
                                    g.setColor(0x000000);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(0xffffff);
                                    g.drawString("神秘宝藏已经出现，", 0, 0, 0);
                                    g.drawString("就看小扑的了，点击", 0, 0, 0);
                                    g.drawString("确定1.5元", 0, 0, 0);
                                    g.drawString("游戏继续", 0, 0, 0);
                                    break;
                            }
                            // Label over the left soft key, which confirms the prompt in run.
                            g.drawString("确定", 0, 200, 0);
                        }
                    }
                } else if (screenState != 6) {
                    if (screenState == 9) {
                        // About screen over the title backdrop and the cloud layer. The text
                        // scrolls up 2 pixels a frame and loops.
                        g.drawImage(images[2], 0, 0, 0);
                        if (cloudImage == null) {
                            try {
                                cloudImage = Image.createImage("/yun.png");
                            } catch (Exception e) {
                                // 忽略异常
                            }
                        }
                        g.drawImage(cloudImage, 0, 0, 0);
                        g.setColor(0);
                        g.drawString("返回", screenWidth - 30, screenHeight - 20, 0);
                        for (byte i = 0; i < publisherInfo.length; i++) {
                            g.setColor(colors[i % 9]);
                            g.drawString(publisherInfo[i], (screenWidth - measureText(publisherInfo[i])) / 2, 50 + i * (s_fontHeight + 2) - scrollOffset, 0);
                        }
                        scrollOffset += 2;
                        if (scrollOffset > publisherInfo.length * (s_fontHeight + 2) + 20) {
                            scrollOffset = 0;
                        }
                    } else if (screenState == 8) {
                        g.drawImage(images[2], 0, 0, 0);
                        g.setColor(0);
                        // Sound settings. Right turns sound on and left turns it off (handled in
                        // keyPressed), and the music is started or stopped each frame to match.
                        g.drawString("方向键开启声音", 10, 50, 0);
                        g.drawString("方向键关闭声音", 10, 70, 0);
                        g.drawString("返回", screenWidth - 30, screenHeight - 20, 0);
                        if (soundOn) {
                            g.drawString("开启", 60, 90, 0);
                            startMusic();
                        } else {
                            g.drawString("关闭", 60, 90, 0);
                            stopMusic();
                        }
                    } else if (screenState == 7) {
                        // Help screen, laid out like the about screen but starting at y 30.
                        g.drawImage(images[2], 0, 0, 0);
                        if (cloudImage == null) {
                            try {
                                cloudImage = Image.createImage("/yun.png");
                            } catch (Exception e) {
                                // 忽略异常
                            }
                        }
                        g.drawImage(cloudImage, 0, 0, 0);
                        g.setColor(0);
                        g.drawString("返回", screenWidth - 30, screenHeight - 20, 0);
                        for (byte i = 0; i < credits.length; i++) {
                            g.setColor(colors[i % 9]);
                            g.drawString(credits[i], (screenWidth - measureText(credits[i])) / 2, 30 + i * (s_fontHeight + 2) - scrollOffset, 0);
                        }
                        scrollOffset += 2;
                        if (scrollOffset > credits.length * (s_fontHeight + 2) + 20) {
                            scrollOffset = 0;
                        }
                    }
                }
            } else if (transitioning) {
                // The transition covers everything else, including the pause menu.
                drawTransition(g, transitionPhase, transitionStyle, transitionFrame);
            } else if (subState == 1) {
                // Save-done screen. This branch runs when the pause menu is open and subState is
                // 1, which the save entry sets.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.drawString("完成储存", 40, 50, 20);
                g.drawString("右键返回游戏", 40, 70, 20);
            } else if (menuOpen) {
                // The black fill hides the back buffer, leaving the menu on black.
                g.drawImage(backBuffer, 0, 0, 0);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Arrow beside the selected entry. The entries are centered vertically as a block.
                g.drawImage(images[15], (screenWidth - measureText(menuItems[menuIndex])) / 2 - 25, (screenHeight - s_fontHeight * menuItems.length) / 2 + (s_fontHeight + 2) * menuIndex, 0);
                if (subState == 1) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawString("完成储存", 40, 50, 20);
                    g.drawString("右键返回游戏", 40, 70, 20);
                }
                g.setColor(0xFFE8E7);
                for (byte i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], (screenWidth - measureText(menuItems[i])) / 2, (screenHeight - s_fontHeight * menuItems.length) / 2 + (s_fontHeight + 2) * i, 0);
                }
            }
        } catch (Exception e) {
            // An exception ends this frame's drawing here. Any state changed earlier in the frame
            // stays changed.
            e.printStackTrace();
        }
    }
    
    /**
     * Sets up a fresh minigame: 3 lives, and 48 bricks in three rows of 16 on an 8-pixel grid,
     * each with a random frame. Then entries 48 and 49 move to the bottom middle. For example,
     * brick 17 sits at (24 + 8, 16 + 8) = (32, 24).
     */
    private void initBoard() {
        lives = 3;
        ballCount = 50;
        ballX = new short[ballCount];
        ballY = new short[ballCount];
        ballFrame = new byte[ballCount];
        ballAlive = new boolean[ballCount];
        for (byte i = 0; i < ballCount; i++) {
            ballX[i] = (short) (areaX + i % 16 * 8);
            ballY[i] = (short) (areaY + i / 16 * 8);
            ballFrame[i] = (byte) Math.abs(random.nextInt() % 7);
            ballAlive[i] = true;
        }
        // The ball starts at (88, 128) and the paddle at (80, 136), 8 pixels left of and below it.
        ballX[ballCount - 2] = (short) (areaX + areaWidth / 2);
        ballY[ballCount - 2] = (short) (areaY + areaHeight - 16);
        ballX[ballCount - 1] = (short) (areaX + areaWidth / 2 - 8);
        ballY[ballCount - 1] = (short) (areaY + areaHeight - 16 + 8);
    }
    
    /**
     * One minigame tick. It moves the ball, reflects it off the side walls and the top, removes
     * bricks it overlaps, bounces it off the paddle, and takes a life when it reaches the bottom.
     */
    private void updateBall() {
        ballX[ballCount - 2] += ballDx;
        ballY[ballCount - 2] += ballDy;
        // Side limits are x at or below 24 and x at or above 145, the area's right edge less the
        // ball's 7-pixel width.
        if (ballX[ballCount - 2] <= areaX || ballX[ballCount - 2] >= areaWidth + areaX - 7) {
            ballDx = -ballDx;
        }
        if (ballY[ballCount - 2] <= areaY) {
            ballDy = -ballDy;
        }
        for (byte i = 0; i < ballCount - 2; i++) {
            // Bricks and the ball are compared as 7x8 boxes. Each hit removes the brick, reverses
            // the vertical direction and checks whether any brick is left.
            if (ballAlive[i] && rectsOverlap(ballX[ballCount - 2], ballY[ballCount - 2], 7, 8, ballX[i], ballY[i], 7, 8)) {
                ballAlive[i] = false;
                ballDy = -ballDy;
                checkBricksLeft(0);
            }
        }
        // The paddle counts as a 32x8 box for the bounce.
        if (rectsOverlap(ballX[ballCount - 2], ballY[ballCount - 2], 7, 8, ballX[ballCount - 1], ballY[ballCount - 1], 32, 8)) {
            ballDy = -ballDy;
        }
        // Bottom limit is y at or above 136, the area's bottom less 8 pixels.
        if (ballY[ballCount - 2] >= areaHeight + areaY - 8) {
            lives--;
            if (lives == 0) {
                // Losing the last life shows the ordinary game-over screen. The ball is still
                // reset below.
                gameState = 3;
            }
            ballX[ballCount - 2] = (short) (areaX + areaWidth / 2);
            ballY[ballCount - 2] = (short) (areaY + areaHeight - 16);
            ballX[ballCount - 1] = (short) (areaX + areaWidth / 2 - 8);
            ballY[ballCount - 1] = (short) (areaY + areaHeight - 16 + 8);
            ballDx = 4;
            ballDy = -4;
        }
    }
    
    /**
     * Draws the paddle as a 32x3 gray bar, then every live brick and the ball as 8x8 frames of
     * images[27].
     */
    private void drawBoard(Graphics g) {
        g.setColor(0x5F5F5F);
        g.fillRect(ballX[ballCount - 1], ballY[ballCount - 1], 32, 3);
        // The loop stops before 49, so the paddle entry never takes the sprite path.
        for (byte i = 0; i < ballCount - 1; i++) {
            if (ballAlive[i]) {
                g.setClip(ballX[i], ballY[i], 8, 8);
                g.drawImage(images[27], ballX[i] - ballFrame[i] * 8, ballY[i], 0);
            }
        }
    }
    
    /**
     * Moves the paddle 10 pixels per tick while left or right is held, clamped to x 24 to 120.
     * Back opens the pause menu instead.
     */
    private void movePaddle() {
        if (leftHeld) {
            ballX[ballCount - 1] -= 10;
            if (ballX[ballCount - 1] <= areaX) {
                ballX[ballCount - 1] = areaX;
                return;
            }
        } else if (rightHeld) {
            ballX[ballCount - 1] += 10;
            if (ballX[ballCount - 1] >= areaWidth + areaX - 32) {
                ballX[ballCount - 1] = (short) (areaWidth + areaX - 32);
                return;
            }
        } else if (backHeld) {
            menuOpen = true;
            menuIndex = 0;
        }
    }
    
    /**
     * Rewards for a won battle: perhaps the enemy's own item, perhaps a potion, then gold and
     * experience and a level-up check. The result becomes the dialog text. kind is the enemy type
     * and bonus its level.
     */
    private void dropItem(int kind, int bonus) {
        if (kind < 9) {
            battleLog = "";
            // The own item drops when the random value modulo kind × 5 + bonus is 1, for example
            // one chance in 13 for kind 2 at level 3. The item id equals the enemy kind.
            if (Math.abs(random.nextInt()) % (kind * 5 + bonus) == 1) {
                addItem(kind, 1);
                battleLog += itemNames[kind] + "，";
            }
        }
        
        // 随机获得物品
        if (Math.abs(random.nextInt()) % 5 == 1) {
            // One battle in five also gives item 9, 10 or 11.
            byte item = (byte)(9 + Math.abs(random.nextInt() % 3));
            addItem(item, 1);
            battleLog += "得到" + itemNames[item] + "，";
        }
        
        // 获得金钱
        byte amount = (byte)(kind + bonus + Math.abs(random.nextInt() % 10));
        gold += amount;
        battleLog += "得到" + amount + "金钱，";
        
        // 增加经验
        amount = (byte)((kind + 1) * 10 + bonus);
        experience += amount;
        battleLog += "经验增加" + amount + "点";
        
        // 检查升级
        if (experience >= this.experienceNeeded) {
            experience = 0;
            this.experienceNeeded += this.experienceNeeded;
            battleLog += "，等级提升";
            // level only rises here once the story has raised it from 0, at storyStep 10. The stat
            // growth below happens on every level-up.
            if (level != 0) {
                level++;
            }
            levelUp();
        }
        
        // The enemy's shake can leave animFrame at 2; the walk starts again from frame 0.
        animFrame = 0;
        setDialogText(battleLog);
    }
    
    /**
     * Level-up stats: +10 maximum HP with a full heal, +1 attack and +1 defense.
     */
    private void levelUp() {
        maxHp += 10;
        hp = maxHp;
        attack++;
        defense++;
    }
    
    /**
     * Puts count into the first slot, in slot order, that is empty (-1) or already holds id. If
     * all 13 slots hold other ids, no slot changes. Ids 10–12 are also counted in
     * potionCounts[id-10] for the battle potion bar; a higher id would index past it.
     */
    private void addItem(int id, int count) {
        for (byte i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == -1) {
                itemIds[i] = (byte)id;
                itemCounts[i] += count;
                break;
            }
            if (itemIds[i] == id) {
                itemCounts[i] += count;
                break;
            }
        }
        // The potion bar entry rises by one whatever count was given. Every caller passes 1.
        if (id >= 10) {
            potionCounts[id - 10]++;
        }
    }
    
    /**
     * Takes count from the first slot holding id. Once that slot's count drops to 0 or below, the
     * slot is freed as -1 with count 0.
     */
    private void removeItem(int id, int count) {
        byte i = 0;
        while (i < itemIds.length) {
            if (itemIds[i] != (byte)id) {
                i++;
            } else {
                itemCounts[i] -= count;
                if (itemCounts[i] <= 0) {
                    itemIds[i] = -1;
                    itemCounts[i] = 0;
                }
                break;
            }
        }
        // The potion bar entry for ids 10 to 12 drops by one, matching the single unit every
        // caller removes.
        if (id >= 10) {
            potionCounts[id - 10]--;
        }
    }
    
    /**
     * Draws a short string with the 5x7 glyphs of number.png, one glyph every 5 pixels. Digit d
     * sits at d × 5 in the strip, '/' at 50 and 'X' at 55, and '-' leaves a gap. Any other
     * character makes Integer.parseInt throw. For "X3" the glyphs come from 55 and 15.
     */
    private void drawNumber(Graphics g, int x, int y, String str) {
        // The glyph strip loads on first use and is kept.
        if (images[16] == null) {
            try {
                images[16] = Image.createImage("/number.png");
            } catch (Exception e) {
                // 忽略异常
            }
        }
        for (byte i = 0; i < str.length(); i++) {
            g.setClip(x + i * 5, y, 5, 7);
            if (str.charAt(i) == '/') {
                g.drawImage(images[16], x + i * 5 - 50, y, 0);
            } else if (str.charAt(i) == 'X') {
                g.drawImage(images[16], x + i * 5 - 55, y, 0);
            } else if (str.charAt(i) != '-') {
                g.drawImage(images[16], x + i * 5 - Integer.parseInt("" + str.charAt(i)) * 5, y, 0);
            }
        }
    }
    
    // 检查面朝方向相邻格子的触发点
    private void checkFacedTile(int dir) {
        // Probes the tile 16 pixels away in the facing direction. dir uses the same 0 to 3 coding
        // as moveDirection.
        if (dir == 0) {
            // 上方
            triggerAt(playerX, playerY - 16);
        } else if (dir == 1) {
            // 下方
            triggerAt(playerX, playerY + 16);
        } else if (dir == 2) {
            // 左方
            triggerAt(playerX - 16, playerY);
        } else if (dir == 3) {
            // 右方
            triggerAt(playerX + 16, playerY);
        }
    }
    
    // 处理指定位置的触发点（对话、商店、切换地图）
    private boolean triggerAt(int x, int y) {
        // Reads layer 1 at the target tile; each map gives its codes its own meaning. Exits fire
        // without a key, while NPC talk needs fireHeld. Returns true only when a chat line was put
        // up. A talk that moves the story on clears fireHeld, so the press only starts the scene.
        int hit = tileMap.tileAt((byte)1, x, y);
        boolean moved = false;
        
        // 根据地图ID处理不同的触发点
        if (mapId == 5) {
            // Map 5, code 2, leads to map 9 with the square-grid transition. No key is needed.
            if (hit == 2) {
                // 切换到地图9
                mapId = 9;
                playerX = 48;
                playerY = 176;
                moveDirection = 0;
                moveState = 0;
                cameraX = 0;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 1;
            } else if (hit == 3 && fireHeld) {
                // 对话
                moveState = 3;
                // Chat lines use moveState 3, which run pages through before returning the player
                // to standing.
                setDialogText(chatLines[0]);
                moved = true;
            } else if (hit == 4 && fireHeld) {
                // 对话
                if (storyStep < 44) {
                    // Before step 44 this character only chats. At 44 (reached only once the third
                    // pay gate is passed) and at 90 the talk starts the next scene, and at any
                    // other step it gives its closing line.
                    moveState = 3;
                    setDialogText(chatLines[1]);
                    moved = true;
                } else if (storyStep == 44) {
                    storyStep = 46;
                    dialogIndex = 46;
                    fireHeld = false;
                } else if (storyStep == 90) {
                    storyStep = 91;
                    dialogIndex = 91;
                    fireHeld = false;
                } else {
                    moveState = 3;
                    setDialogText(chatLines[13]);
                    moved = true;
                }
            } else if (hit == 5 && fireHeld) {
                moveState = 3;
                setDialogText(chatLines[2]);
                moved = true;
            } else if (hit == 6 && fireHeld) {
                moveState = 3;
                setDialogText(chatLines[3]);
                moved = true;
            } else if (hit == 7) {
                // 传送
                mapId = 7;
                // Map 5, code 7, enters map 7, whose code 0 opens the shop.
                playerX = 80;
                playerY = 176;
                moveDirection = 0;
                moveState = 0;
                cameraX = 0;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 1;
                // fromMap5 records which map led into map 7, so its exit in checkExits
                // returns to map 5 or map 4.
                fromMap5 = true;
            }
        } else if (mapId == 9) {
            // Map 9 has one chatting character, active only after the opening scene, when
            // storyStep is above 3.
            if (hit == 0 && fireHeld && storyStep > 3) {
                moveState = 3;
                setDialogText(chatLines[5]);
                moved = true;
            }
        } else if (mapId == 2) {
            if (hit == 0 && fireHeld) {
                // 对话
                if (storyStep == 4) {
                    storyStep = 5;
                    dialogIndex = 5;
                    fireHeld = false;
                } else if (storyStep == 10) {
                    if (getItemCount(10) >= 1) {
                        removeItem(10, 1);
                        storyStep = 11;
                        dialogIndex = 11;
                        level++;
                        fireHeld = false;
                        
                    } else {
                        moveState = 3;
                        setDialogText(chatLines[6]);
                        moved = true;
                    }
                } else if (storyStep == 82) {
                    storyStep = 83;
                    dialogIndex = 83;
                    fireHeld = false;
                } else if (storyStep >= 24) {
                    // From step 24 on, any other visit gives a chat line.
                    moveState = 3;
                    setDialogText(chatLines[7]);
                    moved = true;
                }
            }
        } else if (mapId == 4) {
            if (hit == 0 && fireHeld) {
                // 对话
                if (storyStep == 25) {
                    storyStep = 27;
                    dialogIndex = 27;
                    fireHeld = false;
                } else {
                    moveState = 3;
                    setDialogText(chatLines[12]);
                    moved = true;
                }
            } else if (hit == 2 && fireHeld) {
                moveState = 3;
                setDialogText(chatLines[8]);
                moved = true;
            } else if (hit == 3 && fireHeld) {
                moveState = 3;
                setDialogText(chatLines[10]);
                moved = true;
            } else if (hit == 4 && fireHeld) {
                moveState = 3;
                setDialogText(chatLines[9]);
                moved = true;
            } else if (hit == 7) {
                // 传送
                mapId = 7;
                playerX = 80;
                playerY = 176;
                moveDirection = 0;
                moveState = 0;
                cameraX = 0;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 1;
                fromMap5 = false;
            }
        } else if (mapId == 7) {
            if (hit == 0 && fireHeld) {
                // 商店菜单
                moveState = 4;
                // The shop opens on its buy or sell menu with the cursor on buy.
                shopMode = 0;
                cursor = 0;
            }
        } else if (mapId == 1) {
            // 传送到地图6
            if (hit == 5) {
                // Maps 1 and 3 reach map 6 through code 5, with the bar transition.
                mapId = 6;
                playerX = 352;
                playerY = 448;
                moveDirection = 0;
                moveState = 0;
                cameraX = 224;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
            }
        } else if (mapId == 3) {
            if (hit == 5) {
                mapId = 6;
                playerX = 32;
                playerY = 64;
                moveDirection = 3;
                moveState = 0;
                cameraX = 0;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 0;
            }
        }
        
        return moved;
    }
    
    // 获取道具数量
    private byte getItemCount(int id) {
        // Counts in every slot holding id, summed, or 0.
        byte count = 0;
        for (byte j = 0; j < itemIds.length; j++) {
            if (itemIds[j] == id) {
                count += itemCounts[j];
            }
        }
        return count;
    }
    
    /**
     * The battle screen. battlePanel selects 0 the command bar, 1 the skill list, 2 potions, 3 the
     * player's action and 4 the enemy's turn, and battlePhase steps each animation. HP changes and
     * the end of the battle happen in here, so drawing drives the fight.
     */
    private void drawBattle(Graphics g) {
        // Battle images load when slot 9 is empty. Slot 20 is shared: the title picture and the
        // battle effect strip both live there. Returning to the title puts the title image back
        // and clears slot 9, which forces this reload in the next battle.
        if (images[9] == null) {
            try {
                images[9] = Image.createImage("/p.png");
                images[20] = Image.createImage("/2222.png");
                images[25] = Image.createImage("/5555.png");
                images[19] = Image.createImage("/222.png");
                images[21] = Image.createImage("/223.png");
                images[22] = Image.createImage("/2223.png");
                images[23] = Image.createImage("/3333.png");
                images[24] = Image.createImage("/3334.png");
            } catch (Exception e) {
                // 忽略异常
            }
        }
        // Tiles the 32-pixel background over the screen, 6 columns by 7 rows for 176x220.
        for (byte i = 0; i < screenWidth / 32 + 1; i++) {
            for (byte j = 0; j < screenHeight / 32 + 1; j++) {
                g.drawImage(images[9], i * 32, j * 32, 0);
            }
        }
        g.setColor(0x6A6A35);
        g.fillRoundRect(2, 30, 70, 35, 15, 15);
        g.fillRoundRect(screenWidth - 70 - 2, 110, 70, 35, 15, 15);
        g.setColor(0x770000);
        // HP bars are 50 pixels at full HP and move in 5-pixel steps, because 10 × hp / max gives
        // tenths first. For 37 of 50 that is 7, giving a 35-pixel bar. An enemy bar that computes
        // to 0 still shows a 2-pixel stub.
        if (enemyHp >= 0 && 10 * enemyHp / enemyMaxHp * 50 / 10 == 0) {
            g.fillRect(2, 50, 2, 3);
        } else {
            g.fillRect(2, 50, 10 * enemyHp / enemyMaxHp * 50 / 10, 3);
        }
        // The player's bar grows leftward from 2 pixels inside the right edge.
        g.fillRect(screenWidth - 10 * hp / maxHp * 50 / 10 - 2, 130, 10 * hp / maxHp * 50 / 10, 3);
        g.setColor(0x9B9BCE);
        g.drawRoundRect(2, 30, 70, 35, 15, 15);
        g.drawRoundRect(screenWidth - 70 - 2, 110, 70, 35, 15, 15);
        g.setColor(0xEEEEEE);
        // At step 95 the enemy is the final boss, with the last name in monsterNames and frame 1
        // of images[11].
        if (storyStep == 95) {
            g.drawString(monsterNames[19], 5, 32, 0);
        } else {
            g.drawString(monsterNames[enemyType], 5, 32, 0);
        }
        g.drawString(titles[maxHp / 10 - 5] + "小扑", screenWidth - 70 + 1, 112, 0);
        // The player sprite is hidden while skill 1, which draws the player itself in a wave, and
        // skill 9 are animating.
        if ((selectedItem != 9 || battlePanel != 3) && (selectedItem != 1 || battlePanel != 3)) {
            g.drawImage(images[13], shakeX + 20, 100, 0);
        }
        // HP shown as "current/max" in number.png glyphs.
        drawNumber(g, 20, 60, enemyHp + "/" + enemyMaxHp);
        drawNumber(g, 130, 140, hp + "/" + maxHp);
        // The enemy's 77-pixel frame sits in a clip that moves with animFrame, 0 or 2, for the hit
        // shake.
        g.setClip(animFrame + (screenWidth - 77) - 10, 10, 77, 80);
        if (storyStep == 95) {
            g.drawImage(images[11], animFrame + (screenWidth - 77) - 77 - 10, 10, 0);
        } else {
            g.drawImage(images[11], animFrame + (screenWidth - 77) - enemyType * 77 - 10, 10, 0);
        }
        g.setClip(0, screenHeight - imageHeight(images[0]), imageWidth(images[0]), imageHeight(images[0]));
        g.drawImage(images[0], 0, screenHeight - imageHeight(images[0]), 0);
        
        // 战斗面板状态
        if (battlePanel == 0) {
            // Command bar: two 16-pixel icons, skills at cursor 0 and potions at cursor 1. The
            // cursor box alternates gray and blue every frame.
            g.drawImage(images[25], (screenWidth - imageWidth(images[25])) / 2, screenHeight - imageHeight(images[0]) + 10, 0);
            frame = frame == 1 ? 0 : 1;
            if (frame == 1) {
                g.setColor(0x787878);
            } else if (frame == 0) {
                g.setColor(0x4646FF);
            }
            g.drawRect((screenWidth - imageWidth(images[25])) / 2 + cursor * 16, screenHeight - imageHeight(images[0]) + 10, 16, 16);
            // Nothing else is drawn while the command bar is up.
            return;
        } else if (battlePanel == 1) {
            g.setColor(0xffffff);
            // Name and description of the highlighted skill in the bottom panel.
            g.drawString(skillDescriptions[selectedItem], 3, screenHeight - imageHeight(images[0]) + 10 + s_fontHeight + 2, 0);
            g.drawString(skillNames[selectedItem], (screenWidth - measureText(skillNames[selectedItem])) / 2, screenHeight - imageHeight(images[0]) + 10, 0);
            g.setClip((screenWidth - imageWidth(images[14])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20, imageWidth(images[14]), imageHeight(images[14]));
            g.drawImage(images[14], (screenWidth - imageWidth(images[14])) / 2, (screenHeight - imageHeight(images[14])) / 2 - 20, 0);
            g.drawImage(images[15], (screenWidth - imageWidth(images[14])) / 2 + 3, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20 + 20 * cursor, 0);
            // Up to five skill icons from images[18], rows itemScroll to itemScroll + 4 and never
            // past level. Each icon is 16 pixels along the strip.
            for (byte row = itemScroll; row < itemScroll + 5 && row < level + 1; row++) {
                g.setClip((screenWidth - imageWidth(images[14])) / 2 + 30, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20 + (row - itemScroll) * 20, 16, 16);
                g.drawImage(images[18], (screenWidth - imageWidth(images[14])) / 2 + 30 - row * 16, (screenHeight - imageHeight(images[14])) / 2 - 20 + 20 + (row - itemScroll) * 20, 0);
            }
        } else if (battlePanel == 2) {
            frame = frame == 1 ? 0 : 1;
            if (frame == 1) {
                g.setColor(0x787878);
            } else if (frame == 0) {
                g.setColor(0x4646FF);
            }
            // Dot under the potion at the cursor, blinking like the command cursor.
            g.fillRoundRect(30 + cursor * 30 + 10, screenHeight - imageHeight(images[0]) + 35, 3, 3, 60, 60);
            for (byte i = 0; i < potionCounts.length; i++) {
                g.setClip(30 + i * 30, screenHeight - imageHeight(images[0]) + 20, 10, 10);
                // The potion icons are ids 10, 11 and 12 in the 10-pixel item strip, hence the
                // offset 100 + i × 10.
                g.drawImage(images[17], 30 + i * 30 - 100 - i * 10, screenHeight - imageHeight(images[0]) + 20, 0);
                drawNumber(g, 30 + i * 30 + 10, screenHeight - imageHeight(images[0]) + 20, "X" + potionCounts[i]);
            }
        } else if (battlePanel == 3) {
            // Phase 0 plays the chosen skill's animation. Most skills last five frames and then
            // hand over to the enemy shake.
            if (battlePhase == 0) {
                if (selectedItem == 0) {
                    // Skill 0 reveals images[19] 20 pixels wider each frame.
                    g.setClip(110, 40, frame * 20, 40);
                    g.drawImage(images[19], 110, 40, 0);
                    frame++;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 1) {
                    // Here step is 5+frame against a total of 5, so step is above total from the
                    // first frame. visibleWidth is then wider than the image and amplitude turns
                    // negative, which widens the wave again with its sign inverted.
                    drawWavingImage(g, 5 + frame, 5, 1, images[13], shakeX + 20, 100, 2);
                    frame++;
                    actionLimit = 0;
                    if (frame > 5) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        // After the animation, the escape works when the random value modulo 4 is
                        // 1, one chance in four. It ends the battle without rewards, back on the
                        // kept map with a message box. On failure the enemy shakes and loses 1 HP
                        // like after any other action.
                        if (Math.abs(random.nextInt() % 4) == 1) {
                            frame = 0;
                            battlePhase = 0;
                            battlePanel = 0;
                            transitionStyle = 0;
                            gameState = 1;
                            skipLoad = true;
                            transitioning = true;
                            moveState = 3;
                            moving = false;
                            setDialogText("逃跑成功");
                            return;
                        }
                    }
                } else if (selectedItem == 2) {
                    // Skills 2, 3, 5 and 7 show quarters 0, 1, 2 and 3 of the effect strip in
                    // images[20] on the player, on even frames only, so it flickers.
                    if (frame % 2 == 0) {
                        g.setClip(18, 98, imageWidth(images[20]) / 4, imageHeight(images[20]));
                        g.drawImage(images[20], 18, 98, 0);
                    }
                    actionLimit = 0;
                    frame++;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 3) {
                    if (frame % 2 == 0) {
                        g.setClip(18, 98, imageWidth(images[20]) / 4, imageHeight(images[20]));
                        g.drawImage(images[20], 18 - imageWidth(images[20]) / 4, 98, 0);
                    }
                    actionLimit = 0;
                    frame++;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 4) {
                    // Skills 4 and 6 step through four quarter-width frames of images[24] and
                    // images[22] over the enemy.
                    g.setClip(80, 20, imageWidth(images[24]) / 4, imageHeight(images[24]));
                    g.drawImage(images[24], 80 - frame * imageWidth(images[24]) / 4, 20, 0);
                    frame++;
                    actionLimit = 0;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 5) {
                    if (frame % 2 == 0) {
                        g.setClip(18, 98, imageWidth(images[20]) / 4, imageHeight(images[20]));
                        g.drawImage(images[20], 18 - 2 * imageWidth(images[20]) / 4, 98, 0);
                    }
                    frame++;
                    actionLimit = 0;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 6) {
                    g.setClip(80, 0, imageWidth(images[22]) / 4, imageHeight(images[22]));
                    g.drawImage(images[22], 80 - frame * imageWidth(images[22]) / 4, 0, 0);
                    frame++;
                    actionLimit = 0;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 7) {
                    if (frame % 2 == 0) {
                        g.setClip(18, 98, imageWidth(images[20]) / 4, imageHeight(images[20]));
                        g.drawImage(images[20], 18 - 3 * imageWidth(images[20]) / 4, 98, 0);
                    }
                    frame++;
                    actionLimit = 0;
                    if (frame > 4) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 8) {
                    // Skill 8 cycles four 60-pixel frames of images[21] over nine frames.
                    g.setClip(100, 20, 60, 60);
                    g.drawImage(images[21], 100 - frame % 4 * 60, 20, 0);
                    frame++;
                    actionLimit = 0;
                    if (frame > 8) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                } else if (selectedItem == 9) {
                    // Skill 9 drops images[23] in from above 18 pixels per frame, then holds it
                    // from frame 6 until frame 8.
                    if (frame <= 5) {
                        g.setClip(screenWidth - imageWidth(images[23]), 0 - imageHeight(images[23]) + frame * 18, imageWidth(images[23]), imageHeight(images[23]));
                        g.drawImage(images[23], screenWidth - imageWidth(images[23]), 0 - imageHeight(images[23]) + frame * 18, 0);
                    } else {
                        g.setClip(screenWidth - imageWidth(images[23]), 0 - imageHeight(images[23]) + 90, imageWidth(images[23]), imageHeight(images[23]));
                        g.drawImage(images[23], screenWidth - imageWidth(images[23]), 0 - imageHeight(images[23]) + 90, 0);
                    }
                    frame++;
                    if (frame >= 8) {
                        frame = 0;
                        battlePhase++;
                        selectedItem = 0;
                        return;
                    }
                }
            } else if (battlePhase == 1) {
                // Phase 1: the enemy shakes 2 pixels on alternate frames for five frames.
                animFrame = animFrame == 2 ? (byte) 0 : (byte) 2;
                frame++;
                if (frame > 4) {
                    frame = 0;
                    battlePhase++;
                    return;
                }
            } else if (battlePhase == 2) {
                // Phase 2 takes 1 HP per frame until frame exceeds actionLimit, so actionLimit + 1
                // HP in all, and at least 1. With actionLimit 17 the enemy loses 18.
                frame++;
                enemyHp--;
                // HP below zero ends the battle as a win at once. The map, or at step 95 the
                // cleared screen, comes back through a transition without reloading the map, and
                // the rewards show as a message box.
                if (enemyHp <= -1) {
                    frame = 0;
                    battlePhase = 0;
                    battlePanel = 0;
                    transitionStyle = 0;
                    if (storyStep != 95) {
                        gameState = 1;
                    } else {
                        gameState = 4;
                    }
                    skipLoad = true;
                    transitioning = true;
                    moveState = 3;
                    moving = false;
                    dropItem(enemyType, enemyLevel);
                    return;
                } else if (frame > actionLimit) {
                    frame = 0;
                    battlePhase = 0;
                    // With HP still above 0 the enemy takes its turn; exactly 0 also ends as a
                    // win, at step 95 on the clear screen.
                    if (enemyHp > 0) {
                        battlePanel = 4;
                        battlePhase = 0;
                        return;
                    }
                    battlePanel = 0;
                    gameState = storyStep != 95 ? (byte) 1 : (byte) 4;
                    skipLoad = true;
                    transitionStyle = 0;
                    transitioning = true;
                    moveState = 3;
                    moving = false;
                    dropItem(enemyType, enemyLevel);
                    return;
                }
            }
        } else if (battlePanel == 4) {
            if (battlePhase == 0) {
                // Enemy attack, phase 0: images[12] is shown through a clip below y 100 whose
                // height steps through slideHeights, 0, 30, 90 and 180, with the image shifted up
                // by the same height, over five frames.
                g.setClip(10, 100, 110, slideHeights[frame % 4]);
                g.drawImage(images[12], 10, 100 - slideHeights[frame % 4], 0);
                frame++;
                if (frame > 4) {
                    frame = 0;
                    battlePhase++;
                    cursor = 0;
                    return;
                }
            } else if (battlePhase == 1) {
                // Phase 1: the player shakes 2 pixels on alternate frames, and at its end the
                // damage is rolled.
                shakeX = shakeX == 2 ? 0 : 2;
                frame++;
                if (frame > 4) {
                    frame = 0;
                    battlePhase++;
                    // Damage less one is 1 to 3 times the enemy's battle attack, minus the
                    // player's battle defense. With attack 3, roll 2 and defense 6 it is 0, so 1
                    // HP is lost.
                    turnLimit = (byte) ((Math.abs(random.nextInt() % 3) + 1) * battleEnemyAtk - battleDef);
                    return;
                }
            } else if (battlePhase == 2) {
                frame++;
                // Phase 2 drains player HP by one per frame like the enemy drain. Reaching 0 leads
                // to the game-over screen.
                hp--;
                if (hp <= 0) {
                    transitionStyle = 0;
                    transitioning = true;
                    gameState = 3;
                    return;
                } else if (frame > turnLimit) {
                    frame = 0;
                    battlePhase = 0;
                    if (hp > 0) {
                        // The player survived, so the turn returns to the command bar.
                        battlePanel = 0;
                        cursor = 0;
                        return;
                    }
                    transitionStyle = 0;
                    transitioning = true;
                    gameState = 3;
                }
            }
        }
    }
    
    /**
     * Fills enemy HP, maximum HP, attack and defense from a base per type plus level growth: +10
     * HP per level above 1, and +1 attack and defense per two levels. Type 3 at level 5 gives 100
     * HP, attack 7 and defense 4. Types 6 and up, other than 10, have bases 100, 20 and 30, and
     * type 10 is fixed at 127/127/30/30.
     */
    private void setCombatStats(int type, int lvl) {
        int[] stats = new int[4];
        if (type == 0) {
            stats[0] = 50 + (lvl - 1) * 10;
            stats[1] = 50 + (lvl - 1) * 10;
            stats[2] = 2 + (lvl - 1) / 2;
            stats[3] = 1 + (lvl - 1) / 2;
        } else if (type == 1) {
            stats[0] = 55 + (lvl - 1) * 10;
            stats[1] = 55 + (lvl - 1) * 10;
            stats[2] = 3 + (lvl - 1) / 2;
            stats[3] = 1 + (lvl - 1) / 2;
        } else if (type == 2) {
            stats[0] = 55 + (lvl - 1) * 10;
            stats[1] = 55 + (lvl - 1) * 10;
            stats[2] = 2 + (lvl - 1) / 2;
            stats[3] = 2 + (lvl - 1) / 2;
        } else if (type == 3) {
            stats[0] = 60 + (lvl - 1) * 10;
            stats[1] = 60 + (lvl - 1) * 10;
            stats[2] = 5 + (lvl - 1) / 2;
            stats[3] = 2 + (lvl - 1) / 2;
        } else if (type == 4) {
            stats[0] = 60 + (lvl - 1) * 10;
            stats[1] = 60 + (lvl - 1) * 10;
            stats[2] = 3 + (lvl - 1) / 2;
            stats[3] = 4 + (lvl - 1) / 2;
        } else if (type == 5) {
            stats[0] = 65 + (lvl - 1) * 10;
            stats[1] = 65 + (lvl - 1) * 10;
            stats[2] = 5 + (lvl - 1) / 2;
            stats[3] = 4 + (lvl - 1) / 2;
        } else if (type >= 6 && type != 10) {
            stats[0] = 100 + (lvl - 1) * 10;
            stats[1] = 100 + (lvl - 1) * 10;
            stats[2] = 20 + (lvl - 1) / 2;
            stats[3] = 30 + (lvl - 1) / 2;
        } else if (type == 10) {
            stats[0] = 127;
            stats[1] = 127;
            stats[2] = 30;
            stats[3] = 30;
        }
        enemyHp = (short) stats[0];
        enemyMaxHp = (short) stats[1];
        enemyAtk = (byte) stats[2];
        enemyDef = (byte) stats[3];
    }
    
    /**
     * Runs at each tile boundary of a walk. On every map, layer-1 codes 1 and 4 under the player
     * are exits: each sets the new map, position, facing and camera and starts a bar transition.
     * The walk stays in progress, and the new map loads in the transition's loading phase.
     */
    private void checkExits() {
        zone = (byte)tileMap.tileAt((byte)1, playerX, playerY);
        
        // 处理不同地图的传送门
        if (mapId == 1) {
            // 地图1的传送
            if (zone == 4) {
                // Map 1: code 4 leads to map 2, code 1 to map 4. Arriving at (400, 400) with the
                // camera at (272, 272) puts the player at screen position (128, 128).
                mapId = 2;
                playerX = 400;
                playerY = 400;
                moveDirection = 2;
                moveState = 1;
                cameraX = 272;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
                return;
            } else if (zone == 1) {
                mapId = 4;
                playerX = 288;
                playerY = 448;
                moveDirection = 3;
                moveState = 1;
                cameraX = 272;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 2) {
            // 地图2的传送
            if (zone == 4) {
                // Map 2: code 4 leads to map 3, and code 1 back to map 1.
                mapId = 3;
                playerX = 416;
                playerY = 384;
                moveDirection = 2;
                moveState = 1;
                cameraX = 304;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
                return;
            } else if (zone == 1) {
                mapId = 1;
                playerX = 32;
                playerY = 384;
                moveDirection = 3;
                moveState = 1;
                cameraX = 0;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 3) {
            // 地图3的传送
            if (zone == 4) {
                // Map 3: code 4 leads to map 2, and code 1 to map 5.
                mapId = 2;
                playerX = 48;
                playerY = 48;
                moveDirection = 3;
                moveState = 1;
                cameraX = 0;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 0;
                return;
            } else if (zone == 1) {
                mapId = 5;
                playerX = 160;
                playerY = 400;
                moveDirection = 0;
                moveState = 1;
                cameraX = 80;
                cameraY = 272;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 4) {
            // 地图4的传送
            if (zone == 1) {
                // Map 4's only walk-off exit returns to map 1. Its other codes are handled in
                // triggerAt.
                mapId = 1;
                playerX = 304;
                playerY = 32;
                moveDirection = 1;
                moveState = 1;
                cameraX = 272;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 5) {
            // 地图5的传送
            if (zone == 1) {
                // Map 5's walk-off exit leads to map 3. Its other exits are trigger codes in
                // triggerAt.
                mapId = 3;
                playerX = 384;
                playerY = 48;
                moveDirection = 1;
                moveState = 1;
                cameraX = 304;
                cameraY = 0;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 6) {
            // 地图6的传送
            if (zone == 1) {
                // Map 6: code 1 leads to map 3, and code 4 to map 1.
                mapId = 3;
                playerX = 208;
                playerY = 320;
                moveDirection = 1;
                moveState = 1;
                cameraX = 160;
                cameraY = 256;
                transitioning = true;
                transitionStyle = 0;
                return;
            } else if (zone == 4) {
                mapId = 1;
                playerX = 80;
                playerY = 80;
                moveDirection = 1;
                moveState = 1;
                cameraX = 64;
                cameraY = 32;
                transitioning = true;
                transitionStyle = 0;
                return;
            }
        } else if (mapId == 7) {
            // 地图7的传送
            if (fromMap5) {
                if (zone == 1) {
                    mapId = 5;
                    playerX = 368;
                    playerY = 128;
                    moveDirection = 1;
                    moveState = 1;
                    cameraX = 304;
                    cameraY = 0;
                    transitioning = true;
                    transitionStyle = 0;
                    return;
                }
            } else {
                if (zone == 1) {
                    mapId = 4;
                    playerX = 352;
                    playerY = 352;
                    moveDirection = 1;
                    moveState = 1;
                    cameraX = 304;
                    cameraY = 208;
                    transitioning = true;
                    transitionStyle = 0;
                    return;
                }
            }
        } else if (mapId == 8) {
            // 地图8没有传送逻辑
            return;
        } else if (mapId == 9) {
            // 地图9的传送
            if (zone == 1) {
                // Map 9's exit, code 1, leads to map 5.
                mapId = 5;
                playerX = 48;
                playerY = 256;
                moveDirection = 1;
                moveState = 1;
                cameraX = 0;
                cameraY = 192;
                transitioning = true;
                transitionStyle = 0;
            }
        }
    }
    
    /**
     * Rolls for a random battle at a tile boundary. Only maps 1, 2, 3 and 6 have encounters, one
     * chance in 20 per tile, and only more than 64 pixels from every map edge. On a hit it chooses
     * the enemy, sets its stats, copies the battle stats and starts a bar transition into
     * gameState 2.
     */
    private boolean checkEncounter() {
        boolean found = false;
        if ((mapId == 1 || mapId == 2 || mapId == 3 || mapId == 6) && 
            Math.abs(random.nextInt() % 20) == 1 && 
            playerX < TileMap.mapPixelWidth - 64 && 
            playerX > 64 && 
            playerY < TileMap.mapPixelHeight - 64 && 
            playerY > 64) {
            transitioning = true;
            transitionStyle = 0;
            gameState = 2;
            if (mapId == 1) {
                // Map 1 gives types 0 to 6 at levels 3 to 8. Maps 2, 3 and 6 give types 0 to 5, at
                // levels 1 to 3 on map 2 and 1 to 4 on the other two.
                enemyType = (byte) Math.abs(random.nextInt() % 7);
                enemyLevel = (byte) (Math.abs(random.nextInt() % 6) + 3);
            } else if (mapId == 2) {
                enemyType = (byte) Math.abs(random.nextInt() % 6);
                enemyLevel = (byte) (Math.abs(random.nextInt() % 3) + 1);
            } else if (mapId == 3) {
                enemyType = (byte) Math.abs(random.nextInt() % 6);
                enemyLevel = (byte) (Math.abs(random.nextInt() % 4) + 1);
            } else if (mapId == 6) {
                enemyType = (byte) Math.abs(random.nextInt() % 6);
                enemyLevel = (byte) (Math.abs(random.nextInt() % 4) + 1);
            }
            setCombatStats(enemyType, enemyLevel);
            // Fresh battle copies, so buffs from an earlier battle do not carry over.
            battleAtk = attack;
            battleDef = defense;
            battleEnemyAtk = enemyAtk;
            battleEnemyDef = enemyDef;
            found = true;
            cursor = 0;
        }
        return found;
    }
    
    /**
     * Starts a walk if none is running. Every direction does the same here, since the caller has
     * already set moveDirection.
     */
    private void startMove(int dir) {
        if (dir == 0) {
            // 向上移动
            if (!moving) {
                moving = true;
                moveState = 1;
                return;
            }
        } else if (dir == 1) {
            // 向下移动
            if (!moving) {
                moving = true;
                moveState = 1;
                return;
            }
        } else if (dir == 2) {
            // 向左移动
            if (!moving) {
                moving = true;
                moveState = 1;
                return;
            }
        } else if (dir == 3) {
            // 向右移动
            if (!moving) {
                moving = true;
                moveState = 1;
            }
        }
    }
    
    /**
     * One walking tick of 8 pixels. At each tile boundary it checks, in order, for an exit, an
     * encounter and a blocked tile ahead, and each of these can end or interrupt the step. It then
     * scrolls the camera and moves the player. Holding a direction keeps the walk going, and turns
     * happen only on tile boundaries.
     */
    private void updateMovement() {
        if (moving) {
            // 每走完一格(16像素)检查传送、遇敌和碰撞
            if (moveTicks % 16 == 0) {
                checkExits();
                try {
                    // When a battle starts, this walk step is dropped and the player stays on the
                    // tile. No battle starts on the tick an exit has fired.
                    if (!transitioning && checkEncounter()) {
                        return;
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
                
                if (moveDirection == 0) {
                    // 向上移动碰撞检测
                    if (isBlocked(playerX, playerY - 16)) {
                        // Blocked ahead, so the walk stops on the current tile.
                        moveState = 0;
                        moveTicks = 0;
                        moving = false;
                        return;
                    }
                } else if (moveDirection == 1) {
                    // 向下移动碰撞检测
                    if (isBlocked(playerX, playerY + 16)) {
                        moveState = 0;
                        moveTicks = 0;
                        moving = false;
                        return;
                    }
                } else if (moveDirection == 2) {
                    // 向左移动碰撞检测
                    if (isBlocked(playerX - 16, playerY)) {
                        moveState = 0;
                        moveTicks = 0;
                        moving = false;
                        return;
                    }
                } else if (moveDirection == 3) {
                    // 向右移动碰撞检测
                    if (isBlocked(playerX + 16, playerY)) {
                        moveState = 0;
                        moveTicks = 0;
                        moving = false;
                        return;
                    }
                }
            }
            
            // 移动逻辑
            moveTicks += 8;
            
            // The camera moves with the player but stays between 0 and the absolute difference of
            // map size and screen size, moving only the remaining pixels near a limit. For a map
            // 480 pixels tall the limit is 260, so from 256 the camera moves 4.
            if (moveDirection == 0) {
                // 向上移动
                if (cameraY >= 8) {
                    cameraY -= 8;
                } else if (cameraY > 0) {
                    cameraY = 0;
                }
            } else if (moveDirection == 1) {
                // 向下移动
                if (mapId == 7 || mapId == 9) {
                    // 特殊地图不移动摄像机
                } else {
                    // Reached only for maps other than 7 and 9. Those two never scroll downward.
                    if (cameraY <= Math.abs(TileMap.mapPixelHeight - screenHeight) - 8) {
                        cameraY += 8;
                    } else if (cameraY < Math.abs(TileMap.mapPixelHeight - screenHeight)) {
                        cameraY += Math.abs(TileMap.mapPixelHeight - screenHeight) - cameraY;
                    }
                }
            } else if (moveDirection == 2) {
                // 向左移动
                if (cameraX >= 8) {
                    cameraX -= 8;
                } else if (cameraX > 0) {
                    cameraX = 0;
                }
            } else if (moveDirection == 3) {
                // 向右移动
                if (cameraX <= Math.abs(TileMap.mapPixelWidth - screenWidth) - 8) {
                    cameraX += 8;
                } else if (cameraX < Math.abs(TileMap.mapPixelWidth - screenWidth)) {
                    cameraX += Math.abs(TileMap.mapPixelWidth - screenWidth) - cameraX;
                }
            }
            
            // 更新玩家位置
            if (moveDirection == 0) {
                // The player always moves 8 pixels, whether or not the camera moved.
                playerY -= 8;
            } else if (moveDirection == 1) {
                playerY += 8;
            } else if (moveDirection == 2) {
                playerX -= 8;
            } else if (moveDirection == 3) {
                playerX += 8;
            }
            
            // A new facing is taken only on a tile boundary, so the player stays on the 16-pixel
            // grid.
            if (moveTicks % 16 == 0) {
                if (upHeld) {
                    moveDirection = 0;
                } else if (downHeld) {
                    moveDirection = 1;
                } else if (leftHeld) {
                    moveDirection = 2;
                } else if (rightHeld) {
                    moveDirection = 3;
                }
            }
            
            // While any direction is held, the walk goes on into the next tile.
            if (upHeld || downHeld || leftHeld || rightHeld) {
                return;
            }
            
            // Keys released: the walk ends at the next tile boundary.
            if (moveTicks % 16 == 0) {
                moveState = 0;
                moveTicks = 0;
                moving = false;
            }
        }
    }
    
    // 碰撞检测方法
    private static boolean isBlocked(int x, int y) {
        // A point is free only when both layer 0 and layer 2 are empty (-1) there. Anything on
        // either layer blocks it.
        if (tileMap.tileAt((byte)0, x, y) == -1 && tileMap.tileAt((byte)2, x, y) == -1) {
            return false;
        }
        return true;
    }
    
    // 获取过渡步骤数
    private static int getTransitionSteps(int style) {
        // Frames per transition phase: 10 for bars and squares, 30 for rounded blocks and 0 for
        // any other style. A phase lasts steps + 1 ticks, since it ends when the frame count
        // exceeds steps.
        int steps = 0;
        if (style == 0) {
            steps = 10;
        } else if (style == 1) {
            steps = 10;
        } else if (style == 2) {
            steps = 30;
        }
        return steps;
    }
    
    /**
     * Draws the animated layer-2 tiles over the map: 11 columns by 13 rows of 16-pixel tiles,
     * starting at the cell tileMap.cellFor returns for the camera.
     */
    private void drawTiles(Graphics g) {
        int cell = tileMap.cellFor(cameraX, cameraY);
        flip = flip == 1 ? 0 : 1;
        int count = 0;
        for (int col = 0; col < screenWidth / 16; col++) {
            for (int row = 0; row < screenHeight / 16; row++) {
                int tile = tileMap.tileAt((byte)2, tileMap.cellX(cell) + col * 16, tileMap.cellY(cell) + row * 16);
                // From step 90 on, layer-2 tiles with value 1 are erased from the map as they come
                // into view, which also frees them for isBlocked.
                if (storyStep >= 90 && tile == 1) {
                    tile = -1;
                    tileMap.setTile((byte)2, tileMap.cellX(cell) + col * 16, tileMap.cellY(cell) + row * 16, -1);
                }
                if (tile != -1) {
                    g.setClip(tileMap.cellX(cell) + col * 16 - cameraX, tileMap.cellY(cell) + row * 16 - cameraY, 16, 16);
                    // Tile t uses the 32-pixel pair at (t - 146) × 32 in images[8], and flip picks
                    // which 16-pixel half shows this frame.
                    g.drawImage(images[8], tileMap.cellX(cell) + col * 16 - cameraX - (tile - 146) * 32 - flip * 16, tileMap.cellY(cell) + row * 16 - cameraY, 0);
                }
            }
        }
    }
    
    /**
     * Draws the bottom panel, then the dialog lines at a pitch of s_fontHeight + 1, shifted up by
     * textScroll and clipped to the panel's text area.
     */
    private void drawDialog(Graphics g) {
        g.setClip(0, screenHeight - imageHeight(images[0]), imageWidth(images[0]), imageHeight(images[0]));
        g.drawImage(images[0], 0, screenHeight - imageHeight(images[0]), 0);
        g.setClip(5, screenHeight - imageHeight(images[0]) - 4 + 10, screenWidth - 5, imageHeight(images[0]) - 21);
        g.setColor(0xFFE8E7);
        for (byte i = 0; i < dialogLines.length; i++) {
            g.drawString(dialogLines[i], 10, screenHeight - imageHeight(images[0]) - 4 + 10 + i * (s_fontHeight + 1) - textScroll + 3, 0);
        }
    }
    
    /**
     * Cuts text into lines of lineWidth characters and pads with a blank line to an even count.
     * For 20 characters and width 9 that gives characters 0 to 8, 9 to 17, 18 to 19, and a blank
     * line. Empty text gives no lines, and the box closes on the first press.
     */
    private void setDialogText(String text) {
        int lineCount = 0;
        int lines;
        if (text.length() % lineWidth == 0) {
            lines = text.length() / lineWidth;
        } else {
            lines = text.length() / lineWidth + 1;
        }
        if (lines % 2 == 0) {
            dialogLines = new String[lines];
        } else {
            dialogLines = new String[lines + 1];
            dialogLines[lines] = " ";
        }
        for (int line = 0; line < lines; line++) {
            // The last line takes whatever remains, which may be shorter than lineWidth.
            if (line == lines - 1) {
                dialogLines[line] = text.substring(line * lineWidth);
            } else {
                dialogLines[line] = text.substring(line * lineWidth, line * lineWidth + lineWidth);
            }
        }
    }
    
    private static int imageWidth(Image image) {
        return image.getWidth();
    }
    
    private static int imageHeight(Image image) {
        return image.getHeight();
    }
    
    /**
     * phase is transitionPhase: 0 covers the screen, 1 shows a loading screen with a two-frame
     * spinner from images[8], and 2 draws the covering shapes shrinking. frame counts within the
     * phase.
     */
    private void drawTransition(Graphics g, int phase, int style, int frame) {
        // Every transition frame starts from a full clip and black.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        if (phase == 0) {
            if (style == 0) {
                // Bars: 22 bars at 8-pixel spacing, each frame pixels wide, so the screen is
                // covered from frame 8.
                for (int col = 0; col < screenWidth / 8; col++) {
                    g.fillRect(col * 8, 0, frame, screenHeight);
                }
            } else if (style == 1) {
                // Squares: a 7x7 grid on a 32-pixel pitch. Column col starts col frames late, and
                // drawSquare caps each square at 32 pixels, so the last column is full at frame 9.
                for (int col = 0; col < 7; col++) {
                    for (int row = 0; row < 7; row++) {
                        drawSquare(g, 16 + col * 32, 16 + row * 32, -col + frame);
                    }
                }
            } else if (style == 2) {
                // Rounded blocks: a frame by frame grid on a 16-pixel pitch. Block (col, row) has
                // size frame - col - row, so blocks grow outward from the top-left corner.
                for (int col = 0; col < frame; col++) {
                    for (int row = 0; row < frame; row++) {
                        g.fillRoundRect((col << 4) - (frame - col - row >> 1), (row << 4) - (frame - col - row >> 1), frame - col - row, frame - col - row, 8, 8);
                    }
                }
            }
        } else {
            if (phase == 1) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // Loading screen, shown while run loads resources in phase 1.
                g.drawString("加载中...", (screenWidth - measureText("加载中...")) / 2, screenHeight / 2, 0);
                if (images[8] == null) {
                    try {
                        images[8] = Image.createImage("/s.png");
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }
                g.setClip((screenWidth - 16) / 2, 50, 16, 16);
                // Spinner: two 16-pixel frames at offsets 64 and 80 of images[8], alternating each
                // frame.
                g.drawImage(images[8], (screenWidth - 16) / 2 - 64 - frame % 2 * 16, 50, 0);
                return;
            } else if (phase == 2) {
                if (style == 0) {
                    for (int col = 0; col < screenWidth / 8; col++) {
                        g.fillRect(col * 8, 0, 8 - frame, screenHeight);
                    }
                } else if (style == 1) {
                    for (int col = 0; col < 7; col++) {
                        for (int row = 0; row < 7; row++) {
                            drawSquare(g, 16 + col * 32, 16 + row * 32, 3 + col - frame);
                        }
                    }
                } else if (style == 2) {
                    for (int col = 0; col < 33 - frame; col++) {
                        for (int row = 0; row < 33 - frame; row++) {
                            g.fillRoundRect(screenWidth - (col << 4) - (33 - frame - col - row >> 1), screenHeight - (row << 4) - (33 - frame - col - row >> 1), 33 - frame - col - row, 33 - frame - col - row, 8, 8);
                        }
                    }
                }
            }
        }
    }

    // 绘制以 (x, y) 为中心的方块，大小随 size 增长，最大为 3
    private static void drawSquare(Graphics g, int x, int y, int size) {
        // Sizes 0 to 3 give half-widths of 4, 8, 12 and 16, so squares are 8 to 32 pixels wide.
        // Negative sizes draw nothing, so later columns wait their turn.
        if (size >= 0) {
            if (size > 3) {
                size = 3;
            }
            int half = (size + 1) * 4;
            g.fillRect(x - half, y - half, half * 2, half * 2);
        }
    }

    /**
     * Sets a gray of 255 / b × a when a is at most b, with 255 / b truncated first. For b 110 the
     * factor is 2, so the brightest gray is 220. Negative results become black, and for a above b
     * the color is left as it was.
     */
    private static void setFadeColor(Graphics g, int a, int b) {
        if (a <= b) {
            if (255 / b * a < 0) {
                a = 0;
            }
            g.setColor(255 / b * a, 255 / b * a, 255 / b * a);
        }
    }

    // 按切片绘制图片，每片按正弦偏移，形成波浪展开效果
    private void drawWavingImage(Graphics g, int step, int total, int axis, Image img, int x, int y, int turns) {
        // step runs from 0 to total across the effect. Slices are rows when axis equals horizontal
        // and columns otherwise. Both total and the slice count must be non-zero, since both are
        // divisors.
        int width;
        int height;
        if (axis == horizontal) {
            width = img.getWidth();
            height = img.getHeight();
        } else {
            width = img.getHeight();
            height = img.getWidth();
        }
        // For width 100 and step 15 of 30: visibleWidth 50, amplitude 12 and a starting phase of
        // 180 degrees.
        int halfWidth = width / 2;
        // With sliceSize 1, every pixel row or column is its own slice.
        int slices = height / sliceSize;
        // visibleWidth grows from 0 to the full width while amplitude shrinks from a quarter of
        // the width to 0.
        int visibleWidth = width * step / total;
        int amplitude = width * (total - step) / (total * 4);
        // phase sweeps a full circle over the effect, and phaseStep spreads turns full waves over
        // the slices.
        int phase = circleDegrees * step / total;
        int phaseStep = circleDegrees * turns / slices;
        for (int i = 0; i < slices; i++) {
            // sin uses 1024 for 1, so shifting right by 10 turns amplitude*sin into a pixel offset
            // between -amplitude and amplitude.
            int offset = amplitude * sin(phase) >> 10;
            if (axis == horizontal) {
                g.setClip(x + halfWidth - visibleWidth / 2 + offset, y + i * sliceSize, visibleWidth, sliceSize);
                // Each slice draws the whole image shifted by offset, and the clip keeps just that
                // slice.
                g.drawImage(img, x + offset, y, 0);
            } else {
                g.setClip(x + i * sliceSize, y + halfWidth - visibleWidth / 2 + offset, sliceSize, visibleWidth);
                g.drawImage(img, x, y + offset, 0);
            }
            phase += phaseStep;
        }
    }

    /**
     * Game loop, one tick per pass while running is true. Each tick updates the active screen from
     * the key flags, or runs the transition or the pause menu if one is active. It then clears the
     * one-shot key flags, repaints, waits for the paint and sleeps 60 ms. When the loop ends, the
     * MIDlet is destroyed.
     */
    public final void run() {
        while (running) {
            try {
                if (!transitioning && !menuOpen) {
                    if (screenState == 0) {
                        // Loads images in three batches at counts 5, 10 and 15, so the splash is
                        // on screen during the loads. Past 30 the logo screen follows.
                        if (counter == 5) {
                            images[3] = Image.createImage("/5.png");
                            images[4] = Image.createImage("/6.png");
                            images[5] = Image.createImage("/7.png");
                            images[6] = Image.createImage("/8.png");
                        } else if (counter == 10) {
                            images[11] = Image.createImage("/ee.png");
                            images[12] = Image.createImage("/xiao.png");
                            images[13] = Image.createImage("/110.png");
                            images[14] = Image.createImage("/111.png");
                            images[15] = Image.createImage("/1100.png");
                        } else if (counter == 15) {
                            images[7] = Image.createImage("/10.png");
                            images[18] = Image.createImage("/1111.png");
                            images[49] = Image.createImage("/map.png");
                        }
                        counter++;
                        if (counter > 30) {
                            counter = 0;
                            screenState++;
                        }
                    } else if (screenState == 1) {
                        counter++;
                        if (counter > 30) {
                            transitioning = true;
                            transitionStyle = 2;
                            counter = 0;
                            screenState = 2;
                            for (byte i = 0; i < 2; i++) {
                                images[i] = null;
                            }
                            System.gc();
                        }
                    } else if (screenState == 2) {
                        counter += introText.length * (s_fontHeight + 1) / 100;
                        if (counter >= introText.length * (s_fontHeight + 1) + 30 || backHeld) {
                            counter = 0;
                            screenState = 4;
                            gameState = 0;
                            images[0] = null;
                            System.gc();
                        }
                    } else if (screenState == 4) {
                        if (animFrame == 0) {
                            counter++;
                            if (counter > 10) {
                                animFrame = 1;
                            }
                        } else {
                            counter--;
                            if (counter < 0) {
                                animFrame = 0;
                            }
                        }
                        // The title cursor runs from 0 to 5 with wrap-around and steps over entry
                        // 1 (continue) when saveFormat is 0. Down from 0 with no save therefore
                        // goes to 2.
                        if (upPressed) {
                            cursor--;
                            if (cursor < 0) {
                                cursor = 5;
                            } else if (cursor == 1 && saveFormat == 0) {
                                cursor = 0;
                            }
                        } else if (downPressed) {
                            cursor++;
                            if (cursor > 5) {
                                cursor = 0;
                            } else if (cursor == 1 && saveFormat == 0) {
                                cursor = 2;
                            }
                        } else if (fireHeld || confirmHeld) {
                            if (cursor == 0) {
                                // New game: every story, stat and inventory field returns to its
                                // start, all slots are emptied to -1, a random transition leads
                                // in, and the first guide line is prepared. nextState 6 shows the
                                // chapter title once the map has loaded.
                                bossSpawned = false;
                                chapterIndex = 0;
                                cameraX = 0;
                                cameraY = 0;
                                storyStep = 0;
                                questIndex = 0;
                                playerX = 112;
                                playerY = 64;
                                level = 0;
                                mapId = 9;
                                experience = 0;
                                this.experienceNeeded = 400;
                                attack = 6;
                                defense = 6;
                                gold = 0;
                                moveDirection = 0;
                                dialogIndex = 0;
                                hp = 50;
                                maxHp = 50;
                                turnLimit = 0;
                                this.nextState = 6;
                                for (int slot = 0; slot < itemIds.length; slot++) {
                                    itemCounts[slot] = 0;
                                    itemIds[slot] = 0;
                                }
                                transitioning = true;
                                transitionStyle = (byte) Math.abs(random.nextInt() % 3);
                                screenState = 5;
                                gameState = 0;
                                cursor = 0;
                                for (byte i = 0; i < itemIds.length; i++) {
                                    itemIds[i] = -1;
                                    itemCounts[i] = 0;
                                }
                                potionCounts = new byte[3];
                                setDialogText(guideText[dialogIndex]);
                            } else if (cursor == 1) {
                                // Continue: the fields already hold the save, since the title
                                // screen reloads it every frame. The saved gameState becomes
                                // nextState and is restored after the map loads.
                                bossSpawned = false;
                                screenState = 5;
                                transitioning = true;
                                transitionStyle = (byte) Math.abs(random.nextInt() % 3);
                                this.nextState = gameState;
                                gameState = 0;
                                cursor = 0;
                            } else if (cursor == 2) {
                                // Help, sound and about screens. Back returns from them through
                                // the last branch of this chain.
                                screenState = 7;
                                scrollOffset = 0;
                            } else if (cursor == 3) {
                                screenState = 8;
                            } else if (cursor == 4) {
                                screenState = 9;
                                scrollOffset = 0;
                            } else if (cursor == 5) {
                                // Quit: the loop ends after this tick.
                                running = false;
                                stopMusic();
                            }
                        }
                    } else if (screenState == 5) {
                        if (gameState == 1) {
                            // Back opens the pause menu anywhere on the map except in the shop,
                            // where back steps out of the shop menus instead.
                            if (backHeld && moveState != 4) {
                                menuOpen = true;
                                menuIndex = 0;
                            }
                            // While idle, every tick without a key calls checkFacedTile. Triggers
                            // that don't need fireHeld, such as exits, fire as soon as the player
                            // faces them.
                            if (moveState == 0) {
                                if (!inMenu) {
                                    // Direction keys turn the player and start a walk, 3 opens the
                                    // stats overlay and 1 shows the quest hint.
                                    if (upHeld) {
                                        moveDirection = 0;
                                        startMove(0);
                                    } else if (downHeld) {
                                        moveDirection = 1;
                                        startMove(1);
                                    } else if (leftHeld) {
                                        moveDirection = 2;
                                        startMove(2);
                                    } else if (rightHeld) {
                                        moveDirection = 3;
                                        startMove(3);
                                    } else if (menuHeld) {
                                        inMenu = true;
                                        selectedItem = 0;
                                        itemScroll = 0;
                                        cursor = 0;
                                    } else if (hintHeld) {
                                        moveState = 3;
                                        setDialogText(questHints[questIndex]);
                                    } else {
                                        checkFacedTile(moveDirection);
                                    }
                                } else if (skipHeld || fireHeld) {
                                    // Fire or 5 closes the stats overlay.
                                    inMenu = false;
                                    selectedItem = 0;
                                    itemScroll = 0;
                                    cursor = 0;
                                }
                            } else if (moveState == 1) {
                                // Walk steps are taken here, one per tick.
                                updateMovement();
                            } else if (moveState == 3) {
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                    }
                                }
                            } else if (moveState == 4) {
                                if (shopMode == 1) {
                                    // The buy-list cursor is clamped to the five entries.
                                    if (upPressed) {
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 0;
                                        }
                                    } else if (downPressed) {
                                        cursor++;
                                        if (cursor > potionNames.length - 1) {
                                            cursor = (byte) (potionNames.length - 1);
                                        }
                                    } else if (fireHeld) {
                                        // Prices are 20, 50 and 80 for the potions and 600 for
                                        // each stat boost. Too little gold does nothing.
                                        if (cursor == 0) {
                                            if (gold >= 20) {
                                                gold -= 20;
                                                addItem(10, 1);
                                            }
                                        } else if (cursor == 1) {
                                            if (gold >= 50) {
                                                gold -= 50;
                                                addItem(11, 1);
                                            }
                                        } else if (cursor == 2) {
                                            if (gold >= 80) {
                                                gold -= 80;
                                                addItem(12, 1);
                                            }
                                        } else if (cursor == 3) {
                                            if (gold >= 600) {
                                                gold -= 600;
                                                attack++;
                                            }
                                        } else if (cursor == 4) {
                                            if (gold >= 600) {
                                                gold -= 600;
                                                defense++;
                                            }
                                        }
                                    } else if (backHeld) {
                                        cursor = 0;
                                        shopMode = 0;
                                    }
                                } else if (shopMode == 2) {
                                    // The sell list is rebuilt from the slots on every tick, so a
                                    // sale that empties a slot shortens it at once.
                                    byte count = 0;
                                    for (byte i = 0; i < itemIds.length; i++) {
                                        if (itemCounts[i] > 0) {
                                            count++;
                                        }
                                    }
                                    byte[] ids = new byte[count];
                                    byte[] counts = new byte[count];
                                    byte slot = 0;
                                    for (byte j = 0; j < itemIds.length; j++) {
                                        if (itemCounts[j] > 0) {
                                            ids[slot] = itemIds[j];
                                            counts[slot] = itemCounts[j];
                                            slot++;
                                        }
                                    }
                                    if (upPressed) {
                                        if (count > 0) {
                                            cursor--;
                                            if (cursor < 0) {
                                                cursor = 0;
                                            }
                                        }
                                    } else if (downPressed) {
                                        if (count > 0) {
                                            cursor++;
                                            // The cursor stays within the held list.
                                            if (cursor > count - 1) {
                                                cursor = (byte) (count - 1);
                                            }
                                        }
                                    } else if (fireHeld) {
                                        if (count > 0) {
                                            // Selling removes one unit and pays 10, 25 or 40 for
                                            // potions and 1 for anything else.
                                            removeItem(ids[cursor], 1);
                                            if (ids[cursor] >= 10) {
                                                gold += 10 + (ids[cursor] - 10) * 15;
                                            } else if (ids[cursor] >= 0) {
                                                gold++;
                                            }
                                        }
                                    }
                                    // Back from selling returns to the buy or sell menu.
                                    if (backHeld) {
                                        cursor = 0;
                                        shopMode = 0;
                                    }
                                } else if (shopMode == 0) {
                                    if (upPressed) {
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 0;
                                        }
                                    } else if (downPressed) {
                                        cursor++;
                                        if (cursor > 1) {
                                            cursor = 1;
                                        }
                                    } else if (fireHeld) {
                                        // Choosing buy or sell resets the cursor to the top of
                                        // that list.
                                        if (cursor == 0) {
                                            shopMode = 1;
                                        } else if (cursor == 1) {
                                            shopMode = 2;
                                        }
                                        cursor = 0;
                                    } else if (backHeld) {
                                        // Back from the top shop menu closes the shop.
                                        cursor = 0;
                                        shopMode = 0;
                                        moveState = 0;
                                    }
                                }
                            }
                            // Story driver, run on every map tick after the input above. Each
                            // storyStep range shows guideText[dialogIndex] as a story line and
                            // advances both indexes when its last page closes. Single steps gate
                            // on smsProgress, end a chapter, start the final battle or wait for a
                            // talk on some map.
                            if (storyStep <= 3) {
                                moveState = 2;
                                // The text is cut again every tick from the same line, and
                                // textScroll carries the page position between ticks.
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        // dialogIndex and storyStep rise together, so the next
                                        // tick shows the next line.
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep == 4) {
                                // First gate. With one confirmed prompt the quest hint is set and
                                // the story waits for the talk on map 2. Otherwise the pay prompt
                                // opens.
                                if (smsProgress >= 1) {
                                    questIndex = 0;
                                } else {
                                    gameState = 9;
                                }
                            } else if (storyStep > 4 && storyStep < 10) {
                                moveState = 2;
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep == 10) {
                                // Second gate, needing two confirmations. The story then waits for
                                // the small potion to be handed over on map 2.
                                if (smsProgress >= 2) {
                                    questIndex = 1;
                                } else {
                                    gameState = 9;
                                }
                            } else if (storyStep > 10 && storyStep < 24) {
                                // From here questIndex 2 points to the next destination.
                                questIndex = 2;
                                moveState = 2;
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep == 24) {
                                // End of chapter one. The closing bars play, and the story then
                                // waits at 25 for the talk on map 4.
                                gameState = 5;
                                counter = 0;
                                storyStep++;
                            } else if (storyStep >= 27 && storyStep <= 43) {
                                questIndex = 3;
                                moveState = 2;
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep == 44) {
                                // Third gate. Once it is passed, the story waits for the talk on
                                // map 5.
                                if (smsProgress < 3) {
                                    gameState = 9;
                                }
                            } else if (storyStep >= 45 && storyStep <= 65) {
                                moveState = 2;
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep == 66) {
                                // End of the next chapter. The minigame board is prepared here,
                                // because the chapter end at step 67 leads into the minigame
                                // instead of the chapter title.
                                gameState = 5;
                                counter = 0;
                                storyStep++;
                                initBoard();
                            } else if (storyStep >= 69 && storyStep <= 81) {
                                questIndex = 4;
                                moveState = 2;
                                setDialogText(guideText[dialogIndex]);
                                if (skipHeld || fireHeld) {
                                    textScroll += (s_fontHeight + 1) * 2;
                                    if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                        textScroll = 0;
                                        moveState = 0;
                                        dialogIndex++;
                                        storyStep++;
                                        moving = false;
                                    }
                                }
                            } else if (storyStep != 82) {
                                // Step 82 falls outside this branch and waits for the talk on map
                                // 2. Step 90 matches nothing here either and waits for map 5.
                                if (storyStep >= 83 && storyStep <= 89) {
                                    questIndex = 5;
                                    moveState = 2;
                                    setDialogText(guideText[dialogIndex]);
                                    if (skipHeld || fireHeld) {
                                        textScroll += (s_fontHeight + 1) * 2;
                                        if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                            textScroll = 0;
                                            moveState = 0;
                                            dialogIndex++;
                                            storyStep++;
                                            moving = false;
                                        }
                                    }
                                } else if (storyStep >= 91 && storyStep < 95) {
                                    moveState = 2;
                                    setDialogText(guideText[dialogIndex]);
                                    if (skipHeld || fireHeld) {
                                        textScroll += (s_fontHeight + 1) * 2;
                                        if (textScroll > (dialogLines.length - 2) * (s_fontHeight + 1)) {
                                            textScroll = 0;
                                            moveState = 0;
                                            dialogIndex++;
                                            storyStep++;
                                            moving = false;
                                        }
                                    }
                                } else if (storyStep == 95) {
                                    // bossSpawned stops the boss battle from starting again on
                                    // later ticks. setCombatStats ignores the level for type 10
                                    // and always gives 127/127/30/30; the battle copies are set
                                    // as checkEncounter sets them.
                                    if (!bossSpawned) {
                                        transitioning = true;
                                        transitionStyle = 0;
                                        gameState = 2;
                                        setCombatStats(10, enemyLevel);
                                        battleAtk = attack;
                                        battleDef = defense;
                                        battleEnemyAtk = enemyAtk;
                                        battleEnemyDef = enemyDef;
                                        cursor = 0;
                                        bossSpawned = true;
                                    }
                                }
                            }
                        } else if (gameState == 2) {
                            // Battle input, handled only on the command bar, the skill list and
                            // the potion bar. The command cursor toggles between skills (0) and
                            // potions (1).
                            if (battlePanel == 0) {
                                if (leftPressed) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 1;
                                    }
                                } else if (rightPressed) {
                                    cursor++;
                                    if (cursor > 1) {
                                        cursor = 0;
                                    }
                                } else if (fireHeld) {
                                    if (cursor == 0) {
                                        battlePanel = 1;
                                    } else if (cursor == 1) {
                                        battlePanel = 2;
                                    }
                                }
                            } else if (battlePanel == 1) {
                                // Skill list: the cursor moves within a five-row window, and
                                // itemScroll moves the window at its edges, never past level. With
                                // level 6, cursor 4 and scroll 0, down keeps the cursor at 4 and
                                // raises scroll to 1, selecting skill 5.
                                if (upPressed) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                        if (itemScroll > 0) {
                                            itemScroll--;
                                        }
                                    }
                                } else if (downPressed) {
                                    cursor++;
                                    if (cursor > 4 || cursor > level) {
                                        cursor = 4;
                                        if (cursor > level) {
                                            cursor = level;
                                        }
                                        if (itemScroll < level - 4) {
                                            itemScroll++;
                                        }
                                    }
                                } else if (fireHeld || confirmHeld) {
                                    // Confirming switches to the action view and applies the
                                    // effect now. drawBattle animates it and drains the damage
                                    // afterwards.
                                    battlePanel = 3;
                                    battlePhase = 0;
                                    if (selectedItem == 0) {
                                        // Scratch damage less one is 1 to 6 times battle attack,
                                        // minus enemy defense. A roll of 3 with attack 6 against
                                        // defense 1 gives 17, so 18 HP are lost.
                                        actionLimit = (byte) ((Math.abs(random.nextInt() % 6) + 1) * battleAtk - battleEnemyDef);
                                    } else if (selectedItem != 1) {
                                        if (selectedItem == 2) {
                                            // Heals 5, capped at maxHp.
                                            hp += 5;
                                            if (hp > maxHp) {
                                                hp = maxHp;
                                            }
                                        } else if (selectedItem == 3) {
                                            // Stat skills move a battle copy by 1, capped at 3
                                            // from the base value, and deal 1 HP through
                                            // actionLimit 0.
                                            battleAtk++;
                                            if (battleAtk > attack + 3) {
                                                battleAtk = (byte) (attack + 3);
                                            }
                                            actionLimit = 0;
                                        } else if (selectedItem == 6) {
                                            battleEnemyDef--;
                                            if (battleEnemyDef < enemyDef - 3) {
                                                battleEnemyDef = (byte) (enemyDef - 3);
                                            }
                                            actionLimit = 0;
                                        } else if (selectedItem == 5) {
                                            battleDef++;
                                            if (battleDef > defense + 3) {
                                                battleDef = (byte) (defense + 3);
                                            }
                                            actionLimit = 0;
                                        } else if (selectedItem == 4) {
                                            battleEnemyAtk--;
                                            if (battleEnemyAtk < enemyAtk - 3) {
                                                battleEnemyAtk = (byte) (enemyAtk - 3);
                                            }
                                            actionLimit = 0;
                                        } else if (selectedItem == 7) {
                                            battleAtk++;
                                            if (battleAtk > attack + 3) {
                                                battleAtk = (byte) (attack + 3);
                                            }
                                            battleDef++;
                                            if (battleDef > defense + 3) {
                                                battleDef = (byte) (defense + 3);
                                            }
                                            actionLimit = 0;
                                        } else if (selectedItem != 8) {
                                            if (selectedItem == 9) {
                                                // Final skill: three times the scratch damage.
                                                actionLimit = (byte) ((Math.abs(random.nextInt() % 6) + 1) * battleAtk * 3 - battleEnemyDef);
                                            }
                                        }
                                    }
                                }
                                // Kept in step with the cursor every tick, so a confirm on a later
                                // tick uses the highlighted skill.
                                selectedItem = (byte) (itemScroll + cursor);
                            } else if (battlePanel == 2) {
                                if (leftPressed) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 2;
                                    }
                                } else if (rightPressed) {
                                    cursor++;
                                    if (cursor > 2) {
                                        cursor = 0;
                                    }
                                } else if (fireHeld) {
                                    // A potion heals (cursor + 1) thirds of maxHp, for example 20
                                    // of 60 for the small one. The enemy then takes its turn.
                                    if (potionCounts[cursor] > 0) {
                                        hp += (cursor + 1) * maxHp / 3;
                                        if (hp > maxHp) {
                                            hp = maxHp;
                                        }
                                        removeItem(cursor + 10, 1);
                                        cursor = 0;
                                        battlePanel = 4;
                                        battlePhase = 0;
                                    }
                                } else if (backHeld) {
                                    // Back leaves the potion bar.
                                    battlePanel = 0;
                                    cursor = 0;
                                }
                            }
                        } else if (gameState == 3) {
                            // Game over: any key restores the starting stats and position,
                            // prepares the first guide line and returns to the title.
                            if (anyKeyHeld) {
                                storyStep = 0;
                                hp = 50;
                                maxHp = 50;
                                attack = 6;
                                defense = 6;
                                turnLimit = 0;
                                screenState = 4;
                                mapId = 9;
                                cameraX = 0;
                                cameraY = 0;
                                playerX = 112;
                                playerY = 64;
                                moveDirection = 0;
                                dialogIndex = 0;
                                battlePanel = 0;
                                setDialogText(guideText[dialogIndex]);
                                try {
                                    images[9] = null;
                                    images[20] = Image.createImage("/333.png");
                                } catch (Exception e) {
                                    // 忽略异常
                                }
                            }
                        } else if (gameState == 4) {
                            // Game cleared: 5 or back returns to the title.
                            if (skipHeld || backHeld) {
                                screenState = 4;
                                try {
                                    images[9] = null;
                                    images[20] = Image.createImage("/333.png");
                                } catch (Exception e) {
                                    // 忽略异常
                                }
                            }
                        } else if (gameState == 5) {
                            // Chapter-end bars. Once counter holds at 54, any key goes on: to the
                            // minigame when storyStep is 67, otherwise to the chapter title.
                            counter++;
                            if (counter > 54) {
                                counter = 54;
                            }
                            if (counter == 54) {
                                if (anyKeyHeld) {
                                    if (storyStep == 67) {
                                        gameState = 7;
                                        counter = 0;
                                    } else {
                                        gameState = 6;
                                        counter = 0;
                                    }
                                }
                            }
                        } else if (gameState == 6) {
                            // Chapter title: any key resumes the map.
                            if (anyKeyHeld) {
                                gameState = 1;
                            }
                        } else if (gameState == 7) {
                            // Minigame tick: the ball moves first, then the paddle.
                            updateBall();
                            movePaddle();
                        } else if (gameState == 9) {
                            if (confirmHeld) {
                                // Pay prompt, on the left soft key. A true result from
                                // Verifier.verify counts the confirmation, saves the count and
                                // resumes the map. Otherwise the game returns to the title.
                                if (Verifier.verify("10729", "51153")) {
                                    smsProgress++;
                                    saveSmsCount();
                                    gameState = 1;
                                } else {
                                    menuOpen = false;
                                    screenState = 4;
									try {
										images[9] = null;
										images[20] = Image.createImage("/333.png");
									} catch (Exception e) {
									}
                                }
                            }
                        }
                    } else if ((screenState >= 6 || gameState == 4) && backHeld) {
                        // Help, sound and about screens return to the title on back.
                        screenState = 4;
                    }
                } else if (transitioning) {
                    // Transition, phase 0: counts cover frames, then switches to the loading
                    // phase.
                    if (transitionPhase == 0) {
                        transitionFrame++;
                        if (transitionFrame > getTransitionSteps(transitionStyle)) {
                            transitionPhase = 1;
                            transitionFrame = 0;
                        }
                    } else if (transitionPhase == 1) {
                        try {
                            if (screenState == 2) {
                                // Intro transition: the title and shared images load on the first
                                // loading frame.
                                if (transitionFrame == 0) {
                                    images[0] = Image.createImage("/2.png");
                                    images[1] = Image.createImage("/3.png");
                                    images[2] = Image.createImage("/4.png");
                                    images[20] = Image.createImage("/333.png");
                                    images[17] = Image.createImage("/gg.png");
                                }
                            } else if (screenState == 5) {
                                // Start of a game: the dialog panel and the map load, then the
                                // gameState chosen on the title (nextState) takes over.
                                if (gameState == 0) {
                                    if (transitionFrame == 0) {
                                        try {
                                            images[0] = Image.createImage("/9.png");
                                            mapData = new TileMap("/_" + mapId + ".bin");
                                            mapData.setTileImage(images[49]);
                                            gameState = this.nextState;
                                            this.nextState = 0;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else if (gameState == 1) {
                                    if (transitionFrame == 0) {
                                        // A map change reloads the map. The end of a battle sets
                                        // skipLoad and keeps the map already loaded.
                                        if (!skipLoad) {
                                            mapData = new TileMap("/_" + mapId + ".bin");
                                            mapData.setTileImage(images[49]);
                                        }
                                        skipLoad = false;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // 忽略异常
                        }
                        // The loading screen also lasts steps + 1 ticks, and then the transition
                        // ends.
                        transitionFrame++;
                        if (transitionFrame > getTransitionSteps(transitionStyle)) {
                            transitionPhase = 0;
                            transitionFrame = 0;
                            transitioning = false;
                        }
                    }
                } else if (menuOpen) {
                    // Pause menu. Back closes it only from the save-done screen, and entries are
                    // picked with the left soft key.
                    if (backHeld && !menuReady) {
                        menuOpen = false;
                        menuReady = true;
                        subState = 0;
                    } else if (upPressed && menuReady) {
                        // In battle the cursor jumps by 2 and wraps, so only entries 0 and 2 can
                        // be chosen and saving is not offered. Up from 0 gives -2, which wraps to
                        // 2.
                        if (gameState != 2) {
                            menuIndex--;
                        } else {
                            menuIndex -= 2;
                        }
                        if (menuIndex < 0) {
                            menuIndex = 2;
                        }
                    } else if (downPressed && menuReady) {
                        if (gameState != 2) {
                            menuIndex++;
                        } else {
                            menuIndex += 2;
                        }
                        if (menuIndex > 2) {
                            menuIndex = 0;
                        }
                    } else if (confirmHeld) {
                        if (menuIndex == 0) {
                            menuOpen = false;
                        } else if (menuIndex == 1) {
                            try {
                                // A failed save is ignored, and the save-done screen shows either
                                // way.
                                saveGame();
                            } catch (Exception e) {
                                // 忽略异常
                            }
                            subState = 1;
                            menuReady = false;
                        } else if (menuIndex == 2) {
                            menuOpen = false;
                            // Main menu: the title images go back into their slots, as after game
                            // over.
                            screenState = 4;
                            try {
                                images[9] = null;
                                images[20] = Image.createImage("/333.png");
                            } catch (Exception e) {
                                // 忽略异常
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // 忽略异常
            }
            
            // One-shot flags last exactly one tick. The four held direction flags stay until
            // keyReleased.
            clearKeys();
            repaint();
            // Waits for the paint to finish, so run's updates and drawScene's updates never
            // overlap.
            serviceRepaints();
            try {
                // About 60 ms between ticks, plus the time the tick and the paint take.
                Thread.sleep(60L);
            } catch (Exception e) {
                // 忽略异常
            }
        }
        GameMID.instance.destroyApp(true);
    }

    // 按键事件处理方法
    public final void keyPressed(int keyCode) {
        // Raw key codes: negative values are the handset's soft and direction keys, and KEY_NUM0 to
        // KEY_NUM9 are the digits. 2/4/6/8 double as directions, 1 shows the quest hint, 3 the
        // stats screen, and 5 is skipHeld.
        anyKeyHeld = true;
        switch (keyCode) {
            // The right soft key and the clear key both count as back.
            case -11: // 清除
            case -7: // 右软键
                keyPressCount++;
                backHeld = true;
                return;
            case -6: // 左软键
                confirmHeld = true;
                keyPressCount++;
                return;
            // The center key sets fireHeld only, not confirmHeld.
            case -5: // 确定
                fireHeld = true;
                break;
            case -4: // 右
                rightPressed = true;
                rightHeld = true;
                // On the sound screen right turns sound on and left turns it off. drawScene starts
                // or stops the music on the next frame.
                if (screenState == 8 && !soundOn) {
                    soundOn = true;
                    return;
                }
                break;
            case -3: // 左
                leftPressed = true;
                leftHeld = true;
                if (screenState == 8 && soundOn) {
                    soundOn = false;
                    return;
                }
                break;
            // Direction keys set both a one-shot flag, used by menus, and a held flag, used for
            // walking.
            case -2: // 下
                downPressed = true;
                downHeld = true;
                return;
            case -1: // 上
                upPressed = true;
                upHeld = true;
                return;
            case KEY_POUND:
                return;
            case KEY_STAR:
                return;
            case KEY_NUM0:
                return;
            case KEY_NUM1:
                hintHeld = true;
                return;
            case KEY_NUM2:
                upHeld = true;
                upPressed = true;
                return;
            case KEY_NUM3:
                menuHeld = true;
                return;
            case KEY_NUM4:
                leftHeld = true;
                leftPressed = true;
                return;
            case KEY_NUM5:
                skipHeld = true;
                return;
            case KEY_NUM6:
                rightHeld = true;
                rightPressed = true;
                return;
            case KEY_NUM7:
                return;
            case KEY_NUM8:
                downHeld = true;
                downPressed = true;
                return;
            case KEY_NUM9:
                return;
            default:
                break;
        }
    }

    /**
     * Only the four held direction flags are released here. The other flags need no release, since
     * clearKeys drops them each tick.
     */
    public final void keyReleased(int keyCode) {
        // Releases go through getGameAction. A held flag set by a digit clears only if the device
        // maps that digit to the same game action.
        switch (getGameAction(keyCode)) {
            case UP:
                upHeld = false;
                break;
            case DOWN:
                downHeld = false;
                break;
            case LEFT:
                leftHeld = false;
                break;
            case RIGHT:
                rightHeld = false;
                break;
        }
    }

    /**
     * Shared random source for encounters, drops, damage rolls, sparkles and brick frames.
     */
    public Random random;

    // 清除按键状态
    private void clearKeys() {
        // Clears the one-shot flags after each tick. The four held direction flags stay, so
        // holding a key keeps walking across ticks.
        anyKeyHeld = false;
        hintHeld = false;
        menuHeld = false;
        skipHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        fireHeld = false;
        confirmHeld = false;
        backHeld = false;
    }

    // 正弦表
    public short[] sineTable;
    /**
     * Entries per full turn in sineTable, 360. halfCircle and quarterCircle become 180 and 90 in
     * initSineTable.
     */
    public int circleDegrees;
    public int halfCircle;
    public int quarterCircle;

    /**
     * Key flags set in keyPressed. All but upHeld, downHeld, leftHeld and rightHeld are cleared by
     * clearKeys at the end of each tick.
     */
    public boolean anyKeyHeld;
    public boolean hintHeld;
    public boolean menuHeld;
    public boolean skipHeld;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean fireHeld;
    public boolean confirmHeld;
    public boolean backHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;

    // 初始化正弦表（定点数，1024 表示 1）
    private void initSineTable() {
        // Computed from circleDegrees, so the constructor must set that value first.
        halfCircle = circleDegrees >> 1;
        quarterCircle = halfCircle >> 1;
        sineTable = new short[circleDegrees];
        // 360 × 10000 / 2 / 31415 = 57, degrees per radian truncated. The pair turns by 1/57 of a
        // radian per step, about one degree.
        int stepsPerRadian = circleDegrees * 10000 / 2 / 31415;
        // cosine and sine are a turning pair scaled by 1024*57. cosine starts at full scale and
        // sine at zero.
        int cosine = 1024 * stepsPerRadian;
        int sine = 0;
        for (int angle = 0; angle < circleDegrees; angle++) {
            // Each entry is sine scaled back down. The first values come out as 0, 17 and 35,
            // close to 1024·sin of 0°, 1° and 2° (0, 17.9 and 35.7).
            int value = sine / stepsPerRadian;
            sineTable[angle] = (short) value;
            // The new sine value is fed back into cosine, and cosine then into sine, which keeps
            // the pair turning. Integer truncation adds up over the 360 steps.
            cosine -= value;
            sine += cosine / stepsPerRadian;
        }
        // Pins two exact values that the recurrence only approximates: sin 180° = 0 and sin 270° =
        // -1024.
        sineTable[halfCircle] = 0;
        sineTable[halfCircle + quarterCircle] = -1024;
    }

    // 正弦计算方法
    private short sin(int angle) {
        // Table lookup wrapped to one turn. The angle must not be negative, or the index would be
        // negative too.
        int index = angle % circleDegrees;
        return sineTable[index];
    }

    // 保存游戏
    private void saveGame() throws Exception {
        // Marks the record as a real save. The title menu lets the cursor onto continue once this
        // value is read back.
        saveFormat = 2;
        // The record is 82 bytes in a fixed order. loadGame reads the same fields with the same
        // widths in the same order. A change here needs the matching change there, and records
        // written before it will be misread.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(cameraX);
        out.writeInt(cameraY);
        out.writeInt(storyStep);
        out.writeByte(questIndex);
        out.writeInt(playerX);
        out.writeInt(playerY);
        out.writeByte(level);
        for (byte i = 0; i < itemIds.length; i++) {
            out.writeByte(itemIds[i]);
        }
        for (byte i = 0; i < itemIds.length; i++) {
            out.writeByte(itemCounts[i]);
        }
        out.writeByte(mapId);
        out.writeInt(experience);
        out.writeInt(this.experienceNeeded);
        out.writeByte(attack);
        out.writeByte(defense);
        out.writeInt(gold);
        out.writeByte(chapterIndex);
        out.writeInt(hp);
        out.writeInt(maxHp);
        out.writeInt(dialogIndex);
        out.writeByte(gameState);
        out.writeInt(saveFormat);
        out.writeByte(moveState);
        byte[] data = buffer.toByteArray();
        // One record per store: the first existing record is overwritten, otherwise one is added.
        RecordStore store = RecordStore.openRecordStore("band_save", true);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        if (enumeration.hasNextElement()) {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
        enumeration.destroy();
    }
    
    public final void hideNotify() {
        // While the game screen is active, losing visibility opens the pause menu, which halts
        // map, battle and minigame updates in run. The music stops if it was on.
        if (screenState == 5) {
            menuOpen = true;
        }
        menuIndex = 0;
        try {
            if (soundOn) {
                music.stop();
            }
        } catch (MediaException e) {
            // 忽略异常
        }
    }

	public final void showNotify() {
		// Music resumes only if sound is on. The pause menu stays open.
		if (soundOn) {
			try {
				music.start();
			} catch (MediaException e) {
			}
		}
	}

    // 加载游戏
    private void loadGame() throws Exception {
        // Opening with create set to true makes an empty store on the first run. With no record,
        // nothing is changed.
        RecordStore store = RecordStore.openRecordStore("band_save", true);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        if (enumeration.hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream in = new DataInputStream(buffer);
            cameraX = in.readInt();
            cameraY = in.readInt();
            storyStep = in.readInt();
            questIndex = in.readByte();
            playerX = in.readInt();
            playerY = in.readInt();
            level = in.readByte();
            for (byte i = 0; i < itemIds.length; i++) {
                itemIds[i] = in.readByte();
            }
            for (byte i = 0; i < itemIds.length; i++) {
                itemCounts[i] = in.readByte();
            }
            // The battle potion bar is rebuilt from the loaded slots.
            for (byte i = 0; i < potionCounts.length; i++) {
                potionCounts[i] = getItemCount(i + 10);
            }
            mapId = in.readByte();
            experience = in.readInt();
            this.experienceNeeded = in.readInt();
            attack = in.readByte();
            defense = in.readByte();
            gold = in.readInt();
            chapterIndex = in.readByte();
            hp = in.readInt();
            maxHp = in.readInt();
            dialogIndex = in.readInt();
            gameState = in.readByte();
            saveFormat = in.readInt();
            moveState = in.readByte();
            // The brick layout is not saved, so a save made inside the minigame resumes on a fresh
            // board with 3 lives.
            if (gameState == 7) {
                initBoard();
            }
        }
        store.closeRecordStore();
        enumeration.destroy();
    }

    /**
     * Walks forward recursively from index to the first live brick and stops there. Reaching index
     * 48 means all 48 bricks are gone: the story moves to step 68 and the chapter-end bars show.
     * Recursion depth is at most 48.
     */
    private void checkBricksLeft(int index) {
        if (index == 48) {
            storyStep = 68;
            gameState = 5;
            return;
        }
        if (!ballAlive[index]) {
            index++;
            checkBricksLeft(index);
        }
    }

    /**
     * Inclusive overlap test, so boxes that only touch count. A box at x 0 with width 7 and one at
     * x 7 overlap, since 7 is at most 0 + 7.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
            return true;
        }
        return false;
    }

    /**
     * Starts or resumes the music. Any failure, including a missing player, prints a message.
     */
    private void startMusic() {
        try {
            music.start();
        } catch (Exception ex) {
            System.out.println("error");
        }
    }
    
    /**
     * Stops the music only if it is playing. A missing player prints a message.
     */
    private void stopMusic() {
        try {
            if (music.getState() == Player.STARTED) {
                music.stop();
            }
        } catch (MediaException ex) {
            // 忽略异常
        } catch (NullPointerException ex) {
            System.out.println("Sounds.close() error");
        }
    }
    
    /**
     * Stores smsProgress as one int in its own single-record store, using the same
     * overwrite-or-add pattern as saveGame.
     */
    private static void saveSmsCount() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(buffer)).writeInt(smsProgress);
        byte[] data = buffer.toByteArray();
        RecordStore store;
        RecordEnumeration enumeration;
        if ((enumeration = (store = RecordStore.openRecordStore("Sms_save", true)).enumerateRecords(null, null, false)).hasNextElement()) {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
        enumeration.destroy();
    }
    
    /**
     * Reads smsProgress back if the store has a record. Otherwise the value stays as it was.
     */
    private static void loadSmsCount() throws Exception {
        RecordStore store;
        RecordEnumeration enumeration;
        if ((enumeration = (store = RecordStore.openRecordStore("Sms_save", true)).enumerateRecords(null, null, false)).hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream in;
            smsProgress = (in = new DataInputStream(buffer)).readInt();
        }
        store.closeRecordStore();
        enumeration.destroy();
    }
}
