/*
 * Runs the title sequence and main menu as a state machine stepped once per frame by update().
 * Storing a state code in nextState requests a transition (1 means none). update() applies it
 * through setState(), which raises stateChanged so the state's branch calls enterState() on its
 * first frame to load images and timers. render() paints the state and, unless the game is busy,
 * returns handleInput()'s verdict, where 100 means the screen is done. States run splash (3),
 * splash flash (4), ready (7), then main menu (5), with help (8) and about (6) returning to the
 * menu.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Updatable {
    /**
     * State codes held in state, previousState and nextState. 1 in nextState means no transition
     * is pending and 100 from render() means the screen finished, so neither value may be reused
     * as a state code.
     */
    private static final int STATE_HELP_DETAIL = 8;
    private static final int STATE_READY = 7;
    private static final int STATE_SPLASH_FLASH = 4;
    private static final int STATE_ABOUT = 6;
    private static final int STATE_SPLASH = 3;
    private static final int STATE_MAIN_MENU = 5;

    Game game;
    public byte state;
    /**
     * Pending state, or 1 for none. update() also stores render()'s result here, so between
     * rendering and choosing the next state it holds 1 or 100.
     */
    public byte nextState;
    /**
     * Set by setState(). The main menu reads it on entry to decide whether to keep the cursor
     * where reset() left it.
     */
    public byte previousState;

    /**
     * Order matches selectedIndex 0–4 as dispatched in update(): start, continue, help, about,
     * exit.
     */
    final String[] menuItems = {"开始", "继续", "帮助", "关于", "退出"};

    /**
     * Rows shown by the about and help screens, rebuilt by enterState() on every entry.
     */
    Vector helpLines;

    /**
     * Frames left in the splash, flash and ready states, counted down once per handled frame by
     * handleInput().
     */
    int splashTimer;
    /**
     * On main-menu entry it runs from 1 up to 22 and then rests at 0. No menu key is read until it
     * is 0.
     */
    int blinkCounter;
    /**
     * First helpLines row drawn, kept between 0 and helpLines.size() − visibleRows by the scroll
     * keys.
     */
    int scrollIndex;
    int visibleRows;
    int countdown;
    int selectedIndex;
    /**
     * RGB fill painted over the whole screen before anything else. It is white in the splash
     * states and 0 after reset().
     */
    int bgColor;

    /**
     * Frame phase 0–63 that offsets the about and help backdrop.
     */
    byte wobble;
    /**
     * Raised by setState() and cleared at the end of enterState(), so a state's entry work runs
     * once per change.
     */
    private boolean stateChanged;

    Image splashImage;
    Image startImage;
    Image iconImage;

    public MenuScreen(Game game) {
        this.game = game;
        // A new screen starts with the first splash pending, and the first update() applies it.
        this.nextState = STATE_SPLASH;
    }

    /**
     * Records the outgoing state, puts the pending marker back to 1 and flags the change, so
     * update() runs enterState() for the new state in the same call.
     */
    public final void setState(byte nextState) {
        this.stateChanged = true;
        this.previousState = this.state;
        this.state = nextState;
        this.nextState = 1;
        this.game.refresh();
    }

    /**
     * Drops the splash and start image references; iconImage is left as it is.
     */
    private void releaseImages() {
        this.splashImage = null;
        this.startImage = null;
        System.gc();
    }

    // Returns 100 once the current screen has been confirmed or has finished, otherwise 1.
    private byte handleInput() {
        byte result = 1;

        // A pending start-over confirmation takes the keys first. Key 131072 resets and saves the
        // data, clears the prompt and reports the menu done; key 262144 only dismisses the prompt;
        // any other frame returns 1.
        if (this.state == STATE_MAIN_MENU && this.game.confirmPending) {
            if (this.game.checkKey(131072, true)) {
                this.game.saveData.resetDefaults();
                this.game.saveData.save();
                this.game.confirmPending = false;
                this.game.setSoftKeys("", "");
                return 100;
            }

            if (this.game.checkKey(262144, true)) {
                this.game.confirmPending = false;
                this.game.setSoftKeys("", "");
            }

            return 1;
        }

        switch (this.state) {

            case STATE_SPLASH_FLASH:
            case STATE_SPLASH:
                // Counts the splash down, and key 4096 or 32 ends it early. With a timer of 20,
                // the first splash finishes by itself on the 21st call.
                if (this.splashTimer > 0) {
                    this.splashTimer--;
                    if (this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                        result = 100;
                    }
                } else {
                    result = 100;
                }
                break;

            case STATE_READY:
                // The timer only gates the blinking prompt in render(); the keys finish this
                // screen even while it is still running.
                if (this.splashTimer > 0) {
                    this.splashTimer--;
                }
                if (this.game.checkKey(131072, true)
                        || this.game.checkKey(4096, true)
                        || this.game.checkKey(32, true)) {
                    result = 100;
                }
                break;

            case STATE_ABOUT:
            case STATE_HELP_DETAIL:
                if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)) {
                    // Up moves one row while above 0, and down moves only while rows remain below
                    // the window. For example, 12 lines and 10 visible rows allow scrollIndex 0 to
                    // 2.
                    if (this.scrollIndex > 0) {
                        this.scrollIndex--;
                    }
                } else if (this.game.checkKey(16384, true) || this.game.checkKey(256, true)) {
                    if (this.scrollIndex + this.visibleRows < this.helpLines.size()) {
                        this.scrollIndex++;
                    }
                } else if (this.game.checkKey(131072, true)
                        || this.game.checkKey(4096, true)
                        || this.game.checkKey(32, true)) {
                    result = 100;
                }
                break;

            case STATE_MAIN_MENU:
                // For 21 frames after entry only blinkCounter advances, from 1 up to 22 and then
                // back to 0. During that time no key is read.
                if (this.blinkCounter > 0) {
                    this.blinkCounter++;

                    if (this.blinkCounter == 22) {
                        this.blinkCounter = 0;
                    }
                } else {
                    if (this.countdown > 0) {
                        this.countdown--;
                    }

                    if (this.game.checkKey(131072, true)
                            || this.game.checkKey(4096, true)
                            || this.game.checkKey(32, true)) {

                        result = 100;

                    } else if (this.game.checkKey(16384, true)
                            || this.game.checkKey(256, true)
                            || this.game.checkKey(8192, true)
                            || this.game.checkKey(64, true)) {

                        // Forward keys move the cursor and wrap, so 4 goes to 0.
                        this.selectedIndex = (this.selectedIndex + 1) % 5;

                    } else if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)
                            || this.game.checkKey(2048, true)
                            || this.game.checkKey(16, true)) {

                        // Adding 4 modulo 5 steps back without going negative: 0 goes to 4 and 3
                        // goes to 2.
                        this.selectedIndex = (this.selectedIndex + 4) % 5;
                    }
                }
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Entry work for a state: background colour, timers, scroll position and image loading. Image
     * load failures are caught and leave that image field as it was.
     */
    private void enterState(byte state) {
        switch (state) {

            case STATE_SPLASH:
                this.bgColor = 16777215;
                this.splashTimer = 20;
                try {
                    this.splashImage = Image.createImage("/menu/splogo.png");
                } catch (Exception ex) {
                    ErrorLog.logException(ex);
                }
                break;

            case STATE_SPLASH_FLASH:
                this.bgColor = 16777215;
                this.splashTimer = 25;
                try {
                    this.splashImage = Image.createImage("/menu/splogo.png");
                } catch (Exception ex) {
                }
                break;

            case STATE_READY:
                this.bgColor = 16777215;
                this.splashTimer = 30;
                try {
                    this.splashImage = Image.createImage("/menu/start.png");
                } catch (Exception ex) {
                }
                break;

            case STATE_MAIN_MENU:
                this.blinkCounter = 1;
                this.countdown = 4;
                try {
                    this.startImage = Image.createImage("/menu/start.png");
                } catch (Exception ex) {
                }
                break;

            case STATE_ABOUT:
                this.helpLines = new Vector();
                this.helpLines.addElement("\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4");
                this.helpLines.addElement("");
                this.helpLines.addElement("\u5ba2\u670d\u7535\u8bdd\uff1a");
                this.helpLines.addElement("000-12345678");
                this.helpLines.addElement("\u5ba2\u670d\u90ae\u7bb1\uff1a");
                this.helpLines.addElement("support@");
                this.helpLines.addElement("studio.example");
                // Rows that fit below the header. For example, screenHeight 160 and fontHeight 12
                // give (160 − 36) / 12 = 10 rows.
                this.visibleRows = (UiStyle.screenHeight - 36) / UiStyle.fontHeight;
                this.scrollIndex = 0;
                break;

            case STATE_HELP_DETAIL:
                // A width of screenWidth − 10 together with the text x of 5 leaves a 5-pixel margin
                // on each side.
                this.helpLines = TextRenderer.wrapText("游戏简介：\n科技缩短了空间的距离，改善了人类的生活，却扰乱了原本和谐的宇宙世界，不断从空间裂缝中涌出的异形星球的生物威胁着人类的安全，合金猎人奉命出动，消灭在控制这些生物的母兽。但是，整个事件没有那么简单，一支神秘的星际战队悄悄出现在了合金猎人的面前，更大的危机等待你去解决了。\n游戏说明：\n在行星、飞船、太空站等据点上会遇敌，有特殊标记的据点会有比较强的敌人驻守，消灭它可以直接通过据点。攻击敌人或者受到攻击都可以积蓄能量，能量一旦达到饱和，可以通过*键发动技能，消灭关底的首脑即可进入下一关\n操作方法：\n向上移动角色/光标：方向键上或数字键2 向下移动角色/光标：方向键下或数字键8 向左移动角色/光标：方向键左或数字键4 向右移动角色/光标：方向键右或数字键6 攻击：数字键5 释放技能：*键 确定选择：左软键或数字键5 取消选择：右软键 调出菜单时游戏暂停。", UiStyle.font, UiStyle.screenWidth - 10, " ");
                this.visibleRows = (UiStyle.screenHeight - 36) / UiStyle.fontHeight;
                this.scrollIndex = 0;
                break;
            default:
                break;
        }
        this.stateChanged = false;
    }

    /**
     * Called when leaving a state, and it can free the images. A selection of 0 or more is stored
     * one lower as the cursor, so reset(true, 4) from about lands on item 3 and reset(true, 3)
     * from help on item 2. A selection of −1 leaves the cursor alone.
     */
    public final void reset(boolean freeImages, int selection) {
        if (freeImages) {
            this.releaseImages();
        }
        if (selection >= 0) {
            this.selectedIndex = selection - 1;
        }
        this.bgColor = 0;
    }

    /**
     * Clears to bgColor and draws the splash image if one is loaded: full-screen with a panel in
     * the ready state, at (11, 19) otherwise. Then it draws the state's own content and returns
     * the input result that update() stores in nextState.
     */
    private byte render() {
        this.game.graphics.setColor(this.bgColor);
        this.game.graphics.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);

        if (this.splashImage != null) {
            if (this.state != STATE_READY) {
                this.game.graphics.drawImage(this.splashImage, 11, 19, Graphics.TOP | Graphics.LEFT);
            } else {
                this.game.graphics.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.game.graphics.setColor(49, 70, 107);
                // Fixed 128-pixel-wide panel from y 52 to 128; the main menu paints the same
                // rectangle behind its items.
                this.game.graphics.fillRect(0, 52, 128, 76);
            }

        }

        switch (this.state) {

            case STATE_MAIN_MENU:
                this.game.graphics.drawImage(this.startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.game.graphics.setColor(49, 70, 107);
                this.game.graphics.fillRect(0, 52, 128, 76);

                this.game.graphics.setColor(255, 0, 0);
                // The cursor dot sits 3 pixels below its item's text. With fontHeight 12, item 2's
                // text is at y 50 + 15 × 2 = 80 and its dot at 53 + 30 = 83.
                this.game.graphics.fillRoundRect(45, 53 + this.selectedIndex * (UiStyle.fontHeight + 3), 10, 10, 8, 8);

                this.game.graphics.setColor(0, 218, 72);
                for (int i = 0; i < 5; i++) {
                    this.game.graphics.drawString(this.menuItems[i], 65, 50 + (UiStyle.fontHeight + 3) * i, Graphics.TOP | Graphics.LEFT);
                }

                break;

            case STATE_ABOUT:
                // wobble is 0–63. For wobble 10 the backdrop is drawn at (−10, −27), sized
                // screenWidth + 10 by screenHeight + 27, so it always covers the screen while it
                // drifts.
                this.wobble = (byte) (this.game.frameCount % 64L);
                this.game.drawBackdrop(this.game.graphics, -(this.wobble % 32), -((64 - this.wobble) / 2),
                        UiStyle.screenWidth + this.wobble % 32, UiStyle.screenHeight + (64 - this.wobble) / 2);

                TextRenderer.drawOutlinedString(this.game.graphics, 14671331, 6973824, "关 于", UiStyle.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);

                this.game.graphics.setColor(16777215);

                // Draws at most visibleRows rows from scrollIndex. The scroll bounds in
                // handleInput() keep i + scrollIndex below helpLines.size().
                int nRows = (this.visibleRows > this.helpLines.size()) ? this.helpLines.size() : this.visibleRows;
                for (int i = 0; i < nRows; i++) {
                    this.game.graphics.drawString(
                            (String) this.helpLines.elementAt(i + this.scrollIndex), 5, 24 + i * UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);

                }
                break;

            case STATE_READY:
                // The prompt shows only after the 30-frame timer has run out, and then blinks,
                // drawn while frameCount mod 9 is 0–5, so on 6 of every 9 frames.
                if (this.splashTimer <= 0 && this.game.frameCount % 9L < 6L) {
                    TextRenderer.drawOutlinedString(this.game.graphics, 14671331, 6973824, "按确定键继续",
                            UiStyle.screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case STATE_HELP_DETAIL:
                // Same drifting backdrop and row layout as the about screen, under a different
                // heading.
                this.wobble = (byte) (this.game.frameCount % 64L);
                this.game.drawBackdrop(this.game.graphics, -(this.wobble % 32), -((64 - this.wobble) / 2),
                        UiStyle.screenWidth + this.wobble % 32, UiStyle.screenHeight + (64 - this.wobble) / 2);

                TextRenderer.drawOutlinedString(this.game.graphics, 14671331, 6973824, "帮 助", UiStyle.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);

                this.game.graphics.setColor(16777215);

                nRows = (this.visibleRows > this.helpLines.size()) ? this.helpLines.size() : this.visibleRows;
                for (int i = 0; i < nRows; i++) {
                    this.game.graphics.drawString(
                            (String) this.helpLines.elementAt(i + this.scrollIndex), 5, 24 + i * UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }

        // While game.busyTicks is positive the frame is still drawn but no input is read, so no
        // screen can finish.
        if (this.game.busyTicks > 0) {
            return 1;
        }
        return handleInput();
    }

    /**
     * Applies any pending transition, then runs the current state's branch. It returns 3 after
     * start or continue, 5 for exit and 1 otherwise.
     */
    public final byte update() {
        if (this.nextState != 1) {
            setState(this.nextState);
        }
        switch (this.state) {
            case STATE_SPLASH:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("", "");

                }
                this.nextState = render();
                if (this.nextState == 100) {
                    // Leaving a splash frees its image, and the next call applies the new state.
                    this.nextState = STATE_SPLASH_FLASH;
                    this.reset(true, -1);
                    return 1;
                }
                break;
            case STATE_SPLASH_FLASH:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("", "");

                }
                this.nextState = render();
                if (this.nextState == 100) {
                    this.nextState = STATE_READY;
                    this.reset(true, -1);
                    return 1;
                }
                break;
            case STATE_READY:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("", "");

                }
                this.nextState = render();
                if (this.nextState == 100) {
                    // The ready screen hands over without reset(), so the background colour and
                    // the image loaded here stay in place.
                    this.nextState = STATE_MAIN_MENU;
                    return 1;
                }
                break;
            case STATE_MAIN_MENU:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("", "");

                    // Coming back from about (6), help (8) or state 9 keeps the cursor set by
                    // reset(). Any other entry puts it on continue (1) when tutorialDone is set,
                    // else on start (0).
                    if (this.previousState != STATE_ABOUT && this.previousState != 9 && this.previousState != STATE_HELP_DETAIL) {
                        this.selectedIndex = this.game.saveData.tutorialDone ? 1 : 0;
                    }
                }
                this.nextState = render();
                if (this.nextState == 100) {
                    // The menu stays current (nextState 1) unless the chosen item is help or
                    // about.
                    this.nextState = 1;
                    switch (this.selectedIndex) {
                        case 0:
                            this.nextState = 1;

                            // With a save present, start first asks for confirmation and stays in
                            // the menu, and handleInput() deals with the answer on later frames.
                            if (this.game.saveData.tutorialDone) {
                                this.game.confirmPending = true;

                                this.game.promptText = "已经有记录了，如果开始数据将被清除，您确认要开始吗？";
                                this.game.setSoftKeys("是", "否");
                                return 1;
                            }

                            // With no save yet, fresh defaults are written with tutorialDone set.
                            // The next menu entry then puts the cursor on continue, and start will
                            // ask for confirmation.
                            this.game.saveData.resetDefaults();
                            this.game.saveData.tutorialDone = true;

                            this.game.saveData.save();
                            return 3;
                        case 1:
                            this.nextState = 1;

                            // Continue loads the save when one exists and otherwise behaves like a
                            // fresh start.
                            if (this.game.saveData.tutorialDone) {
                                this.game.saveData.load();
                                return 3;
                            }

                            this.game.saveData.resetDefaults();
                            this.game.saveData.tutorialDone = true;

                            this.game.saveData.save();
                            return 3;
                        case 2:
                            this.nextState = STATE_HELP_DETAIL;
                            return 1;
                        case 3:
                            this.nextState = STATE_ABOUT;
                            return 1;
                        case 4:
                            // Exit is signalled to the caller by returning 5; the screen sets no
                            // state of its own.
                            this.nextState = 1;
                            return 5;
                    }

                    return 1;
                }

                break;

            case STATE_ABOUT:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("确认", "");

                }
                this.nextState = render();
                if (this.nextState == 100) {
                    this.nextState = STATE_MAIN_MENU;
                    this.reset(true, 4);
                    return 1;
                }
                break;
            case STATE_HELP_DETAIL:
                if (this.stateChanged) {
                    enterState(this.state);
                    this.game.setSoftKeys("确认", "");

                }
                this.nextState = render();
                if (this.nextState == 100) {
                    this.nextState = STATE_MAIN_MENU;
                    this.reset(true, 3);
                    return 1;
                }
                break;
        }
        return 1;
    }
}
