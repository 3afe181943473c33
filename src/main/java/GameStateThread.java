import javax.microedition.lcdui.Image;

/**
 * Background worker that performs the slow step of a state change (loading resources, network
 * exchange, record store writes) for the state held in the game's pending state, then switches to
 * it and clears the pending marker.
 */
class GameStateThread extends Thread {
  private final StackAttack4 game;

  GameStateThread(StackAttack4 g) { game = g; }

  public void run() {

    // The pending state is read once here to choose the work and again after the switch to pick
    // the state to enter, so it must not be changed while this thread runs.
    switch (StackAttack4.getPendingState(game)) {
    case 11:
     game.inGame = true;

     // The player block types survive the reset: resetGame may overwrite players, so they are
     // saved here and written back right after.
     int playerType1 = game.players[0][1];
     int playerType2 = game.players[1][1];

     game.resetGame();
     game.resetField();

     game.players[0][1] = playerType1;
     game.players[1][1] = playerType2;

     game.startTime = 0;
     // In mode 2 the elapsed time is carried over instead of being cleared.
     if (game.gameMode != 2) {
       game.elapsedTime = 0;
     }

     if (game.gameMode == 1) {
       // Level 10 takes its own loading path; other levels in mode 1 go through loadLevel, and
       // every other mode loads its field from the shared map resource.
       if (game.level == 10) {
	 game.loadLastLevel();
       } else {
	 game.loadLevel();
       }
     } else {
       game.loadMap("/m.p", game.mapData, true);
     }

     // Collecting before and after the removals gives the old images a chance to be freed before
     // the new ones are loaded, so both sets are not held in memory at once.
     System.gc();

     // removing the images
     game.engine.removeLayer(game.layerIds[0]);
     game.layerIds[0]=-1;
     game.engine.removeItem(game.blockItems[0]);
     game.blockItems[0]=-1;

     game.engine.removeLayer(game.layerIds[5]);
     game.layerIds[5]=-1;
     game.engine.removeItem(game.ballItem);
     game.ballItem=-1;

     game.engine.removeLayer(game.layerIds[1]);
     game.layerIds[1]=-1;
     game.engine.removeItem(game.digitItem);
     game.digitItem=-1;
     game.engine.removeItem(game.spareDigitItem);
     game.spareDigitItem=-1;

     game.engine.removeLayer(game.layerIds[2]);
     game.layerIds[2]=-1;

     game.engine.removeLayer(game.layerIds[3]);
     game.layerIds[3]=-1;
     game.engine.removeItem(game.hudItems[0]);
     game.hudItems[0]=-1;
     game.engine.removeItem(game.hudItems[1]);
     game.hudItems[1]=-1;
     game.engine.removeItem(game.hudItems[2]);
     game.hudItems[2]=-1;
     game.engine.removeItem(game.hudItems[3]);
     game.hudItems[3]=-1;

     game.engine.removeLayer(game.layerIds[7]);
     game.layerIds[7]=-1;
     game.engine.removeItem(game.hudItems[4]);
     game.hudItems[4]=-1;
     game.engine.removeItem(game.hudItems[5]);
     game.hudItems[5]=-1;

     game.engine.removeLayer(game.layerIds[4]);
     game.layerIds[4]=-1;
     game.engine.removeItem(game.hudItems[6]);
     game.hudItems[6]=-1;


     game.engine.removeLayer(game.menuLayerIds[0]);
     game.menuLayerIds[0]=-1;
     game.engine.removeItem(game.menuItems[0]);
     game.menuItems[0]=-1;

     game.engine.removeLayer(game.menuLayerIds[1]);
     game.menuLayerIds[1]=-1;
     game.engine.removeItem(game.menuItems[1]);
     game.menuItems[1]=-1;

     game.engine.removeLayer(game.menuLayerIds[2]);
     game.menuLayerIds[2]=-1;
     game.engine.removeItem(game.menuItems[2]);
     game.menuItems[2]=-1;

     game.engine.removeLayer(game.menuLayerIds[3]);
     game.menuLayerIds[3]=-1;
     game.engine.removeItem(game.menuItems[3]);
     game.menuItems[3]=-1;

     game.engine.removeLayer(game.menuLayerIds[5]);
     game.menuLayerIds[5]=-1;
     game.engine.removeItem(game.menuItems[4]);
     game.menuItems[4]=-1;
     game.engine.removeItem(game.menuItems[5]);
     game.menuItems[5]=-1;

     // Unlike the other menu slots, menuLayerIds[6] is not reset to -1 here; it is overwritten
     // when the menu layer is rebuilt further down.
     game.engine.removeLayer(game.menuLayerIds[6]);
     game.engine.removeItem(game.menuItems[6]);
     game.menuItems[6]=-1;

     game.engine.removeLayer(game.menuLayerIds[7]);
     game.menuLayerIds[7]=-1;
     game.engine.removeItem(game.menuItems[7]);
     game.menuItems[7]=-1;

     System.gc();

     // blocks, only the types the two players use
     Layer l1 = new Layer();
     game.engine.initLayer(l1, 0, 3);

     if ((game.players[0][1] == 0) ||
	 (game.players[1][1] == 0)) {
       game.engine.setImage(l1,
                 0,
                 0,
                 1,
                 game.loadImage("/" + game.themeDir, "i.p", 14));
     }
     if ((game.players[0][1] == 1) ||
         (game.players[1][1] == 1)) {
       game.engine.setImage(l1,
                 1,
                 1,
                 0,
                 game.loadImage("/" + game.themeDir, "i.p", 12));
     }
     if ((game.players[0][1] == 2) ||
        (game.players[1][1] == 2)) {
     game.engine.setImage(l1,
                 2,
                 2,
                 0,
                 game.loadImage("/" + game.themeDir, "i.p", 13));
     }

     int sub_i1 [][] = {{ 0, 7, 1, 3 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 2 },
        		 { 0, 7, 1, 1 } };

     game.engine.setFrames(l1, sub_i1);

     game.engine.buildLayer(l1);

     game.layerIds[0] = game.engine.addLayer(l1);

     DrawItem di = game.engine.createItem();

     di.layer = game.layerIds[0];

     // Each player's block item shows the frame equal to that player's block type, so the type
     // values must stay valid frame indices for this layer.
     di.frame = game.players[0][1];

     di.flags |= 1;

     di.flags |= 4;

     game.blockItems[0] = game.engine.addItem(di);


     di = game.engine.createItem();

     di.layer = game.layerIds[0];

     di.frame = game.players[1][1];

     di.flags |= 1;

     di.flags |= 4;

     // blockItems[1] is filled here but not removed in the teardown above, which only clears
     // blockItems[0].
     game.blockItems[1] = game.engine.addItem(di);

     Layer l2 = new Layer();
     game.engine.initLayer(l2, 0, 1);
     game.engine.setImage(l2, 0, 5, 0, game.loadImage("/" + game.themeDir, "i.p", 15));

     int sub_i2 [][] = { { 0, 2, 1, 1 } };

     game.engine.setFrames(l2, sub_i2);

     game.engine.buildLayer(l2);

     game.layerIds[5] = game.engine.addLayer(l2);

     di = game.engine.createItem();

     di.layer = game.layerIds[5];

     di.y = 33;

     di.flags |= 1;

     di.flags |= 4;

     game.ballItem = game.engine.addItem(di);

     // One layer holds 17 images, indices 0 to 16, each loaded from its own resource index.
     Layer l10 = new Layer();

     game.engine.initLayer(l10, 0, 17);
     game.engine.setImage(l10, 0, 0, 0, game.loadImage("/" + game.themeDir, "i.p", 34));

     game.engine.setImage(l10, 1, 1, 0, game.loadImage("/" + game.themeDir, "i.p", 16));
     game.engine.setImage(l10, 2, 2, 0, game.loadImage("/" + game.themeDir, "i.p", 17));
     game.engine.setImage(l10, 3, 3, 0, game.loadImage("/" + game.themeDir, "i.p", 18));
     game.engine.setImage(l10, 4, 4, 0, game.loadImage("/" + game.themeDir, "i.p", 19));
     game.engine.setImage(l10, 5, 5, 0, game.loadImage("/" + game.themeDir, "i.p", 20));
     game.engine.setImage(l10, 6, 6, 0, game.loadImage("/" + game.themeDir, "i.p", 2));
     game.engine.setImage(l10, 7, 7, 0, game.loadImage("/" + game.themeDir, "i.p", 3));
     game.engine.setImage(l10, 8, 8, 0, game.loadImage("/" + game.themeDir, "i.p", 4));
     game.engine.setImage(l10, 9, 9, 0, game.loadImage("/" + game.themeDir, "i.p", 5));

     game.engine.setImage(l10, 10, 10, 0, game.loadImage("/" + game.themeDir, "i.p", 6));
     game.engine.setImage(l10, 11, 11, 0, game.loadImage("/" + game.themeDir, "i.p", 36));
     game.engine.setImage(l10, 12, 12, 0, game.loadImage("/" + game.themeDir, "i.p", 37));
     game.engine.setImage(l10, 13, 13, 0, game.loadImage("/" + game.themeDir, "i.p", 38));
     game.engine.setImage(l10, 14, 14, 0, game.loadImage("/" + game.themeDir, "i.p", 39));
     game.engine.setImage(l10, 15, 15, 0, game.loadImage("/" + game.themeDir, "i.p", 40));
     game.engine.setImage(l10, 16, 16, 0, game.loadImage("/" + game.themeDir, "i.p", 41));
     int sub_i3 [][] = { { 0, 1, 1, 1 } };

     game.engine.setFrames(l10, sub_i3);

     game.engine.buildLayer(l10);

     game.layerIds[1] = game.engine.addLayer(l10);

     di = game.engine.createItem();

     di.layer = game.layerIds[1];

     di.y = 54;

     di.flags |= 1;

     di.flags |= 4;

     game.digitItem = game.engine.addItem(di);

     di = game.engine.createItem();

     di.layer = game.layerIds[1];

     // The spare digit item is added without flags, unlike digitItem above.
     game.spareDigitItem = game.engine.addItem(di);

     Layer l7 = new Layer();

     game.engine.initLayer(l7, 0, 5);
     game.engine.setImage(l7, 0, 51, 0, game.loadImage("/" + game.themeDir, "i.p", 22));
     game.engine.setImage(l7, 1, 52, 0, game.loadImage("/" + game.themeDir, "i.p", 23));
     game.engine.setImage(l7, 2, 53, 0, game.loadImage("/" + game.themeDir, "i.p", 24));
     game.engine.setImage(l7, 3, 54, 0, game.loadImage("/" + game.themeDir, "i.p", 25));
     game.engine.setImage(l7, 4, 55, 0, game.loadImage("/" + game.themeDir, "i.p", 26));

     int sub_i7a [][] = { { 0, 4, 1, 2 } };

     game.engine.setFrames(l7, sub_i7a);

     game.engine.buildLayer(l7);

     game.layerIds[2] = game.engine.addLayer(l7);

     // This layer is built for 4 images but only slot 0 is filled.
     Layer l3 = new Layer();

     game.engine.initLayer(l3, 0, 4);

     Image r1 = game.loadImage("/" + game.themeDir, "i.p", 1);

     game.engine.setImage(l3, 0, 1, 0, r1);
     int sub_i4 [][] = { {  0, 1, 1, 1 } };
     game.engine.setFrames(l3, sub_i4);

     game.engine.buildLayer(l3);

     game.layerIds[3] = game.engine.addLayer(l3);

     di = game.engine.createItem();

     di.layer = game.layerIds[3];

     di.x = 0;
     di.y = 0;

     di.flags |= 1;

     game.hudItems[0] = game.engine.addItem(di);

     // pads
     Layer l4 = new Layer();
     game.engine.initLayer(l4, 0, 2);
     game.engine.setImage(l4, 0, 14, 0, game.loadImage("/" + game.themeDir, "i.p", 43));
     game.engine.setImage(l4, 1, 15, 0, game.loadImage("/" + game.themeDir, "i.p", 44));

     int sub_i5 [][] = { { 0, 1, 1, 1 } };

     game.engine.setFrames(l4, sub_i5);

     game.engine.buildLayer(l4);

     game.layerIds[7] = game.engine.addLayer(l4);

     di = game.engine.createItem();

     di.layer = game.layerIds[7];

     di.frame = 0;

     di.flags |= 1;

     di.flags |= 4;

     game.hudItems[4] = game.engine.addItem(di);

     di = game.engine.createItem();

     di.layer = game.layerIds[7];

     // aligned to the right screen edge
     di.x = game.screenWidth - game.engine.getWidth(l4);

     di.frame = 1;

     di.flags |= 1;

     di.flags |= 4;
     game.hudItems[5] = game.engine.addItem(di);

     Layer l5 = new Layer();
     game.engine.initLayer(l5, 0, 1);
     game.engine.setImage(l5, 0, 12, 0, game.loadImage("/" + game.themeDir, "i.p", 35));

     int sub_i6 [][] = { { 0, 1, 1, 1 } };

     game.engine.setFrames(l5, sub_i6);

     game.engine.buildLayer(l5);

     game.layerIds[4] = game.engine.addLayer(l5);

     di = game.engine.createItem();

     di.layer = game.layerIds[4];

     di.x = 0;
     di.y = 25;
     di.flags |= 1;
     di.flags |= 4;
     game.hudItems[6] = game.engine.addItem(di);

     // menu sprites

     Layer l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     // Menu images come from the root resource path, not from the theme directory used for the
     // game images above.
     game.engine.setImage(l6, 0, 8, 0, game.loadImage("/", "i.p", 9));

     int sub_i7 [][] = { { 0, 11, 1, 1 } };

     game.engine.setFrames(l6, sub_i7);

     game.engine.buildLayer(l6);

     game.menuLayerIds[0] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[0];

     di.y = 1;

     game.menuItems[0] = game.engine.addItem(di);

     l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 10, 0, game.loadImage("/", "i.p", 12));

     int sub_i8 [][] = { { 0, 2, 1, 1 } };

     game.engine.setFrames(l6, sub_i8);

     game.engine.buildLayer(l6);

     game.menuLayerIds[1] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[1];

     di.y = 0;

     game.menuItems[1] = game.engine.addItem(di);

     l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 11, 0, game.loadImage("/", "i.p", 14));

