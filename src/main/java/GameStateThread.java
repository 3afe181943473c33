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
    // the state to enter; only the work may change it, to the state its outcome leads to.
    switch (StackAttack4.getPendingState(game)) {
    case 11:
     game.inGame = true;

     // The player block types survive the reset: resetGame may overwrite players, so they are
     // saved here and written back right after.
     int playerType1 = game.actorData[0][1];
     int playerType2 = game.actorData[1][1];

     game.initBoard();
     game.resetState();

     game.actorData[0][1] = playerType1;
     game.actorData[1][1] = playerType2;

     game.startTime = 0;
     // In mode 2 the elapsed time is carried over instead of being cleared.
     if (game.gameMode != 2) {
       game.elapsedMs = 0;
     }

     if (game.gameMode == 1) {
       // Level 10 takes its own loading path; other levels in mode 1 go through loadLevel, and
       // every other mode loads its field from the shared map resource.
       if (game.levelOffset == 10) {
	 game.loadState();
       } else {
	 game.fillBoard();
       }
     } else {
       game.loadLevel("/m.p", game.levelIndex, true);
     }

     // Collecting before and after the removals gives the old images a chance to be freed before
     // the new ones are loaded, so both sets are not held in memory at once.
     System.gc();

     // removing the images
     game.renderer.removeLayer(game.layerIds[0]);
     game.layerIds[0]=-1;
     game.renderer.releaseItem(game.playerItems[0]);
     game.playerItems[0]=-1;
     game.renderer.releaseItem(game.playerItems[1]);
     game.playerItems[1]=-1;

     game.renderer.removeLayer(game.layerIds[5]);
     game.layerIds[5]=-1;
     game.renderer.releaseItem(game.markerItem);
     game.markerItem=-1;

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

     // Unlike the other menu slots, menuLayerIds[6] is not reset to -1 here; it is overwritten
     // when the menu layer is rebuilt further down.
     game.renderer.removeLayer(game.hudLayerIds[6]);
     game.renderer.releaseItem(game.hudItems[6]);
     game.hudItems[6]=-1;

     game.renderer.removeLayer(game.hudLayerIds[7]);
     game.hudLayerIds[7]=-1;
     game.renderer.releaseItem(game.hudItems[7]);
     game.hudItems[7]=-1;

     System.gc();

     // blocks, only the types the two players use
     Layer l1 = new Layer();
     game.renderer.initLayer(l1, 0, 3);

     if ((game.actorData[0][1] == 0) ||
	 (game.actorData[1][1] == 0)) {
       game.renderer.setImage(l1,
                 0,
                 0,
                 1,
                 game.loadPackImage("/" + game.themeDir, "i.p", 14));
     }
     if ((game.actorData[0][1] == 1) ||
         (game.actorData[1][1] == 1)) {
       game.renderer.setImage(l1,
                 1,
                 1,
                 0,
                 game.loadPackImage("/" + game.themeDir, "i.p", 12));
     }
     if ((game.actorData[0][1] == 2) ||
        (game.actorData[1][1] == 2)) {
     game.renderer.setImage(l1,
                 2,
                 2,
                 0,
                 game.loadPackImage("/" + game.themeDir, "i.p", 13));
     }

     int sub_i1 [][] = {{ 0, 7, 1, 3 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 1 },
        		 { 0, 3, 2, 2 },
        		 { 0, 7, 1, 1 } };

     game.renderer.setFrameTable(l1, sub_i1);

     game.renderer.prepareLayer(l1);

     game.layerIds[0] = game.renderer.addLayer(l1);

     DrawItem di = game.renderer.obtainItem();

     di.layer = game.layerIds[0];

     // Each player's block item shows the frame equal to that player's block type, so the type
     // values must stay valid frame indices for this layer.
     di.imageIndex = game.actorData[0][1];

     di.flags |= 1;

     di.flags |= 4;

     game.playerItems[0] = game.renderer.addItem(di);


     di = game.renderer.obtainItem();

     di.layer = game.layerIds[0];

     di.imageIndex = game.actorData[1][1];

     di.flags |= 1;

     di.flags |= 4;

     game.playerItems[1] = game.renderer.addItem(di);

     Layer l2 = new Layer();
     game.renderer.initLayer(l2, 0, 1);
     game.renderer.setImage(l2, 0, 5, 0, game.loadPackImage("/" + game.themeDir, "i.p", 15));

     int sub_i2 [][] = { { 0, 2, 1, 1 } };

     game.renderer.setFrameTable(l2, sub_i2);

     game.renderer.prepareLayer(l2);

     game.layerIds[5] = game.renderer.addLayer(l2);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[5];

     di.y = 33;

     di.flags |= 1;

     di.flags |= 4;

     game.markerItem = game.renderer.addItem(di);

     // One layer holds 17 images, indices 0 to 16, each loaded from its own resource index.
     Layer l10 = new Layer();

     game.renderer.initLayer(l10, 0, 17);
     game.renderer.setImage(l10, 0, 0, 0, game.loadPackImage("/" + game.themeDir, "i.p", 34));

     game.renderer.setImage(l10, 1, 1, 0, game.loadPackImage("/" + game.themeDir, "i.p", 16));
     game.renderer.setImage(l10, 2, 2, 0, game.loadPackImage("/" + game.themeDir, "i.p", 17));
     game.renderer.setImage(l10, 3, 3, 0, game.loadPackImage("/" + game.themeDir, "i.p", 18));
     game.renderer.setImage(l10, 4, 4, 0, game.loadPackImage("/" + game.themeDir, "i.p", 19));
     game.renderer.setImage(l10, 5, 5, 0, game.loadPackImage("/" + game.themeDir, "i.p", 20));
     game.renderer.setImage(l10, 6, 6, 0, game.loadPackImage("/" + game.themeDir, "i.p", 2));
     game.renderer.setImage(l10, 7, 7, 0, game.loadPackImage("/" + game.themeDir, "i.p", 3));
     game.renderer.setImage(l10, 8, 8, 0, game.loadPackImage("/" + game.themeDir, "i.p", 4));
     game.renderer.setImage(l10, 9, 9, 0, game.loadPackImage("/" + game.themeDir, "i.p", 5));

     game.renderer.setImage(l10, 10, 10, 0, game.loadPackImage("/" + game.themeDir, "i.p", 6));
     game.renderer.setImage(l10, 11, 11, 0, game.loadPackImage("/" + game.themeDir, "i.p", 36));
     game.renderer.setImage(l10, 12, 12, 0, game.loadPackImage("/" + game.themeDir, "i.p", 37));
     game.renderer.setImage(l10, 13, 13, 0, game.loadPackImage("/" + game.themeDir, "i.p", 38));
     game.renderer.setImage(l10, 14, 14, 0, game.loadPackImage("/" + game.themeDir, "i.p", 39));
     game.renderer.setImage(l10, 15, 15, 0, game.loadPackImage("/" + game.themeDir, "i.p", 40));
     game.renderer.setImage(l10, 16, 16, 0, game.loadPackImage("/" + game.themeDir, "i.p", 41));
     int sub_i3 [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(l10, sub_i3);

     game.renderer.prepareLayer(l10);

     game.layerIds[1] = game.renderer.addLayer(l10);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[1];

     di.y = 54;

     di.flags |= 1;

     di.flags |= 4;

     game.iconItem = game.renderer.addItem(di);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[1];

     // The spare digit item is added without flags, unlike digitItem above.
     game.spareIconItem = game.renderer.addItem(di);

     Layer l7 = new Layer();

     game.renderer.initLayer(l7, 0, 5);
     game.renderer.setImage(l7, 0, 51, 0, game.loadPackImage("/" + game.themeDir, "i.p", 22));
     game.renderer.setImage(l7, 1, 52, 0, game.loadPackImage("/" + game.themeDir, "i.p", 23));
     game.renderer.setImage(l7, 2, 53, 0, game.loadPackImage("/" + game.themeDir, "i.p", 24));
     game.renderer.setImage(l7, 3, 54, 0, game.loadPackImage("/" + game.themeDir, "i.p", 25));
     game.renderer.setImage(l7, 4, 55, 0, game.loadPackImage("/" + game.themeDir, "i.p", 26));

     int sub_i7a [][] = { { 0, 4, 1, 2 } };

     game.renderer.setFrameTable(l7, sub_i7a);

     game.renderer.prepareLayer(l7);

     game.layerIds[2] = game.renderer.addLayer(l7);

     // This layer is built for 4 images but only slot 0 is filled.
     Layer l3 = new Layer();

     game.renderer.initLayer(l3, 0, 4);

     Image r1 = game.loadPackImage("/" + game.themeDir, "i.p", 1);

     game.renderer.setImage(l3, 0, 1, 0, r1);
     int sub_i4 [][] = { {  0, 1, 1, 1 } };
     game.renderer.setFrameTable(l3, sub_i4);

     game.renderer.prepareLayer(l3);

     game.layerIds[3] = game.renderer.addLayer(l3);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[3];

     di.x = 0;
     di.y = 0;

     di.flags |= 1;

     game.sceneItems[0] = game.renderer.addItem(di);

     // pads
     Layer l4 = new Layer();
     game.renderer.initLayer(l4, 0, 2);
     game.renderer.setImage(l4, 0, 14, 0, game.loadPackImage("/" + game.themeDir, "i.p", 43));
     game.renderer.setImage(l4, 1, 15, 0, game.loadPackImage("/" + game.themeDir, "i.p", 44));

     int sub_i5 [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(l4, sub_i5);

     game.renderer.prepareLayer(l4);

     game.layerIds[7] = game.renderer.addLayer(l4);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[7];

     di.imageIndex = 0;

     di.flags |= 1;

     di.flags |= 4;

     game.sceneItems[4] = game.renderer.addItem(di);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[7];

     // aligned to the right screen edge
     di.x = game.worldWidth - game.renderer.getWidth(l4);

     di.imageIndex = 1;

     di.flags |= 1;

     di.flags |= 4;
     game.sceneItems[5] = game.renderer.addItem(di);

     Layer l5 = new Layer();
     game.renderer.initLayer(l5, 0, 1);
     game.renderer.setImage(l5, 0, 12, 0, game.loadPackImage("/" + game.themeDir, "i.p", 35));

     int sub_i6 [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(l5, sub_i6);

     game.renderer.prepareLayer(l5);

     game.layerIds[4] = game.renderer.addLayer(l5);

     di = game.renderer.obtainItem();

     di.layer = game.layerIds[4];

     di.x = 0;
     di.y = 25;
     di.flags |= 1;
     di.flags |= 4;
     game.sceneItems[6] = game.renderer.addItem(di);

     // menu sprites

     Layer l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     // Menu images come from the root resource path, not from the theme directory used for the
     // game images above.
     game.renderer.setImage(l6, 0, 8, 0, game.loadPackImage("/", "i.p", 9));

     int sub_i7 [][] = { { 0, 11, 1, 1 } };

     game.renderer.setFrameTable(l6, sub_i7);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[0] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[0];

     di.y = 1;

     game.hudItems[0] = game.renderer.addItem(di);

     l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 10, 0, game.loadPackImage("/", "i.p", 12));

     int sub_i8 [][] = { { 0, 2, 1, 1 } };

     game.renderer.setFrameTable(l6, sub_i8);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[1] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[1];

     di.y = 0;

     game.hudItems[1] = game.renderer.addItem(di);

     l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 11, 0, game.loadPackImage("/", "i.p", 14));

     int sub_i9 [][] = { { 0, 3, 1, 1 } };

     game.renderer.setFrameTable(l6, sub_i9);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[2] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[2];

     di.y = 0;

     game.hudItems[2] = game.renderer.addItem(di);

     l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 9, 0, game.loadPackImage("/", "i.p", 13));

     int sub_i10 [][] = { { 0, 1, 1, 1 } };

     game.renderer.setFrameTable(l6, sub_i10);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[3] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[3];

     game.hudItems[3] = game.renderer.addItem(di);

     l6 = new Layer();
     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 15, 0, game.loadPackImage("/", "i.p", 11));

     int sub_i11 [][] = { { 0, 5, 1, 3 } };

     game.renderer.setFrameTable(l6, sub_i11);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[5] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[5];

     // centered around (66, 88)
     di.x = 66
       - game.renderer.getWidth(game.renderer.spriteTypes[game.hudLayerIds[5]]) / 2;

     di.y = 88
       - game.renderer.getHeight(game.renderer.spriteTypes[game.hudLayerIds[5]]) / 2;

     di.param = 15;

     game.hudItems[4] = game.renderer.addItem(di);

     // This menu item reuses the digit layer built for the game instead of loading its own images.
     int nFrame_i12 = game.layerIds[1];

     di = game.renderer.obtainItem();

     di.layer = nFrame_i12;

     di.x = 5;

     di.y = 5;

     game.hudItems[5] = game.renderer.addItem(di);

     l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 17, 0, game.loadPackImage("/", "i.p", 8));

     int sub_i13 [][] = { { 0, 4, 1, 2 } };

     game.renderer.setFrameTable(l6, sub_i13);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[6] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[6];

     // Centered horizontally on x = 66 like the item above, at a fixed y of 30.
     di.x = 66
       - game.renderer.getWidth(game.renderer.spriteTypes[game.hudLayerIds[6]]) / 2;

     di.y = 30;

     di.param = 8;

     game.hudItems[6] = game.renderer.addItem(di);

     l6 = new Layer();

     game.renderer.initLayer(l6, 0, 1);

     game.renderer.setImage(l6, 0, 16, 0, game.loadPackImage("/", "i.p", 15));

     int sub_i14 [][] = { { 0, 10, 1, 1 } };

     game.renderer.setFrameTable(l6, sub_i14);

     game.renderer.prepareLayer(l6);

     game.hudLayerIds[7] = game.renderer.addLayer(l6);

     di = game.renderer.obtainItem();

     di.layer = game.hudLayerIds[7];

     di.y = 1;

     game.hudItems[7] = game.renderer.addItem(di);

     game.initScreen();

     game.renderer.preallocate(25);

     System.gc();

     // The round is started only after every layer and item exists and the screen is set up.
     StackAttack4.startRound(game);

     if (game.gameMode == 2) {
       // Mode 2 gets a time limit of 4000, set after startRound.
       game.goalTarget = 4000L;
     }

     // Set last, so anything checking resourcesLoaded sees it only once every layer and item above
     // exists.
     game.resourcesLoaded = true;
     break;


    case 802:
      try {
        StackAttack4.getClient(game).setScore(game.bestScore);
        int code = StackAttack4.getClient(game).submitScore();
        // Only a negative status shows an error message; a positive status falls through to the
        // state change below like success.
        if (code != 0) {
          if (code < 0) {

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
        // With an empty stored credential nothing is sent and the pending state is entered
        // directly.
        if (game.enteredNames[0].length() != 0) {

          StackAttack4.getClient(game).setNick(game.enteredNames[0]);
          int parserResult = StackAttack4.getClient(game).register();
          // Positive result: only a session token is read. Zero: a new credential and token are
          // read, and the token is written to record 80. Negative: the state goes to 804.
          if (parserResult > 0) {
            game.nickname = StackAttack4.getClient(game).getNick();
            StackAttack4.setPendingState(game, 805);
          } else if (parserResult == 0) {

            game.enteredNames[0] = StackAttack4.getClient(game).getNick();
            game.nickname = StackAttack4.getClient(game).getNick();
            StackAttack4.writeRecord(game, game.nickname.getBytes(), 80);

            StackAttack4.setPendingState(game, 801);

          } else if (parserResult < 0) {

            StackAttack4.setPendingState(game, 804);
          }

        }
        break;

     case 906:
       // With a single record in the store, the first one is replaced; otherwise record 0 is set.
       if ( (game.messageSender.getMode()
            == 1)) {
       game.messageSender.setBody(game.messageFields[0]);
       } else {
         game.messageSender.addPayload(0, game.messageFields[0]);
       }
       // Empty strings in records 1 to 3 are not written; records 3 and 2 are appended in that
       // order, so their position in the store follows that order.
       if (game.messageFields[1].length() > 0) {
         game.messageSender.addPayload(2, game.messageFields[1]);
       }
       if (game.messageFields[3].length() > 0) {
        game.messageSender.addRecipient(game.messageFields[3]);
       }
       if (game.messageFields[2].length() > 0) {
         game.messageSender.addRecipient(game.messageFields[2]);
       }

       // Flushed once, after all writes for this state.
       game.messageSender.send();
       break;

     } // switch (StackAttack4.getPendingState(game))

     // Clearing the loading and busy flags before the state change lets the canvas handle input
     // and draw again.
     game.setGamePhase(2);

      StackAttack4.setLoading(game, false);

     ( (GameLoopCanvas) StackAttack4.getCanvas(game)).running = false;

     ( (GameLoopCanvas) StackAttack4.getCanvas(game)).active = false;

     game.navigateTo(StackAttack4.getPendingState(game));

     StackAttack4.getPendingState(game);

     // Reset to -1 only after the state change, so the state chosen above is the one that was
     // pending when this thread ran.
     StackAttack4.setPendingState(game, -1);
    } // run
  }
