/*
 * Screen state machine driven by BaseCanvas: the loop thread calls update and paint every frame,
 * while keyPressed calls handleInput, and all three switch on state. setState loads the images and
 * music a state needs before assigning it. State 1 shows a logo for one second, 2 and 7 are
 * four-choice menus, 4 builds the GameBoard over eleven frames, 3 runs it, 6 scrolls wrapped text
 * and 8 toggles sound. pause, called from hideNotify, makes update idle and render show a prompt
 * until any key resumes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseCanvas {
  /**
   * Only setState assigns this, as its last step.
   */
  private int state;
  
  private long stateStartTime;
  private Image logoImage;
  /**
   * Static so Piece can reach the board as MainScreen.board; it is created on the first entry to
   * state 4 and kept afterwards.
   */
  protected static GameBoard board;
  /**
   * update passes this to board.init, and render uses it modulo 4 to animate the loading dots.
   */
  private int loadingTick;
  MusicPlayer music;
  private boolean soundOn = true;
  /**
   * Row pitch of the scrolling text: font height plus 5 pixels of spacing.
   */
  private int lineHeight = super.font.getHeight() + 5;
  private boolean paused = false;
  /**
   * drawSprite uses indices 0 and 1 as sprite sheets through spriteRegions; index 2 is the menu
   * backdrop drawn in render.
   */
  public static Image[] images;
  private int selection;
  /**
   * Maps the menu selection to a spriteRegions row; state 2 uses rows 0,2,4,5 and state 7 uses
   * 1,2,4,5, so only the first choice looks different.
   */
  private int[] selectableIndices = null;
  private Image[] arrowImages;
  /**
   * Shared by the paused, scrolling-text and sound screens; leaving states 6 and 8 sets it back to
   * null.
   */
  private Image backgroundImage = null;
  private Image overlayImage = null;
  /**
   * setState(6) wraps any entry wider than the screen minus 20 pixels and stores the result in
   * aboutLines.
   */
  private final String[] aboutText = {
    "About：", 
    "" + 
    "Acmeplay is a professional company which deals in" +
 
    " mobile games and other mobile products, you can fin" +

    "d the best and cheapest games here which can make your" +

    " game experience much more wonderful, each game is" +

    " selected carefully by our professional staffs in order" +

    " to make you satisfied. If you have any questions or" +

    " suggestions, please login our website www.acmeplay." +

    "example to find the answers or email us at ", 
    "support@acmeplay.example, we will be always there and waiting for you!", 
    "Published by Bluepeak", 
    "Mail:contact@bluepeak.example", 
    "QQ:123456789" };
  /**
   * Number of whole lines the text is scrolled up; both scroll paths keep it at 0 or more.
   */
  private int scrollOffset = 0;
  /**
   * Built on the first entry to state 6 and reused afterwards.
   */
  private String[] aboutLines;
  
  public MainScreen() {
    this.paused = false;
    setState(1);
  }
  
  public final void update() {
    if (this.paused) return;
    
    switch (this.state) {
    case 4: 
      if (board == null) {
        board = new GameBoard();
      }
      // init is called once per frame with the tick count.
      board.init(this.loadingTick);
      this.loadingTick += 1;
      // The check comes after the increment, so init runs with ticks 0 to 10 (eleven calls) and
      // state 3 starts on the frame when the count reaches 11.
      if (this.loadingTick > 10) {
        setState(3);
      }
      break;
    
    case 3: 
      break;
    
    case 1: 
      if (System.currentTimeMillis() - this.stateStartTime > 1000L)
      {
        setState(2);
      }
      break;
    // While up or down stays held, the text scrolls one line per frame; BaseCanvas clears heldKey
    // when that key is released.
    case 6: 
      if (heldKey == 1)
      {
        this.scrollOffset -= 1;
        this.scrollOffset = ((this.scrollOffset > 0 ? this.scrollOffset : 0));
      }
      else if (heldKey == 2) {
        // Scrolling down is only allowed while the text bottom (a 20-pixel margin plus all lines)
        // lies below the screen. Example: 12 lines of 17 px on a 208-pixel screen give 224, so one
        // step is taken and then 207 fails the check.
        if (20 + this.aboutLines.length * this.lineHeight - this.scrollOffset * 
          this.lineHeight > super.screenHeight) {
          this.scrollOffset += 1;
        }
      }
      
    // Case 6 falls through into this empty case, which only ends the switch.
    case 2: 
      break;
    case 7: }
  }
  
  public final void render(Graphics g) {
    // pause loads backgroundImage before setting this flag is ever cleared, so the backdrop is
    // normally present here.
    if (this.paused) {
      // The image is centred on the screen.
      g.drawImage(this.backgroundImage, super.screenWidth >> 
      
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      GraphicsUtil.drawOutlinedText(g, 
        "Press any key.", super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, 
        0xFFFFFF, 0x0000FF);
      return;
    }
    
    switch (this.state) {
    case 1: 
      g.drawImage(this.logoImage, super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      break;
    
    case 2: 
    case 7: 
      g.setColor(0);
      g.fillRect(0, 0, super.screenWidth, super.screenHeight);
      g.drawImage(images[2], super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      // The arrows sit 40 pixels to either side of centre, 10 pixels below it.
      g.drawImage(this.arrowImages[0], (super.screenWidth >> 
        1) - 40, (super.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(this.arrowImages[1], (super.screenWidth >> 
        1) + 40, (super.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.TOP);
      // The chosen entry's sprite is centred between the arrows at the same height.
      GraphicsUtil.drawSprite(g, this.selectableIndices[this.selection], 
        super.screenWidth >> 
        1, (super.screenHeight >> 
        1) + 10, 0);
      break;
    
    case 3: 
      g.setColor(0);
      g.fillRect(0, 0, super.screenWidth, super.screenHeight);
      board.paint(g);
      break;
    
    case 4: 
      g.setColor(0);
      g.fillRect(0, 0, super.screenWidth, super.screenHeight);
      
      g.setColor(0xFFFFFF);
      String[] frames = { "Loading", "Loading.", "Loading..", 
        "Loading..." };
      // Centring by the longest frame keeps the text start fixed as dots are added.
      int width = super.font.stringWidth(
        frames[(frames.length - 1)]);
      // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2.
      int x = super.screenWidth - width >> 1;

      g.drawString(frames[(this.loadingTick % frames.length)], 
        x, super.screenHeight >> 
        1, 0);
      break;
    
    case 6: 
      g.drawImage(this.backgroundImage, super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      for (int i = 0; i < this.aboutLines.length; i++) {
        // Lines start 20 pixels down, one lineHeight apart, and move up by scrollOffset whole
        // lines.
        int y = 20 + i * this.lineHeight - this.scrollOffset * 
          this.lineHeight;
        // The first line is the title and is centred; the rest are left-aligned at x=10.
        if (i == 0) {
          GraphicsUtil.drawOutlinedText(g, this.aboutLines[i], 
            super.screenWidth >> 
            1, y, Graphics.HCENTER | Graphics.TOP, 0x0000FF, 
            0xFFFFFF);
        } else {
          GraphicsUtil.drawOutlinedText(g, this.aboutLines[i], 10, y, 
            0, 0x0000FF, 0xFFFFFF);
        }
      }
      break;
    case 8: 
      g.drawImage(this.backgroundImage, super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(this.overlayImage, super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      // Anchored at its bottom, the text sits just above the centre of the screen.
      GraphicsUtil.drawOutlinedText(g, 
        "Sound : " + (this.soundOn ? "on" : "off"), super.screenWidth >> 
        1, super.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF, 0x0000FF);
    }
  }
  
  /**
   * Runs on the key-event thread, right after keyPressed sets pressedKey. While paused, any key
   * resumes and restarts the music if sound is on.
   */
  public final void handleInput() {
    // While paused, the key only resumes; it is not passed on to the current state.
    if (this.paused) {
      this.paused = false;
      if (this.soundOn && this.music != null) {
        this.music.play(-1);
      }
      return;
    }
    
    switch (this.state) {
    case 2: 
    case 7: 
      switch (pressedKey) {
      // Right (4) advances and wraps from the last choice to 0; left (3) wraps from 0 to the last.
      case 4: 
        this.selection += 1;
        
        this.selection = ((this.selection <= this.selectableIndices.length - 1 ? this.selection : 0));
        break;
      case 3: 
        this.selection -= 1;
        
        this.selection = ((this.selection >= 0 ? this.selection : this.selectableIndices.length - 
          1));
        break;
      // Fire (5) or the left soft key (6) confirms the choice.
      case 5: 
      case 6: 
        // From state 2, choice 0 goes through loading; from state 7 it goes straight to state 3.
        if (this.selection == 0) {
          if (this.state == 2) {
            setState(4);
          }
          if (this.state == 7) {
            setState(3);
          }
        } else if (this.selection == 1) {
          setState(8);
        } else if (this.selection == 2) {
          setState(6);
        } else if (this.selection == 3) {
          if (this.music != null) {
            this.music.close();
          }
          // BaseCanvas.run leaves its loop once it next checks the running flag.
          BaseCanvas.stopLoop();
        }
        break;
      }
      
      break;
    
    case 4: 
      break;
    
    case 3: 
      // In state 3 the board only gets updated here, on key presses, as update does nothing in
      // that state.
      board.update();
      break;
    
    case 1: 
      // Any key skips the rest of the one-second logo.
      setState(2);
      
      break;
    case 6: 
      // A press scrolls one line at once, on top of the per-frame scrolling update does while the
      // key is held.
      if (pressedKey == 1)
      {
        this.scrollOffset -= 1;
        this.scrollOffset = ((this.scrollOffset > 0 ? this.scrollOffset : 0));
      }
      else if (pressedKey == 2) {
        if (20 + this.aboutLines.length * this.lineHeight - this.scrollOffset * 
          this.lineHeight > super.screenHeight) {
          this.scrollOffset += 1;
        }
      }
      else if (pressedKey == 7) {
        setState(2);
        this.backgroundImage = null;
      }
      break;
      
    case 8: 
      switch (pressedKey) {
      case 5: 
      case 6: 
        // Turning sound on reloads track 0 and starts it; loadTrack closes any earlier player
        // first.
        this.soundOn = (!this.soundOn);
        if (this.soundOn) {
          if (this.music == null) {
            this.music = new MusicPlayer();
          }
          this.music.loadTrack(0);
          this.music.play(-1);
        } else if (this.music != null) {
          this.music.stop();
        }
        break;
      case 7: 
        // With sound on the player stays open, so setState(2) sees music.player set and leaves the
        // track playing.
        if ((!this.soundOn) && (this.music != null)) {
          this.music.close();
        }
        this.backgroundImage = null;
        this.overlayImage = null;
        setState(2);
        break;
      }
      break;
    }
  }
  
  /**
   * Each case loads what its state needs, and the state is switched only at the end, after that
   * loading.
   */
  protected final void setState(int newState)
  {
    switch (newState) {
    case 1: 
      if (this.logoImage == null) {
        try {
          // On a load failure the exception is dropped and logoImage stays null.
          this.logoImage = Image.createImage("/logo.png");
        }
        catch (IOException ioex) {}
      }
      // update compares against this to hold the logo for 1000 ms.
      this.stateStartTime = System.currentTimeMillis();
      break;
    
    case 2: 
      this.selectableIndices = new int[] { 0, 2, 4, 5 };
      try {
        // Images are loaded only while still null, so entering the menu again reuses them; a
        // failure skips the loads that follow it in this try.
        if (images == null) {
          images = new Image[3];
        }
        if (images[0] == null) {
          images[0] = Image.createImage("/word2.png");
        }
        if (images[1] == null) {
          images[1] = Image.createImage("/word1.png");
        }
        if (images[2] == null) {
          images[2] = Image.createImage("/start.png");
        }
        if (this.arrowImages == null) {
          this.arrowImages = new Image[2];
        }
        if (this.arrowImages[0] == null) {
          this.arrowImages[0] = Image.createImage("/left.png");
        }
        if (this.arrowImages[1] == null) {
          this.arrowImages[1] = Image.createImage("/right.png");
        }
      }
      catch (IOException ioex) {}
      if (this.soundOn) {
        if (this.music == null) {
          this.music = new MusicPlayer();
        }
        // Music is started only when no player exists, so coming back from states 6 or 8 with
        // sound on keeps the current track running.
        if (this.music.player == null) {
          this.music.loadTrack(0);
          this.music.play(-1);
        }
      }
      this.selection = 0;
      break;
    
    case 3: 
      // The menu track is closed and a collection is requested before track 1 is loaded for play.
      if (this.soundOn) {
        if (this.music != null) {
          this.music.close();
        }
        System.gc();
        if (this.music == null) {
          this.music = new MusicPlayer();
        }
        this.music.loadTrack(1);
        this.music.play(-1);
      }
      // Frames are 100 ms apart during play, twice the 50 ms used while loading.
      BaseCanvas.frameDelay = 100;
      break;
    
    case 4: 
      BaseCanvas.frameDelay = 50;
      this.loadingTick = 0;
      break;
    
    case 6: 
      // Each visit starts from the top; the wrapped lines are only built once.
      this.scrollOffset = 0;
      if (this.backgroundImage == null) {
        try {
          this.backgroundImage = Image.createImage("/2.png");
        }
        catch (IOException ioex) {}
      }
      if (this.aboutLines == null) {
        Vector lines = new Vector();
        for (int i = 0; i < this.aboutText.length; i++) {
          int width = super.font.stringWidth(this.aboutText[i]);
          
          // Text is drawn from x=10, so this leaves a 10-pixel margin on each side.
          if (width > super.screenWidth - 20) {
            String[] wrapped = 
              GraphicsUtil.wrapText(this.aboutText[i], super.screenWidth - 
              20);
            for (int j = 0; j < wrapped.length; j++) {
              lines.addElement(wrapped[j]);
            }
          } else {
            lines.addElement(this.aboutText[i]);
          }
        }
        this.aboutLines = new String[lines.size()];
        for (int i = 0; i < this.aboutLines.length; i++) {
          this.aboutLines[i] = (String)lines.elementAt(i);
        }
      }
      break;
    case 7: 
      this.selectableIndices = new int[] { 1, 2, 4, 5 };
      try {
        if (images == null) {
          images = new Image[3];
        }
        if (images[0] == null) {
          images[0] = Image.createImage("/word2.png");
        }
        if (images[1] == null) {
          images[1] = Image.createImage("/word1.png");
        }
        if (images[2] == null) {
          images[2] = Image.createImage("/start.png");
        }
        if (this.arrowImages == null) {
          this.arrowImages = new Image[2];
        }
        if (this.arrowImages[0] == null) {
          this.arrowImages[0] = Image.createImage("/left.png");
        }
        if (this.arrowImages[1] == null) {
          this.arrowImages[1] = Image.createImage("/right.png");
        }
      }
      catch (IOException ioex) {}
      if (this.soundOn) {
        // Switches back to track 0 by closing the current player and loading the menu track again.
        this.music.close();
        System.gc();
        this.music.loadTrack(0);
        this.music.play(-1);
      }
      this.selection = 0;
      break;
    case 8: 
      try {
        if (this.backgroundImage == null) {
          this.backgroundImage = Image.createImage("/2.png");
        }
        if (this.overlayImage == null) {
          this.overlayImage = Image.createImage("/1.png");
        }
      }
      catch (IOException ioex) {}
    }
    // Cases not listed above just set the state with no loading.
    this.state = newState;
  }
  
  public final void pause() {
    // The backdrop is loaded because render draws it behind the prompt while paused.
    this.paused = true;
    if (this.backgroundImage == null) {
      try {
        this.backgroundImage = Image.createImage("/2.png");
      }
      catch (IOException ioex) {}
    }
    if (this.music != null) {
      // stop keeps the player open, so handleInput can resume it with play.
      this.music.stop();
    }
  }
}
