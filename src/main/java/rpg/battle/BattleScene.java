/*
 * Runs one battle screen on a MIDP canvas: it loads the scene's images, builds a map's enemies and
 * items from StageData, and each update call draws a frame and then either plays a screen wipe or
 * advances one logic step. update is the entry point: a pending map change starts the wipe, the
 * new map is loaded once the wipe reaches its second phase, and runFrame runs only when no wipe or
 * hold is active. runFrame takes one branch per frame, in priority order: defeat countdown,
 * victory countdown, dialog, pause menu, player state 7, then normal play. The player's hp and
 * hits are read from the canvas at construction and written back by unload.
 */
package rpg.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All battle state sits in package-visible fields; Player and the enemy classes receive this scene
 * in their constructors.
 */
public final class BattleScene implements Scene {
    /**
     * Static, so every instance shares the wipe progress; it counts up during phase 1 and down
     * during phase 2.
     */
    static int wipeOffset = 0;
    /**
     * Wipe phase: 0 none, 1 strips covering the screen, 2 strips uncovering it; update and
     * drawWipe change it.
     */
    byte phase;
    /** 关卡号 */
    int stageIndex;
    int mapWidth;
    int mapHeight;
    /** 是否等待切换关卡 */
    boolean transitionPending;
    /**
     * Read by update once the covering wipe reaches phase 2, so it must be set before
     * transitionPending is raised.
     */
    int nextStage;
    Player player;
    /** 视角X坐标 */
    int cameraX;
    /** 视角Y坐标 */
    int cameraY;
    int cameraMargin;
    /**
     * Holds BattleEnemy objects; normal play prunes dead ones and adds a new wave when fewer than
     * four remain.
     */
    Vector monsters;
    /**
     * Holds Enemy objects built from StageData.items; they are drawn here but never updated.
     */
    Vector items;
    /** 敌方当前血量 */
    int enemyHp;
    /** 敌方总血量 */
    int maxEnemyHp;
    int maxPlayerHp;
    Image background;
    Image[] obstacles;
    /**
     * Zero while the battle goes on; once positive, runFrame advances it each frame and leaves
     * with 2 at 50, and drawFrame drops dialogImage in.
     */
    int defeatTimer;
    Image powFill;
    Image hpBar;
    Image hpFill;
    Image enemyHpFill;
    Image powBar;
    Image[] pauseIcons;
    Image enemyHpBar;
    Image[] charIcons;
    Image[] stateIcons;
    Image dialogImage;
    boolean soundMenuOpen;
    boolean menuOpen;
    boolean helpShown;
    /**
     * Pixels the menu panel moves left per frame: 10 while sliding in, -10 while sliding out, 0 at
     * rest.
     */
    int menuSlide;
    int menuLabelWidth;
    int menuWidth;
    /**
     * Left edge of the menu panel; it starts off screen at screenWidth and is recomputed each
     * frame in drawFrame.
     */
    int menuX;
    /** 菜单选项 */
    String[] menuItems;
    /**
     * Index into menuItems; 0 continue, 1 settings, 2 exit, as the switch in runFrame handles
     * them.
     */
    byte menuCursor;
    /** 角色动画帧 */
    Sprite[][] charSprites = new Sprite[3][12];
    /**
     * Indexed [kind][row][frame]; loadEnemySprites fills only kinds 0 and 1.
     */
    Sprite[][][] enemySprites;
    Sprite[] bossSprites;
    Sprite charSprite;
    Sprite swordFlash;
    /**
     * Together with odd values of player.spare, makes drawBackground paint a white frame.
     */
    boolean flashing;
    /**
     * Once positive, it counts to 50 in runFrame, and drawFrame slides the two halves of the
     * victory image together.
     */
    int victoryTimer;
    /** 游戏引用 */
    GameCanvas game;
    int difficulty;
    Image[] extraImages;

