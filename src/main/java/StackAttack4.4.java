import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener,
                                                      KeyDispatcher, ItemCommandListener {
    private int screenId;
    private String[][] formValues;
    private int actionFlags;
    public boolean paused;
    public GameCanvas gameCanvas;
    private int gamePhase;
    public static byte[] settings;
    public static SoundPlayer sound;
    private Displayable currentScreen;
    private List menuList;
    private Vector listIds;
    private Form form;
    int returnScreenId = 0;
    byte gameMode = 1;
    Vector levelPacks = new Vector<>();
    String currentLevelPack = new String("");
    int pauseCounter = 0;
    int levelOffset = 0;
    long startTime = 0L;
    long currentTime = 0L;
    int[] levelIds = {200, 201, 202, 203, 122, 122, 122, 122, 122, 122, 122, 122, 122, 122};
    int[][] playerStats = new int[2][20];
    int difficulty = 0;
    int[][] roundScores = new int[2][10];
    int[] objectIds = new int[10];
    int[] groupIds = new int[9];
    int[] playerGroupIds = new int[2];
    int[] effectObjectIds = new int[8];
    int[] effectGroupIds = new int[8];
    int boardGroupId = 0;
    int cursorGroupId = 0;
    int shadowGroupId = 0;
    SceneManager scene = new SceneManager(this);
    private int gaugeIndex = -1;
    int selectedLevel;
    int volumeSetting;
    int selectedExtra;
    int bestScore;
    int levelPackIndex = 0;
    int galleryIndex = 0;
    int levelIndex;
    public boolean[] enabled;
    boolean resumed = true;
    private Vector galleryFiles;
    Texture2D[][] portraits = new Texture2D[3][2];
    private boolean returnToMain = false;
    public PlayerSetup playerSetup = new PlayerSetup(this);
    private int profileReturnScreen = 0;
    String[] profileFields = new String[10];
    private DataStore dataStore = new DataStore("", -1720134317);
    private int messageReturnScreen = 0;
    public String[] messageFields = new String[10];
    InputStream packStream;
    String packPath = "";
    short[] packEntrySizes;
    int packEntryIndex;
    int highScoreTimer = 0;
    int lastScore;
    int[] highScoreRow = new int[10];
    boolean gameOver = false;
    int levelCompleted = 0;

    // Takes over what was entered on the screen being left
    private void leaveScreen() {
        switch (screenId) {
            case 6:
                if (settings[2] == 1) {
                    if (settings[2] == 1) {
                        Light.setLightOn();
                    }
                } else {
                    Light.setLightOff();
                }
                writeRecord(settings, 1);
                break;
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                ((GameCanvas) currentScreen).running = false;
                ((GameCanvas) currentScreen).redraw = false;
                break;
            case 800:
                dataStore.commit();
                messageFields[0] = ((TextField) ((javax.microedition.lcdui.Form) form)
                        .get(((javax.microedition.lcdui.Form) form).size() - 1)).getString();
                break;
            case 902:
                profileFields[0] = ((TextField) ((javax.microedition.lcdui.Form) form)
                        .get(((javax.microedition.lcdui.Form) form).size() - 1)).getString();
                break;
            case 904:
                profileFields[3] = ((TextField) ((javax.microedition.lcdui.Form) form).get(1)).getString();
                if (((javax.microedition.lcdui.Form) form).size() > 2) {
                    profileFields[2] = ((TextField) ((javax.microedition.lcdui.Form) form).get(3)).getString();
                }
                break;
            default:
                break;
        }
        switch (actionFlags & 0xf) {
            case 1:
                try {
                    int itemIndex = 0;
                    int fieldIndex = 0;
                    if (form != null) {
                        for (; itemIndex < ((javax.microedition.lcdui.Form) form).size(); itemIndex++) {
                            if (((Object) ((javax.microedition.lcdui.Form) form).get(itemIndex)).getClass()
                                    == ((Object) new TextField("", "", 1, 0)).getClass()) {
                                formValues[screenId][fieldIndex] = ((TextField) ((javax.microedition.lcdui.Form) form).get(itemIndex)).getString();
                                fieldIndex++;
                            }
                        }
                    }
                    form = null;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                if ((actionFlags >> 4 & 0xf) == 1) {
                    try {
                        storeSelection(screenId, menuList.getSelectedIndex());
                    } catch (Exception e) {}
                }
                menuList = null;
                listIds = null;
                break;
            default:
                break;
        }
    }

    public void handleCommand(int commandId, boolean fromKey) {
        if ((commandId & 0x400) != 0) {
            pushScreen(screenId);
            showScreen(commandId & 0x3ff);
            return;
        }
        if ((commandId & 0x800) != 0) {
            runAction(commandId & 0x3ff);
            return;
        }
        if ((commandId & 0x3ff) == 6) {
            storeSelection(screenId, 0);
            actionFlags &= ~0xf0;
            showScreen(popScreen());
            return;
        }
        int command = commandId & 0x3ff;
        dispatch: switch (command) {
            case 1:
                destroyApp(true);
                break;
            case 2:
                setGamePhase(2);
                openScreen(11, false);
                break;
            case 7:
                bestScore = 0;
                writeRecord(new byte[]{}, 2);
                showScreen(5);
                break;
            case 8:
                if (this.gameMode == 1) {
                    loadHighScore();
                }
                levelOffset = 0;
                setGamePhase(10);
                break;
            case 12:
                if (screenId == 12) {
                    resumed = true;
                    paused = false;
                    showScreen(11);
                    break;
                }
                if (this.gameMode == 1) {
                    levelOffset = 10;
                    openScreen(11, true);
                    break;
                }
                if (this.gameMode == 0) {}
                break;
            case 13:
                if (selectedLevel == 0) {
                    playerStats[0][1] = selectedLevel;
                    openScreen(17, false);
                    break;
                }
                if (enabled[selectedLevel - 1]) {
                    playerStats[0][1] = selectedLevel;
                    openScreen(17, false);
                    break;
                }
                showScreen(87);
                break;
            case 14:
            case 33:
            case 302:
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        difficulty = 2;
                        break;
                    case 1:
                        difficulty = 5;
                        break;
                    case 2:
                        difficulty = 9;
                        break;
                    default:
                        break;
                }
                if (screenId == 75) {
                    openScreen(27, true);
                    break;
                }
                openScreen(11, true);
                break;
            case 15:
                if (screenId != 48) {
                    if (selectedLevel == 0) {
                        selectedLevel = 1;
                    } else if (selectedLevel == 1) {
                        selectedLevel = 2;
                    } else if (selectedLevel == 2) {
                        selectedLevel = 0;
                    }
                } else if (selectedLevel == 0) {
                    selectedLevel = 1;
                } else if (selectedLevel == 1) {
                    selectedLevel = 2;
                } else if (selectedLevel == 2) {
                    selectedLevel = 0;
                }
                refreshScreen(screenId);
                break;
            case 16:
            case 17:
                volumeSetting = command;
                showScreen(47);
                updateDisplay();
                break;
            case 18:
                if (volumeSetting == 17) {
                    settings[1] = (byte) (((Gauge) ((javax.microedition.lcdui.Form) form).get(gaugeIndex)).getValue() * 10);
                } else {
                    settings[0] = (byte) (((Gauge) ((javax.microedition.lcdui.Form) form).get(gaugeIndex)).getValue() * 10);
                }
                sound.setVolume(settings[1]);
                showScreen(6);
                updateDisplay();
                break;
            case 19:
                {
                    Image image;
                    if (settings[2] == 0) {
                        settings[2] = 1;
                        image = loadPackImage("/", "", 1);
                        if (settings[2] == 1) {
                            Light.setLightOn();
                        }
                    } else {
                        settings[2] = 0;
                        image = loadPackImage("/", "", 0);
                        Light.setLightOff();
                    }
                    menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), image);
                    break;
                }
            case 21:
                if (selectedExtra != 0 && selectedExtra != 1 && enabled[selectedExtra]) {
                    if (selectedExtra == 2) {
                        copyResource(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/").toString(), "SuperStackAttackSplash.jpg", "/", "s.jpg");
                    } else if (selectedExtra == 3) {
                        copyResource(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.ringingtone"))
                                .append("/").toString(), "SuperStackAttackTheme.mid", "/", "s/0.mid");
                    } else if (selectedExtra == 4) {
                        copyResource(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/MMS/").toString(), "SuperStackAttackMMS.gif", "/", "m.gif");
                    }
                }
                showScreen(39);
                selectedExtra = -1;
                break;
            case 22:
                if (selectedExtra != 0 && selectedExtra != 1) {
                    showScreen(54);
                }
                break;
            case 23:
                selectedExtra = menuList.getSelectedIndex();
                if (enabled[selectedExtra]) {
                    if (selectedExtra != 0 && selectedExtra != 1) {
                        showScreen(53);
                        break;
                    }
                    selectedLevel = selectedExtra + 1;
                    showScreen(38);
                    break;
                }
                showScreen(52);
                break;
            case 29:
                levelIndex = menuList.getSelectedIndex();
                showScreen(62);
                break;
            case 30:
                openScreen(11, true);
                break;
            case 34:
            case 308:
                currentLevelPack = (String) levelPacks.elementAt(levelPackIndex);
                try {
                    portraits[0][0] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("0").append("portrait_red.png").toString())[0]);
                    portraits[0][1] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("1").append("portrait_red.png").toString())[0]);
                    portraits[1][0] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("0").append("portrait_blue.png").toString())[0]);
                    portraits[1][1] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("1").append("portrait_blue.png").toString())[0]);
                    portraits[2][0] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("0").append("portrait_grn.png").toString())[0]);
                    portraits[2][1] = new Texture2D((Image2D) (Object) Loader.load(new StringBuffer().append("/").append(currentLevelPack)
                            .append("1").append("portrait_grn.png").toString())[0]);
                } catch (Exception e) {}
                if (commandId == 34) {
                    if (this.gameMode == 1) {
                        showScreen(16);
                        break;
                    }
                    if (this.gameMode == 0) {
                        showScreen(50);
                    }
                }
                break;
            case 35:
                showScreen(50);
                break;
            case 36:
                if (this.gameMode == 1) {
                    showScreen(64);
                    break;
                }
                if (this.gameMode == 0) {
                    showScreen(50);
                }
                break;
            case 37:
            case 309:
                levelPackIndex++;
                if (levelPackIndex > levelPacks.size() - 1) {
                    levelPackIndex = 0;
                }
                currentLevelPack = (String) levelPacks.elementAt(levelPackIndex);
                showScreen(64);
                break;
            case 41:
                showScreen(39);
                break;
            case 42:
                showScreen(4);
                break;
            case 43:
                showScreen(49);
                break;
            case 44:
                showScreen(65);
                break;
            case 45:
                switch (screenId) {
                    case 900:
                        showScreen(profileReturnScreen);
                        break;
                    case 902:
                        break;
                    case 903:
                        showScreen(902);
                        break dispatch;
                    case 904:
                        showScreen(902);
                        break dispatch;
                    default:
                        break dispatch;
                }
                showScreen(profileReturnScreen);
                break;
            case 46:
                showScreen(5);
                break;
            case 47:
                if (this.gameMode == 1) {
                    if (recordExists(10)) {
                        showScreen(65);
                        break;
                    }
                    if (levelPacks.size() > 1) {
                        showScreen(64);
                        break;
                    }
                    showScreen(16);
                    break;
                }
                if (this.gameMode == 0) {
                    if (levelPacks.size() > 1) {
                        showScreen(64);
                        break;
                    }
                    showScreen(50);
                }
                break;
            case 48:
                showScreen(40);
                break;
            case 49:
                galleryIndex++;
                galleryIndex %= galleryFiles.size();
                showScreen(41);
                break;
            case 50:
                showScreen(68);
                break;
            case 51:
                if (galleryFiles.size() > 0) {
                    try {
                        FileConnection connection = (FileConnection) Connector.open(new StringBuffer()
                                .append("file:///").append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/").append("SuperStackAttack").append("/").append(galleryFiles.elementAt(galleryIndex)).toString());
                        if (connection.exists()) {
                            connection.delete();
                        }
                        ((Connection) connection).close();
                        galleryFiles.removeElementAt(galleryIndex);
                    } catch (Exception e) {}
                    galleryIndex--;
                    if (galleryIndex < 0) {
                        galleryIndex = galleryFiles.size() + galleryIndex;
                    } else {
                        galleryIndex %= galleryFiles.size();
                    }
                    showScreen(41);
                }
                break;
            case 52:
                if (returnToMain) {
                    showScreen(5);
                    break;
                }
                showScreen(39);
                break;
            case 53:
                if (levelCompleted == 0) {
                    showScreen(4);
                    break;
                }
                levelCompleted = 0;
                if (levelIndex + 1 == levelIds.length) {
                    showScreen(50);
                    break;
                }
                showScreen(83);
                break;
            case 54:
                showScreen(50);
                break;
            case 55:
                showScreen(returnScreenId);
                break;
            case 57:
                showScreen(85);
                break;
            case 58:
                {
                    Image image;
                    if (settings[1] == 0) {
                        settings[1] = 20;
                        image = loadPackImage("/", "", 1);
                    } else {
                        settings[1] = 0;
                        image = loadPackImage("/", "", 0);
                    }
                    menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), image);
                    break;
                }
            case 59:
                showScreen(10);
                break;
            case 300:
                levelIndex = menuList.getSelectedIndex();
                showScreen(73);
                break;
            case 313:
                this.gameMode = 1;
                levelIndex = 99;
                showScreen(76);
                break;
            case 800:
                showScreen(messageReturnScreen);
                break;
            case 801:
                switch (screenId) {
                    case 800:
                        if (((TextField) ((javax.microedition.lcdui.Form) form).get(1)).getString().length() != 0) {
                            openScreen(806, true);
                        }
                        break;
                    case 801:
                        openScreen(802, true);
                        break;
                    default:
                        break;
                }
                break;
            case 802:
                messageReturnScreen = screenId;
                showScreen(800);
                break;
            case 805:
                showScreen(803);
                break;
            case 901:
                switch (screenId) {
                    case 902:
                        showScreen(904);
                        break;
                    case 903:
                        showScreen(904);
                        break;
                    case 904:
                        showScreen(905);
                        break;
                    case 905:
                        openScreen(906, true);
                        break;
                    case 906:
                        showScreen(profileReturnScreen);
                        break;
                    default:
                        break;
                }
                break;
            case 902:
                profileReturnScreen = screenId;
                for (int index = 0; index < profileFields.length; index++) {
                    profileFields[index] = "";
                }
                playerSetup.start(1);
                showScreen(902);
                break;
            case 903:
                profileReturnScreen = screenId;
                for (int index = 0; index < profileFields.length; index++) {
                    profileFields[index] = "";
                }
                playerSetup.start(2);
                showScreen(902);
                break;
            case 904:
                showScreen(902);
                break;
            case 905:
                showScreen(profileReturnScreen);
                break;
            default:
                break;
        }
    }

    // Reads a big-endian count followed by that many big-endian shorts
    public short[] readShortTable(InputStream stream) throws Exception {
        byte[] buffer = new byte[2];
        stream.read(buffer, 0, 2);
        short count = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        short[] table = new short[count];
        for (int index = 0; index < count; index++) {
            stream.read(buffer, 0, 2);
            table[index] = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        }
        return table;
    }

    // Skips to the given entry of a size table prefixed pack and reads it
    public byte[] readEntry(InputStream stream, int index) throws Exception {
        short[] sizes = readShortTable(stream);
        int entry;
        for (entry = 0; entry < index && entry < sizes.length; entry++) {
            stream.skip(sizes[entry]);
        }
        if (entry == index) {
            short size = sizes[entry];
            if (size > 0) {
                byte[] data = new byte[size];
                stream.read(data, 0, size);
                return data;
            }
        }
        return null;
    }

    // Reads an entry from a resource pack, reusing the open stream when reading forward
    byte[] readPackEntry(String path, String name, int index) {
        if (path.compareTo(this.packPath) != 0 || packStream == null || index < packEntryIndex) {
            closePack();
            try {
                packStream = ((Object) this).getClass().getResourceAsStream(new StringBuffer().append(path).append(name).toString());
                packEntrySizes = readShortTable(packStream);
                this.packPath = path;
                packEntryIndex = 0;
            } catch (Exception e) {
                closePack();
            }
        }
        try {
            while (packEntryIndex < index && packEntryIndex < packEntrySizes.length) {
                packStream.skip(packEntrySizes[packEntryIndex]);
                packEntryIndex++;
            }
            if (packEntryIndex == index) {
                short size = packEntrySizes[packEntryIndex];
                if (size > 0) {
                    byte[] data = new byte[size];
                    packStream.read(data, 0, size);
                    packEntryIndex++;
                    return data;
                }
            }
        } catch (Exception e) {
            closePack();
        }
        return null;
    }

    Image loadPackImage(String path, String name, int index) {
        byte[] data = readPackEntry(path, name, index);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        return null;
    }

    void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
        }
        packStream = null;
        packEntrySizes = null;
        packPath = "";
        packEntryIndex = 0;
    }

    // Advances the game phase: start, pause, game over and cleanup of the scene
    private void updateGamePhase() {
        switch (gamePhase) {
            case 1:
                startTime = System.currentTimeMillis();
                gameOver = false;
                gamePhase++;
                break;
            case 2:
                gameOver = false;
                paused = false;
                if (this.gameCanvas != null) {
                    this.gameCanvas.tick = 0;
                }
                break;
            case 3:
                gameOver = true;
                paused = true;
                sound.play(2);
                if (gameMode == 1) {
                    if (playerStats[0][3] > bestScore) {
                        scene.submitScore(this, new StringBuffer().append("").append(playerStats[0][3]).toString());
                        sound.play(1);
                        bestScore = playerStats[0][3];
                        writeRecord(new byte[]{}, 2);
                        // Score thresholds unlock the extras
                        if (bestScore >= 500) {
                            enabled[0] = true;
                        }
                        if (bestScore >= 1500) {
                            enabled[1] = true;
                        }
                        if (bestScore >= 1000) {
                            enabled[2] = true;
                        }
                        if (bestScore >= 2000) {
                            enabled[3] = true;
                        }
                        if (bestScore >= 4000) {
                            enabled[4] = true;
                        }
                        writeFlags(enabled, 3);
                    }
                    saveRecord(10);
                }
                lastScore = playerStats[0][3];
                highScoreRow = roundScores[0];
                highScoreTimer = 75;
                break;
            case 10:
                {
                    scene.reset();
                    this.gameCanvas.running = false;
                    this.gameCanvas.redraw = false;
                    resetGame();
                    pauseCounter = 0;
                    currentTime = 0L;
                    scene.releaseObject(objectIds[0]);
                    objectIds[0] = -1;
                    scene.releaseGroup(playerGroupIds[0]);
                    playerGroupIds[0] = -1;
                    scene.releaseObject(objectIds[5]);
                    objectIds[5] = -1;
                    scene.releaseGroup(boardGroupId);
                    boardGroupId = -1;
                    scene.releaseObject(objectIds[1]);
                    objectIds[1] = -1;
                    scene.releaseGroup(cursorGroupId);
                    cursorGroupId = -1;
                    scene.releaseGroup(shadowGroupId);
                    shadowGroupId = -1;
                    scene.releaseObject(objectIds[2]);
                    objectIds[2] = -1;
                    scene.releaseObject(objectIds[3]);
                    objectIds[3] = -1;
                    scene.releaseGroup(groupIds[0]);
                    groupIds[0] = -1;
                    scene.releaseGroup(groupIds[1]);
                    groupIds[1] = -1;
                    scene.releaseGroup(groupIds[2]);
                    groupIds[2] = -1;
                    scene.releaseGroup(groupIds[3]);
                    groupIds[3] = -1;
                    scene.releaseObject(objectIds[7]);
                    objectIds[7] = -1;
                    scene.releaseGroup(groupIds[4]);
                    groupIds[4] = -1;
                    scene.releaseGroup(groupIds[5]);
                    groupIds[5] = -1;
                    scene.releaseObject(objectIds[4]);
                    objectIds[4] = -1;
                    scene.releaseGroup(groupIds[6]);
                    groupIds[6] = -1;
                    scene.releaseObject(effectObjectIds[0]);
                    effectObjectIds[0] = -1;
                    scene.releaseGroup(effectGroupIds[0]);
                    effectGroupIds[0] = -1;
                    scene.releaseObject(effectObjectIds[1]);
                    effectObjectIds[1] = -1;
                    scene.releaseGroup(effectGroupIds[1]);
                    effectGroupIds[1] = -1;
                    scene.releaseObject(effectObjectIds[2]);
                    effectObjectIds[2] = -1;
                    scene.releaseGroup(effectGroupIds[2]);
                    effectGroupIds[2] = -1;
                    scene.releaseObject(effectObjectIds[3]);
                    effectObjectIds[3] = -1;
                    scene.releaseGroup(effectGroupIds[3]);
                    effectGroupIds[3] = -1;
                    scene.releaseObject(effectObjectIds[5]);
                    effectObjectIds[5] = -1;
                    scene.releaseGroup(effectGroupIds[4]);
                    effectGroupIds[4] = -1;
                    scene.releaseGroup(effectGroupIds[5]);
                    effectGroupIds[5] = -1;
                    scene.releaseObject(effectObjectIds[6]);
                    scene.releaseGroup(effectGroupIds[6]);
                    effectGroupIds[6] = -1;
                    scene.releaseObject(effectObjectIds[7]);
                    effectObjectIds[7] = -1;
                    scene.releaseGroup(effectGroupIds[7]);
                    effectGroupIds[7] = -1;
                    System.gc();
                    if (gameOver) {
                        showScreen(79);
                        break;
                    }
                    if (gameMode == 0) {
                        showScreen(83);
                        break;
                    }
                    showScreen(4);
                    break;
                }
            default:
                break;
        }
    }
}