     int sub_i9 [][] = { { 0, 3, 1, 1 } };

     game.engine.setFrames(l6, sub_i9);

     game.engine.buildLayer(l6);

     game.menuLayerIds[2] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[2];

     di.y = 0;

     game.menuItems[2] = game.engine.addItem(di);

     l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 9, 0, game.loadImage("/", "i.p", 13));

     int sub_i10 [][] = { { 0, 1, 1, 1 } };

     game.engine.setFrames(l6, sub_i10);

     game.engine.buildLayer(l6);

     game.menuLayerIds[3] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[3];

     game.menuItems[3] = game.engine.addItem(di);

     l6 = new Layer();
     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 15, 0, game.loadImage("/", "i.p", 11));

     int sub_i11 [][] = { { 0, 5, 1, 3 } };

     game.engine.setFrames(l6, sub_i11);

     game.engine.buildLayer(l6);

     game.menuLayerIds[5] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[5];

     // centered around (66, 88)
     di.x = 66
       - game.engine.getWidth(game.engine.layers[game.menuLayerIds[5]]) / 2;

     di.y = 88
       - game.engine.getHeight(game.engine.layers[game.menuLayerIds[5]]) / 2;

     di.speed = 15;

     game.menuItems[4] = game.engine.addItem(di);

     // This menu item reuses the digit layer built for the game instead of loading its own images.
     int nFrame_i12 = game.layerIds[1];

     di = game.engine.createItem();

     di.layer = nFrame_i12;

     di.x = 5;

     di.y = 5;

     game.menuItems[5] = game.engine.addItem(di);

     l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 17, 0, game.loadImage("/", "i.p", 8));

     int sub_i13 [][] = { { 0, 4, 1, 2 } };

     game.engine.setFrames(l6, sub_i13);

     game.engine.buildLayer(l6);

     game.menuLayerIds[6] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[6];

     // Centered horizontally on x = 66 like the item above, at a fixed y of 30.
     di.x = 66
       - game.engine.getWidth(game.engine.layers[game.menuLayerIds[6]]) / 2;

     di.y = 30;

     di.speed = 8;

     game.menuItems[6] = game.engine.addItem(di);

     l6 = new Layer();

     game.engine.initLayer(l6, 0, 1);

     game.engine.setImage(l6, 0, 16, 0, game.loadImage("/", "i.p", 15));

     int sub_i14 [][] = { { 0, 10, 1, 1 } };

     game.engine.setFrames(l6, sub_i14);

     game.engine.buildLayer(l6);

     game.menuLayerIds[7] = game.engine.addLayer(l6);

     di = game.engine.createItem();

     di.layer = game.menuLayerIds[7];

     di.y = 1;

     game.menuItems[7] = game.engine.addItem(di);

     game.initScreen();

     game.engine.setTickDelay(25);

     System.gc();

     // The round is started only after every layer and item exists and the screen is set up.
     StackAttack4.startRound(game);

     if (game.gameMode == 2) {
       // Mode 2 gets a time limit of 4000, set after startRound.
       game.timeLeft = 4000L;
     }

     // Set last, so anything checking resourcesLoaded sees it only once every layer and item above
     // exists.
     game.resourcesLoaded = true;
     break;


    case 802:
      try {
        StackAttack4.getClient(game).send(game.requestData);
        int code = StackAttack4.getClient(game).readStatus();
        // Only a negative status shows an error message; a positive status falls through to the
        // state change below like success.
        if (code != 0) {
          if (code < 0) {

  	    game.showMessage(StackAttack4.getPreviousState(game),
                   StackAttack4.getText(77),
                   StackAttack4.getText(78));
          }

        }

      } catch(Exception e)  {
        // Any exception in the exchange returns to the previous state; after the switch the
        // pending state is still entered.
        game.setState(StackAttack4.getPreviousState(game) );
      }
      break;


      case 806:
        // With an empty stored credential nothing is sent and the pending state is entered
        // directly.
        if (game.credentials[0].length() != 0) {

          StackAttack4.getClient(game).send(game.credentials[0]);
          int parserResult = StackAttack4.getClient(game).parseResponse();
          // Positive result: only a session token is read. Zero: a new credential and token are
          // read, and the token is written to record 80. Negative: the state goes to 804.
          if (parserResult > 0) {
            game.sessionToken = StackAttack4.getClient(game).readString();
            game.setState(805);
          } else if (parserResult == 0) {

            game.credentials[0] = StackAttack4.getClient(game).readString();
            game.sessionToken = StackAttack4.getClient(game).readString();
            StackAttack4.writeRecord(game, game.sessionToken.getBytes(), 80);

            game.setState(801);

          } else if (parserResult < 0) {

            game.setState(804);
          }

        }
        break;

     case 906:
       // With a single record in the store, the first one is replaced; otherwise record 0 is set.
       if ( (game.store.count()
            == 1)) {
       game.store.replaceFirst(game.records[0]);
       } else {
         game.store.setRecord(0, game.records[0]);
       }
       // Empty strings in records 1 to 3 are not written; records 3 and 2 are appended in that
       // order, so their position in the store follows that order.
       if (game.records[1].length() > 0) {
         game.store.setRecord(2, game.records[1]);
       }
       if (game.records[3].length() > 0) {
        game.store.addRecord(game.records[3]);
       }
       if (game.records[2].length() > 0) {
         game.store.addRecord(game.records[2]);
       }

       // Flushed once, after all writes for this state.
       game.store.flush();
       break;

     } // switch (StackAttack4.getPendingState(game))

     // Clearing the loading and busy flags before the state change lets the canvas handle input
     // and draw again.
     game.displayMode = 2;

      StackAttack4.setLoading(game, false);

     ( (GameLoopCanvas) StackAttack4.getCanvas(game)).busy = false;

     ( (GameLoopCanvas) StackAttack4.getCanvas(game)).pending = false;

     game.setState(StackAttack4.getPendingState(game));

     StackAttack4.getPendingState(game);

     // Reset to -1 only after the state change, so the state chosen above is the one that was
     // pending when this thread ran.
     StackAttack4.setPendingState(game, -1);
    } // run
  }
