/*
 * A MIDlet runs a game as a state machine keyed on GAMESTATE, where only state 11 (play) advances
 * and redraws on each update() call, and the other states only react to keys. Key codes go through
 * registerKey into per-binding bit masks in players[0][17] and [18], and processKeys later turns
 * each set bit into a performAction call. render() places a camera from the player's object cell
 * and clamps it to the world, then draws in layers through the shared Renderer: background,
 * objects dispatched by type range, markers, HUD and overlays. The few Sprite slots in
 * renderer.activeItems are moved and redrawn many times per frame, so each draw must finish before
 * the next reposition.
 */
import com.siemens.mp.lcdui.KeyDispatcher;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * update() and handleKeyPressed are synchronized on this instance, so a key press cannot change
 * GAMESTATE or paused while a frame is being advanced and drawn; keyEvent is not synchronized.
 */
public class StackAttack4 extends MIDlet implements CommandListener, KeyDispatcher, ItemCommandListener {
    private int GAMESTATE;
    public boolean paused;
    public GameCanvas canvas;
    private boolean stateFlag;
    /**
     * Sub-state of play (GAMESTATE 11): phases 2 and 5 draw the scene, phase 5 always adds the
     * pause screen, and phase 3 shows a centered text in which any key resets waitTicks.
     */
    private int gamePhase;
    private Vector items;
    /**
     * Re-entry guard for render(); every return path in render() sets it back to false.
     */
    boolean rendering = false;
    byte gameMode = 1;
    /**
     * One row per object: column 0 is the type (0 empty, 1 player, 19 to 26 actor, 27 to 34 player
     * variant, anything else a block), 1 and 2 the cell column and row, 3 and 4 offsets within the
     * cell, 7 an actor's direction and 8 an actor's sprite slot.
     */
    int[][] objects = null;
    Vector choices = new Vector<>();
    String choice = new String("");
    int hudVariant = 0;
    int worldWidth = 0;
    int worldHeight = 0;
    /**
     * baseX and baseY are the screen origin of the cell grid; a cell is 8 units drawn at 2 pixels
     * each, and rows count upward, so the y position is subtracted from baseY.
     */
    int baseX = 8;
    int baseY = 202;
    int viewX = 0;
    int viewY = 0;
    int gameType = 0;
    boolean captureRequested = false;
    long startTime = 0L;
    long currentTime = 0L;
    Font font = Font.getFont(0, 1, 0);
    /**
     * Per-player rows of 20 ints: 0 object index, 1 mode (3 switches the camera and markers), 2
     * lives, 3 score, 4 held item, 5 blink countdown, 15 marker and camera x, 17 held-key mask and
     * 18 replaced-key mask.
     */
    int[][] players = new int[2][20];
    /**
     * Only the first enemyCount rows are read: column 0 is the marker x, column 1 must be nonzero
     * to draw a marker, column 2 is an iconFrames index (0 for none).
     */
    int[][] enemies = new int[12][4];
    int enemyCount = 0;
    /**
     * Slots into renderer.activeItems: 0 background, 4 and 5 layers, 6 drawn just after the
     * layers.
     */
    int[] spriteIds = new int[9];
    int[] playerSpriteIds = new int[2];
    int[] hudTypeIds = new int[8];
    /**
     * HUD slots: 0 timer digits, 1 top bar, 2 counter pieces, 3 life icon, 5 held item, 7 score
     * digit; hudTypeIds holds the matching spriteTypes indices used for widths.
     */
    int[] hudSpriteIds = new int[8];
    int markerSprite = 0;
    int iconSprite = 0;
    Renderer renderer = new Renderer(this);
    /**
     * Wraps within 0..2 in keyEvent.
     */
    int menuSelection;
    int choiceIndex = 0;
    int listIndex = 0;
    boolean renderEnabled = true;
    private Vector listEntries;
    int waitTicks = 0;

    private void noOp() {}