    /**
     * Allocates the fixed-size image and sprite tables, loads shared images, sizes the pause menu,
     * restores player hp and hits from the canvas, builds the map at g.stage and places the player
     * at (90, 90).
     */
    public BattleScene(GameCanvas g) {
        transitionPending = false;
        obstacles = new Image[2];
        pauseIcons = new Image[3];
        charIcons = new Image[3];
        enemySprites = new Sprite[4][3][10];
        bossSprites = new Sprite[4];
        stateIcons = new Image[2];
        monsters = new Vector();
        enemyHp = maxEnemyHp = 100;
        maxPlayerHp = 100;
        cameraMargin = 20;
        difficulty = 1;
        victoryTimer = defeatTimer = 0;
        items = new Vector();
        // A single try covers all loads, so one exception skips every later load and leaves those
        // fields null, while construction continues.
        try {
            background = nurturanceMID.loadImage("/battle/battlebg.png");
            obstacles[0] = nurturanceMID.loadImage("/battle/tree.png");
            obstacles[1] = nurturanceMID.loadImage("/battle/rock.png");
            stateIcons[0] = nurturanceMID.loadImage("/battle/st10.png");
            stateIcons[1] = nurturanceMID.loadImage("/battle/st4.png");
            loadCharSprites();
            swordFlash = new Sprite(nurturanceMID.loadImage("/battle/sword_flash.png"), 41, 39);
            enemyHpBar = nurturanceMID.loadImage("/battle/emhp.png");
            enemyHpFill = nurturanceMID.loadImage("/battle/emhp1.png");
            hpBar = nurturanceMID.loadImage("/battle/hp.png");
            hpFill = nurturanceMID.loadImage("/battle/hp1.png");
            powBar = nurturanceMID.loadImage("/battle/pow.png");
            powFill = nurturanceMID.loadImage("/battle/pow1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuItems = new String[]{"继续", "设置", "退出"};
        // The menu box width comes from a two-character label plus side padding and 8 pixels, not
        // from the item labels.
        menuLabelWidth = Metrics.padding[2] + Metrics.padding[3] + Metrics.font.stringWidth("状态") + 8;
        // One lineHeight per menu item plus padding[0] and padding[1], e.g. three items at
        // lineHeight 20 with padding 4 and 4 gives 68.
        menuWidth = Metrics.padding[0] + Metrics.padding[1] + menuItems.length * Metrics.lineHeight;
        // Starting past the right edge makes the first slide-in begin off screen.
        menuX = Metrics.screenWidth;
        game = g;
        // 创建玩家
        player = new Player(this);
        player.hp = g.savedHp;
        player.hits = g.savedHits;
        // Must come after game is assigned, because loadStage reads game.random and game.bossType;
        // the player is placed after the map is built.
        loadStage(g.stage);
        player.x = 90;
        player.y = 90;
    }

    /**
     * Clears every slot and then the array itself, and requests a collection; does nothing while
     * extraImages is null.
     */
    private void releaseExtraImages() {
        if (extraImages != null) {
            for (int i = 0; i < extraImages.length; i++)
                extraImages[i] = null;

            extraImages = null;
            System.gc();
        }
    }

    /** 更新视角位置（跟随玩家） */
    public final void updateCamera() {
        // Centers the view on the player and clamps it to the map, e.g. screenWidth 176 and
        // player.x 50 give -38, clamped to 0. The right clamp runs last, so a map narrower than
        // the screen leaves cameraX negative.
        cameraX = player.x - Metrics.screenWidth / 2;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + Metrics.screenWidth > mapWidth) {
            cameraX = mapWidth - Metrics.screenWidth;
        }
        // The extra 26 moves the view up, so the player sits 26 pixels below screen center.
        cameraY = player.y - Metrics.screenHeight / 2 - 26;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + Metrics.screenHeight > mapHeight) {
            cameraY = mapHeight - Metrics.screenHeight;
        }
    }

    /** 加载关卡地图 */
    private void loadStage(int newStage) {
        // Replaces the whole map: sets its size, frees extra images, empties both vectors and
        // refills them, so anything left from the previous map is discarded.
        stageIndex = newStage;
        mapWidth = StageData.sizes[stageIndex][0];
        mapHeight = StageData.sizes[stageIndex][1];
        releaseExtraImages();
        monsters.removeAllElements();
        items.removeAllElements();
        System.gc();
        // Each StageData.items row gives a kind byte and two ints, passed directly to the Enemy
        // constructor.
        for (int j = 0; j < StageData.items[stageIndex].length; j++) {
            items.addElement(new Enemy(this, (byte) StageData.items[stageIndex][j][0], StageData.items[stageIndex][j][1], StageData.items[stageIndex][j][2]));
        }
        // Only column 0 of each monster row is used, and positions are random: abs(nextInt() %
        // (mapWidth - 20)) + 10 stays in 10..mapWidth-11, e.g. 10..229 on a 240-wide map. A
        // dimension of exactly 20 makes the remainder throw ArithmeticException.
        for (int j = 0; j < StageData.monsters[stageIndex].length; j++) {
            monsters.addElement(
                    new BattleEnemy(
                            this, StageData.monsters[stageIndex][j][0],
                            "",
                            Math.abs(game.random.nextInt() % (mapWidth - 20)) + 10,
                            Math.abs(game.random.nextInt() % (mapHeight - 20)) + 10
                    ));
        }
        // When bossType is 2, one more enemy of that type, carrying bossName, is added at a random
        // spot, and helpShown is set.
        if (game.bossType == 2) {
            helpShown = true;
            monsters.addElement(
                    new BattleEnemy(
                            this,
                            game.bossType,
                            game.bossName,
                            Math.abs(game.random.nextInt() % (mapWidth - 20)) + 10,
                            Math.abs(game.random.nextInt() % (mapHeight - 20)) + 10
                    ));
        }
    }

