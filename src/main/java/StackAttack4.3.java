/*
 * Builds and shows one game screen, chosen by screenId. showScreen gets the Displayable from
 * buildScreen and then fills it for that screen: form items, list entries and icons, values read
 * from numbered records, or input fields. It then makes the result current, with an Alert in front
 * of it when alertTitle and alertText are both set. Fields set before the call decide what a
 * screen holds; mode, assetIndex, extra, selectedOption, canSave and awaitingConfirm are read
 * here. When loaded is true, the three 3D nodes get textures first, the screen becomes 13, and a
 * GameStateThread starts only after that screen is current.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.resource.Resource;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, KeyDispatcher, ItemCommandListener {

   /**
    * Number of the screen showScreen builds next. Each case in showScreen's switch handles one
    * number, and the loaded path replaces it with 13.
    */
   private int screenId;
   /**
    * Every element of history is dropped when screen 4 is shown.
    */
   private Vector screenStack;
   private Vector history;
   /**
    * Bits 4 to 7 decide whether a List screen gets its saved selection back when it is shown. For
    * example, 0x13 shifted right by four and masked gives 1, which enables it.
    */
   private int actionFlags;
   public boolean paused;
   public GameLoopCanvas canvas;
   /**
    * The Alert is shown only when both alertTitle and this text are non-null.
    */
   private String alertTitle;
   private String alertText;
   private boolean loaded;
   /**
    * Settings shared by all instances. Index 0 and index 1 feed the 0 to 100 gauge, index 1 also
    * picks a rating icon, and index 2 equal to 1 picks the other icon.
    */
   public static byte[] settings;
   public static SoundPlayer engine;
   private Displayable currentCanvas;
   private List menuList;
   /**
    * Holds one Integer id per menuList entry at the same index. Ids are appended with append and
    * put at the front with insert, so both stay in step.
    */
   private Vector listIds;
   private Form form;
   /**
    * Set to 1 by screens 49 and 63 and to 0 by screen 78. Screen 65 reads it to pick its title.
    */
   byte mode = 1;
   String pathPrefix = new String("");
   int goalType = 0;
   long currentTime = 0L;
   /**
    * Text id per level, indexed by extra. The first four levels have their own ids; every later
    * level shares 122, and its details come from a header record instead.
    */
   int[] levelIds = {200, 201, 202, 203, 122, 122, 122, 122, 122, 122, 122, 122, 122, 122};
   /**
    * Maps a level header's format code (0 to 6) to the text id of its label. Codes 0 and 1 map to
    * 0.
    */
   int[] frames = {0, 0, 117, 118, 119, 120, 121};
   /**
    * Screen 73/88 writes values from the level header into column 1 of each row.
    */
   int[][] actorData = new int[2][20];
   int[][] highScores = new int[2][10];
   /**
    * Position of the gauge in the form, returned by Form.append on screen 47. It stays -1 until
    * that screen is built.
    */
   private int gaugeIndex = -1;
   int selectedOption;
   int mapY;
   int assetIndex;
   int bestScore;
   /**
    * Number of unlocked levels, stored as one byte in record 11. Screen 50 lists exactly this many
    * entries.
    */
   int cardCount = 0;
   /**
    * Index into fileList of the picture shown on screen 41. It must be below the list size
    * whenever the list is not empty.
    */
   int fileIndex = 0;
   int extra;
   /**
    * One flag per entry of screen 39's list. It picks the enabled or disabled icon and is passed
    * to setSelectedFlags.
    */
   public boolean[] enabled;
   private Vector fileList;
   int animTime = 0;
   int angle = 0;
   Node root = null;
   Node background = null;
   Node blueMesh = null;
   private boolean introPending = false;
   private boolean canContinue = false;
   int menuStep = 0;
   public MessageSender input = new MessageSender(this);
   String[] labels = new String[10];
   private NickClient check = new NickClient("YOUR_APP_ID", 0);
   public String info = "";
   public String[] enteredNames = new String[10];
   boolean canSave;
   int lastScore;
   int[] highScoreRow = new int[10];
   /**
    * Set before screen 83 is shown to mark a level as completed. Screen 83 clears it, so a return
    * visit cannot unlock a second level.
    */
   boolean awaitingConfirm = false;

   private void showScreen()
   {
      // The local canvas shadows the field of the same name. It is null for screen 11 until case
      // 11 builds it, and only a non-null value is displayed at the end.
      Displayable canvas = null;
      // The thread is created in the loaded branch but started only at the very end, once screen
      // 13 is already current.
      Thread t = null;
      if (loaded)
      {
         angle = 0;
         // The casts need root, background and blueMesh to be Mesh objects with an Appearance at
         // index 0.
         Mesh menuMesh = (Mesh) root;
         Appearance ap = menuMesh.getAppearance(0);
         CompositingMode cpm = ap.getCompositingMode();
         // The mode just fetched is replaced by a new CompositingMode, so none of its old settings
         // carry over to the appearance.
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(64);
         ap.setCompositingMode(cpm);
         // Each texture loads on its own. A missing or bad image is ignored and that mesh keeps
         // its old texture, but the rest still load.
         try
         {
            Object3D[] objects = Loader.load("/" + pathPrefix + "yellow.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            // FUNC_REPLACE makes the texture colour replace the lit surface colour instead of
            // being combined with it.
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         menuMesh = (Mesh) background;
         ap = menuMesh.getAppearance(0);
         cpm = ap.getCompositingMode();
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(CompositingMode.ALPHA);
         ap.setCompositingMode(cpm);
         try
         {
            Object3D[] objects = Loader.load("/" + pathPrefix + "red.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         menuMesh = (Mesh) blueMesh;
         ap = menuMesh.getAppearance(0);
         cpm = ap.getCompositingMode();
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(CompositingMode.ALPHA);
         ap.setCompositingMode(cpm);
         try
         {
            Object3D[] objects = Loader.load("/" + pathPrefix + "blue.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         // The thread gets this MIDlet so it can act on the game state. It waits until the canvas
         // below is current.
         t = new GameStateThread(this);
         // Screen 13 is set directly, whatever screenId was before, so the switch below does
         // nothing extra for the loaded path.
         screenId = 13;
         canvas = buildScreen(screenId);
         ((GameLoopCanvas) canvas).startLoop(true, true);
      }
      else if (screenId != 11)
      {
         canvas = buildScreen(screenId);
      }
      switch(screenId)
      {
         // Screens 1 to 3 start the canvas loop and set introPending; screen 3 also calls
         // engine.play(0) before its loop starts.
         case 1:
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);
            break;
         case 2:
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);

            break;
         case 3:
            engine.play(0);
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);
            break;
         // Starting screen: clears the navigation history and reads how many levels are unlocked.
         case 4:
         {
            menuStep = 0;
            if (history != null) 
            {
                history.removeAllElements();
            }
            
            byte[] data = readRecord(11);
            // A stored count of 0 is raised to 1, so at least the first level is always listed.
            cardCount = data[0];
            if (cardCount == 0)
            {
               cardCount = 1;
            }
            break;
         }
         case 5:
         {
            canContinue = true;
            // Record 2 holds the best score as four bytes, least significant first.
            byte[] data = readRecord(2);
            if (data[0]!=0)
               bestScore = (int)((data[3]+256)%256) << 24 | (int)((data[2]+256)%256) << 16 | (int)((data[1]+256)%256) << 8 |   (int)((data[0]+256)%256);
            // The message buffer is cleared before this screen fills in subject, flags and
            // payloads for the share menu (screen 900).
            input.clearPayloads();
            input.reset();
            Item item=null;
            item = new StringItem("",getString2(157));
            item.setLayout(Item.LAYOUT_CENTER);
            ((Form) form).append(item);
            item = new StringItem("",""+bestScore);
            item.setLayout(Item.LAYOUT_CENTER);
            ((Form) form).append(item);
            try {
                input.setSubject(getString2(6) + " " + getString2(77) + ": " + bestScore);
                // Flag 1 is set on every visit and makes screen 900 offer entry 902. Flag 2, set
                // below only for a nonzero score, offers entry 903.
                input.addFlag(1);
               
               if (bestScore != 0)
               {
                       input.addFlag(2);
                       String albumName    = "SuperStackAttack";
                       String albumFolder  = System.getProperty("com.siemens.mp.systemfolder.pictures");
                       String fileExtension = "jpg";
                       // The picture path is the system pictures folder plus a fixed album folder.
                       // A score of 1200 gives the file SuperStackAttack_1200.jpg in that folder.
                       String formattedName = (albumFolder + "/" + albumName + "/").replace('/','\\');
                       String fileName_ = albumName + "_" + bestScore + "." + fileExtension;
                       String fullName = formattedName + fileName_;
                   // The separators were changed to backslashes above, and here every one is
                   // turned back to '/', so the final path uses '/' only.
                   fullName = fullName.replace('\\', '/');
                   Image image = com.siemens.mp.lcdui.Image.createImageFromFile(fullName, false);
                   // When the picture exists it is both shown and attached as payload 2. When it
                   // does not, a spacer and a text fill the same space.
                   if (image != null)
                   {
                       ((Form) form).append(new ImageItem("", image, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
                       input.addPayload(2,fullName);
                                       
                   }
                  else
                   {
                       Item spacer = new Spacer(132, 58);
                       ((Form) form).append(spacer);
                       StringItem textItem = new StringItem("","");
                       textItem.setLayout(Item.LAYOUT_CENTER);
                       textItem.setText(getString2(19));
                       ((Form) form).append(textItem);
                   }

               }
            }
            catch(Exception ex)
            {}
            // The command with priority 59 is added only when a best score exists.
            if (bestScore > 0)
               ((Form)form).addCommand(new Command(getString2(39), Command.SCREEN, 59));
            
            break;
        }
         case 6:
         {
            // Rating icons: index 1 is one state and index 0 the other. If either fails to load,
            // the method returns before anything is displayed and no thread is started.
            Image RateImage = loadImage("/","i.p",1);
            Image RateImage2 = loadImage("/","i.p",0);
            if (RateImage == null || RateImage2 == null) {
               return;
            }
            
            Image temp = RateImage;
            // A value of zero or less in settings[1] shows the icon from index 0.
            if (settings[1] <= 0) {
               temp = RateImage2;
            }
            // indexOfString gives -1 when the entry text is absent, and set is then skipped.
            int index = indexOfString(menuList, getString2(180));
            if (index != -1)
               menuList.set(index, getString2(180), temp);
            if (settings[2] == 1) {
               temp = RateImage;
            }
            else
               temp = RateImage2;
            
            index = indexOfString(menuList, getString2(110));
            if (index != -1)
               menuList.set(index, getString2(110), temp);
            
            break;
            
         }   
         case 7:
            selectedOption = 0;
         break;
         case 8:
         {
            // The about text holds markers. Each one is removed by deleting three characters at
            // its index, and the new text is inserted at that same index.
            StringBuffer strAbout = new StringBuffer (getString2(204));
            int index = strAbout.toString().indexOf("%1%");
            if (index != -1)
            {
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               // The MIDlet-Version property from the application descriptor takes the place of
               // the first marker.
               strAbout.insert(index, this.getAppProperty("MIDlet-Version"));
            }
            index = strAbout.toString().indexOf("%2%");
            if(index != -1)
            {
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
            }

            String yearStr = "20" + "05";
            String monthStr = "05";
            String dayStr = "02";
            String date = yearStr + " - " + monthStr + " - " + dayStr;
            // The text built just above is inserted where the second marker was.
            strAbout.insert(index, date);
            ((Form) form).append(strAbout.toString());
            break;
         }
         case 9:
            // This screen only forwards to screen 11 through navigateWithFlag.
            navigateWithFlag(11, true);
            break;
         case 11:
            // Screen 11's canvas is also kept in the canvas field, so other code can reach the
            // running game loop. The loop starts unpaused.
            this.canvas = (GameLoopCanvas)buildScreen(screenId);
            this.canvas.startLoop(true,true);
            this.paused = false;
            canvas = this.canvas;
            setDelay(1);
            break;
         case 16:
         case 38:
         case 48:
         case 51:
         case 74:
         case 81:
         case 82:
            // These text screens share one path: reset the animation timer, load the text for this
            // screen, then start the canvas loop.
            animTime=0;
            loadText(screenId);
            ((GameLoopCanvas) canvas).startLoop(true, true);
            
            break;
         case 39:
         {
            // Icons come in pairs: an enabled image at the even index and a disabled one at the
            // next odd index. The first two come from the pathPrefix folder.
            canContinue = false;
            loadImage("/","i.p",0);
            Image enabledImage[] = new Image[5];
            Image disabledImage[] = new Image[5];
            enabledImage[0] = loadImage("/" + pathPrefix ,"i.p",8);
            enabledImage[1] = loadImage("/" + pathPrefix  ,"i.p",10);
            enabledImage[2] = loadImage("/","i.p",2);
            enabledImage[3] = loadImage("/","i.p",4);
            enabledImage[4] = loadImage("/","i.p",6);
            
            disabledImage[0] = loadImage("/" + pathPrefix ,"i.p",9);
            disabledImage[1] = loadImage("/" + pathPrefix  ,"i.p",11);
            disabledImage[2] = loadImage("/","i.p",3);
            disabledImage[3] = loadImage("/","i.p",5);
            disabledImage[4] = loadImage("/","i.p",7);
            
            // Five images are prepared, so the list and the enabled array must have at most five
            // entries here.
            for (int i=0; i<menuList.size(); i++) {
               if (enabled[i]) {
                  menuList.set(i, menuList.getString(i), enabledImage[i]);
               }
               else
                  menuList.set(i, menuList.getString(i), disabledImage[i]);   
            }
            menuList.setSelectedFlags(enabled);
            break;
         }   
         case 40:
            if(canSave)
            {
               // The save entry is added only when canSave is set. Its list id 903 matches the one
               // screen 900 uses.
               menuList.append(getString2(168), null);
               listIds.addElement(new Integer(903));
            }
            break;
      
         case 41:
         {
            form.setKeyDispatcher(this);
            // The file list is rebuilt on every visit, so pictures added or removed since the last
            // visit show up.
            if (fileList != null) 
            {
                fileList.removeAllElements();
               fileList = null;
            }
            fileList = new Vector();

                  String path = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/";
                  try
                  {
                     FileConnection fc = (FileConnection) Connector.open(path);
                     
                     if (fc.exists())
                     {
                        // Only .jpg files are listed, and hidden files are left out. If the folder
                        // is missing or cannot be opened, the list stays empty.
                        Enumeration e = fc.list("*.jpg", false);
                        while (e.hasMoreElements())
                        {
                           Object file = e.nextElement();
                           fileList.addElement(file);
                        }
                        fc.close();
                     }
                  }
                  catch (Exception ex) {}
            
            if (fileList != null)
            {
               if (fileList.size() == 0)
               {
                  form.setTitle(getString2(158) + " " + 0 + " / " + 0 + " ");
               }
               else
               {
                  // The title shows a 1-based position. With fileIndex 0 and three files it ends
                  // in "1 / 3".
                  form.setTitle(getString2(158) + " " + (fileIndex+1) + " / " + fileList.size());
                  Object fileName = fileList.elementAt(fileIndex);
                  if (fileName != null)
                  {  
                     try
                     {
                        FileConnection fc = null;
                        InputStream in = null;
                        try
                        {
                            path = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/";
                            // The connection and stream are opened and closed here, but the
                            // picture itself is loaded by path with createImageFromFile.
                            fc=(FileConnection) Connector.open(path+ fileName.toString(),Connector.READ);
                            in =fc.openInputStream();
                           String photoPath = (System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/").replace('/','\\') + fileName.toString();
                           Image image = com.siemens.mp.lcdui.Image.createImageFromFile(photoPath, false);
                           ((Form) form).append(new ImageItem("",image,Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER,""));
                           photoPath = null;
                           image = null;
                           // The references are dropped and gc is requested, so a large picture
                           // can be freed early on a phone with little memory.
                           System.gc();
                        }
                        finally
                        {
                           in.close();
                           fc.close();
                           fc = null;
                           in = null;
                        }
                     }
                     catch (Exception ex)
                     {
                     }
                     fileName = null;
                  }
               }
            }
            // With pictures there are two commands: one tied to the centre-key icon and one with
            // priority 16434. With none there is only a back command.
            if (fileList.size() > 0)
            {
               ((Form) form).addCommand(new com.siemens.mp.lcdui.Command(getString2(129), getString2(129), Command.SCREEN, 8241, Resource.getCenterKeyIcon(1)));
               ((Form) form).addCommand(new Command(getString2(39), Command.SCREEN, 16434));
            }
            else
            {
               ((Form) form).addCommand(new com.siemens.mp.lcdui.Command(getString2(135), getString2(135), Command.BACK, 42, Resource.getCenterKeyIcon(1)));
            }
            form.setKeyDispatcher(this);
            break;
         }
         case 44:
         {
            // Help page made of icon-and-text pairs separated by thin spacers. If any image or
            // append fails, the rest of the page is skipped and the screen is still shown.
            try
            {
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",2),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(183));
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",7),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(184));
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",36),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(187));
               ((Form) form).append(new Spacer(132,5));            
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",37),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(189));  
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",38),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(186)); 
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",39),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(185));  
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",40),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(190));  
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",41),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(188));    
            
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",34),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(138));  
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",16),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(11));  
               
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new ImageItem("",loadImage("/"+pathPrefix,"i.p",21),Item.LAYOUT_TOP,""));
               ((Form) form).append(getString2(41));    
            }catch(Exception e)
         {} 
            break;
         }        
         case 46:
         {
              try
              {
                  // Each keyMap row holds a key code and an action number. A row with an action
                  // gets a line "key name : action name".
                  for (int i=0; i < keyMap.length; i++) {
                      
                      if (keyMap[i][1] != 0)
                      { 
                          int key = 0;
                          int action = 0;
                          switch (keyMap[i][0])
                          {
                              // Key code to text id for the key's name. Codes 48 to 57 are the
                              // ASCII digits. Any other code leaves key at 0.
                              case -1:
                                  key = 178;
                                  break;

                              case -4:
                                  key = 179;
                                  break;

                              case 48: // 0 key
                                  key = 95;
                                  break;
                              case 49: // 1 key
                                  key = 96;
                                  break;
                              case 50: // 2 key
                                  key = 97;
                                  break;
                              case 51: // 3 key
                                  key = 98;
                                  break;
                              case 52: // 4 key
                                  key = 99;
                                  break;
                              case 53: // 5 key
                                  key = 100;
                                  break;
                              case 54: // 6 key
                                  key = 101;
                                  break;
                              case 55: // 7 key
                                  key = 102;
                                  break;
                              case 56: // 8 key
                                  key = 103;
                                  break;
                              case 57: // 9 key
                                  key = 104;
                                  break;

                              case 35: // # key
                                  key = 105;
                                  break;

                              case -12:
                                  key = 107;
                                  break;
                              case -62:
                                  key = 93;
                                  break;
                              case -61:
                                  key = 92;
                                  break;
                              case -60:
                                  key = 91;
                                  break;
                              case -59:
                                  key = 94;
                                  break;
                              case -26:
                                  key = 90;
                                  break;

                              default:
                                  break;
                          }

                          // Action number to text id. An unknown action leaves 0.
                          switch (keyMap[i][1])
                          {
                              case 2:
                                  action = 124;
                                  break;
                              case 3:
                                  action = 125;
                                  break;
                              case 4:
                                  action = 86;
                                  break;
                              case 5:
                                  action = 87;
                                  break;
                              case 6:
                                  action = 88;
                                  break;
                              case 10:
                                  action = 1;
                                  break;
                              default:
                                  break;
                          }

                          String test = getString2(key);
                          Item item = new StringItem("" + test + " :", getString2(action));
                          ((Form) form).append(item);
                          item = new Spacer(0, 0);
                          item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                          ((Form) form).append(item);
                      }
                      else
                      {
                          // A row without an action is listed only for the two codes handled here,
                          // each with a fixed pair of texts. All other codes add nothing.
                          int key = 0;
                          int action = 0;
                          switch (keyMap[i][0])
                          {

                              case -12:
                                  key = 147;
                                  action = 107;
                                  break;
                              case 35:
                                  key = 137;
                                  action = 105;
                                  break;
                              default:
                                  break;
                          }
                          if (action != 0)
                          {
                              String test = getString2(action);
                              Item item = new StringItem("" + test + " :", getString2(key));
                              ((Form) form).append(item);
                              item = new Spacer(0, 0);
                              item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                              ((Form) form).append(item);
                          }
                      }
                  }
              }
        catch(Exception  e)
         {} 

            break;
         }
         case 47:
         {
            String title;
            // mapY 17 selects the setting at index 1 and its title; any other value selects index
            // 0.
            if (mapY == 17) {
               title = getString2(181);
            }
            else {
               title = getString2(10);
            }
            form.setTitle(title);
            Item item = new Spacer(132, 58);
            form.append(item);
            if (mapY == 17)
               item = new Gauge("", true, 10, settings[1]/10);
            else
               item = new Gauge("", true, 10, settings[0]/10);
            item.setLayout(Item.LAYOUT_VCENTER);
            // The index is saved so the gauge value can be read back from the form later.
            gaugeIndex = ((Form) form).append(item);
            break;
         }
         case 49:
         case 63:
            mode = 1;
            break;
         case 50:

            // One list entry per unlocked level, all with id 29.
            goalType = 0;
            currentTime=0;
            for (int i=1; i<=cardCount; i++) {
               menuList.append(getString2(116) + " " + i, null);
               listIds.addElement(new Integer(29));   
            }
            // The newest level is selected. The restore step at the end skips screen 50, so this
            // selection stays.
            menuList.setSelectedIndex(menuList.size() - 1, true);
            break;
         case 52:
         {
            String title = "";
            // assetIndex 0 to 4 picks both the title and the amount text. Any other value leaves
            // both empty.
            switch(assetIndex)
            {
               case 0: title =getString2(14);break;
               case 1: title =getString2(15);break;
               case 2: title =getString2(16);break;
               case 3: title =getString2(17);break;
               case 4: title =getString2(18);break;
            }
            ((Form) form).setTitle(title);
            String ts = "";
            switch(assetIndex)
            {
               case 0: ts ="500";break;
               case 1: ts ="1500";break;
               case 2: ts ="1000";break;
               case 3: ts ="2000";break;
               case 4: ts ="4000";break;
            }
            Item item = new Spacer(132,10); 
            form.append(item);
            item = new StringItem("",getString2(19));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            ((Form) form).append(item);
            item = new Spacer(132,10); 
            form.append(item);            
            item = new StringItem("",getString2(8));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            ((Form) form).append(item);
            item = new StringItem("",ts+" "+getString2(144));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            ((Form) form).append(item);
            break;
         }
         // The preview depends on assetIndex. Indexes 2 to 4 show a bundled resource and put its
         // path into the message as payload 3 with flag 2. Indexes 0 and 1 set only the title.
         case 53:
         {
            String title = "";
            switch(assetIndex)
            {
               case 0: title =getString2(14);break;
               case 1: title =getString2(15);break;
               case 2: title =getString2(16);
                        try
                        {
                           ImageItem imgItem = new ImageItem( "", Image.createImage("/s.jpg"), Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER, "" );
                           form.append(imgItem);
                        }
                        catch(Exception e)
                        {}
               // reset is called after the preview is appended, so the message holds only this
               // asset's subject and payload.
               input.reset();
               input.addFlag(2);
               input.addPayload(3,"/s.jpg");
               input.setSubject(getString2(16));
               
               break;
               case 3: title =getString2(17);
                        try
                        {
                           ImageItem imgItem = new ImageItem( "", Image.createImage("/r.png"), Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER, "" );
                           form.append(imgItem);
                        }
                        catch(Exception e)
                        {}
                        input.reset();
                        input.addFlag(2);
                        input.addPayload(3,"/s/0.mid");
                        input.setSubject(getString2(17));
            
                        break;
               case 4: title =getString2(18);
                        Image image=null;
                        try
                        {
                           image = Image.createImage("/m.gif");
                        }
                        catch(Exception e)
                        {}
                        if (image != null)
                        {
                           form.append(new ImageItem("",image,Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER,""));
                        }
               input.reset();
               input.addFlag(2);
               input.addPayload(3,"/m.gif");
                     input.setSubject(getString2(18));
                     
                           break;
               
            }
            // The command with priority 22 is added only when canSave is set. The command with
            // priority 21 and the centre-key icon is always added.
            if(canSave)
            {
               ((Form)form).addCommand(new Command(getString2(166), Command.SCREEN, 22));
            }
            ((Form)form).addCommand(new com.siemens.mp.lcdui.Command(getString2(156), Command.SCREEN, 21, Resource.getCenterKeyIcon(1)));
            ((Form) form).setTitle(title);
         break;  
         }
         case 57:
         {
            try
            {
               ((Form) form).append(new Spacer(132, 5));
               ((Form) form).append(getString2(50));
               // up to two keys per action; rows hold actions 21, 23 and 22
               int[][] keys = new int[3][2];
               // -1 marks a free slot. A third key for the same action finds no free slot and is
               // dropped.
               for (int row = 0; row < keys.length; row++)
               {
                  for (int slot = 0; slot < keys[row].length; slot++)
                  {
                     keys[row][slot] = -1;
                  }
               }
               // Each softKeyMap row holds a key code and an action number. Actions 21, 23 and 22
               // go to rows 0, 1 and 2; any other action is ignored.
               for (int i = 0; i < softKeyMap.length; i++)
               {
                  int row = -1;
                  switch (softKeyMap[i][1])
                  {
                     case 21: row = 0; break;
                     case 22: row = 2; break;
                     case 23: row = 1; break;
                     default: break;
                  }
                  if (row != -1)
                  {
                     for (int slot = 0; slot < keys[row].length; slot++)
                     {
                        if (keys[row][slot] == -1)
                        {
                           keys[row][slot] = softKeyMap[i][0];
                           break;
                        }
                     }
                  }
               }
               for (int row = 0; row < keys.length; row++)
               {
                  int[] keyNames = new int[2];
                  int action = 0;
                  switch (row)
                  {
                     case 0: action = 47; break;
                     case 1: action = 48; break;
                     case 2: action = 46; break;
                     default: break;
                  }
                  for (int slot = 0; slot < keys[row].length; slot++)
                  {
                     // Key code to text id for its name. A key not listed here, or an empty slot,
                     // gives -1.
                     switch (keys[row][slot])
                     {
                        case -62: keyNames[slot] = 93; break;
                        case -61: keyNames[slot] = 92; break;
                        case -26: keyNames[slot] = 90; break;
                        case 52: keyNames[slot] = 99; break;
                        case 53: keyNames[slot] = 100; break;
                        case 54: keyNames[slot] = 101; break;
                        default: keyNames[slot] = -1; break;
                     }
                  }
                  String label;
                  // When two keys share an action, both names are joined. For example, keys 52 and
                  // 54 bound to action 21 give "name99, name101 :" followed by text 47.
                  if (keyNames[1] == -1)
                     label = getString2(keyNames[0]);
                  else
                     label = getString2(keyNames[0]) + ", " + getString2(keyNames[1]);
                  ((Form) form).append(new StringItem(label + " :", getString2(action)));
                  Item item = new Spacer(0, 0);
                  item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                  ((Form) form).append(item);
               }
            }
            catch(Exception e)
            {}
            break;
         }
         case 62:
         {
            ((Form) form).setTitle(getString2(116) + " " + (extra+1));
            ((Form) form).append(getString2(levelIds[extra]));
            // Levels with id 122 take their goal from the header of /m.p at this level's index.
            // Element 0 is the format code and element 1 its value.
            if (levelIds[extra] == 122) 
            {                
               int myFormat[] = readHeader("/m.p",extra);
               // Format 5 shows only its label. Format 6 treats the value as milliseconds and
               // prints it as minutes and seconds. Every other format prints the plain number.
               if (myFormat[0] == 5) {
                  ((Form) form).append(getString2(frames[myFormat[0]]));
               }
               else if (myFormat[0] == 6) {
                  // Worked example: 125000 becomes 125 s. 125 % 60 = 5 gives second digits 0 and
                  // 5. 120 % 59 = 2 gives minute digits 0 and 2, so the text is "02:05".
                  long gameTimeInMillis = (myFormat[1]/1000L);
                  int minuteNumStepA = 0;        
                  int minuteNumStepB = 0;
                  int secondNumStepA = 0;
                  int secondNumStepB = 0;
                  
                  secondNumStepB =(int) ( gameTimeInMillis % 60);
                  int remainder = secondNumStepB;
                  secondNumStepB = remainder/10;
                  secondNumStepA = (int) (gameTimeInMillis % 10);
                  
                  long minuteNum = (gameTimeInMillis - remainder);
                  minuteNum = minuteNum%59;
                  minuteNumStepB = (int) (minuteNum/10);
                  minuteNumStepA = (int)(minuteNum)%10;

                  ((Form) form).append(""+getString2(frames[myFormat[0]])+": " + minuteNumStepB+""+minuteNumStepA+":"+secondNumStepB+""+secondNumStepA);
               }
               else {
                  ((Form) form).append(""+getString2(frames[myFormat[0]])+": " + myFormat[1]);
               }
               
            }   
      break;
      }  
         case 64:
         case 76:
         {            
            // This image screen sets this object as key dispatcher and centres the image
            // vertically. The spacer above it takes half the height left over.
            form.setKeyDispatcher(this);
               Image image = loadImage("/"+pathPrefix,"i.p", 42);
               int spacerHeight = (form.getHeight()-image.getHeight())/2;
               Spacer s = new Spacer(form.getWidth(),spacerHeight);
               form.append(s);
               form.append(new ImageItem("",image,Item.LAYOUT_TOP | Item.LAYOUT_CENTER,""));

               // Screen 64 adds a back command with priority 43. Screen 76 adds no command.
               if (screenId == 64)
                  ((Form) form).addCommand(new Command(getString2(56), Command.BACK, 43));
               else if(screenId == 76)
                  break;
               else
                  menuList.addCommand(new Command(getString2(56), Command.BACK, 310));

            break;
         
         }  
         case 65:
            if (mode == 1)
            {
               menuList.setTitle(getString2(73));
            }
            if (mode == 0)
            {
               menuList.setTitle(getString2(72));
            }
            break;
         case 70:
            // Six fixed level entries, numbered 1 to 6 for display, all with id 300.
            for (int i=0; i<=5; i++) {
               menuList.append(getString2(116) + " " + (i+1), null);
               listIds.addElement(new Integer(300));
            }
            break;
         // There is no break, so screen 73 sets a level title and then runs screen 88's code.
         case 73:
            ((Form) form).setTitle(getString2(116) + " " + (extra+1));
         case 88:
         {
            ((Form) form).append(getString2(122));
            // The header comes from /s.p and is formatted like screen 62's header: format 5 shows
            // a label, format 6 a time, anything else a number.
            int myFormat[] = readHeader("/s.p",extra);
            if (myFormat[0] == 5) {
               ((Form) form).append(getString2(frames[myFormat[0]]));
            }
            else if (myFormat[0] == 6) {
               long gameTimeInMillis = (myFormat[1]/1000L);
               int secondNumStepB =(int) ( gameTimeInMillis % 60);
               int remainder = secondNumStepB;
               secondNumStepB = remainder/10;
               int secondNumStepA = (int) (gameTimeInMillis % 10);

               long minuteNum = (gameTimeInMillis - remainder);
               minuteNum = minuteNum%59;
               int minuteNumStepB = (int) (minuteNum/10);
               int minuteNumStepA = (int)(minuteNum)%10;

               ((Form) form).append(""+getString2(frames[myFormat[0]])+": " + minuteNumStepB+""+minuteNumStepA+":"+secondNumStepB+""+secondNumStepA);
            }
            else {
               ((Form) form).append(""+getString2(frames[myFormat[0]])+": " + myFormat[1]);
            }
            // Elements 2 and 3 are copied into actorData. Element 3 equal to -1 leaves row 1
            // unchanged.
            actorData[0][1] = myFormat[2];
            if (myFormat[3] != -1)
            {
               actorData[1][1] = myFormat[3];
            }
            break;
         }
         case 78:
            mode = 0;
            break;
         case 79: 
         {
            // Score summary: the last score, then entries 0 and 1 of highScoreRow with their
            // labels, then a heading.
            Item item=null;
            item= new Spacer(0, 3);
            ((Form) form).append(new StringItem(getString2(157),""+lastScore));
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            ((Form) form).append(item);
            ((Form) form).append(new StringItem(getString2(20)+":",""+highScoreRow[0]));
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            ((Form) form).append(item);
            ((Form) form).append(new StringItem(getString2(111)+":",""+highScoreRow[1]));
            
            
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            ((Form) form).append(item);
            
            ((Form) form).append(new StringItem(getString2(42),null));
            // Entries 3 to 9 follow, each on its own line and numbered by its index. An entry is
            // shown only when the matching highScores[0] value is nonzero.
            for (int i=3; i <=9; i++)
            {
               if (highScores[0][i] != 0)
               {
                  item = new Spacer(0, 0);
                  item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                  ((Form) form).append(item);
                  ((Form) form).append(new StringItem(""+i+ ": " +highScoreRow[i],null));
               }
            }
                
            break;          
         } 
       case 83: 
       {    
           // On a confirmed completion, the next level is unlocked only when the stored count is
           // at most extra+1 and extra+1 is still a valid level index. Example: extra 2 with a
           // stored count of 3 passes (3 <= 3 and 3 < 14), so cardCount goes up by one and is
           // written back to record 11.
           if (awaitingConfirm) {
         ((Form) form).append(new String(getString2(154)));
           if (readRecord(11)[0] <= extra+1 && extra+1 < levelIds.length) 
           {
              cardCount++;
              byte b[] = new byte[1];
              b[0] = (byte)cardCount;
              writeRecord(b,11);
           }
           awaitingConfirm = false;
        }
        else {
           ((Form) form).append(new String(getString2(153)));
        }
           break;
         }
         case 87:  
         {    
            String ts = "";
            // selectedOption is 1-based here. Only 1 and 2 have a title and amount; other values
            // leave both empty.
            switch (selectedOption-1)
            {
               case 0: ts = getString2(14);break;
               case 1: ts = getString2(15);break;
            }
            ((Form) form).setTitle(ts);
            
            ts = "";
            switch (selectedOption-1)
            {
               case 0: ts = "500";break;
               case 1: ts = "1500";break;
             }
            
            
            Item item = new Spacer(132,10); 
            form.append(item);
            item = new StringItem("",getString2(19));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new Spacer(132,10); 
            form.append(item);            
            item = new StringItem("",getString2(8));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new StringItem("",ts+" "+getString2(144));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
         break;
         }  
         case 800:
         {
            String bestScoreText = this.info;
            // The nickname comes from record 80. A first byte of 0 or an empty record gives an
            // empty name. If the read throws, the previous info is kept.
            check.reset();
            try {
               byte[] nickBytes = readRecord(80);
               if (nickBytes.length >= 1 && nickBytes[0]!=0) {
                  bestScoreText = new String(nickBytes);
               }
               else bestScoreText = "";
            }
            catch (Exception err) {
            }

            this.info = bestScoreText;

            // The field starts with the stored name and accepts at most 12 characters. The other
            // two entered names are cleared.
            enteredNames[0] = info;
            enteredNames[1] = "";
            enteredNames[2] = "";
            
            Item item3 = new Spacer(132, 5);
            item3.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            
            ((Form) form).append(item3);
            
            TextField field = new TextField(getString2(130), enteredNames[0], 12, TextField.ANY);
            field.setLayout(Item.LAYOUT_CENTER);
            form.append(field);
         break;
         } 
         case 801:
         {
            Item item = new Spacer(132, 5);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
            item = new StringItem("", getString2(151));
            item.setLayout(Item.LAYOUT_CENTER);
            ((Form) form).append(item);
           
            break;
         } 
         case 802:
         {
            Item item = new Spacer(132, 5);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            ((Form) form).append(item);
            item = new StringItem("", getString2(79));
            item.setLayout(Item.LAYOUT_CENTER);
            ((Form) form).append(item);
           
            break;
         } 
         case 803:
         {
            ((Form) form).append(new StringItem("", check.buildResultText(check.getResponse())));
            
            break;
         } 
         
         case 900:
         {
            labels[0] = "";
            labels[1] = "";
            labels[2] = "";
            // Both inserts go to index 0, so flag 2's entry (id 903) ends up above flag 1's (id
            // 902). listIds gets the same inserts, so ids still line up with list rows.
            if (input.hasFlag(1)) {
               menuList.insert(0,getString2(173),null);
               listIds.insertElementAt(new Integer(902), 0);
            }
            if (input.hasFlag(2)) {
               menuList.insert(0,getString2(168),null);
               listIds.insertElementAt(new Integer(903), 0);   
            }
            break;
            
         } 
         case 902:
         {
               // Message screen: shows the subject prepared earlier and a free-text field of up to
               // 50 characters.
               Item item = new Spacer(132, 3);
               item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
               
               ((Form) form).append(item);
               
               ((Form) form).append(new StringItem("",input.getSubject()));
               
               item = new Spacer(132, 3);
               item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
               ((Form) form).append(item);
               
               ((Form) form).append(new TextField(getString2(3), null, 50, TextField.ANY));
            
            break;
            
         } 
         case 904: 
         {    
            // Mode 1 asks for one phone number. Mode 2 asks for a phone number and an e-mail
            // address. Any other mode adds no fields.
            if (input.getMode() == 1) {
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new TextField(getString2(164), null, 254, TextField.PHONENUMBER));
           }
           else if (input.getMode() == 2) {
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new TextField(getString2(171), null, 254, TextField.PHONENUMBER));
               ((Form) form).append(new Spacer(132,5));
               ((Form) form).append(new TextField(getString2(167), null, 254, TextField.EMAILADDR));
              
           }
            break;
         }
       case 905: 
         {    
          ((Form) form).append(new Spacer(132,5));
           Item item = new StringItem("", getString2(161));
           item.setLayout(Item.LAYOUT_CENTER);
           ((Form) form).append(item);
           break;
         }         
         case 906:
         {
            // A result of 0 shows one text. Any other result shows a second text plus a line with
            // the numeric result and the status message.
            int result = input.getResult();
            StringItem item = new StringItem("", "");
            item.setLayout(Item.LAYOUT_CENTER);
            if (result == 0) {
               item.setText(getString2(135));
            }
            else
            {
               item.setText(getString2(43));
               ((Form) form).append(item);
               item = new StringItem("", "");
               item.setLayout(Item.LAYOUT_CENTER);
               String s;
               s = "Result : " +result+ " msg: " + input.getStatusMessage();
               item.setText(s);
            }
            ((Form) form).append(item);

            break;
         
         }                 
         default:
            break;
     }

        if (canvas != null)
        {
         // Restores the list selection for this screen, but only for a non-empty List when bits 4
         // to 7 of actionFlags equal 1. An index past the end is clamped to the last entry; for
         // example, a saved 7 in a 5-entry list selects 4.
         if (canvas instanceof List
               && (actionFlags >> 4 & 0x0F) == 1
                  && ((List) canvas).size() > 0 && screenId != 50)
         {
            int entry = getEntry(screenId);
            if (entry >= ((List) canvas).size())
               entry = ((List) canvas).size() - 1;
            try
            {
               ((List) canvas).setSelectedIndex(entry, true);
            }
            catch (Exception e) {}
         }
         // The Alert stays up until the user dismisses it, and then the display moves to canvas.
         if (alertTitle != null && alertText != null)
         {
            Alert alert = new Alert(alertTitle);
            alert.setString(alertText);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, canvas);
         }
         else
            Display.getDisplay(this).setCurrent(canvas);
         // The screen just shown is remembered as the current one. When canvas is null, nothing
         // changes on the display.
         currentCanvas = canvas;
      }
      if (t != null)
         t.start();
   }

}
