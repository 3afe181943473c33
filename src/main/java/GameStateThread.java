/**
 * Worker thread that does the work for the game's pending state and then moves the game into that
 * state. Its run method reads the pending state from StackAttack4 and does one of four jobs. State
 * 11 resets and reloads the board and rebuilds every renderer layer and draw item. State 802
 * submits the best score through the client. State 806 registers the entered nickname. State 906
 * fills in a message and sends it. Whatever the job, run then sets game phase 2, clears the
 * loading and canvas flags, navigates to the pending state and resets it to -1. All shared state
 * lives in fields of the game object, which run reads and writes directly.
 */
class GameStateThread extends Thread {
  private final StackAttack4 game;

  /**
   * Keeps the game every later step works on; each field that run reads or writes goes through
   * this one reference.
   */
  GameStateThread(StackAttack4 g) { game = g; }

  /**
   * Runs one job each time it is called. A pending state other than 11, 802, 806 or 906 does no
   * work and goes straight to the steps after the switch.
   */
  public void run() {

    // The pending state is read once here to choose the work and again after the switch to pick
    // the state to enter; only the work may change it, to the state its outcome leads to.
    switch (StackAttack4.getPendingState(game)) {
    // The order is: reset the game data, fill the board, free the old renderer resources, build
    // the new layers and items, start the round and only then set resourcesLoaded. Because of that
    // order, resourcesLoaded is true only once every layer and item exists.
    case 11:
     // inGame is set before the long loading work below starts, not after it.
     game.inGame = true;

     // The player block types survive the reset: resetState may overwrite actorData, so they are
     // saved here and written back right after.
     int playerType1 = game.actorData[0][1];
     int playerType2 = game.actorData[1][1];

     // initBoard and resetState run before any of loadState, fillBoard and loadLevel, so whichever
     // of those three runs fills the board that this reset has just prepared.
     game.initBoard();
     game.resetState();

     game.actorData[0][1] = playerType1;
     game.actorData[1][1] = playerType2;

     game.startTime = 0;
     // startTime is always zeroed, but elapsedMs is kept when the game mode is 2, so in that mode
     // the time already played carries over into the reloaded game.
     if (game.gameMode != 2) {
       game.elapsedMs = 0;
     }

     if (game.gameMode == 1) {
       // Level offset 10 continues the saved game; other games in mode 1 get a new board from
       // fillBoard, and every other mode loads its level from the shared level pack.
       if (game.levelOffset == 10) {
	 game.loadState();
       } else {
	 game.fillBoard();
       }
     } else {
       // Every mode other than 1 loads its level from the pack "/m.p" at levelIndex; the true flag
       // is passed through to loadLevel.
       game.loadLevel("/m.p", game.levelIndex, true);
     }

     // Asks the VM to collect garbage after the board has loaded and before the renderer resources
     // are freed.
     System.gc();

     // removing the images
     game.renderer.removeLayer(game.layerIds[0]);
     // A value of -1 marks a slot that holds no renderer resource. Each layer is removed together
     // with the items that draw from it, and the new id for the slot is written by addLayer or
     // addItem further down.
     game.layerIds[0]=-1;
     game.renderer.releaseItem(game.playerItems[0]);
     game.playerItems[0]=-1;
     game.renderer.releaseItem(game.playerItems[1]);
     game.playerItems[1]=-1;

     game.renderer.removeLayer(game.layerIds[5]);
     game.layerIds[5]=-1;
     game.renderer.releaseItem(game.markerItem);
     game.markerItem=-1;

     // Removing layerIds[1] also covers hudItems[5], which is rebuilt below on this same icon
     // layer.
     game.renderer.removeLayer(game.layerIds[1]);
     game.layerIds[1]=-1;
     game.renderer.releaseItem(game.iconItem);
     game.iconItem=-1;
     game.renderer.releaseItem(game.spareIconItem);
     game.spareIconItem=-1;

     game.renderer.removeLayer(game.layerIds[2]);
     game.layerIds[2]=-1;

     game.renderer.removeLayer(game.layerIds[3]);
     game.layerIds[3]=-1;
     // sceneItems[1] to sceneItems[3] are released here, but the rebuild below does not add them
     // again, so they stay -1 after this case.
     game.renderer.releaseItem(game.sceneItems[0]);
     game.sceneItems[0]=-1;
     game.renderer.releaseItem(game.sceneItems[1]);
     game.sceneItems[1]=-1;
     game.renderer.releaseItem(game.sceneItems[2]);
     game.sceneItems[2]=-1;
     game.renderer.releaseItem(game.sceneItems[3]);
     game.sceneItems[3]=-1;

     game.renderer.removeLayer(game.layerIds[7]);
     game.layerIds[7]=-1;
     game.renderer.releaseItem(game.sceneItems[4]);
     game.sceneItems[4]=-1;
     game.renderer.releaseItem(game.sceneItems[5]);
     game.sceneItems[5]=-1;

     game.renderer.removeLayer(game.layerIds[4]);
     game.layerIds[4]=-1;
     game.renderer.releaseItem(game.sceneItems[6]);
     game.sceneItems[6]=-1;


     game.renderer.removeLayer(game.hudLayerIds[0]);
     game.hudLayerIds[0]=-1;
     game.renderer.releaseItem(game.hudItems[0]);
     game.hudItems[0]=-1;

     game.renderer.removeLayer(game.hudLayerIds[1]);
     game.hudLayerIds[1]=-1;
     game.renderer.releaseItem(game.hudItems[1]);
     game.hudItems[1]=-1;

     game.renderer.removeLayer(game.hudLayerIds[2]);
     game.hudLayerIds[2]=-1;
     game.renderer.releaseItem(game.hudItems[2]);
     game.hudItems[2]=-1;

     game.renderer.removeLayer(game.hudLayerIds[3]);
     game.hudLayerIds[3]=-1;
     game.renderer.releaseItem(game.hudItems[3]);
     game.hudItems[3]=-1;

     game.renderer.removeLayer(game.hudLayerIds[5]);
     game.hudLayerIds[5]=-1;
     game.renderer.releaseItem(game.hudItems[4]);
     game.hudItems[4]=-1;
     game.renderer.releaseItem(game.hudItems[5]);
     game.hudItems[5]=-1;

     // Unlike the other HUD slots, hudLayerIds[6] is not reset to -1 here; it is overwritten
     // when the HUD layer is rebuilt further down.
     game.renderer.removeLayer(game.hudLayerIds[6]);
     game.renderer.releaseItem(game.hudItems[6]);
     game.hudItems[6]=-1;

     game.renderer.removeLayer(game.hudLayerIds[7]);
     game.hudLayerIds[7]=-1;
     game.renderer.releaseItem(game.hudItems[7]);
     game.hudItems[7]=-1;

     // Asks the VM to collect the images just released before any new images are loaded.
     System.gc();

     // blocks, only the types the two players use
     Layer blockLayer = new Layer();
     // The layer has three image slots, 0 to 2, one for each player block type; the slot number
     // equals the type value.
     game.renderer.initLayer(blockLayer, 0, 3);

     // Only the types used by either player get an image. For example, if player 0 has type 2 and
     // player 1 has type 0, slots 0 and 2 are loaded and slot 1 stays empty.
     if ((game.actorData[0][1] == 0) ||
	 (game.actorData[1][1] == 0)) {
       game.renderer.setImage(blockLayer,
                 0,
                 0,
                 1,
                 game.loadPackImage("/" + game.themeDir, "i.p", 14));
     }
     if ((game.actorData[0][1] == 1) ||
         (game.actorData[1][1] == 1)) {
       game.renderer.setImage(blockLayer,
                 1,
                 1,
                 0,
                 game.loadPackImage("/" + game.themeDir, "i.p", 12));
     }
     if ((game.actorData[0][1] == 2) ||
        (game.actorData[1][1] == 2)) {
     game.renderer.setImage(blockLayer,
                 2,
                 2,
                 0,
                 game.loadPackImage("/" + game.themeDir, "i.p", 13));
     }

     // Five rows of four values each, passed unchanged to setFrameTable for this layer.
     int blockFrames [][] = {{ 0, 7, 1, 3 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 2 },
        		 { 0, 7, 1, 1 } };

     game.renderer.setFrameTable(blockLayer, blockFrames);

     game.renderer.prepareLayer(blockLayer);

     // addLayer returns the id that the items below store in di.layer, so the layer must be added
     // before any item that refers to it.
     game.layerIds[0] = game.renderer.addLayer(blockLayer);

     // Each item is built the same way: obtain it, set its layer and position, OR in the flag bits
     // and add it. The id that addItem returns is kept in a game field so that the cleanup above
     // can release it next time.
     DrawItem di = game.renderer.obtainItem();

     di.layer = game.layerIds[0];

     // The item's imageIndex is the player's type, which picks the slot loaded for that type
     // above.
     di.imageIndex = game.actorData[0][1];

     di.flags |= 1;

     di.flags |= 4;

     game.playerItems[0] = game.renderer.addItem(di);


     // A new item is obtained rather than changing the one already handed to addItem.
     di = game.renderer.obtainItem();

     di.layer = game.layerIds[0];

     di.imageIndex = game.actorData[1][1];

     di.flags |= 1;

     di.flags |= 4;

     game.playerItems[1] = game.renderer.addItem(di);

     Layer markerLayer = new Layer();
     // The marker layer has a single slot, filled by the one setImage call on the next line.
     game.renderer.initLayer(markerLayer, 0, 1);
     game.renderer.setImage(markerLayer, 0, 5, 0, game.loadPackImage("/" + game.themeDir, "i.p", 15));

     int markerFrames [][] = { { 0, 2, 1, 1 } };

     game.renderer.setFrameTable(markerLayer, markerFrames);

     game.renderer.prepareLayer(markerLayer);

     game.layerIds[5] = game.renderer.addLayer(markerLayer);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[5];

     di.y = 33;

     di.flags |= 1;

     di.flags |= 4;

     game.markerItem = game.renderer.addItem(di);

     Layer iconLayer = new Layer();

     // There are 17 slots, filled below by one setImage call each for slots 0 to 16.
     game.renderer.initLayer(iconLayer, 0, 17);
     game.renderer.setImage(iconLayer, 0, 0, 0, game.loadPackImage("/" + game.themeDir, "i.p", 34));

     game.renderer.setImage(iconLayer, 1, 1, 0, game.loadPackImage("/" + game.themeDir, "i.p", 16));
     game.renderer.setImage(iconLayer, 2, 2, 0, game.loadPackImage("/" + game.themeDir, "i.p", 17));
     game.renderer.setImage(iconLayer, 3, 3, 0, game.loadPackImage("/" + game.themeDir, "i.p", 18));
     game.renderer.setImage(iconLayer, 4, 4, 0, game.loadPackImage("/" + game.themeDir, "i.p", 19));
     game.renderer.setImage(iconLayer, 5, 5, 0, game.loadPackImage("/" + game.themeDir, "i.p", 20));
     game.renderer.setImage(iconLayer, 6, 6, 0, game.loadPackImage("/" + game.themeDir, "i.p", 2));
     game.renderer.setImage(iconLayer, 7, 7, 0, game.loadPackImage("/" + game.themeDir, "i.p", 3));
     game.renderer.setImage(iconLayer, 8, 8, 0, game.loadPackImage("/" + game.themeDir, "i.p", 4));
     game.renderer.setImage(iconLayer, 9, 9, 0, game.loadPackImage("/" + game.themeDir, "i.p", 5));

     game.renderer.setImage(iconLayer, 10, 10, 0, game.loadPackImage("/" + game.themeDir, "i.p", 6));
     game.renderer.setImage(iconLayer, 11, 11, 0, game.loadPackImage("/" + game.themeDir, "i.p", 36));
     game.renderer.setImage(iconLayer, 12, 12, 0, game.loadPackImage("/" + game.themeDir, "i.p", 37));
     game.renderer.setImage(iconLayer, 13, 13, 0, game.loadPackImage("/" + game.themeDir, "i.p", 38));
     game.renderer.setImage(iconLayer, 14, 14, 0, game.loadPackImage("/" + game.themeDir, "i.p", 39));
     game.renderer.setImage(iconLayer, 15, 15, 0, game.loadPackImage("/" + game.themeDir, "i.p", 40));
     game.renderer.setImage(iconLayer, 16, 16, 0, game.loadPackImage("/" + game.themeDir, "i.p", 41));
     int iconLayerFrames [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(iconLayer, iconLayerFrames);

     game.renderer.prepareLayer(iconLayer);

     game.layerIds[1] = game.renderer.addLayer(iconLayer);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[1];

     di.y = 54;

     di.flags |= 1;

     di.flags |= 4;

     // iconItem sits at y 54 with flags 1 and 4. The next item shares the same layer but keeps the
     // default position and flags.
     game.iconItem = game.renderer.addItem(di);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[1];

     // The spare icon item is added without flags, unlike iconItem above.
     game.spareIconItem = game.renderer.addItem(di);

     Layer vanishLayer = new Layer();

     // There are five slots, 0 to 4, each filled by one of the setImage calls below.
     game.renderer.initLayer(vanishLayer, 0, 5);
     game.renderer.setImage(vanishLayer, 0, 51, 0, game.loadPackImage("/" + game.themeDir, "i.p", 22));
     game.renderer.setImage(vanishLayer, 1, 52, 0, game.loadPackImage("/" + game.themeDir, "i.p", 23));
     game.renderer.setImage(vanishLayer, 2, 53, 0, game.loadPackImage("/" + game.themeDir, "i.p", 24));
     game.renderer.setImage(vanishLayer, 3, 54, 0, game.loadPackImage("/" + game.themeDir, "i.p", 25));
     game.renderer.setImage(vanishLayer, 4, 55, 0, game.loadPackImage("/" + game.themeDir, "i.p", 26));

     int vanishFrames [][] = { { 0, 4, 1, 2 } };

     game.renderer.setFrameTable(vanishLayer, vanishFrames);

     game.renderer.prepareLayer(vanishLayer);

     game.layerIds[2] = game.renderer.addLayer(vanishLayer);

     Layer backgroundLayer = new Layer();

     // Only slot 0 of this layer is given an image below.
     game.renderer.initLayer(backgroundLayer, 0, 4);

     game.renderer.setImage(backgroundLayer, 0, 1, 0, game.loadPackImage("/" + game.themeDir, "i.p", 1));
     int backgroundFrames [][] = { {  0, 1, 1, 1 } };
     game.renderer.setFrameTable(backgroundLayer, backgroundFrames);

     game.renderer.prepareLayer(backgroundLayer);

     game.layerIds[3] = game.renderer.addLayer(backgroundLayer);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[3];

     di.x = 0;
     di.y = 0;

     di.flags |= 1;

     // The background item sits at the origin and has only flag 1, not flag 4.
     game.sceneItems[0] = game.renderer.addItem(di);

     // pads
     Layer padLayer = new Layer();
     // There are two pad slots; the two items below pick them with imageIndex 0 and 1.
     game.renderer.initLayer(padLayer, 0, 2);
     game.renderer.setImage(padLayer, 0, 14, 0, game.loadPackImage("/" + game.themeDir, "i.p", 43));
     game.renderer.setImage(padLayer, 1, 15, 0, game.loadPackImage("/" + game.themeDir, "i.p", 44));

     int padFrames [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(padLayer, padFrames);

     game.renderer.prepareLayer(padLayer);

     game.layerIds[7] = game.renderer.addLayer(padLayer);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[7];

     di.imageIndex = 0;

     di.flags |= 1;

     di.flags |= 4;

     game.sceneItems[4] = game.renderer.addItem(di);

     di = game.renderer.obtainItem();

     // The second pad's x is worldWidth minus the width of the pad layer. For example, with a
     // world width of 176 and a pad width of 16, x = 160, so the pad's right side touches the
     // world's right edge.
     di.layer = game.layerIds[7];

     // aligned to the right screen edge
     di.x = game.worldWidth - game.renderer.getWidth(padLayer);

     di.imageIndex = 1;

     di.flags |= 1;

     di.flags |= 4;
     game.sceneItems[5] = game.renderer.addItem(di);

     Layer sceneLayer = new Layer();
     game.renderer.initLayer(sceneLayer, 0, 1);
     game.renderer.setImage(sceneLayer, 0, 12, 0, game.loadPackImage("/" + game.themeDir, "i.p", 35));

     int sceneFrames [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(sceneLayer, sceneFrames);

     game.renderer.prepareLayer(sceneLayer);

     // sceneItems[6] is placed at y 25 on this single-image layer.
     game.layerIds[4] = game.renderer.addLayer(sceneLayer);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[4];

     di.x = 0;
     di.y = 25;
     di.flags |= 1;
     di.flags |= 4;
     game.sceneItems[6] = game.renderer.addItem(di);

     // HUD sprites

     Layer hudLayer = new Layer();

     // Each HUD layer below has exactly one slot, and each of its items is added without the flag
     // bits the game items get.
     game.renderer.initLayer(hudLayer, 0, 1);

     // HUD images come from the root resource path, not from the theme directory used for the
     // game images above.
     game.renderer.setImage(hudLayer, 0, 8, 0, game.loadPackImage("/", "i.p", 9));

     int timerFrames [][] = { { 0, 11, 1, 1 } };

     game.renderer.setFrameTable(hudLayer, timerFrames);

     game.renderer.prepareLayer(hudLayer);

     // hudLayerIds[4] is never assigned in this case, so the HUD slots in use are 0 to 3 and 5 to
     // 7.
     game.hudLayerIds[0] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[0];

     di.y = 1;

     game.hudItems[0] = game.renderer.addItem(di);

     hudLayer = new Layer();

     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 10, 0, game.loadPackImage("/", "i.p", 12));

     int barFrames [][] = { { 0, 2, 1, 1 } };

     game.renderer.setFrameTable(hudLayer, barFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[1] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[1];

     di.y = 0;

     game.hudItems[1] = game.renderer.addItem(di);

     hudLayer = new Layer();

     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 11, 0, game.loadPackImage("/", "i.p", 14));

     int counterFrames [][] = { { 0, 3, 1, 1 } };

     game.renderer.setFrameTable(hudLayer, counterFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[2] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[2];

     di.y = 0;

     game.hudItems[2] = game.renderer.addItem(di);

     hudLayer = new Layer();

     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 9, 0, game.loadPackImage("/", "i.p", 13));

     int lifeFrames [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(hudLayer, lifeFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[3] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[3];

     game.hudItems[3] = game.renderer.addItem(di);

     hudLayer = new Layer();
     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 15, 0, game.loadPackImage("/", "i.p", 11));

     int pauseFrames [][] = { { 0, 5, 1, 3 } };

     game.renderer.setFrameTable(hudLayer, pauseFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[5] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     // The size is read from renderer.spriteTypes at the id that addLayer just returned, so this
     // step must come after addLayer. For example, with a width of 40 and a height of 20, x = 66 -
     // 20 = 46 and y = 88 - 10 = 78. For odd sizes, integer division drops the half pixel.
     di.layer = game.hudLayerIds[5];

     // centered around (66, 88)
     di.x = 66
       - game.renderer.getWidth(game.renderer.spriteTypes[game.hudLayerIds[5]]) / 2;

     di.y = 88
       - game.renderer.getHeight(game.renderer.spriteTypes[game.hudLayerIds[5]]) / 2;

     // endTick is set only on this item and on hudItems[6]; every other item keeps the value that
     // obtainItem gave it.
     di.endTick = 15;

     game.hudItems[4] = game.renderer.addItem(di);

     // This HUD item reuses the icon layer built for the game instead of loading its own images.
     di = game.renderer.obtainItem();

     // hudItems[5] draws from layerIds[1], the icon layer built above, at position (5, 5).
     di.layer = game.layerIds[1];

     di.x = 5;

     di.y = 5;

     game.hudItems[5] = game.renderer.addItem(di);

     hudLayer = new Layer();

     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 17, 0, game.loadPackImage("/", "i.p", 8));

     int captureFrames [][] = { { 0, 4, 1, 2 } };

     game.renderer.setFrameTable(hudLayer, captureFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[6] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[6];

     // This item is centered only across, on x = 66, using the same width lookup as above; y is
     // fixed at 30.
     di.x = 66
       - game.renderer.getWidth(game.renderer.spriteTypes[game.hudLayerIds[6]]) / 2;

     di.y = 30;

     di.endTick = 8;

     game.hudItems[6] = game.renderer.addItem(di);

     hudLayer = new Layer();

     game.renderer.initLayer(hudLayer, 0, 1);

     game.renderer.setImage(hudLayer, 0, 16, 0, game.loadPackImage("/", "i.p", 15));

     int digitFrames [][] = { { 0, 10, 1, 1 } };

     game.renderer.setFrameTable(hudLayer, digitFrames);

     game.renderer.prepareLayer(hudLayer);

     game.hudLayerIds[7] = game.renderer.addLayer(hudLayer);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[7];

     di.y = 1;

     // hudItems[7] is the last item added; every layer and item exists from this point on.
     game.hudItems[7] = game.renderer.addItem(di);

     // initScreen runs only after every layer and item is in place.
     game.initScreen();

     // preallocate is called once, with 25, after all the items above have been added.
     game.renderer.preallocate(25);

     System.gc();

     // The round starts only after the board and all graphics are ready.
     StackAttack4.startRound(game);

     if (game.gameMode == 2) {
       // Because this assignment comes after startRound, the goal in mode 2 is 4000 when
       // resourcesLoaded is set.
       game.goalTarget = 4000L;
     }

     game.resourcesLoaded = true;
     break;


    case 802:
      // The catch covers setScore, submitScore and showAlert. If none of them throws, the pending
      // state stays as it was.
      try {
        StackAttack4.getClient(game).setScore(game.bestScore);
        int code = StackAttack4.getClient(game).submitScore();
        // A zero code does nothing. A negative code shows an alert built from texts 77 and 78. A
        // positive code also does nothing.
        if (code != 0) {
          if (code < 0) {

  	    // The alert is given the previous state, read from StackAttack4, as its first argument.
  	    game.showAlert(StackAttack4.getPreviousState(game),
                   StackAttack4.getText(77),
                   StackAttack4.getText(78));
          }

        }

      } catch(Exception e)  {
        // Any exception in the exchange leads to the failure screen, entered after the switch.
        StackAttack4.setPendingState(game, 804);
      }
      break;


      case 806:
        // With an empty entered nickname nothing is sent and the pending state is entered
        // directly.
        if (game.enteredNames[0].length() != 0) {

          // The nickname must be set on the client before register is called, because register
          // runs on what the client holds. An exception here is not caught in this case.
          StackAttack4.getClient(game).setNick(game.enteredNames[0]);
          int parserResult = StackAttack4.getClient(game).register();
          // Positive result: only the nickname is read. Zero: the nickname is read into the
          // entered name too, and written to record 80. Negative: the state goes to 804.
          if (parserResult > 0) {
            // For a positive result, the nickname comes from the client rather than from the
            // entered name, and enteredNames[0] is left unchanged.
            game.nickname = StackAttack4.getClient(game).getNick();
            StackAttack4.setPendingState(game, 805);
          } else if (parserResult == 0) {

            game.enteredNames[0] = StackAttack4.getClient(game).getNick();
            game.nickname = StackAttack4.getClient(game).getNick();
            // The nickname is stored in record 80 as the bytes from getBytes, which encodes it in
            // the platform's default charset.
            StackAttack4.writeRecord(game, game.nickname.getBytes(), 80);

            StackAttack4.setPendingState(game, 801);

          } else if (parserResult < 0) {

            StackAttack4.setPendingState(game, 804);
          }

        }
        break;

     // messageFields[0] to messageFields[3] must all be non-null, since fields 1 to 3 have their
     // length read and none of these calls is caught.
     case 906:
       // In mode 1 the text becomes the body; otherwise it is added as payload 0.
       if ( (game.messageSender.getMode()
            == 1)) {
       game.messageSender.setBody(game.messageFields[0]);
       } else {
         game.messageSender.addPayload(0, game.messageFields[0]);
       }
       // Empty fields 1 to 3 are not added; the recipients in fields 3 and 2 are added in that
       // order, so their position in the message follows that order.
       if (game.messageFields[1].length() > 0) {
         // Payload 2 is added only when field 1 is not empty; field 0 always goes in, as either
         // the body or payload 0.
         game.messageSender.addPayload(2, game.messageFields[1]);
       }
       if (game.messageFields[3].length() > 0) {
        game.messageSender.addRecipient(game.messageFields[3]);
       }
       if (game.messageFields[2].length() > 0) {
         game.messageSender.addRecipient(game.messageFields[2]);
       }

       // Sent once, after all fields are added.

       game.messageSender.send();
       break;

     } // switch (StackAttack4.getPendingState(game))

     // Clearing the loading flag and the canvas's running and active flags before the state
     // change lets the canvas handle input and draw again.
     game.setGamePhase(2);

      // This and the steps that follow run for every pending state, including states that match no
      // case.
      StackAttack4.setLoading(game, false);

     StackAttack4.getCanvas(game).running = false;

     StackAttack4.getCanvas(game).active = false;

     // navigateTo gets whatever pending state the job left. For example, an exception in state 802
     // leads to 804.
     game.navigateTo(StackAttack4.getPendingState(game));


     // The pending state is reset to -1 only after navigateTo has read it, so the next read finds
     // no state left over from this job.
     StackAttack4.setPendingState(game, -1);
    } // run
  }
