/*
 * Runs a fixed 240 by 320 menu and game shell: the host calls update, paint, onKeyEvent and the
 * menu callbacks with integer screen ids, and each method dispatches on that id to the game data,
 * the high-score and portal panels, the splash sprites or pop-up menus. Progress lives in the
 * "gamedata" record, written when GameData.roundEnded is set and read back by loadGame in the
 * constructor, while sound lives in a separate four-byte "settings" record. Loading is staged:
 * getLoadSteps gives a step count per stage, loadStep builds sprites and styles, and unload
 * releases them, so paint and paintControls need the matching stage loaded first. Music follows
 * the screen through updateMusic, and a key sequence typed on screen 0 switches on a text-browsing
 * dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{ 
  /**
   * Owns level play: update and render on screen 26, key handling on screens 26 and 31 to 33, and
   * its level field is stored as the last byte of the progress record.
   */
  private GameData data;
 
  private Sprite       titleSprite;
  /**
   * Both are created in load stage 4 step 1 and released by unload of that stage, so screen 19,
   * which updates and paints them, needs that stage loaded.
   */
  private Sprite footerSprite, bodySprite;
  
  /**
   * Set by resetGame so that the next entry to screen 17 clears that menu once.
   */
  private boolean needsRefresh;
  /**
   * Set by a fire key on screen 18 or 19; once set, update for screen 19 returns -2 right away.
   */
  private boolean splashSkipped;
  private Menu menu;
  
  /**
   * Text 41, drawn under the progress circle by drawProgress.
   */
  private String title;
  
  /**
   * Set by setActive and consumed by the first update that follows.
   */
  private boolean justActivated;

  
  /**
   * -1 means no track is known, so the next updateMusic plays its track.
   */
  private int lastTrack = -1;
  /**
   * Together with lastScreen, it keeps updateMusic from touching the music around screen 22.
   */
  private boolean pendingAction;
  /**
   * Loaded from byte 3 of the settings record and written back by saveSettings; it also decides
   * whether menu 0 shows item 1 or item 7.
   */
  private boolean soundOn;
  /**
   * The previous screen id, recorded by setMenuStyle and checked by updateMusic.
   */
  private int     lastScreen;
  
  /**
   * Key actions that must be typed in this order on screen 0 to enter code mode; once code mode is
   * on, codeB is the sequence checked instead.
   */
  private static final int[] codeA = { '1', '1', '2' };
  private static final int[] codeB = { '9', '9', '7' };
  
  private boolean codeMode;
  
  /**
   * Ring buffer of the last three key actions, indexed by codeIndex modulo three; while browsing,
   * codeIndex is also the index of the text shown.
   */
  private int[] codeHistory;
  private int  codeIndex;
  
  /**
   * Description pop-up of screen 17; while it is non-null it takes that screen's keys and updates.
   */
  public  Menu overlay;
  
  
  /**
   * Pop-up of screen 0, shown by showDialog and dropped by stopDialog or when timer runs out.
   */
  Menu dialog;
  /**
   * Milliseconds left for the dialog: 2000 for the normal dialog and Integer.MAX_VALUE while
   * browsing, so the browsing dialog outlasts the normal one by far.
   */
  private int  timer;
  
  /**
   * The continue items of menu 0 can only appear when resource 5 exists.
   */
  private boolean hasContinue;
  /**
   * True while the portal reports state 4; getLabel then swaps the text of item 0 in menu 3.
   */
  private boolean restricted = false;
  private HighScores highScores;
  private MenuPanel portal;
  
  
  /**
   * True from entering screen 26 until screen 0, 4, 10 or 36 is entered; while it is false, every
   * update requests a redraw.
   */
  private boolean inPlay;
  
  private boolean hasPortal;
  private boolean hasHighScores;
  /**
   * Set by setPaused so that the next update returns 0 and does nothing else.
   */
  private boolean skipNextKey;
  
  
  private TextStyle labelStyle;
  private TextStyle textStyle;
  private TextStyle highlightStyle;
  private TextStyle defaultStyle;
  
  /**
   * Keeps load stage 0 from rebuilding the highlight style until unload of stage 0 clears it.
   */
  private boolean highlightReady;
  
  /**
   * Cursor saved by command 6, restored once on the next entry to screen 0 or 36; -1 means none.
   */
  private int savedCursor = -1;
  
  /**
   * Mode 0, 1 or 2 chosen by commands 3 to 5; it preselects the cursor on screen 15 and is passed
   * to data.enterMode.
   */
  private int selectedMode;
  
  // text ids of the unlockable entries, -2 marks an entry without text
  private static final int[] descriptionIds =
  {
      86, 87, 88, 89, 90, 91, 92, -2, 93, 94, 95, 96, 97
  };
  
  /**
   * 5 for menus of kind 101 and 0 otherwise; when nonzero, key presses arm the button feedback
   * drawn by paintControls.
   */
  private int repeatMode;
  
  /**
   * Drawn by paintControls, so one of load stages -256, 0 or 5 has to run before that method.
   */
  private Sprite fxSprite;
  
  
  private int repeatTimer;
  /**
   * One of 1, 2, 4, 8 or 16, set by onKeyEvent and turned into a sprite frame by paintControls; 0
   * shows the idle frame.
   */
  private int repeatKey;
  
  public GameScreen(DCBubble main, TextStyle style, TextStyle style2, TextStyle style3)
  {
    data = new GameData(style, style3);
    defaultStyle = style3;
    textStyle    = style;
    
    hasContinue = Platform.findResource(5) != null;
    
    highScores = Platform.createHighScores();
    
    hasHighScores = highScores.isEnabled(2);
    
    portal = Platform.createMenuPanel();
    
    restricted = portal.getState() == 4;
    
    hasPortal = portal.isEnabled(2);
    
    try
    {
      // If creating this style throws IOException, labelStyle stays null.
      labelStyle = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
    }
    catch (IOException e) {}
    
    
    Menu.setScreen(this);
    loadGame();
    
    
    lastTrack = -1;
    
    // Byte 1 of the record is the sound level and byte 3 the sound flag, matching saveSettings;
    // without a record, sound starts on and the level is left as the platform has it.
    byte[] settings = Platform.readRecord("settings");
    
    if (settings != null)
    {
      Platform.setSoundLevel(settings[1]);
      
      soundOn = settings[3]==1;
    }
    else
    {
      soundOn = true;
    }
 
    title = Platform.getString(41);
  }
  
  
  /**
   * Resetting codeIndex restarts both the slot position of the key buffer and the browsing index
   * at text 0.
   */
  private void stopDialog()
  {
    if (dialog != null)
    {
      codeIndex = 0;
      dialog.clear();
      dialog = null;
    }
  }
  
  private void showDialog()
  {
    // The dialog height is the screen height less the bar, centered in 320 pixels: a bar of 40
    // gives height 200 and dialogY 60.
    int     height = 240 - Platform.getBarHeight();
    int dialogY = (320 - height) >> 1;
    
    // in code mode the dialog browses through all texts by index
    if (codeMode && dialog != null)
    {
      // A negative index wraps to the last text, 132, and one past it wraps to the first, 0.
      codeIndex = codeIndex < 0 ? 132 : codeIndex > 132 ? 0 : codeIndex;
      
      // The header shows the current index over 133, the count of texts 0 to 132, followed by that
      // text.
      dialog.addOption(0, 1, "" + codeIndex + " / " + 133 + "\\n\\n" + Platform.getString(codeIndex), null, -1);
      
      timer =  Integer.MAX_VALUE;
      
      dialog.setBounds(0, 0, 240, 320);
      
      return;
    }
    
    timer =  2000;
    
    dialog = new Menu();
    
    dialog     .init(1, 1, 3);
    dialog     .addItem(1, 0);
    dialog     .addSeparator(4);
    
    // In code mode, the fresh dialog goes straight to the browsing branch above, which now finds
    // it non-null; outside code mode it gets the single timed option with text 18.
    if (codeMode)
    {
      showDialog();
      return;
    }
    
    dialog     .addOption(0, 1, Platform.getString(18), null, -1);
    dialog     .setBounds(30, dialogY, 180, height);
 
  }
  
  public final void setActive()
  {
    // Clearing lastTrack makes the next updateMusic restart the track even when it has not
    // changed.
    justActivated = true;
    lastTrack = -1;
  }
  
  
  /**
   * Returns -1 to keep running and other codes per screen. Cases that return early also skip the
   * dialog timer at the end, so the dialog only counts down on screens that break out of the
   * switch.
   */
  public final int update(int screen, int delta)
  {
    if (!inPlay)
    {
      Game.redraw = true;
    }
    
    if (skipNextKey)
    {
      skipNextKey = false;
      return 0;
    }
    
    // The first call after setActive refreshes the music for this id. Id 26 instead returns
    // 7 immediately.
    if (justActivated)
    {
      justActivated = false;
      
      if (screen == 26)
      {
        return 7;
      }
      
      updateMusic(screen);
    }
    
    
    if (repeatMode != 0)
    {
      // The timer only runs down while feedback is enabled; paintControls clears repeatKey once it
      // goes negative.
      repeatTimer-= delta;
    }
    
    
    switch (screen)
    {
      case 17:
      
        // While the description pop-up is open, only it is updated and the dialog timer is
        // skipped.
        if (overlay != null)
        {
          overlay.update(delta);
          
          return -1;
        }
        
        break;
        
      case 18:
      case 35:
      case 36:
        
        return -2;
      
      case 19:
        
        if (splashSkipped)
        {
          return -2;
        }
        
        // The footer sprite is advanced first; the body sprite is advanced only while it is not
        // playing, and otherwise the screen returns -2.
        footerSprite.update(delta);
        
        if (bodySprite.isPlaying())
        {
          return -2;
        }
        
        bodySprite  .update(delta);
        
        break;
        
      case 20:
        
        // A nonzero press result ends screen 20 with -3; screen 27 uses the same check but returns
        // -2.
        if (highScores.press(delta) != 0)
        {
          return -3;
        }
        
        break;
        
      case 21:
      case 22:
      {
        Game.redraw = true;
        
        Clock.elapsed += delta;
        
        int result;
        
        if (((Object[]) null).length == 0)
        {
          result = 2;
        }
        else
        {
          Clock.phase = Clock.initialPhase;
          Clock.target = null;
          ((Menu) null).measure();
          result = 0;
        }
        
        if (result != 0)
        {
          pendingAction = false;
          return -3;
        }
        
        break;
      }
      
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      {
        int res;
        
        // A nonzero press result ends the portal screen: screen 25 returns -3 and the others
        // return -2. A result of 4 marks the portal as restricted.
        if ((res = portal.press(delta)) != 0)
        {
          restricted = res == 4;
          
          if (screen == 25)
          {
            return -3;
          }
          
          return -2;
        }
        
        break;
      }
        
      case 26:
      {
        int r = data.update(delta);
        
        // Record layout: one byte state and one byte best percent per level, then the message flags
        // as an int, then the mode-one, mode-two and achievement arrays, then one level byte. loadGame reads it back in
        // this exact order. Nothing is written while the portal state is 4 or in code mode.
        if (GameData.roundEnded)
        {
          if (Platform.createMenuPanel().getState() != 4 && !codeMode)
          {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            
            try
            {
              for (int i=0;i<Menu.levelStates.length;i++)
              {
                // write(int) keeps only the low eight bits of each state and score.
                output.write(Menu.levelStates[i]);
                output.write(Menu.levelScores[i]);
              }
              
              output.writeInt   (GameData.getFlags());
              
              output.write(GameData.getModeOneCleared()    );
              output.write(GameData.getModeTwoCleared()    );
              output.write(GameData.getAchievements()    );
              output.write(data.level       );

              
              output.close();
              
              // An IOException during the writes skips writeRecord and leaves the stored record as
              // it was.
              Platform.writeRecord("gamedata", stream.toByteArray());
              
            }
            catch (IOException e)
            {
            }
          }
          
          // Cleared whether or not the record was written, so each round end leads to at most one
          // save.
          GameData.roundEnded = false;
        }
        
        // Results map to screen codes: 1 gives 7, 2 and 3 give 9, and 4 runs the score handling
        // below, but only in mode 1.
        if (r == 1)
        {
          return 7;
        }
        
        if (r == 2)
        {
          return 9;
        }
        
        if (r == 4)
        {
          // Insert the score into the top five of table[0], kept in descending order. Rows from
          // the insert point down are shifted one place, so table[0] needs at least six rows
          // because the shift writes index 5. Only a value strictly greater than the fifth row
          // qualifies, and a tie goes below the existing rows. idx ends as the 1-based rank. With
          // 50, 40, 30, 20, 10 and a new 35, rows 4, 3 and 2 shift, 35 lands at index 2, and idx
          // is 3. A new top value decrements idx five times, to 1.
          if (GameData.getMode() == 1)
          {
            int[] vals = { GameData.getScore() };
            
            HighScores.sizes[2] = 0;
            
            int[] sizes = HighScores.sizes;
            
            // A fresh one-element row is stored, so the table does not share the vals array.
            int[] row = new int[1];
            
            for (int i=0;i<vals.length;i++)
            {
              row[i] = vals[i];
            }
            
            // insert the new entry into the sorted top five, rank counts down from 6
            int idx = 6;
            int rank;
            
            if (row[0] > HighScores.table[0][4][0])
            {
              for (int i=4;i >= 0;i--)
              {
                if (row[0] > HighScores.table[0][i][0])
                {
                  HighScores.table[0][i+1] = HighScores.table[0][i];
                
                  idx--;
                
                  if (i == 0)
                  {
                    HighScores.table[0][i] = row;
                    
                    break;
                  }
                }
                
                if (row[0] <= HighScores.table[0][i][0])
                {
                  HighScores.table[0][i+1] = row;
                  
                  break;
                }
              }
              
              HighScores.save();
              
              rank = idx;
            }
            else
            {
              rank = -1;
            }
            
            // sizes[4] holds the 1-based rank, or -1 when the value missed the table. It picks the
            // next dialog: 7 when ranked, 9 for a new achievement, otherwise 5. When highScores.isEnabled(1)
            // is true, 8 is returned before any dialog is set.
            sizes[4] = rank;
            
            int place = HighScores.sizes[4];
            
            // The rank is stored and the table already saved even when 8 is returned here.
            if (highScores.isEnabled(1))
            {
               return 8;
            }
            
            if (place != -1)
            {
              GameData.setCommand(7);
            }
            else if (data.hasNewAchievement())
            {
              GameData.setCommand(9);
            }
            else
            {
              GameData.setCommand(5);
            }
          }
        }
        else if (r == 3)
        {
          return 9;
        }
        
        break;
      }
        
      case 27:
      
        if (highScores.press(delta) != 0)
        {
          return -2;
        }
        
        break;
      
      default:
        
        break;
    }
    
    
    // The dialog is stepped only while time is left, and it is dropped on the update that brings
    // timer to zero or below.
    if (timer > 0)
    {
      timer-= delta;
      
      if (dialog != null)
      {
        dialog.update(delta);
      }
      
      if (timer  <= 0)
      {
        stopDialog();
      }
    }
    
    return -1;
  }
  
  /**
   * Draws by screen id: screens 7, 18, 21 and 22 draw nothing, screens 31 to 34 are filled black,
   * and the panels are drawn over the cyan background.
   */
  public final void paint(int id, Graphics graphics)
  {
    Painter g = Platform.getPainter();
    
    g.graphics = graphics;
    
    
    switch (id)
    {
      case 7:
        return;
        
      case 18:
        
        return;
        
      case 19:
        
        clearScreen(Platform.getPainter(), 240, 320);
        
        // Only one of the two sprites is drawn per frame, both centered on the screen at 120, 160.
        if (!footerSprite.isPlaying())
        {
          footerSprite.paint(graphics, 120, 160);
          
          return;
        }
        
        bodySprite.paint(graphics, 120, 160);
      
        return;      
        
      case 20:
      case 27:
      case 30:
      
        clearBackground();
        
        // A panel without a view leaves just the background.
        if (highScores.view != null)
        {
          highScores.view.paint(graphics, 0, 0);
        }
         
        return;
        
      case 21:
      case 22:
        
        return;
        
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 35:
      case 36:
        
        clearBackground();
        
        if (portal.visible && portal.view != null)
        {
          portal.view.paint(graphics, 0, 0);
        }
        
        return;        
        
      case 26:
      
        data.render(graphics);
        
        return;
        
      case 31:
      case 32:
      case 33:
      case 34:
        
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      
        break;
        
      default:
        
        break;
    }
  }
  
  /**
   * Called when the host switches screens: it resets button feedback, restores cursors, tracks
   * inPlay, saves settings after screen 4 and updates the music before storing the menu that
   * onCommand and onKeyEvent read.
   */
  public final void setMenuStyle(int previous, int screen, Menu menu)
  {
    repeatKey   = 0;
    
    if (menu != null && menu.getKind() == 101)
    {
      repeatMode  = 5;
    }
    else
    {
      repeatMode  = 0;
    }
    
    switch (screen)
    {
      
      case 0:
      case 36:   
      
        selectedMode = 0;
        
        inPlay      = false;
        
        // Coming back from screen 22 puts the cursor on item 7; otherwise a cursor saved by
        // command 6 is restored once and then forgotten.
        if (previous == 22)
        {
          menu.select(7);
        }
        else
        {
          if (savedCursor != -1)
          {
            if (savedCursor != -1)
            {
              menu.select(savedCursor);
          
              savedCursor = -1;
            }
          }
        }
        
        break;
        
      case 4:
      case 10:
        
        inPlay = false;
        
        break;
        
      case 15:
      
        // Preselects the mode that commands 3 to 5 chose.
        menu.select(selectedMode);
        
        break;
        
      case 17:
      
        // allUsed stays true only when none of the 13 achievements is held, and in that case sound
        // 5 is started after a stop.
        boolean allUsed = true;
      
        for (int i=0;i<13;i++)
        {
          if (GameData.hasAchievement(i))
          {
            allUsed = false;
          }
        }
        
        if (allUsed)
        {
          Platform.stopSound();
          
          Platform.playSound(5, 0);
        }
        
  
        if (needsRefresh)
        {
          needsRefresh = false;
          
          menu.clear();
        }
        
        break;
        
      case 26:
        
        inPlay = true;
        
        break;
        
      case 34:  
      
        // Screen 34 and confirms 21 and 22 each start a Transition on the game instance.
        new Transition(Game.instance, Platform.display);
        
        break;
        
      default:
        
        break;
    }
    
    if (previous == 4)
    {
      saveSettings();
    }
    
    lastScreen = previous;
    
    // Together with the check at the top of updateMusic, this keeps screen 22 from changing
    // the cursor while an action is pending.
    if (!pendingAction || previous != 22)
    {
      updateMusic(screen);
    }
    
    this.menu = menu;
  }
  
  public final void onKeyEvent(int id, int keyCode, int flags)
  {
    int key = Platform.getKeyAction(keyCode);
    
    // Fire is key action 53 on an event of type 0, or an event of type 3 whose keyState is 0.
    boolean isFire = flags == 0 && key == 53 ||
              flags == 3 && Platform.keyState(keyCode) == 0;
    
    if (flags == 3)
    {
      Platform.keyState(keyCode);
    }
    
    
    // Each counted press arms 100 ms of button feedback. Actions 50 and 56 count only when
    // repeatMode is 3 or 4, while 52, 54 and fire count whenever it is nonzero. With 40 ms updates
    // the timer goes 100, 60, 20, -20, and the next paint clears the key.
    if (repeatMode != 0 && menu != null)
    {
      if (flags == 0 && key == 50)
      {
        if (repeatMode == 3 || repeatMode == 4)
        {
          repeatKey   = 4;
          repeatTimer = 100;
        }
      }
      else if (flags == 0 && key == 56)
      {
        if (repeatMode == 3 || repeatMode == 4)
        {
          repeatKey   = 8;
          repeatTimer = 100;
        }
      }
      else if (flags == 0 && key == 52)
      {
        repeatKey   = 1;
        repeatTimer = 100;
      }
      else if (flags == 0 && key == 54)
      {
        repeatKey   = 2;
        repeatTimer = 100;
      }
      else 
      {
        if (isFire)
        {
          repeatKey   = 16;
          repeatTimer = 100;
        }
      }
      
    }
    
    switch (id)
    {
      case 0:
        
        if (dialog != null)
        {
          dialog.onKey(keyCode, flags);
        }
        
        // The key sequence and browsing only work on events of type 0 and when resource 16 exists.
        if (flags == 0 && Platform.findResource(16) != null)
        {
          // While browsing, 52 and 54 step the text index down and up, with wrapping done in
          // showDialog, 53 closes the dialog, and every other key is swallowed.
          if (codeMode && dialog != null)
          {
            if (key == 52)
            {
              codeIndex--;
              
              showDialog();
              
              return;
            }
            if (key == 54)
            {
              codeIndex++;
              
              showDialog();
              
              return;
            }

            if (key == 53)
            {
              stopDialog();
            }
            
            return;
          }
          
          // remember the last keys and compare them with the secret code
          if (codeHistory == null)
          {
            codeHistory = new int[codeA.length];
          }
          
          // The newest key goes to slot codeIndex mod 3, so slots codeIndex plus 1, 2 and 3 run
          // from oldest to newest and are compared with the sequence in order. With codeIndex 4
          // the key lands in slot 1 and slots 2, 0, 1 are checked. Slots start at 0, so fewer than
          // three typed keys never match.
          codeHistory[codeIndex % codeA.length] = key;
          
          boolean mismatch = false;
          
          for (int i = 0;i<codeA.length && !mismatch;i++)
          {
            int k = codeHistory[(codeIndex+i+1 ) % codeA.length];
            
            if (!codeMode && k != codeA[i])
            {
              mismatch = true;
            }
            
            if (codeMode && k != codeB[i])
            {
              mismatch = true;
            }
          }
          
          
          // showDialog runs before codeMode is set, so the first match shows the timed dialog with
          // text 18. A later match of codeB opens the browsing dialog at once.
          if (!mismatch)
          {
            data.enableKeys();
        
            Menu.unlockNext();
        
            showDialog();
        
            codeMode = true;
          }
          
          
          codeIndex++;
        }
        
        break;
        
      case 8:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
        
        // Keys reach the portal view only while the portal is visible and not locked; the screen
        // consumes them either way.
        if (portal.visible && !portal.locked)
        {
          if (portal.view != null)
          {
            portal.view.onKey(keyCode, flags);
          }
          
          return;
        }
        
        return;
      
      case 17:
      
        if (overlay != null)
        {
          overlay.onKey(keyCode, flags);
        
          // An event of type 3 with key code 5 closes the pop-up and gives focus back to the menu.
          if (flags == 3 && keyCode == 5)
          {
            if (overlay != null)
            {
              overlay.clear();
              overlay = null;
              menu.setFocus(true);
            }
            
            return;
          }
        
          break;
        }
        
        // The cursor counts only held entries, so the loop walks the 13 entries and turns the
        // cursor into the index of the matching held one. With entries 0, 2 and 5 held and cursor
        // 1, c passes 0 at index 0, index 1 is locked, and at index 2 the count matches, so c
        // becomes 2 and text 88 is shown.
        if (isFire)
        {
          int cursor = menu.getCursor();
          
          int i, c, locked;
          
          // map the cursor onto the index of the matching unlocked entry
          for (i=0,c=0,locked=0;i<descriptionIds.length;i++)
          {
            if (GameData.hasAchievement(i))
            {
              if (c++ == cursor)
              {
                c = i;
                
                break;
              }
            }
            else
            {
              locked++;
            }
          }
          
          // locked reaches 13 only when no entry is held, and then no pop-up opens.
          if (locked != 13)
          {
            int  height = 240 - Platform.getBarHeight();
            
            overlay = new Menu();
            
            overlay .init(1, 1, 3);
            
            overlay .addItem(5, 1);
            
            overlay .addSeparator(4);
            
            overlay .addOption(0, 1, Platform.getString(descriptionIds[c]), null, -1);
            
            overlay .measure();
            
            // The pop-up is 180 wide, as tall as its text needs up to the screen height less the
            // bar, and centered vertically in 320 pixels.
            height = overlay.fitHeight(180, height);
            
            overlay .setBounds(30, (320-height) >> 1, 180, height);
          }
          
          return;
        }
        
        break;
        
      case 18:
      case 19:
      
        if (isFire)
        {
          splashSkipped = true;
          
          return;
        }
        
        break;
      
      case 20:
      case 27:
      case 30:
      
        if (highScores.view != null)
        {
          highScores.view.onKey(keyCode, flags);
        }
         
        return;
        
      case 21:
      case 22:
        
        return;
      
      case 26:
      case 31:
      case 32:
      case 33:
        
        // Play screens hand every key straight to the game data.
        data.handleKey(keyCode, flags);
        
        return;
        
      default:
        
        break;
    }
  }
  
  /**
   * Answers per command id; only 38, 40, 42 and 45 can be true.
   */
  public final boolean isEnabled(int command)
  {
    switch (command)
    {
      case 37:
        
        return false;
        
      case 38:
        
        return hasPortal;
        
      case 39:
        
        // Keeps the sound level in step with Options.enabled: enabled with level 0 becomes 3, a
        // nonzero level is kept, and disabled forces 0. This case always answers false.
        boolean soundOn = Options.enabled;
        int vol = Platform.getSoundLevel();
        
        
        if (soundOn)
        {
          if (vol  == 0)
          {
            vol = 3;
          }
        }
        else
        {
          vol = 0;
        }
        
        Platform.setSoundLevel(vol);
        
        
        return false;
      
      case 40:
        
        return hasHighScores;
        
      case 42:
        
        return portal.isEnabled(5);
        
      case 43:
        
        return false;
        
      case 44:
        
        return false;
        
      case 45:
        
        return true;
        
      case 46:
      case 47:
      case 48:
        
        return false;
        
      default:
        
        return false;
    }
  }
  
  public final void paintMenu(int id, Graphics graphics, Menu menu)
  {
    // Full menus (style 4 or 5) get a white background; others get the cyan one. The pop-ups are
    // drawn last, over the menu, only on their own screens.
    if (isFullMenu(menu))
    {
      Painter g = Platform.getPainter();
      
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 240, 320);
    }
    else
    {
      clearBackground();
    }
    
    menu.paint(graphics);
    
    if (id == 17 && overlay != null)
    {
      overlay.paint(graphics);
    }
    
    if (id == 0 && dialog != null)
    {
      dialog.paint(graphics);
    }
  }
  
  /**
   * The width and height arguments are not used; the whole 240 by 320 area is filled with the
   * background cyan.
   */
  private static void clearScreen(Painter g, int width, int height)
  {
    g.setColor(0x0DAEE3);
    g.fillRect(0, 0, 240, 320);
  }
  
  private void clearBackground()
  {
    clearScreen(Platform.getPainter(), 240, 320);
  }
  
  /**
   * Handles menu commands by id: mode choice, cursor save, resume, sound level, and a full
   * progress reset.
   */
  public final void onCommand(int command)
  {
    switch (command)
    {
      case 2:
        
        soundOn = true;
        
        break;
        
      case 3:
        
        selectedMode = 0;
        
        return;
        
      case 4:
        
        selectedMode = 1;
        
        return;
        
      case 5:
        
        selectedMode = 2;
        
        return;
        
      case 6:
        
        // The cursor is kept so that the next entry to screen 0 or 36 can restore it.
        savedCursor = menu.getCursor();
        
        data.resetLevel();
        
        return;
        
      case 10:
        
        data.resumeGame();
        
        return;
        
      case 11:
      case 12:
      case 16:
      case 17:
      {
        // Command 17 reads column 1, which styleMenu fills for menu 4; the others read column 2,
        // which it fills for menu 10. The new level is played back once and saved.
        int column = command == 17 ? 1 : 2;
        
        Platform.setSoundLevel(menu.getValue(column));
        
        Platform.playSound(65548, 1);
        
        saveSettings();
        
        return;
      }
        
      case 13:
      case 14:
      case 18:
      case 19:
      case 21:
        
        resetGame();
        
        return;
        
      case 20:
      case 22:
      case 24:
        
        return;
        
      case 23:
        
        return;
        
      default:
        
        break;
    }
  }
  
  /**
   * Supplies item texts: menu 0 item 0 takes the portal title and item 3 takes text 38, and an
   * empty text gives null.
   */
  public final String getLabel(int menuId, int textId, int itemId)
  {
    // For menu 3, a restricted portal loads item 0 with text id -2.
    if (menuId == 3)
    {
      if (itemId == 0 && restricted)
      {
        textId = -2;
      }
    }
    else if (menuId == 0)
    {
      if (itemId == 0)
      {
        return portal.getTitle();
      }
      
      if (itemId != 11 && itemId == 3)
      {
        return Platform.getString(38);
      }
    }
    
    String text;
    
    if ((text = Platform.getString(textId)) != null && text.length() == 0)
    {
      return null;
    }
    
    if (menuId == 1)
    {
      switch (itemId)
      {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          
          // Items 3 to 15 of menu 1 get the same prefix that showDialog puts between its header
          // and its text.
          return "\\n" + text;
          
        default:
          
          break;
      }
    }
    
    return text;
  }
  
  /**
   * Pass 1 gives menus 7 and 8 the small label style, and pass 2 loads the current sound level
   * into the selector column that onCommand later reads.
   */
  public final void styleMenu(int id, Menu menu, int pass)
  {
    if (pass == 1)
    {
      switch (id)
      {
        case 7:
        case 8:
          
          menu.setStyles(null, labelStyle, labelStyle);
          
          break;
          
        default:
          
          break;
      }
      
      return;
    }
    
    if (pass == 2)
    {
      int level = Platform.getSoundLevel();
      
      switch (id)
      {
        case 4:
          
          menu.setValue(1, level);
          
          break;
          
        case 10:
          
          menu.setValue(2, level);
          
          return;
          
        default:
          
          break;
      }
    }
  }
  
  /**
   * Only id 9 is reported as not closable.
   */
  public static boolean isClosable(int id)
  {
    switch (id)
    {
      case 9:
        
        return false;
        
      default:
        
        return true;
    }
  }
  
  /**
   * True when either index or id is 1.
   */
  public static boolean isPrimary(int id, int index)
  {
    if (index != 1 && id != 1)
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * The number of loadStep calls per stage: stage 2 has ten steps passed to data.setupStage, stage
   * 3 has three, and stage 4 has twenty, of which only steps 0 and 1 do work. Stage 0 needs none
   * once the highlight style exists.
   */
  public final int getLoadSteps(int stage)
  {
    switch (stage)
    {
      case -256:
        
        return 1;
        
      case 0:
        
        if (highlightReady)
        {
          return 0;
        }
        
        return 1;
        
      case 2:
        
        return 10;
        
      case 3:
        
        return 3;
        
      case 4:
        
        return 20;
        
      case 5:
        
        return 0;
        
      default:
        
        return 0;
    }
  }
  
  public final void loadStep(int stage, int step)
  {
    switch (stage)
    {
      case -256:
      case 5:
        
        fxSprite = new Sprite(-1);
        
        return;
        
      case 0:
        
        if (step == 0 && !highlightReady)
        {
          highlightStyle = defaultStyle;
          
          try
          {
            // The bold red style replaces defaultStyle; if creating it throws IOException,
            // defaultStyle stays in use.
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            
            highlightStyle = new TextStyle(font, 0xFF0000, 0);
          }
          catch (IOException e) {}
          
          fxSprite = new Sprite(-1);
          
          highlightReady = true;
        }
        
        return;
        
      case 2:
        
        data.setupStage(step);
        
        break;
        
      case 3:
        
        // Step 0 opens the portal and step 1 the high scores, each only when that panel is
        // enabled.
        if (step == 0 && hasPortal)
        {
          portal.open();
        }
        
        if (step == 1)
        {
          if (hasHighScores)
          {
            highScores.open();
            
            return;
          }
          
          break;
        }
        
        if (step == 2)
        {
          return;
        }
        
        break;
        
      case 4:
        
        if (step == 0)
        {
          titleSprite = new Sprite(-1);
          
          return;
        }
        
        if (step == 1)
        {
          footerSprite = new Sprite(65560);
          bodySprite   = new Sprite(65559);
          
          return;
        }
        
        if (step == 2)
        {
          return;
        }
        
        break;
        
      default:
        
        break;
    }
  }
  
  /**
   * Releases what loadStep built. Stage 4 releases titleSprite without a null check, so it expects
   * step 0 of that stage to have run, and stages -256 and 0 expect fxSprite to exist.
   */
  public final void unload(int stage)
  {
    switch (stage)
    {
      case -256:
        
        fxSprite.release();
        
        return;
        
      case 0:
        
        highlightStyle = null;
        
        fxSprite.release();
        
        highlightReady = false;
        
        return;
        
      case 2:
        
        data.releaseResources();
        
        break;
        
      case 4:
        
        titleSprite.release();
        titleSprite = null;
        
        if (bodySprite != null)
        {
          bodySprite.release();
          bodySprite = null;
        }
        
        if (footerSprite != null)
        {
          footerSprite.release();
          footerSprite = null;
          
          return;
        }
        
        break;
        
      default:
        
        break;
    }
  }
  
  /**
   * Returns 100 for ids 20, 21, 22, 25 and 33, and 0 otherwise.
   */
  public static int getDelay(int id)
  {
    switch (id)
    {
      case 20:
      case 21:
      case 22:
      case 25:
      case 33:
        
        return 100;
        
      default:
        
        return 0;
    }
  }
  
  public final void onPause(boolean paused)
  {
    // Pausing stops the sound and clears lastTrack, so the next updateMusic call restarts the
    // track.
    if (paused)
    {
      Platform.stopSound();
      
      lastTrack = -1;
      
      return;
    }
    
    Game.instance.resume();
  }
  
  /**
   * Menu.silent is held true only around the open call, for the high-score confirm 20 and the
   * portal confirm 25.
   */
  public final void onConfirm(int id, int choice)
  {
    switch (id)
    {
      case 20:
        
        if (choice == 1)
        {
          highScores.isEnabled(0);
          
          Menu.silent = true;
          highScores.open();
          Menu.silent = false;
          
          return;
        }
        
        break;
        
      case 21:
      case 22:
        
        new Transition(Game.instance, Platform.display);
        
        return;
        
      case 25:
        
        if (choice == 1)
        {
          portal.isEnabled(4);
          
          Menu.silent = true;
          portal.open();
          Menu.silent = false;
        }
        
        break;
        
      default:
        
        break;
    }
  }
  
  public final void startGame(int id)
  {
    switch (id)
    {
      case 15:
        
        // The stage becomes 10 when the last level state is 0; otherwise the current stage is
        // kept. The defaults are reset before the mode chosen by commands 3 to 5 is entered.
        Menu.setStage(Menu.levelStates[Menu.levelStates.length - 1] == 0 ? 10 : Menu.getStage());
        
        data.resetDefaults();
        
        data.enterMode(selectedMode, Menu.getStage());
        
        break;
        
      case 16:
        
        data.setLevel(Menu.getStage());
        
        return;
        
      default:
        
        break;
    }
  }
  
  /**
   * Styles 4 and 5 count as full menus, which layoutMenu centers and paintMenu puts on white.
   */
  private static boolean isFullMenu(Menu menu)
  {
    if (menu.getStyle() == 4 || menu.getStyle() == 5)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Filters items when menus are built; anything not listed is visible.
   */
  private boolean isItemVisible(int id, int itemId)
  {
    switch (id)
    {
      case 0:
      
        if (itemId == 8)
        {
          return false;
        }
        
        if (itemId == 1)
        {
          // Items 1 and 7 exclude each other: both need resource 5, item 1 shows with sound off
          // and item 7 with sound on.
          if (!hasContinue || soundOn)
          {
            return false;
          }
          
          return true;
        }
        
        if (itemId == 7)
        {
          if (!hasContinue || !soundOn)
          {
            return false;
          }
          
          return true;
        }
        
        if (itemId == 3)
        {
          if (Platform.getString(38) != null)
          {
            return true;
          }
          
          return false;
        }
        
        if (itemId == 0)
        {
          if (portal.getTitle() != null)
          {
            return true;
          }
          
          return false;
        }
        
        
        if (itemId == 11)
        {
          return false;
        }
        
        if (itemId == 4)
        {
          return false;
        }
        
        break;
        
      case 4:
        
        // Of items 0 to 4 in menu 4, only item 1 is shown.
        if (itemId == 0)
        {
          return false;
        }
        
        if (itemId == 1)
        {
          return true;
        }
        
        if (itemId == 2)
        {
          return false;
        }
        
        if (itemId == 4)
        {
          return false;
        }
        
        if (itemId == 3)
        {
          return false;
        }
        
        break;
        
      case 10:
        
        // Of items 1 to 4 in menu 10, only item 2 is shown.
        if (itemId == 1)
        {
          return false;
        }
        
        if (itemId == 2)
        {
          return true;
        }
        
        if (itemId == 3)
        {
          return false;
        }
        
        if (itemId == 4)
        {
          return false;
        }
        
        break;
        
      default:
        
        break;
    }
    
    return true;
  }
  
  public final void drawMenu(int screen, Menu menu, int kind, int rows, int pad)
  {
    
    // Screen 17 is rebuilt from the achievement flags, so options appear only for held entries.
    if (screen == 17)
    {
      int cols = 0;
      
      for (int i=0;i<13;i++)
      {
        if (GameData.hasAchievement(i) && i != 0)
        {
          cols++;
        }
      }
      
      menu.clear();
      
      menu.init(kind, cols, 0);
      
      int[] ids =
      {
          -2, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85
      };
      
      int j = 0;
      
      for (int i=0;i<13;i++)
      {
        if (GameData.hasAchievement(i))
        {
          // Options are numbered consecutively, which is why onKeyEvent must map the cursor back
          // to an entry index.
          menu      .addOption(j++, 0, Platform.getString(ids[i]), null, -1);
        }
      }
      
      return;
    }
    
    menu.init(kind, rows, pad);
  }
  
  public static void addLabel(Menu menu, String text, Sprite sprite, int index)
  {
    // A sprite replaces the text: the text is passed only when no sprite is given.
    menu.addLabel(sprite == null ? text : null, sprite, index);
  }
  
  public static void addLabelImage(Menu menu, String text, Image img, int index)
  {
    menu.addLabelImage(img == null ? text : null, img, index);
  }
  
  public static void addItem(Menu menu, int command, int side)
  {
    menu.addItem(command, side);
  }
  
  /**
   * Adds the option only when isItemVisible allows it, using the sprite variant when a sprite is
   * given.
   */
  public final void addOption(int screen, Menu menu, int itemId, int kind, String text, Sprite sprite, Image[] images, int target)
  {
    if (isItemVisible(screen, itemId))
    {
      if (sprite != null)
      {
        menu.addSpriteOption(itemId, kind, text, sprite, target);
      }
      else
      {
        menu.addOption(itemId, kind, text, images, target);
      }
      
      if (screen == 0)
      {
        int t = 0;
        
        if (itemId == 1)
        {
          t = 1;
        }
        
        if (t != 0)
        {
          // Item 1 of screen 0 gets its frame times and the highlight style that load stage 0
          // creates.
          menu.setTimes(itemId, new int[] { 300, 300, 300, 300, 1000, 300 });
          
          menu.setStyle(itemId, highlightStyle);
        }
      }
    }
  }
  
  public final void addOptionList(int screen, Menu menu, int itemId, String text, Sprite icon, Image[] iconImg, String items[], Sprite leftSprite, Image[] leftImg, int id)
  {
    if (isItemVisible(screen, itemId))
    {
      // Either sprite selects the sprite variant, and the image arrays are then not passed.
      if (icon != null || leftSprite != null)
      {
        menu.addSpriteOptionList(itemId, text, icon, items, leftSprite, id);
        
        return;
      }
      
      menu.addOptionList(itemId, text, iconImg, items, leftImg, id);
    }
  }
  
  
  public final void addSelector(int screen, Menu menu, int itemId, String text, Sprite sprite, Image[] parts, int start, int end, int step)
  {
    if (isItemVisible(screen, itemId))
    {
      if (sprite != null)
      {
        menu.addSpriteSelector(itemId, text, sprite, start, end, step);
        
        return;
      }
      
      menu.addSelector(itemId, text, parts, start, end, step);
    }
  }
  
  public static void addSeparator(Menu menu, int type)
  {
    menu.addSeparator(type);
  }
  
  /**
   * Full menus are fitted and centered above the bar: a fitted width of 200 gives x equal to 20.
   * Other menus fill the whole 240 by 320 area.
   */
  public final void layoutMenu(Menu menu)
  {
    int width = 240;
    int height = 320;
    
    int x = 0;
    int y = 0;
    
    if (isFullMenu(menu))
    {
      int maxHeight = 320 - Platform.getBarHeight();
      
      width = menu.fitWidth(240);
      height = menu.fitHeight(width, maxHeight);
      
      x = (240 - width) >> 1;
      y = (maxHeight - height) >> 1;
      
    }
    
    menu.setBounds(x, y, width, height);
  }
  
  
  /**
   * Returns false only for keys 7, 8, 18 and 19.
   */
  public static boolean isLockedKey(int key)
  {
    switch (key)
    {
      case 7:
      case 8:
      case 18:
      case 19:
        
        return false;
        
      default:
        
        return true;
    }
  }  
  
  
  /**
   * Draws a loading circle for percent p: ten dots 36 degrees apart with radius 48, larger for the
   * part already reached. At p 50, j is 180, so the five dots from 0 to 144 degrees are large.
   */
  public final void drawProgress(int p)
  {
    int i;
    
    Painter g;
    
    g = Platform.getPainter();
    
    
    g.setColor(0x0DAEE3);
    
    g.fillRect(0, 0, 240, 320);
    g.setColor(0xffffff);
    
    int r = Math.min(240, 320) / 5;
    
    int j = (p * 360) / 100;
    
    int h = Integer.MIN_VALUE;
    
    int dotX = 0;
    int dotY = 0;
    
    // ten dots on a circle, the ones already reached are drawn larger
    for (int k=0;k<360;k+=36)
    {
      // Degrees are scaled to a 65536-per-turn angle, and the Trig products are shifted right by
      // 15 to give pixel offsets.
      i = (k << 16) / 360;
      
      dotX = (Trig.cos(i) * r) >> 15;
      dotY= (Trig.sin(i) * r) >> 15;
     
      int r2 = (r >> 2);
      
      int r3 = r2>>1;
      
      // The offset is half the size, so every dot is centered on its point: reached dots are 12
      // wide with offset 6, and the others are 6 wide with offset 3.
      int offset = (j > k) ? r3 : (r3 >> 1);
      
      int size = (j > k) ? r2 : r3;
      
      
      g.fillArc(dotX + 120 - offset, dotY + 160 - offset, size, size);
      
      // h ends at the lowest dot center, and the title is drawn half a text height below it.
      h = (h < dotY + 160) ? (dotY + 160) : h;
    }
    
    textStyle.drawText(g.graphics, title, 120, (h + (textStyle.getHeight() >> 1)), Graphics.HCENTER | Graphics.TOP);
    
    return;
  }
  
  /**
   * The listed ids stop the music. Id 26 picks its track from GameData.gameMode, and every other id
   * uses 65547. playSound is only called when the track changes, so setting lastTrack to -1 forces
   * the next call to apply it. While an action is pending, screen 22 leaves the music untouched.
   */
  private void updateMusic(int id)
  {
    if (pendingAction)
    {
      if (id == 22 || lastScreen == 22)
      {
        return;
      }
    }
    
    
    int track = 65547;
    
    if (id == 7 || id == 18 || id == 10 || id == 11 || id == 6 || id == 4 || id == 9 || id == 22 || id == 12 || id == 23 || id == 28 || id == 29 || id == 24 || id == 25)
    {
      track = -1;
    }
    else if (id == 26)
    {
      track = GameData.gameMode == 0 ? 65549 : 65550;
    }
    
    if (track == -1)
    {
      Platform.stopSound();
    }
    else if (track != lastTrack)
    {
      Platform.playSound(track, -1);
    }
    
    lastTrack = track;
  }
  
  /**
   * A four-byte record with the sound level in byte 1 and the sound flag in byte 3, the two bytes
   * the constructor reads; bytes 0 and 2 stay zero.
   */
  private void saveSettings()
  {
    byte[] prefsBuf;
    
    prefsBuf = new byte[1 + 1 + 1 + 1 + 0];
    
    prefsBuf[0 + 1] = (byte) Platform.getSoundLevel();
    prefsBuf[1 + 1 + 1] = soundOn ? (byte)1 : (byte)0;
    
    Platform.writeRecord("settings", prefsBuf);
  }
  
  /**
   * Wipes all progress: level states and scores, every high-score cell, the stage and flags, and
   * the data state. It then deletes the progress record and makes screen 17 clear its menu on its
   * next entry.
   */
  private void resetGame()
  {
    for (int i=0;i<Menu.levelStates.length;i++)
    {
      Menu.levelStates  [i] = 0;
      Menu.levelScores[i] = 0;
    }
    
    
    // Covers sizes[0] tables of five rows with sizes[1] columns each, and then saves the cleared
    // table.
    for (int i=0;i<HighScores.sizes[0];i++)
    {
      for (int j=0;j<5;j++)
      {
        for (int k=0;k<HighScores.sizes[1];k++)
        {
          HighScores.table[i][j][k] = 0;
        }
      }
    }
    
    HighScores.save();
   
    
    Menu.setStage(0);
    Menu.setFlagsAll(0);
    GameData.setFlags(0);
    
    data   .resetState();
    data   .setLevel (0);
    
    Menu.setStage(0);
    
    
    needsRefresh = true;
    
    data   .level = 0;
    
    Platform.writeRecord("gamedata", null);
  }
  
  /**
   * This reads the layout written in update, field for field. readInt throws on a record too
   * short for the score, and any exception wipes all progress through resetGame. Single-byte reads
   * past the end return -1 instead of throwing.
   */
  private void loadGame()
  {
    byte[] src = Platform.readRecord("gamedata");
    
    if (src != null)
    {
      try
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(src);
        DataInputStream input = new DataInputStream(stream);
        
        
        for (int i=0;i<Menu.levelStates.length;i++)
        {
          Menu.levelStates  [i] = (byte) input.read();
          Menu.levelScores[i] = (byte) input.read();
        }

        
        GameData.setFlags    (input.readInt   (   )              );
        
        // Each array read fills the existing array in place from the record.
        input.read(GameData.getModeOneCleared());
        input.read(GameData.getModeTwoCleared());
        input.read(GameData.getAchievements());

        
        data.level      = input.read();
        
        return;
      }
      catch (Exception e)
      {
        resetGame();
        
        return;
      }
    }
    
    // Without a record, only the level states and the menu flags are cleared; the level scores
    // keep their values.
    for (int i=0;i<Menu.levelStates.length;i++)
    {
      Menu.levelStates  [i] = 0;
    }

    Menu.setFlagsAll(0);
  }
  
  public final void setPaused()
  {
    // The next update then returns 0 before doing any work.
    skipNextKey = true;
  }
  
  /**
   * Draws the button-feedback sprite at the bottom center: frames 2 to 5 for keys 1, 2, 4 and 8,
   * frame 1 for fire, and frame 0 when idle. The key is cleared after being drawn once more with
   * its timer negative.
   */
  public final void paintControls(Graphics graphics, int time)
  {
    Sprite sprite = fxSprite;
    
    if (repeatKey != 0)
    {
      switch (repeatKey)
      {
        case 1:
          
          sprite.setFrame(2);
          
          break;
          
        case 2:
          
          sprite.setFrame(3);
          
          break;
          
        case 4:
          
          sprite.setFrame(4);
          
          break;
          
        case 8:
          
          sprite.setFrame(5);
          
          break;
          
        case 16:
          
          sprite.setFrame(1);
          
          break;
          
        default:
          
          break;
      }
      
      if (repeatTimer < 0)
      {
        repeatKey = 0;
      }
    }
    else
    {
      sprite.setFrame(0);
    }
    
    Platform.getPainter();
    
    sprite.paint(graphics, 120, 320);
  }
  
}