    /**
     * Drops image and sprite references so they can be collected, then copies the player's hp and
     * hits back to the canvas, where the next constructor reads them.
     */
    public final void unload() {
        releaseExtraImages();
        pauseIcons[1] = pauseIcons[0] = null;
        charIcons[1] = charIcons[0] = dialogImage = null;
        for (int i = 0; i < charSprites.length; i++) {
            for (int j = 0; j < charSprites[i].length; j++) {
                charSprites[i][j] = null;
            }
        }
        for (int i = 0; i < enemySprites.length; i++) {
            for (int j = 0; j < enemySprites[i].length; j++) {
                for (int k = 0; k < enemySprites[i][j].length; k++) {
                    enemySprites[i][j][k] = null;
                }
            }
        }
        charSprite = null;
        for (int i = 0; i < bossSprites.length; i++)
            bossSprites[i] = null;

        for (int i = 0; i < stateIcons.length; i++)
            stateIcons[i] = null;

        obstacles[0] = obstacles[1] = null;
        monsters.removeAllElements();
        charSprites = null;
        swordFlash = null;
        System.gc();
        game.savedHp = player.hp;
        game.savedHits = player.hits;
    }

    /**
     * 主循环返回值 : 1:继续本场战斗,2:离开战斗(失利或退出),7:跳转关卡
     */
    private byte runFrame() {
        // The result defaults to 1; only the exit confirmation sets 2 here, while the countdown
        // branches return directly.
        byte result = 1;
        // Defeat countdown: the player and living monsters keep animating, and monster AI runs
        // unless player.state is 14, until the timer reaches 50.
        if (defeatTimer > 0) {
            defeatTimer++;
            if (defeatTimer >= 50)
                return 2;
            else {
                player.animate();
                if (player.state != 14) {
                    for (int i = 0; i < monsters.size(); i++) {
                        if (((BattleEnemy) monsters.elementAt(i)).alive == 1) {
                            (((BattleEnemy) monsters.elementAt(i))).updateAnim();
                        }
                    }
                    for (int i = 0; i < monsters.size(); i++) {
                        if (((BattleEnemy) monsters.elementAt(i)).alive == 1) {
                            (((BattleEnemy) monsters.elementAt(i))).updateAi();
                        }
                    }
                }
            }
        } else if (victoryTimer > 0) {
            // Victory countdown: at 50 the return position is copied from world map node 0 and
            // committed to the save before returning 7.
            victoryTimer++;
            if (victoryTimer >= 50) {
                // 跳转关卡
                game.save.returnX = game.worldMap.nodes[0].x;
                game.save.returnY = game.worldMap.nodes[0].y;
                game.save.commit();
                return 7;
            }
        } else if (game.dialogOpen) {
            // Any dialog other than the exit confirmation (menu open, cursor on the last item)
            // closes on a confirm key and restores the menu soft keys, or blank keys when no menu
            // is open.
            if (!menuOpen || menuCursor != menuItems.length - 1) {
                if (game.keyPressed(131072, true) || game.keyPressed(4096, true) || game.keyPressed(32, true)) {
                    game.setSoftKeys(menuOpen ? "确认" : "", menuOpen ? "返回" : "");
                    game.dialogOpen = false;
                }
            } else {
                // Exit confirmation: a confirm key leaves the battle with 2, and key 262144
                // cancels back to the menu's soft keys.
                if (game.keyPressed(131072, true) || game.keyPressed(4096, true) || game.keyPressed(32, true)) {
                    game.dialogOpen = false;
                    game.setSoftKeys("", "");
                    result = 2;
                } else if (game.keyPressed(262144, true)) {
                    game.dialogOpen = false;
                    game.setSoftKeys("确认", "返回");
                }
            }
        } else if (!menuOpen && game.keyPressed(262144, true)) {
            // With the menu closed, setMenuOpen(false) starts the slide-in animation instead of
            // opening the menu at once.
            setMenuOpen(false);
        } else if (menuOpen) {
            // While the sound panel shows, any of four keys flips soundOn and starts track 0 or
            // stops playback; key 262144 closes the panel.
            if (soundMenuOpen) {
                if (game.keyPressed(262144, true)) {
                    soundMenuOpen = false;
                } else if (game.keyPressed(2048, true) || game.keyPressed(16, true) || game.keyPressed(8192, true) || game.keyPressed(64, true)) {
                    game.save.soundOn = !game.save.soundOn;
                    if (game.save.soundOn) {
                        game.audio.play((byte) 0);
                    } else {
                        game.audio.stop();
                    }
                }
            }
            // A confirm key closes the sound panel if it shows, and otherwise acts on the
            // highlighted item.
            if (game.keyPressed(131072, true) || game.keyPressed(4096, true) || game.keyPressed(32, true)) {
                if (game.dialogOpen) {
                    game.dialogOpen = false;
                    game.setSoftKeys(menuOpen ? "确认" : "", menuOpen ? "返回" : "");
                } else {
                    if (soundMenuOpen) {
                        soundMenuOpen = false;
                    } else {
                        switch (menuCursor) {
                            case 0:// 继续
                                setMenuOpen(false);
                                break;
                            case 1:// 设置
                                soundMenuOpen = true;
                                break;
                            case 2:// 退出
                                game.dialogOpen = true;
                                game.dialogText = "您确认要退出?";
                                game.setSoftKeys("是", "否");
                                break;
                        }
                    }
                }
            } else if (game.keyPressed(16384, true) || game.keyPressed(256, true)) {
                // The cursor wraps forward, so with three items 2 goes to 0; moving off item 1
                // closes the sound panel.
                menuCursor = (byte) (++menuCursor % menuItems.length);
                if (menuCursor != 1) {
                    soundMenuOpen = false;
                }
            } else if (game.keyPressed(1024, true) || game.keyPressed(4, true)) {
                // Adding menuItems.length before subtracting keeps the remainder non-negative, so
                // from 0 the cursor goes to 2.
                menuCursor = (byte) ((menuItems.length + menuCursor - 1) % menuItems.length);
                if (menuCursor != 1) {
                    soundMenuOpen = false;
                }
            } else if (game.keyPressed(262144, true)) {
                // Starts the slide-out; drawFrame clears menuOpen once the panel has left the
                // screen.
                setMenuOpen(false);
            }
        } else if (player.state == 7) {
            player.animate();
            player.update();
        } else {
            player.animate();
            // Normal play: dead monsters are removed in the same pass that animates living ones,
            // and i-- revisits the index that the removal shifted into place.
            for (int i = 0; i < monsters.size(); i++) {
                if (((BattleEnemy) monsters.elementAt(i)).alive == 1) {
                    (((BattleEnemy) monsters.elementAt(i))).updateAnim();
                } else {
                    monsters.removeElementAt(i);
                    i--;
                }
            }
            // The player updates after monster animation and before monster AI, and AI is skipped
            // while player.state is 14.
            player.update();
            if (player.state != 14) {
                for (int i = 0; i < monsters.size(); i++) {
                    if (((BattleEnemy) monsters.elementAt(i)).alive == 1) {
                        (((BattleEnemy) monsters.elementAt(i))).updateAi();
                    }
                }
            }
            // Below four monsters a new wave spawns; nextInt() % 3 ranges -2..2, so the wave adds
            // 4 to 8 type-0 enemies.
            if (monsters.size() < 4) {
                int newWaveSize = 6 + game.random.nextInt() % 3;
                for (int i = 0; i < newWaveSize; i++) {
                    monsters.addElement(
                            new BattleEnemy(
                                    this, 0,
                                    "",
                                    Math.abs(game.random.nextInt() % (mapWidth - 20)) + 10,
                                    Math.abs(game.random.nextInt() % (mapHeight - 20)) + 10
                            ));
                }
            }
        }
        return result;
    }