    /**
     * Only play does work per tick: update2() advances, then render() draws, both under the lock
     * shared with handleKeyPressed.
     */
    public synchronized void update() {
        switch (GAMESTATE) {
            case 11:
                update2();
                render();
                break;
            default:
                break;
        }
    }

    /**
     * In states 1 to 3 any key goes to state 4. In play phase 2, keys -12 and -4 pause and go to
     * state 12, 35 toggles pause, and 42 saves a capture. The menu states route up/down (-61/-62),
     * select keys (-26, -4, 53) and -12 to per-state targets.
     */
    public synchronized void handleKeyPressed(int key) {
        switch (GAMESTATE) {
            case 1:
            case 2:
            case 3:
                setState(4);
                break;
            case 11:
                switch (gamePhase) {
                    case 2:
                        switch (key) {
                            case -12:
                                // Turning rendering off means render() draws nothing while state
                                // 12 is shown; the later unpause in state 12 does not turn it back
                                // on.
                                renderEnabled = false;
                                paused = true;
                                setState(12);
                                break;
                            case -4:
                                paused = true;
                                renderEnabled = false;
                                setState(12);
                                break;
                            case 35:
                                paused = !paused;
                                break;
                            case 42:
                                {
                                    // name made of the current date and time, e.g. "Jan_01_12_00_00"
                                    String name = new Date().toString().substring(4, 19).replace(' ', '_')
                                            .replace(':', '_');
                                    renderer.saveCapture(this, name);
                                    // Makes the next frames draw the capture notice over the HUD.
                                    captureRequested = true;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 3:
                        waitTicks = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Any key in state 12 only clears paused; GAMESTATE and renderEnabled stay as they
                // are.
                paused = false;
                break;
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                switch (key) {
                    case -62:
                    case -61:
                        // State 38 is missing from this inner switch, so up/down in state 38 do
                        // nothing here.
                        switch (GAMESTATE) {
                            case 16:
                            case 48:
                            case 51:
                            case 74:
                            case 81:
                            case 82:
                                moveSelection(key);
                                showMenu(GAMESTATE);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -26:
                    case -4:
                    case 53:
                        switch (GAMESTATE) {
                            case 16:
                            case 51:
                                showScreen(13, false);
                                break;
                            case 38:
                                showScreen(41, false);
                                break;
                            case 48:
                                showScreen(6, true);
                                break;
                            case 74:
                            case 81:
                            case 82:
                                showScreen(301, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -12:
                        switch (GAMESTATE) {
                            case 16:
                                setState(64);
                                break;
                            case 38:
                                setState(39);
                                break;
                            case 48:
                                showScreen(6, true);
                                break;
                            case 51:
                                showScreen(13, false);
                                break;
                            case 74:
                            case 81:
                            case 82:
                                setState(76);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public synchronized void handleKeyReleased(int key) {
        switch (GAMESTATE) {
            default:
                return;
        }
    }

    /**
     * Reports whether the key was consumed; callers can pass unconsumed keys on. In the menu
     * states only -61 and -62 are consumed, stepping menuSelection with wrap: 2 plus one step of
     * -62 gives 3, which becomes 0.
     */
    public boolean keyEvent(int key) {
        boolean handled = true;
        switch (GAMESTATE) {
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                if (key != -61 && key != -62) {
                    handled = false;
                    break;
                }
                if (key == -62) {
                    menuSelection++;
                } else {
                    menuSelection--;
                }
                if (menuSelection < 0) {
                    menuSelection = 2;
                }
                if (menuSelection > 2) {
                    menuSelection = 0;
                }
                showMenu(GAMESTATE);
                handled = true;
                break;
            // In state 41 listEntries must be non-empty, since its size is the divisor of the
            // wrap; for example index 4 of 5 entries plus -62 gives 5 % 5 = 0.
            case 41:
                switch (key) {
                    case -62:
                        listIndex++;
                        listIndex %= listEntries.size();
                        break;
                    case -61:
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = listEntries.size() - 1;
                        }
                        break;
                    default:
                        break;
                }
                // Only -62 and -61 count as consumed, yet every key except -59 and -60 re-enters
                // the state through setState(GAMESTATE) so it is redrawn.
                handled = key == -62 || key == -61;
                if (key != -59 && key != -60) {
                    setState(GAMESTATE);
                }
                break;
            // States 64 and 76 cycle choiceIndex over choices and copy the chosen string into
            // choice; with 3 choices, index 2 plus -62 gives 3, which exceeds 2 and wraps to 0.
            case 64:
            case 76:
                switch (key) {
                    case -62:
                        choiceIndex++;
                        if (choiceIndex > choices.size() - 1) {
                            choiceIndex = 0;
                        }
                        break;
                    case -61:
                        choiceIndex--;
                        if (choiceIndex < 0) {
                            choiceIndex = choices.size() - 1;
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                if (handled) {
                    choice = (String) choices.elementAt(choiceIndex);
                    setState(GAMESTATE);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    // players[n][17] holds one bit per held key binding, players[n][18] the bits replaced by another key
    public void registerKey(int keyCode) {
        // Bit n of a mask stands for row n of the bindings table; gameMode 2 uses keyBindings2, as
        // processKeys does for player 0 in that mode.
        int[][] bindings;
        if (gameMode == 2) {
            bindings = this.keyBindings2;
        } else {
            bindings = keyBindings;
        }
        // While paused the key is ignored entirely and neither mask changes.
        if (!paused) {
            for (int bit = 0; bit < 32; bit++) {
                // The && short-circuit means bindings[bit] is read only for bits already set, so
                // the table needs rows only for bits that can be set; every held binding whose key
                // differs from the new one is marked in [18].
                if ((players[0][17] & 1 << bit) != 0 && bindings[bit][0] != keyCode) {
                    players[0][18] |= 1 << bit;
                }
            }
            for (int bit = 0; bit < bindings.length; bit++) {
                // Only the first row bound to keyCode is set: a key in row 2 sets bit value 4 and
                // returns.
                if (bindings[bit][0] == keyCode) {
                    players[0][17] |= 1 << bit;
                    return;
                }
            }
            return;
        }
    }

    private void pollKey() {
        registerKey(canvas.getKeyCode());
    }

    /**
     * Fires performAction with column 1 for each set bit whose column 3 is 0; a positive column 3
     * is counted down once per call instead, so the action starts that many calls later, and a
     * negative one never fires. The mask itself is left set.
     */
    public void processKeys(int player) {
        int[][] bindings;
        if (this.gameMode == 2 && player == 0) {
            bindings = this.keyBindings2;
        } else {
            bindings = keyBindings;
        }
        if (players[player][17] == 0) {
            return;
        }
        for (int bit = 0; bit < 32; bit++) {
            if ((players[player][17] & 1 << bit) != 0) {
                if (bindings[bit][3] == 0) {
                    performAction(player, bindings[bit][1]);
                } else if (bindings[bit][3] > 0) {
                    bindings[bit][3]--;
                }
            }
        }
    }

    /**
     * Clears only the held mask [17]; [18] is not touched here.
     */
    public void clearKeys(int player) {
        players[player][17] = 0;
    }

    /**
     * Draws nothing while renderEnabled is off or a draw is already in progress. The draw order
     * gives the layering: scene, objects, markers and HUD, and the pause screen comes last so it
     * covers everything.
     */
    private void render() {
        if (!renderEnabled) {
            return;
        }
        if (rendering) {
            return;
        }
        rendering = true;
        switch (GAMESTATE) {
            case 11:
                switch (gamePhase) {
                    case 2:
                    case 5:
                        {
                            renderer.fillScreen(11184810);
                            drawScene();
                            int[] player = players[0];
                            int objectIndex = player[0];
                            if (player[1] != 3) {
                                // Camera source is the player's object cell; for example cell
                                // (3,1) with zero offsets gives viewX 8 + 24*2 = 56 and viewY 202
                                // - 16*2 = 170.
                                viewX = baseX + (objects[objectIndex][1] * 8 - objects[objectIndex][3]) * 2;
                                viewY = baseY - ((objects[objectIndex][2] + 1) * 8 - objects[objectIndex][4]) * 2;
                            } else {
                                // In player mode 3 the camera follows players[0][15] and the top
                                // row, and the clamp below then lifts viewY to 30.
                                viewX = player[15];
                                viewY = 0;
                            }
                            // center the 132x176 view on the player and keep it inside the world
                            viewX += 8;
                            // Continuing the example, 56 + 8 - 66 = -2 is clamped to 0, and 170 -
                            // 88 = 82 stays 82 if worldHeight is at least 258; the lower bounds
                            // are tested first, so they win when the world is smaller than the
                            // view.
                            viewX -= 66;
                            if (viewX < 0) {
                                viewX = 0;
                            } else if (viewX + 132 > worldWidth) {
                                viewX = worldWidth - 132;
                            }
                            viewY -= 88;
                            if (viewY < 30) {
                                viewY = 30;
                            } else if (viewY + 176 > worldHeight) {
                                viewY = worldHeight - 176;
                            }
                            renderer.setOffset(viewX, viewY, 0);
                            drawBackground(viewX, viewY);
                            drawLayers();
                            renderer.drawItem(spriteIds[6]);
                            if (players[0][1] == 3) {
                                drawPlayerMarker();
                            }
                            // Each object is drawn by the drawer for its type range and then
                            // handed to positionObject with its cell; type 0 rows are skipped.
                            for (int index = 0; index < objects.length; index++) {
                                int type = objects[index][0];
                                if (type != 0) {
                                    if (type == 1) {
                                        drawPlayer(index);
                                        positionObject(index, objects[index][1], objects[index][2]);
                                    } else if (type >= 27 && type < 35) {
                                        drawPlayerVariant(index);
                                        positionObject(index, objects[index][1], objects[index][2]);
                                    } else if (type >= 19 && type < 27) {
                                        drawActor(index);
                                        positionObject(index, objects[index][1], objects[index][2]);
                                    } else {
                                        drawBlock(index);
                                        positionObject(index, objects[index][1], objects[index][2]);
                                    }
                                }
                            }
                            drawExtras();
                            if (players[0][1] != 3) {
                                drawEnemyMarkers();
                            }
                            drawHud();
                            if (captureRequested) {
                                drawCaptureNotice();
                            }
                            // The pause screen is added when paused or in phase 5, in which case
                            // it is drawn on every frame.
                            if (!paused && gamePhase != 5) {
                                rendering = false;
                                return;
                            }
                            drawPauseScreen();
                            rendering = false;
                            return;
                        }
                    case 3:
                        {
                            // The screen is not cleared first; the text is drawn once shifted one
                            // pixel right and down, then again in color 0 on top, centered on (66,
                            // 88), the middle of the 132x176 view.
                            String text = getText(64);
                            renderer.graphics.setColor(16777215);
                            renderer.graphics.setFont(font);
                            renderer.graphics.drawString(text, 66 - font.stringWidth(text) / 2 + 1, 88 - font.getHeight() / 2 + 1, 0);
                            renderer.graphics.setColor(0);
                            renderer.graphics.drawString(text, 66 - font.stringWidth(text) / 2, 88 - font.getHeight() / 2, 0);
                            rendering = false;
                            return;
                        }
                    default:
                        rendering = false;
                        return;
                }
            default:
                break;
        }
        rendering = false;
    }

    /**
     * Draws the background at its stored x, and if it ends before worldWidth, moves it right by
     * its own width and draws it once more; the moved x stays in the sprite, so the next call
     * starts from there.
     */
    private void drawBackground(int x, int y) {
        Sprite background = renderer.activeItems[spriteIds[0]];
        SpriteType type = renderer.spriteTypes[background.typeIndex];
        renderer.drawItem(spriteIds[0]);
        if (background.x + renderer.getSpriteWidth(type) < worldWidth) {
            background.x += renderer.getSpriteWidth(type);
            renderer.drawItem(spriteIds[0]);
        }
    }

    private void drawLayers() {
        renderer.drawItem(spriteIds[4]);
        renderer.drawItem(spriteIds[5]);
    }

    /**
     * The marker uses frame 1 when nothing is held; with a held item it switches to frame 0, and
     * the icon is drawn first at marker x plus 1 so the marker lands on top. iconFrames rows hold
     * animation, sequence and frame.
     */
    private void drawPlayerMarker() {
        Sprite marker = renderer.activeItems[markerSprite];
        marker.y = 33;
        marker.x = 0 + players[0][15];
        Sprite icon = renderer.activeItems[iconSprite];
        icon.y = 54;
        marker.frame = 1;
        if (players[0][4] != 0) {
            marker.frame = 0;
            icon.x = marker.x + 2 - 1;
            icon.animation = iconFrames[players[0][4]][0];
            icon.sequence = iconFrames[players[0][4]][1];
            icon.frame = iconFrames[players[0][4]][2];
            renderer.drawItem(iconSprite);
        }
        renderer.drawItem(markerSprite);
    }

    /**
     * Same layout as the player marker, repeated with the one shared marker and icon sprite for
     * every enemy whose column 1 is nonzero.
     */
    private void drawEnemyMarkers() {
        Sprite marker = renderer.activeItems[markerSprite];
        marker.y = 33;
        Sprite icon = renderer.activeItems[iconSprite];
        icon.y = 54;
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemies[enemy][1] != 0) {
                int x = 0 + enemies[enemy][0];
                marker.x = x;
                marker.frame = 1;
                if (enemies[enemy][2] != 0) {
                    marker.frame = 0;
                    icon.x = x + 2 - 1;
                    int[] frames = iconFrames[enemies[enemy][2]];
                    icon.animation = frames[0];
                    icon.sequence = frames[1];
                    icon.frame = frames[2];
                    renderer.drawItem(iconSprite);
                }
                renderer.drawItem(markerSprite);
            }
        }
    }

    /**
     * The sprite sits 16 pixels above the cell position. Unless paused, it advances one frame per
     * render, and reaching frameCount calls endPlayerAnimation with players[p][10] and [15].
     */
    private void drawPlayer(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int player = playerIndexOf(index);
        Sprite sprite = renderer.activeItems[playerSpriteIds[player]];
        sprite.x = x;
        sprite.y = y - 16;
        renderer.drawItem(playerSpriteIds[player]);
        if (!paused) {
            sprite.frame++;
            if (sprite.frame >= sprite.frameCount) {
                endPlayerAnimation(player, players[player][10], players[player][15], false);
            }
        }
    }

    private void drawExtras() {}

    /**
     * Same placement as drawPlayer, but the frame advances on every render, paused or not, and
     * frameCount is not checked here.
     */
    private void drawPlayerVariant(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int player = playerIndexOf(index);
        int spriteIndex = playerSpriteIds[player];
        Sprite sprite = renderer.activeItems[spriteIndex];
        sprite.x = x;
        sprite.y = y - 16;
        renderer.drawItem(spriteIndex);
        sprite.frame++;
    }

    /**
     * Blocks reuse the shared icon sprite, picking its look from iconFrames by object type; mode 1
     * stays set on that sprite for its later draws.
     */
    private void drawBlock(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int type = object[0];
        int[] frames = iconFrames[type];
        Sprite sprite = renderer.activeItems[iconSprite];
        sprite.x = x;
        sprite.y = y;
        sprite.animation = frames[0];
        sprite.sequence = frames[1];
        sprite.frame = frames[2];
        sprite.mode = 1;
        renderer.drawItem(iconSprite);
    }

    private void drawActor(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int spriteIndex = object[8];
        Sprite sprite = renderer.activeItems[spriteIndex];
        sprite.x = x;
        sprite.y = y;
        int direction = object[7];
        // Types 19 to 26 map to frames 0 to 7.
        sprite.frame = object[0] - 19;
        // Direction 1 takes the animation from the owning player's mode (0 to 1, 1 to 3, 2 to 2;
        // any other mode keeps the previous animation). Directions 3 to 12 give (direction - 3) %
        // 5, so 9 gives 1; 13 to 18 give 0, and any other value gives 3.
        switch (direction) {
            case 1:
                {
                    int player = playerIndexOf(index);
                    switch (players[player][1]) {
                        case 0:
                            sprite.animation = 1;
                            renderer.drawItem(spriteIndex);
                            return;
                        case 1:
                            sprite.animation = 3;
                            renderer.drawItem(spriteIndex);
                            return;
                        case 2:
                            sprite.animation = 2;
                            renderer.drawItem(spriteIndex);
                            return;
                        default:
                            renderer.drawItem(spriteIndex);
                            return;
                    }
                }
            case 3:
            case 8:
                sprite.animation = 0;
                break;
            case 4:
            case 9:
                sprite.animation = 1;
                break;
            case 5:
            case 10:
                sprite.animation = 2;
                break;
            case 6:
            case 11:
                sprite.animation = 3;
                break;
            case 7:
            case 12:
                sprite.animation = 4;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                sprite.animation = 0;
                break;
            default:
                sprite.animation = 3;
                break;
        }
        renderer.drawItem(spriteIndex);
    }

    /**
     * The bar starts with frame 0 at x 0, then repeats frame 1 while the space counter stays
     * non-negative; with barWidth 20, the counter runs 108, 88, ..., 8, so six more tiles end at x
     * 120.
     */
    private void drawHud() {
        int barSprite = hudSpriteIds[1];
        Sprite bar = renderer.activeItems[barSprite];
        int barWidth = renderer.getSpriteWidth(renderer.spriteTypes[hudTypeIds[1]]);
        bar.x = 0;
        bar.frame = 0;
        renderer.drawItem(barSprite);
        int remaining;
        for (remaining = 132 - bar.x - 24; remaining >= 0; remaining -= barWidth) {
            bar.x += barWidth;
            bar.frame = 1;
            renderer.drawItem(barSprite);
        }
        int counterSprite = hudSpriteIds[2];
        Sprite counter = renderer.activeItems[counterSprite];
        int counterWidth = renderer.getSpriteWidth(renderer.spriteTypes[hudTypeIds[2]]);
        // The counter is built right to left: frame 2 at the right edge, then three frame-1 pieces
        // (two when hudVariant is 10), then a frame-0 piece after moving back right by 7 or 3.
        counter.frame = 2;
        counter.x = 132 - counterWidth;
        renderer.drawItem(counterSprite);
        int leftover = remaining - counterWidth;
        int segment = 0;
        int segments = 3;
        if (hudVariant == 10) {
            segments = 2;
        }
        for (; segment < segments; segment++) {
            counter.frame = 1;
            counter.x -= counterWidth;
            renderer.drawItem(counterSprite);
        }
        if (hudVariant == 10) {
            counter.x += 7;
        } else {
            counter.x += 3;
        }
        counter.frame = 0;
        counter.x -= counterWidth;
        renderer.drawItem(counterSprite);
        if (hudVariant == 10) {
            // >> binds after -, so for hudVariant 10 the offset is 3 - ((6 >> 1) * 2 + 1) = 3 - 7
            // = -4.
            drawCounter(counter.x + 3 - ((16 - hudVariant >> 1) * 2 + 1), counter.y);
        } else {
            drawCounter(counter.x + 2, counter.y);
        }
        int heldItem = players[0][4];
        if (heldItem != 0) {
            // blinks while players[0][5] counts down
            boolean visible = true;
            // The item is hidden on counts 11, 6 and 1, which makes it blink while the count is
            // above 0.
            if (players[0][5] > 0 && players[0][5] % 5 == 1) {
                visible = false;
            }
            if (visible) {
                int itemSprite = hudSpriteIds[5];
                Sprite item = renderer.activeItems[itemSprite];
                item.animation = iconFrames[heldItem][0];
                item.sequence = iconFrames[heldItem][1];
                item.frame = iconFrames[heldItem][2];
                renderer.drawItem(itemSprite);
            }
        }
        // Seven score digits are drawn from x 30, one digit width apart, only when gameMode is not
        // 2; 12345 shows as 0012345, and only the low seven digits appear for larger scores
        // because of % 10.
        if (gameMode != 2) {
            int digitSprite = hudSpriteIds[7];
            Sprite digit = renderer.activeItems[digitSprite];
            int digitWidth = renderer.getSpriteWidth(renderer.spriteTypes[digit.typeIndex]);
            int score = players[0][3];
            int millions = 0;
            if (score >= 1000000) {
                millions = score / 1000000 % 10;
            }
            digit.x = 30;
            digit.frame = millions;
            renderer.drawItem(digitSprite);
            int hundredThousands = 0;
            if (score >= 100000) {
                hundredThousands = score / 100000 % 10;
            }
            digit.x += digitWidth;
            digit.frame = hundredThousands;
            renderer.drawItem(digitSprite);
            int tenThousands = 0;
            if (score >= 10000) {
                tenThousands = score / 10000 % 10;
            }
            digit.x += digitWidth;
            digit.frame = tenThousands;
            renderer.drawItem(digitSprite);
            int thousands = 0;
            if (score >= 1000) {
                thousands = score / 1000 % 10;
            }
            digit.x += digitWidth;
            digit.frame = thousands;
            renderer.drawItem(digitSprite);
            int hundreds = 0;
            if (score >= 100) {
                hundreds = score / 100 % 10;
            }
            digit.x += digitWidth;
            digit.frame = hundreds;
            renderer.drawItem(digitSprite);
            int tens = 0;
            if (score >= 10) {
                tens = score / 10 % 10;
            }
            digit.x += digitWidth;
            digit.frame = tens;
            renderer.drawItem(digitSprite);
            int ones = score % 10;
            digit.x += digitWidth;
            digit.frame = ones;
            renderer.drawItem(digitSprite);
        }
        int lifeSprite = hudSpriteIds[3];
        Sprite life = renderer.activeItems[lifeSprite];
        // One life icon per life at y 11, 15 pixels apart: 3 lives give x 30, 45 and 60.
        for (int lifeIndex = 0; lifeIndex < players[0][2]; lifeIndex++) {
            life.x = 30 + 15 * lifeIndex;
            life.y = 11;
            renderer.drawItem(lifeSprite);
        }
        boolean showTimer = false;
        // The timer shows in gameType 6 or in gameMode 2.
        if (gameType == 6) {
            showTimer = true;
        } else if (gameMode == 2) {
            showTimer = true;
        }
        if (showTimer) {
            int timerSprite = hudSpriteIds[0];
            Sprite timer = renderer.activeItems[timerSprite];
            timer.x = 35;
            timer.y = 25;
            int step = renderer.getSpriteWidth(renderer.spriteTypes[hudTypeIds[0]]) + 1;
            // currentTime and startTime are in milliseconds. For example 754000 gives 754 s:
            // seconds 34, digits 3 and 4, minutes (754 - 34) % 59 = 12.
            long elapsed = (currentTime - startTime) / 1000L;
            int seconds = (int) (elapsed % 60L);
            int secondsTens = seconds / 10;
            int secondsOnes = (int) (elapsed % 10L);
            // (60 * m) % 59 gives m for m below 59
            long minutes = (elapsed - seconds) % 59L;
            int minutesTens = (int) (minutes / 10L);
            int minutesOnes = (int) minutes % 10;
            timer.frame = minutesTens;
            renderer.drawItem(timerSprite);
            timer.x += step;
            timer.frame = minutesOnes;
            renderer.drawItem(timerSprite);
            timer.x += step;
            // Frame 10 is the separator between minutes and seconds, and the x step after it is a
            // fixed 5 pixels rather than a digit width.
            timer.frame = 10;
            renderer.drawItem(timerSprite);
            timer.x += 5;
            timer.frame = secondsTens;
            renderer.drawItem(timerSprite);
            timer.x += step;
            timer.frame = secondsOnes;
            renderer.drawItem(timerSprite);
        }
    }
}
