/*
 * Builds its whole user interface from a table of packed int pairs: buildScreen scans that table
 * for elements whose id matches and assembles a Canvas, Form, List or Alert, along with its
 * commands and items. The constructor probes for a messaging class and loads language data with
 * fallbacks. It also reads the stored settings and best score, marks the index arrays empty with
 * -1, and loads two M3G scenes for character selection and waiting. Navigation methods save form
 * input before changing screenId and redrawing. Shared state lives in a Vector of packed key/value
 * ints and a Vector used as a screen stack.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.resource.Resource;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, KeyDispatcher, ItemCommandListener
{
  private int screenId;          // Current screen id
  private String[][] textTable;  // Text field contents per screen

  private Vector messages;       // Key/value entries, key in the upper bits, value in the low byte
  private Vector history;        // Screen stack

  private int actionFlags;       // Lower nibble stores the type of the current screen
  public static byte[] langData;
  public GameLoopCanvas canvas;

  private String alertTitle;     // Passed to the screen being shown
  private String alertText;

  private boolean loaded;
  private int menuState;

  private int delay;             // Tick interval

  public static byte[] settings;  // Stored game settings

  public static SoundPlayer engine;

  private Displayable currentDisplayable;
  private List list;
  private Vector listValues;
  private Form form;
  private Vector formFields;

  int lastScreenId = 0;          // Previous screen id
  Vector log = new Vector();
  String pathPrefix = new String("");
  int[][] actorData = new int[2][20];
  int[] frameIdx = new int[10];
  int[] actorIdx = new int[9];
  int[] actorSlots = new int[2];
  int[] ammo = new int[8];
  int[] itemIdx = new int[8];
  int ballId = 0;
  int attrSlot = 0;
  int bonusId = 0;
  Renderer renderer = new Renderer(this);
  int selectedOption;
  int bestScore;
  public boolean[] enabled;
  World charselWorld;
  Node camera;
  Texture2D[][] portraits = new Texture2D[3][2];
  int animDuration = 0;
  World scene = null;
  Node root = null;
  Node background = null;
  Node blueMesh = null;
  Graphics3D renderer2 = null;
  boolean canSave;

  public StackAttack4()
  {
    // canSave becomes true only if the class lookup succeeds; any exception from the probe leaves
    // it false.
    canSave = false;
    try
    {
      Class.forName("com.siemens.mp.wireless.messaging.MessageConnection");
      canSave = true;
    }
    catch( Exception e )
    {
    }

    // Detect and load language
    
    loadLanguage(System.getProperty("microedition.locale"));
    // The fallback order is device locale, then "en", then "en-us"; if all three leave langData
    // null, destroyApp(true) is called and construction still continues.
    if(langData == null)
    {
      loadLanguage("en");
      if(langData == null)
      {
        loadLanguage("en-us");
        if(langData == null) destroyApp(true);
      }
    }

    // Initialize some data
    
    screenId = -1;
    delay = 200;  // Default
    history = new Vector();
    messages = new Vector();
    // Holds one row per screen id with up to four text values each; buildScreen reads them in the
    // order that text fields appear for that id.
    textTable = new String[92][4];

    engine = new SoundPlayer();
    renderer.createBuffer();

    actorData[1][0] = -1;
    selectedOption = 0;

    log.addElement(new String("ice/"));
    log.addElement(new String("desert/"));
    // pathPrefix starts empty, so it always takes the first log entry, "ice/", which then prefixes
    // the portrait paths below.
    if(pathPrefix.length() == 0) pathPrefix = (String)log.firstElement();
    
    // Default settings when none are stored

    settings = readRecord(1);
    // A record holding a single zero byte counts as no saved settings and is replaced by four
    // defaults.
    if(settings.length == 1 && settings[0] == 0)
    {
      settings = new byte[4];
      settings[0] = 20;
      settings[1] = 20;
      settings[2] = 1;  // Backlight flag
      settings[3] = 1;
    }

    // Values other than 0 or 1 leave the backlight unchanged.
    if(settings[2] == 0) com.siemens.mp.game.Light.setLightOff();
    else if(settings[2] == 1) com.siemens.mp.game.Light.setLightOn();
    engine.onTick(settings[1]);

    enabled = (boolean[])readFlags(3, 5, false);
    
    byte[] data = readRecord(2);
    // The four bytes are read little-endian, and adding 256 then taking mod 256 turns each signed
    // byte into 0..255; for example {-24, 3, 0, 0} gives 232 + 3*256 = 1000.
    if(data[0] != 0) bestScore = ((data[3] + 256) % 256) << 24 | ((data[2] + 256) % 256) << 16 | ((data[1] + 256) % 256) << 8 | ((data[0] + 256) % 256);

    // Initialize arrays
    
    for(int i = 0; i < frameIdx.length; i++) frameIdx[i] = -1;
    for(int i = 0; i < actorIdx.length; i++) actorIdx[i] = -1;
    for(int i = 0; i < actorSlots.length; i++) actorSlots[i] = -1;
    for(int i = 0; i < ammo.length; i++) ammo[i] = -1;
    for(int i = 0; i < itemIdx.length; i++) itemIdx[i] = -1;
    bonusId = -1;
    attrSlot = -1;
    ballId = -1;

    // Character selection screen 3D scene setup
    
    renderer2 = Graphics3D.getInstance();
    try
    {
      Object3D[] objects = Loader.load("/charsel.m3g");
      charselWorld = (World)objects[0];
      camera = (Mesh)objects[0].find(18);
      // With pathPrefix "ice/" this loads "/ice/0portrait_red.png"; the first index picks the
      // colour and the second the digit in the file name.
      portraits[0][0] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 0 + "portrait_red.png")[0]);
      portraits[0][1] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 1 + "portrait_red.png")[0]);
      portraits[1][0] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 0 + "portrait_blue.png")[0]);
      portraits[1][1] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 1 + "portrait_blue.png")[0]);
      portraits[2][0] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 0 + "portrait_grn.png")[0]);
      portraits[2][1] = new Texture2D((Image2D)Loader.load("/" + pathPrefix + 1 + "portrait_grn.png")[0]);

      // Each pass overwrites animDuration, so it ends up holding the last track's duration; a
      // failure anywhere in this block leaves later fields at their earlier values.
      int animationTrackCount = (int)camera.getAnimationTrackCount();
      for(int i = 0; i < animationTrackCount; i++)
      {
        AnimationTrack animationTrack = (AnimationTrack)camera.getAnimationTrack(i);
        animDuration = (int)animationTrack.getKeyframeSequence().getDuration();
        animationTrack.getController();
      }
    }
    catch(Exception e)
    {
    }

    // Wait sequence
    try
    {
      // If loading fails, scene, root, background and blueMesh stay null.
      Object3D[] objects = Loader.load("/wait.m3g");
      scene = (World)objects[0];
      root = (Mesh)objects[0].find(13);
      background = (Mesh)objects[0].find(14);
      blueMesh = (Mesh)objects[0].find(15);
    }
    catch(Exception e)
    {
    }
  }

  // Builds the screen with the given id from the element table; each element takes two ints
  private Displayable buildScreen(int id)
  {
    Object screen = null;
    int fieldIndex = 0;
    Item item = null;
    // Each pair is (code, extra): extra's low 10 bits hold the owning screen id, code's low nibble
    // the element type, and the remaining bit fields are read per type. Commands and items attach
    // to the screen, form or list built earlier in the scan, so they must follow their container
    // element in the table.
    for(int index = 0; index < levelCodes.length; index += 2)
    {
      int code = levelCodes[index];
      int extra = levelCodes[index + 1];
      if(id == (extra & 0x3ff))
      {
        switch(code & 0xf)
        {
          case 0:  // Canvas
            if(canvas == null)
            {
              // The canvas is reused; its type comes from code's top bits and its command id joins
              // extra bits 10..13 with code bits 4..13. For example, code 32848 (2<<14 | 5<<4)
              // with extra bits 10..13 equal to 3 gives type 2 and command id 3072 | 5 = 3077.
              canvas = new GameLoopCanvas(this, code >>> 14, extra & 0x3c00 | code >> 4 & 0x3ff);
            }
            else
            {
              canvas.type = code >>> 14;
              canvas.commandId = extra & 0x3c00 | code >> 4 & 0x3ff;
            }
            screen = canvas;
            ((Displayable)screen).setCommandListener(this);
            actionFlags = code;
            break;

          case 1:  // Form
            form = new Form(getString(code >> 4 & 0x3ff));
            screen = form;
            ((Displayable)screen).setCommandListener(this);
            formFields = new Vector();
            actionFlags = code;
            break;

          case 2:  // List
          {
            int listType;
            // Maps the 4-bit subtype to List types: 1 gives IMPLICIT (3), 2 gives EXCLUSIVE (1), 3
            // gives MULTIPLE (2), and anything else gives 0.
            switch(code >> 4 & 0xf)
            {
              case 1:
                listType = 3;
                break;
              case 2:
                listType = 1;
                break;
              case 3:
                listType = 2;
                break;
              default:
                listType = 0;
                break;
            }
            // If the List constructor throws, the element is skipped and screen, list and
            // listValues keep their earlier values.
            try
            {
              list = new List(getString(code >> 8 & 0x3ff), listType);
              listValues = new Vector();
              screen = list;
              ((Displayable)screen).setCommandListener(this);
              actionFlags = code;
              break;
            }
            catch(Exception e)
            {
              break;
            }
          }

          // The command priority packs code's top byte at bit 13, extra bits 10..13, and code bits
          // 14..23; commandAction later keeps only the low 14 bits. extra's top 12 bits pick the
          // type: 1 gives BACK (2), anything else gives SCREEN (1).
          case 3:  // Command
          {
            int commandType;
            switch(extra >>> 20)
            {
              case 1:
                commandType = 2;
                break;
              default:
                commandType = 1;
                break;
            }
            ((Displayable)screen).addCommand(new Command(getString(code >> 4 & 0x3ff), commandType,
                code >>> 24 << 13 | extra & 0x3c00 | code >> 14 & 0x3ff));
            break;
          }

          case 4:  // Text field
          {
            int constraints;
            // code's top 10 bits choose the TextField constraints; 65536 is the PASSWORD flag, and
            // 0, 1, 2, 3 and 4 are ANY, EMAILADDR, NUMERIC, PHONENUMBER and URL.
            switch(code >>> 22)
            {
              case 0:
                constraints = 0;
                break;
              case 1:
                constraints = 1;
                break;
              case 2:
                constraints = 2;
                break;
              case 3:
                constraints = 65536;
                break;
              case 4:
                constraints = 3;
                break;
              case 5:
                constraints = 4;
                break;
              default:
                constraints = 0;
                break;
            }
            // Stores the field's position in the form in the low byte with extra >>> 10 above it;
            // for example size 2 and extra >>> 10 = 5 give 2 | 1280 = 1282. The maximum length
            // comes from code bits 14..21.
            formFields.addElement(new Integer(((javax.microedition.lcdui.Form)form).size() | extra >>> 10 << 8));
            ((javax.microedition.lcdui.Form)form).append(new TextField(getString(code >> 4 & 0x3ff), textTable[id][fieldIndex], code >> 14 & 0xff, constraints));
            // Counts this screen's text fields so the next one picks the matching textTable
            // column.
            fieldIndex++;
            break;
          }

          case 5:  // Text or list entry
            // Text goes to a form when one exists; otherwise it becomes a list entry whose value
            // packs code bits 14..23 with extra bits 10..13.
            if(form != null)
            {
              ((javax.microedition.lcdui.Form)form).append(getString(code >> 4 & 0x3ff));
              break;
            }
            if(list != null)
            {
              list.append(getString(code >> 4 & 0x3ff), null);
              listValues.addElement(new Integer(code >> 14 & 0x3ff | extra & 0x3c00));
            }
            break;

          case 6:  // Alert
          {
            Alert alert = new Alert(getString(code >> 4 & 0x3ff));
            // Screen 8 builds an about text from "(c) 20", characters 6 and 7 of a fixed string, a
            // localized line and the MIDlet-Version property.
            if(id == 8)
            {
              char[] date = new String("05/02/05 17:00:00").toCharArray();
              alert.setString(new StringBuffer().append("(c) 20").append(date[6]).append(date[7])
                  .append(" ").append(getString(code >> 14 & 0x3ff)).append("\n")
                  .append(getAppProperty("MIDlet-Version")).toString());
            }
            else
            {
              alert.setString(getString(code >> 14 & 0x3ff));
            }
            // The timeout is counted in units of 50 ms, so 40 gives 2000 ms; zero becomes -2
            // (Alert.FOREVER), so the alert waits until dismissed.
            int timeout = (code >>> 24) * 50;
            alert.setTimeout(timeout == 0 ? -2 : timeout);
            screen = alert;
            break;
          }

          case 7:  // Image item
            if(form != null)
            {
              switch(code >> 14 & 0x3ff)
              {
                default:
                {
                  // Every image key falls to this default, taking the label from code bits 4..13
                  // and the alternate text from extra bits 14..23.
                  item = new ImageItem(getString(code >> 4 & 0x3ff), null, 0, getString(extra >> 14 & 0x3ff));
                  ((javax.microedition.lcdui.Form)form).append(item);
                  break;
                }
              }
            }
            break;

          case 8:  // String item
            if(form != null)
            {
              item = new StringItem(getString(code >> 4 & 0x3ff), getString(extra >> 14 & 0x3ff), 0);
              ((javax.microedition.lcdui.Form)form).append(item);
            }
            break;

          case 9:  // Siemens command with center key icon
          {
            // Uses the same packing as the command priority in case 3.
            int commandId = code >>> 24 << 13 | extra & 0x3c00 | code >> 14 & 0x3ff;
            int icon;
            switch((extra & 0x3c00) >>> 6)
            {
              case 1:
                icon = 1;
                break;
              case 2:
                icon = 2;
                break;
              case 3:
                icon = 3;
                break;
              case 4:
                icon = 4;
                break;
              case 5:
                icon = 5;
                break;
              case 6:
                icon = 6;
                break;
              case 7:
                icon = 7;
                break;
              case 8:
                icon = 8;
                break;
              default:
                icon = 1;
                break;
            }
            ((Displayable)screen).addCommand(new com.siemens.mp.lcdui.Command(getString(code >> 4 & 0x3ff), getString(code >> 4 & 0x3ff),
                code >>> 20 == 1 ? 2 : 1, commandId, Resource.getCenterKeyIcon(icon)));
            break;
          }

          default:
            break;
        }
        // item keeps its last value across loop passes, so the listener is set again for later
        // matching elements too.
        if(item != null) item.setItemCommandListener(this);
      }
      else
      {
        // Any element of another screen resets fieldIndex, so text field numbering restarts for
        // each contiguous run of this screen's elements.
        fieldIndex = 0;
      }
    }
    // Returns null when no container element matches id.
    return (Displayable)screen;
  }

  private void showScreen(int id)
  {
    Display.getDisplay(this).setCurrent(buildScreen(id));
  }

  public void commandAction(Command command, Item item)
  {
    // Acts only while a Form of either class is current; commands from other screens are ignored
    // here.
    if(!((Object)currentDisplayable).getClass().getName().equals("javax.microedition.lcdui.Form")
        && !((Object)currentDisplayable).getClass().getName().equals("com.siemens.mp.lcdui.Form"))
    {
      return;
    }
    // The low 14 bits of the priority are the action id that buildScreen packed into it.
    handleAction(command.getPriority() & 0x3fff, false);
  }

  private int findEntry(int key)
  {
    for(int i = 0; i < messages.size(); i++)
    {
      // The key is everything above the low byte, and the first match wins.
      if(((Integer)messages.elementAt(i)).intValue() >>> 8 == key) return i;
    }
    return -1;
  }

  private void setEntry(int key, int value)
  {
    // For example, setEntry(3, 7) stores 775 (0x307); the value must stay in 0..255 or it spills
    // into the key bits.
    int entry = value | key << 8;
    int index = findEntry(key);
    if(index == -1) messages.addElement(new Integer(entry));
    else messages.setElementAt(new Integer(entry), index);
  }

  private int getEntry(int key)
  {
    int index = findEntry(key);
    // Unknown keys read as 0, the same as a stored 0.
    if(index == -1) return 0;
    return ((Integer)messages.elementAt(index)).intValue() & 0xff;
  }

  public void pushScreen(int id)
  {
    history.addElement(new Integer(id));
  }

  private int popScreen()
  {
    // history must not be empty, because lastElement throws NoSuchElementException otherwise.
    int id = ((Integer)history.lastElement()).intValue();
    history.removeElementAt(history.size() - 1);
    return id;
  }

  public void navigateTo(int id)
  {
    // The outgoing screen's form input is saved before screenId changes, so it lands in the row
    // for the old id.
    lastScreenId = screenId;
    saveFormInput();
    screenId = id;
    showScreen();
  }

  public void showAlert(int id, String title, String text)
  {
    saveFormInput();
    // Title and text are set only for the duration of showScreen, then cleared so later screens
    // don't reuse them.
    alertTitle = title;
    alertText = text;
    screenId = id;
    showScreen();
    alertTitle = null;
    alertText = null;
  }

  public void showConfirm(int state, boolean loaded)
  {
    saveFormInput();
    this.loaded = loaded;
    menuState = state;
    // The same state value serves as both the menu state and the screen id.
    screenId = state;
    showScreen();
  }

  public void setDelay(int delay)
  {
    // Stops the ticker before changing the interval and restarts it afterwards, so the new delay
    // takes effect.
    stopTicker();
    this.delay = delay;
    startTicker();
  }
}