    /**
     * Fill widths are scaled ratios, e.g. enemyHp 50 of 100 gives 50*38/100 = 19 pixels;
     * maxEnemyHp, maxHp and maxHits must be nonzero.
     */
    private void drawHud() {
        game.graphics.drawImage(enemyHpBar, Metrics.screenWidth - enemyHpBar.getWidth(), 0, 0);
        drawHpBar(2, Metrics.screenWidth - enemyHpBar.getWidth() + 18, 11, enemyHp * 38 / maxEnemyHp);
        game.graphics.drawImage(hpBar, 0, Metrics.screenHeight - powBar.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        // Lives are drawn plus one and only when above zero, e.g. lives 2 prints ×3.
        if (game.save.lives > 0) {
            game.graphics.setColor(0xFFFF00);
            game.graphics.drawString("×" + (game.save.lives + 1), hpBar.getWidth() + 2, Metrics.screenHeight - powBar.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        game.graphics.drawImage(powBar, 0, Metrics.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawHpBar(0, 24, Metrics.screenHeight - powBar.getHeight() - hpBar.getHeight() + 17, player.hp * 53 / player.maxHp);
        // A full hits bar blinks, hidden on frames where frameCount % 3 is 0. When full it shows
        // the skill prompt; otherwise the help prompt shows until hintState.shown is set.
        if (player.hits != player.maxHits || game.frameCount % 3 != 0L) {
            drawHpBar(1, 27, Metrics.screenHeight - powBar.getHeight() + 7, player.hits * 60 / player.maxHits);
            if (player.hits == player.maxHits) {
                game.graphics.setColor(0xF6F635);
                game.graphics.drawString("按*发动技能", 88, 184, Graphics.TOP | Graphics.LEFT);
            } else if (!game.hintState.shown) {
                game.graphics.setColor(0xF6F635);
                game.graphics.drawString("按#获得援助", Metrics.screenWidth - 2, Metrics.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Paints white when flashing and player.spare is odd, or in state 7 while counter % 2 is 1 and
     * counter is below 5; the rest of state 7 is black; otherwise the map tiles are drawn.
     */
    private void drawBackground() {
        if (flashing && player.spare % 2 == 1) {
            game.graphics.setColor(0xffffff);
            game.graphics.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
        } else if (player.state != 7 || player.counter >= 5 || (player.counter % 2 != 1)) {
            if (player.state == 7) {
                game.graphics.setColor(0x000000);
                game.graphics.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
            } else {
                // Column i is visited while its left edge lies before the view's right edge, and
                // drawn only if its right edge passes cameraX, e.g. tile width 64, cameraX 100,
                // screen 176 draws columns 1..4 at x -36, 28, 92, 156; rows work the same way.
                for (int i = 0; i * background.getWidth() < cameraX + Metrics.screenWidth; i++) {
                    if ((i + 1) * background.getWidth() > cameraX) {
                        for (int j = 0; j * background.getHeight() < cameraY + Metrics.screenHeight; j++) {
                            if ((j + 1) * background.getHeight() > cameraY) {
                                game.graphics.drawImage(background,
                                        i * background.getWidth() - cameraX,
                                        j * background.getHeight() - cameraY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
            }
        } else {
            game.graphics.setColor(0xffffff);
            game.graphics.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
        }
    }

    /**
     * Action 0 sets player state 7 and any other value sets state 12; an exception from setState
     * is logged, not rethrown.
     */
    public final void setPlayerAction(int action) {
        try {
            if (action == 0) {
                player.setState((byte) 7);
            } else {
                player.setState((byte) 12);
            }
        } catch (Exception e) {
            ErrorLog.record(e);
        }
    }

    /**
     * For kind 0 or 1, rows 0..2 get frames 0..3, row 1 also gets frames 4..9, and one boss sprite
     * is loaded; other kinds load nothing. A failed load is caught and ignored, leaving later
     * slots null.
     */
    public final void loadEnemySprites(int kind) {
        System.out.println("_etype = " + kind + "   " + "load");
        try {
            if (kind == 0) {
                for (int j = 0; j < 4; j++) {
                    enemySprites[0][0][j] = new Sprite(nurturanceMID.loadImage("/battle/em1_1" + (j + 1) + ".png"));
                    enemySprites[0][1][j] = new Sprite(nurturanceMID.loadImage("/battle/em1_2" + (j + 1) + ".png"));
                    enemySprites[0][2][j] = new Sprite(nurturanceMID.loadImage("/battle/em1_3" + (j + 1) + ".png"));
                }
                for (int j = 0; j < 6; j++) {
                    enemySprites[0][1][j + 4] = new Sprite(nurturanceMID.loadImage("/battle/emac1_2" + (j + 1) + ".png"));
                }
                bossSprites[0] = new Sprite(nurturanceMID.loadImage("/battle/enm1_4-0.png"));
            } else if (kind == 1) {
                for (int j = 0; j < 4; j++) {
                    enemySprites[1][0][j] = new Sprite(nurturanceMID.loadImage("/battle/em2_1" + (j + 1) + ".png"));
                    enemySprites[1][1][j] = new Sprite(nurturanceMID.loadImage("/battle/em2_2" + (j + 1) + ".png"));
                    enemySprites[1][2][j] = new Sprite(nurturanceMID.loadImage("/battle/em2_3" + (j + 1) + ".png"));
                }
                for (int j = 0; j < 6; j++) {
                    enemySprites[1][1][j + 4] = new Sprite(nurturanceMID.loadImage("/battle/emac2_2" + (j + 1) + ".png"));
                }
                bossSprites[1] = new Sprite(nurturanceMID.loadImage("/battle/enm2_4-0.png"));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Frames 0..4 of each of the three rows come from the char_mov files and frames 5..11 from the
     * char_attack files, so all 12 slots are filled; exceptions reach the constructor's try.
     */
    private void loadCharSprites() {
        System.out.println("load");
        for (int i = 0; i < 5; i++) {
            charSprites[0][i] = new Sprite(nurturanceMID.loadImage("/battle/char_mov1-" + i + ".png"));
            charSprites[1][i] = new Sprite(nurturanceMID.loadImage("/battle/char_mov2-" + i + ".png"));
            charSprites[2][i] = new Sprite(nurturanceMID.loadImage("/battle/char_mov3-" + i + ".png"));
        }
        for (int i = 0; i < 7; i++) {
            charSprites[0][i + 5] = new Sprite(nurturanceMID.loadImage("/battle/char_attack1-" + i + ".png"));
            charSprites[1][i + 5] = new Sprite(nurturanceMID.loadImage("/battle/char_attack2-" + i + ".png"));
            charSprites[2][i + 5] = new Sprite(nurturanceMID.loadImage("/battle/char_attack3-" + i + ".png"));
        }
        charSprite = new Sprite(nurturanceMID.loadImage("/battle/char4-0.png"));
    }

    /**
     * Draws eight black vertical strips, one per eighth of the screen, that grow in phase 1 and
     * shrink in phase 2; each width is twice the strip's distance from wipeOffset, clamped to [0,
     * screenWidth/8].
     */
    private void drawWipe() {
        int barWidth;
        int screenWidth = Metrics.screenWidth;
        int j = 0;
        game.graphics.setColor(0x000000);
        if (phase == 1) {
            while (j < 8) {
                // Subtracting j makes strip j start j frames after strip 0, giving a staggered
                // sweep.
                if ((barWidth = (wipeOffset - j) * 2) < 0)
                    barWidth = 0;

                if (barWidth > screenWidth / 8) {
                    barWidth = screenWidth / 8;
                    // When screenWidth is not a multiple of 8, strips widen by 2 to cover the
                    // rounding gap, e.g. 180/8 = 22 and 22*8 = 176 < 180, so strips become 24.
                    if (barWidth * 8 < screenWidth)
                        barWidth += 2;
                }
                game.graphics.fillRect(j * screenWidth / 8, 0, barWidth, Metrics.screenHeight);
                j++;
            }
            // With screenWidth 176, covering ends at wipeOffset 20, since (20-8)*16 = 192 > 176;
            // phase 2 restarts at 176/16 = 11, where strip 0 is exactly full at 22, and the next
            // update loads the new map.
            if ((wipeOffset - 8) * 2 * 8 > screenWidth) {
                wipeOffset = screenWidth / 16;
                phase = 2;
                game.graphics.setColor(0xffffff);
                game.graphics.drawString("正在加载......", Metrics.screenWidth / 2, Metrics.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
            wipeOffset++;
        } else if (phase == 2) {
            while (j < 8) {
                if ((barWidth = (wipeOffset + j) * 2) < 0)
                    barWidth = 0;

                if (barWidth > screenWidth / 8) {
                    barWidth = screenWidth / 8;
                    if (barWidth * 8 < screenWidth)
                        barWidth += 2;
                }
                // Strips are anchored at the right edge of each eighth, so they shrink toward the
                // right.
                game.graphics.fillRect((j + 1) * screenWidth / 8 - barWidth, 0, barWidth, Metrics.screenHeight);
                j++;
            }
            // Once wipeOffset falls below -8 even strip 7 is empty, and phase returns to 0.
            if (wipeOffset + 8 < 0) {
                wipeOffset = 0;
                phase = 0;
            }
            wipeOffset--;
        }
    }

    /**
     * Draws back to front: background, actors sorted by y, HUD, pause menu and sound panel, then
     * the defeat or victory overlay.
     */
    private void drawFrame() {
        drawBackground();
        Actor[] drawOrder = new Actor[1 + monsters.size() + items.size()];
        // In state 7, except on its white flash frames, items are left out of the draw list.
        if (player.state == 7 && (player.counter >= 5 || player.counter % 2 != 1)) {
            drawOrder = new Actor[1 + monsters.size()];
            drawOrder[0] = player;
            for (int i = 0; i < monsters.size(); i++)
                drawOrder[1 + i] = (BattleEnemy) monsters.elementAt(i);

        } else {
            drawOrder[0] = player;
            for (int i = 0; i < monsters.size(); i++)
                drawOrder[1 + i] = (BattleEnemy) monsters.elementAt(i);

            for (int i = 0; i < items.size(); i++)
                drawOrder[1 + monsters.size() + i] = (Enemy) items.elementAt(i);

        }
        // Exchange sort by ascending y, so actors lower on the map are drawn later and overlap
        // those above; cost grows with the square of the actor count.
        for (int i = 0; i < drawOrder.length - 1; i++) {
            for (int j = i + 1; j < drawOrder.length; j++) {
                if (drawOrder[j].y < drawOrder[i].y) {
                    Actor tmp = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = tmp;
                }
            }
        }
        for (int i = 0; i < drawOrder.length; i++)
            drawOrder[i].render();
        drawHud();
        if (menuOpen) {
            // menuSlide 0 pins the panel open; otherwise it moves left by menuSlide each frame,
            // snapping when it passes the open position and closing the menu once it passes the
            // right edge.
            if (menuSlide == 0) {
                menuX = Metrics.screenWidth - 2 - menuLabelWidth;
            } else {
                menuX = menuX - menuSlide;
                if (menuX < Metrics.screenWidth - 2 - menuLabelWidth) {
                    menuX = Metrics.screenWidth - 2 - menuLabelWidth - 1;
                    menuSlide = 0;
                } else if (menuX > Metrics.screenWidth) {// 退出菜单
                    menuSlide = 0;
                    menuCursor = 0;
                    menuOpen = false;
                    game.setSoftKeys("", "");
                }
            }
            game.drawPanel(game.graphics, menuX, 2, menuLabelWidth, menuWidth);
            game.graphics.setColor(0xffffff);
            for (int i = 0; i < menuItems.length; i++) {
                Gfx.drawText(game.graphics, 16777215, 0, menuItems[i], menuX + menuLabelWidth / 2, 2 + Metrics.padding[0] + i * Metrics.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
            if (menuSlide == 0 && menuOpen) {
                // (frameCount / 3) % 2 * 2 shifts the cursor between 0 and 2 pixels every three
                // frames.
                game.graphics.drawImage(game.cursorImage, menuX - game.cursorImage.getWidth() - (int) (game.frameCount / 3L) % 2 * 2, 2 + Metrics.padding[0] + menuCursor * Metrics.lineHeight, Graphics.LEFT | Graphics.TOP);
            }
            if (soundMenuOpen) {
                String s = "声音设置: < " + (game.save.soundOn ? "开" : "关") + " > ";
                int w = Metrics.padding[2] + Metrics.padding[3] + Metrics.font.stringWidth("声音设置: < 关 > ");
                int h = Metrics.padding[0] + Metrics.padding[1] + Metrics.lineHeight;
                // Sized for the longer off label, so the panel keeps one size for either value; >>
                // 1 centers it, since subtraction binds first.
                game.drawPanel(game.graphics, Metrics.screenWidth - w >> 1, Metrics.screenHeight - h >> 1, w, h);
                game.graphics.setColor(0xffffff);
                game.graphics.drawString(s, Metrics.screenWidth >> 1, (Metrics.screenHeight - Metrics.lineHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (defeatTimer > 0) {
            // The defeat image drops 10 pixels per step from y 0 to 70, then stays at 80.
            if (defeatTimer < 9)
                game.graphics.drawImage(dialogImage, (Metrics.screenWidth - dialogImage.getWidth()) / 2, (defeatTimer - 1) * 10, Graphics.LEFT | Graphics.TOP);
            else
                game.graphics.drawImage(dialogImage, (Metrics.screenWidth - dialogImage.getWidth()) / 2, 80, Graphics.LEFT | Graphics.TOP);

        } else if (victoryTimer > 0) {
            // The victory image is split into two 66x34 halves that start 77 pixels off center and
            // close by 11 per step, e.g. 11 at victoryTimer 7; from 8 on, the whole image is
            // drawn.
            if (victoryTimer < 8) {
                Gfx.drawRegion(game.graphics, dialogImage, 0, 0, Metrics.screenWidth / 2 - 66 - (8 - victoryTimer) * 11, (Metrics.screenHeight - dialogImage.getHeight()) / 2, 66, 34);
                Gfx.drawRegion(game.graphics, dialogImage, 66, 0, Metrics.screenWidth / 2 + (8 - victoryTimer) * 11, (Metrics.screenHeight - dialogImage.getHeight()) / 2, 66, 34);
            } else
                game.graphics.drawImage(dialogImage, Metrics.screenWidth / 2 - 66, (Metrics.screenHeight - dialogImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        }
    }

    /**
     * Draws the fill image once per pixel column, barWidth times; type 0 uses hpFill, 1 powFill, 2
     * enemyHpFill, and any other type or a width of zero or less draws nothing.
     */
    private void drawHpBar(int type, int x, int y, int barWidth) {
        for (int i = 0; i < barWidth; i++) {
            if (type == 0)
                game.graphics.drawImage(hpFill, x + i, y, Graphics.LEFT | Graphics.TOP);

            if (type == 1)
                game.graphics.drawImage(powFill, x + i, y, Graphics.LEFT | Graphics.TOP);

            if (type == 2)
                game.graphics.drawImage(enemyHpFill, x + i, y, Graphics.LEFT | Graphics.TOP);

        }
    }

    /**
     * true opens the menu in place with the cursor at 0. false animates: an open menu at rest
     * starts sliding out at -10, a closed one opens and slides in at 10 from the current menuX,
     * and a menu already sliding is left alone.
     */
    public final void setMenuOpen(boolean immediate) {
        if (immediate) {
            menuOpen = true;
            game.setSoftKeys("确认", "返回");
            menuX = Metrics.screenWidth - 2 - menuLabelWidth;
            menuSlide = 0;
            menuCursor = 0;
        } else if (menuOpen) {
            if (menuSlide == 0)
                menuSlide = -10;
        } else {
            menuOpen = true;
            game.setSoftKeys("确认", "返回");
            menuCursor = 0;
            menuSlide = 10;
        }
    }

    private final static int[][] glassData = {
            {21, 0, 27, 23, 3},
            {0, 23, 66, 119, 0},
            {66, 0, 82, 142, 0},
            {148, 0, 82, 142, 0},
            {230, 0, 82, 142, 0},
            {312, 0, 82, 142, 0},
            {394, 0, 82, 142, 0}
    };

    /**
     * Keeps track 1 playing when sound is on, drives map changes through the wipe and always draws
     * the frame; returns 1 while game.hold is positive or a wipe runs, otherwise runFrame's
     * result.
     */
    public final byte update() {
        if (game.save.soundOn) {
            if (!game.audio.isPlaying((byte) 1)) {
                game.audio.play((byte) 1);
            }
        }
        // A pending change first starts the covering wipe; the map is swapped only in phase 2, so
        // the reload happens while the strips cover the screen.
        if (transitionPending && phase == 0) {
            phase = 1;
            player.frameIndex = 0;
        } else if (transitionPending && phase == 2) {
            loadStage(nextStage);
            transitionPending = false;
        }
        drawFrame();
        if (game.hold > 0) {
            return 1;
        } else if (phase > 0) {
            drawWipe();
            return 1;
        } else {
            return runFrame();
        }
    }

    public final void collectGarbage() {
        System.gc();
    }
}
