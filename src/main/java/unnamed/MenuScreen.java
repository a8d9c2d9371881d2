/*
 * Runs the title sequence and then a one-line main menu that cycles through its items. update()
 * drives a small state machine: state 0 loads a logo, state 1 shows it on black until a timer runs
 * out or a key is pressed, state 2 starts the title music, and state 3 is the menu, where update()
 * only animates the arrows. In state 3, onKey() moves menuCursor through main items 0 to 8, or
 * changes the value shown by the level, language and difficulty pickers at cursors 11, 12 and 13.
 * render() draws the label for the current cursor between two bobbing arrows. activate() must run
 * before the menu is drawn, because it loads the images that render() uses.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen
{
  /**
   * Shown only in state 1; it is loaded when state 0 ends and released when the logo phase ends.
   */
  public Image logoImage;
  
  public final void activate()
  {
    super.activate();
    // A collection runs before the image loads so that memory freed by the previous screen can be
    // reused.
    System.gc();
    
    backgroundImage = DisplayManager.loadImage("/claus_scr.png");
    recImage = DisplayManager.loadImage("/rec.png");
    
    // While App.firstRun is set, no labels are loaded here. They come only after a language is
    // picked in case 12.
    if (!App.firstRun) {
      menuLabels = App.loadWrappedText(App.localizedPath("menu"), null, 0);
    }
  }
  
  public final void deactivate()
  {
    // The references are dropped so the images and labels can be collected; activate() loads them
    // again.
    super.deactivate();
    
    recImage = null;
    backgroundImage = null;
    menuLabels = null;
  }

  /**
   * Holds 0 (load logo), 1 (show logo), 2 (start music) or 3 (menu), and is changed only in
   * update().
   */
  private byte state = 0;
  
  /**
   * Counts down the updates left for the logo; update() sets it to 45 when state 0 ends.
   */
  public short timer;
  
  public Image backgroundImage;
  public Image recImage;
  
  /**
   * Values 0 to 8 are main items and also index menuLabels; 11, 12 and 13 are the level, language
   * and difficulty pickers.
   */
  public byte menuCursor = 0;
  /**
   * prepare() sets this to -1 so that render() rebuilds currentLabel.
   */
  public byte lastCursor;
  
  public String[] menuLabels;
  public String currentLabel;
  /**
   * Swings between -2 and 2 and widens or narrows both arrow gaps together.
   */
  public byte bobOffset = 2;
  public byte bobDir = 1;
  
  /**
   * Holds the pending choice while the picker is open; it is written to App.languageIndex only on
   * confirm.
   */
  public int selectedLanguage;
  public int selectedDifficulty;
  
  public final boolean prepare()
  {
    // Clears pending keys so a press left over from the previous screen does not act on the menu,
    // and forces the label to be rebuilt; music restarts only if the menu is already showing.
    DisplayManager.instance.keyState = 0;
    lastCursor = -1;
    
    if (state == 3)
    {
      App.playMusic("/title.mid", 1);
    }
    
    return true;
  }
  
  public final void onPause()
  {
  }
  

  public final void onVisibilityChanged(boolean on)
  {
    // Music follows visibility, and the display's paused flag stays set for as long as the screen
    // is hidden.
    if (on) {
      App.playMusic("/title.mid", 1);
    } else {
      App.stopMusic();
    }
    DisplayManager.instance.paused = (!on);
  }
  
  public final void onKey(int keyCode)
  {
    // Keys are checked in this order: bits 0x404 step back, 0x808 step forward, keyMap[14] leaves
    // a picker, and bits 0x3011 confirm; each branch ends the call, so one press does one action.
    short keys = DisplayManager.instance.keyState;
    
    if (state == 3)
    {
      if ((keys & 0x404) != 0) {
        switch (menuCursor)
        {
        case 11: 
          // The level wraps within 1..savedLevel; for example, with savedLevel 4, stepping back
          // from 1 gives 4.
          if (App.optionsScreen.startLevel > 1) {
            App.optionsScreen.startLevel--;
          } else {
            App.optionsScreen.startLevel = App.optionsScreen.savedLevel;
          }
          break;
        
        case 12: 
          if (--selectedLanguage < 0) {
            selectedLanguage = (App.languageCodes.length - 1);
          }
          
          break;
        
        case 13: 
          if (--selectedDifficulty < 0) {
            selectedDifficulty = 3;
          }
          
          break;
        
        default: 
          // Main items wrap from 0 to 8. Item 1 is skipped when there is no game to continue and
          // item 3 when no music exists; for example, stepping back from 2 with canContinue false
          // gives 1 and then 0.
          if (--menuCursor < 0)
            menuCursor = 8;
          if ((menuCursor == 1) && (!App.optionsScreen.canContinue)) {
            menuCursor = ((byte)(menuCursor - 1));
          }
          if ((menuCursor == 3) && (!App.musicAvailable))
            menuCursor = ((byte)(menuCursor - 1));
        }
        return;
      }
      if ((keys & 0x808) != 0) {
        switch (menuCursor)
        {
        case 11: 
          if (App.optionsScreen.startLevel < App.optionsScreen.savedLevel) {
            App.optionsScreen.startLevel++;
          } else {
            App.optionsScreen.startLevel = 1;
          }
          
          break;
        
        case 12: 
          if (++selectedLanguage >= App.languageCodes.length) {
            selectedLanguage = 0;
          }
          
          break;
        
        case 13: 
          if (++selectedDifficulty > 3) {
            selectedDifficulty = 0;
          }
          
          break;
        
        default: 
          // Mirrors the backward step: from 0 with canContinue false the cursor lands on 2, and
          // from 8 it wraps to 0.
          if (++menuCursor > 8)
            menuCursor = 0;
          if ((menuCursor == 1) && (!App.optionsScreen.canContinue)) {
            menuCursor = ((byte)(menuCursor + 1));
          }
          if ((menuCursor == 3) && (!App.musicAvailable)) {
            menuCursor = ((byte)(menuCursor + 1));
          }
        }
        return;
      }
      // Back goes from 11 to 0, from 13 to 4, and from 12 to 5, except on first run, when the
      // language must be confirmed; main items ignore this key.
      if (keyCode == DisplayManager.instance.keyMap[14]) {
        switch (menuCursor)
        {
        case 11: 
          menuCursor = 0;
          return;
        case 12: 
          if (!App.firstRun) {
            menuCursor = 5;
          }
          return;
        
        case 13: 
          menuCursor = 4;
          return;
        }
      }
      else if ((DisplayManager.instance.keyState & 0x3011) != 0) {
        // Main items open a screen, toggle music or enter a picker; picker cursors commit their
        // value and return to the item that opened them.
        switch (menuCursor)
        {
        case 0: 
          menuCursor = 11;
          break;
        
        case 1: 
          DisplayManager.instance.setScreen(App.optionsScreen);
          break;
        
        case 2: 
          App.textScreen.mode = 1;
          DisplayManager.instance.setScreen(App.textScreen);
          
          break;
        
        case 3: 
          App.musicEnabled = (!App.musicEnabled);
          if (App.musicEnabled) {
            App.playMusic("/title.mid", 1);
          } else
            App.stopMusic();
          break;
        
        case 5: 
          // Each picker starts from the current setting, so confirming without changes keeps it.
          selectedLanguage = App.languageIndex;
          menuCursor = 12;
          
          break;
        
        case 4: 
          selectedDifficulty = App.optionsScreen.difficulty;
          menuCursor = 13;
          
          break;
        
        case 6: 
          App.textScreen.mode = 0;
          DisplayManager.instance.setScreen(App.textScreen);
          
          break;
        
        case 7: 
          App.textScreen.mode = 4;
          DisplayManager.instance.setScreen(App.textScreen);
          break;
        
        case 11: 
          // A new game discards the continue option; level 1 goes to the text screen in mode 3,
          // and higher levels go to the options screen.
          App.optionsScreen.canContinue = false;
          if (App.optionsScreen.startLevel == 1) {
            App.textScreen.mode = 3;
            DisplayManager.instance.setScreen(App.textScreen);
          }
          else {
            DisplayManager.instance.setScreen(App.optionsScreen);
          }
          break;
        
        case 12: 
          // The old texts and labels are dropped and collected before the new language loads, so
          // both sets are never held at once. A first run then lands on item 0 and clears the
          // flag; otherwise the cursor returns to item 5.
          App.languageIndex = selectedLanguage;
          App.texts = null;
          menuLabels = null;
          System.gc();
          
          App.texts = App.loadWrappedText(App.localizedPath("texts"), null, 0);
          menuLabels = App.loadWrappedText(App.localizedPath("menu"), null, 0);
          
          if (App.firstRun) {
            menuCursor = 0;
            App.firstRun = false;
          }
          else {
            menuCursor = 5;
          }
          break;
        
        case 13: 
          App.optionsScreen.setDifficulty(selectedDifficulty);
          menuCursor = 4;
          break;
        
        case 8: 
          // Progress is saved before the quit request.
          App.stopMusic();
          App.optionsScreen.saveProgress();
          DisplayManager.instance.requestQuit();
        }
      }
    }
  }
  
  public final void render(Graphics g)
  {
    int screenW = DisplayManager.instance.getWidth();
    int screenH = DisplayManager.instance.getHeight();
    
    switch (state)
    {
    case 2: 
      break;
    case 3: 
      // The label row's top sits the font height plus 10 px above the bottom; for example, screenH
      // 208 with a 16 px font gives 182.
      short menuY = (short)(screenH - App.font.getHeight() - 10);
      
      App.drawBackground(g);
      App.drawParticles(g, App.passBack);
      
      // Anchor 17 is HCENTER|TOP, so the image is centred horizontally 10 px below the top.
      g.drawImage(backgroundImage, screenW >> 1, 10, 17);
      
      if (menuCursor != lastCursor)
      {
        // On first run menuLabels is still null, but the cursor is then 12, whose label comes from
        // languageNames, so no menu label is read.
        if (menuLabels != null) {
          currentLabel = menuLabels[menuCursor];
        }
        switch (menuCursor)
        {
        case 3: 
          // The music item appends label 9 when music is on and label 10 when it is off;
          // difficulties 0 to 3 use labels 13 to 16.
          currentLabel = 
            (currentLabel + menuLabels[(App.musicEnabled ? 9 : 10)]);
          break;
        
        case 11: 
          currentLabel += App.optionsScreen.startLevel;
          break;
        
        case 12: 
          currentLabel = App.languageNames[selectedLanguage];
          break;
        
        case 13: 
          currentLabel = menuLabels[(13 + selectedDifficulty)];
        }
      }
      

      int textWidth = App.font.stringWidth(currentLabel);
      // Subtraction binds before the shift, so this is (screenW - textWidth) / 2; for example, 176
      // and 60 give 58.
      int menuX = screenW - textWidth >> 1;
      
      // Each arrow sits 5 px outside the label plus bobOffset, so the two arrows move in and out
      // as a pair.
      int bobLeft = menuX - App.font.charWidth('<') - 5 - bobOffset;
      int bobRight = menuX + textWidth + 5 + bobOffset;
      
      g.setFont(App.font);
      // The rec image is centred horizontally and also vertically on the label row.
      g.drawImage(recImage, screenW - recImage.getWidth() >> 1, menuY + (App.font.getHeight() - recImage.getHeight() >> 1), 0);
      g.setColor(16777215);
      g.drawString("<", bobLeft, menuY, 0);
      g.drawString(">", bobRight, menuY, 0);
      
      g.setColor(App.highlightColor);
      g.drawString(currentLabel, menuX, menuY, 0);
      
      App.drawParticles(g, App.passFront);
      break;
    
    // States 0 and 2 draw nothing.
    case 1: 
      g.setColor(0);
      g.fillRect(0, 0, screenW, screenH);
      
      g.drawImage(
        logoImage, 
        screenW - logoImage.getWidth() >> 1, 
        screenH - logoImage.getHeight() >> 1, 0);
      
      break;
    }
  }
  
  public final void update()
  {
    switch (state)
    {
    case 0: 
      timer = 45;
      logoImage = DisplayManager.loadImage("/mf0.png");
      state = 1;

      break;
    
    case 1: 
      // Because of the post-decrement, a timer of 45 reaches the comparison with 0 on the 46th
      // update; a key ends the logo sooner, and the key state is cleared so that press never
      // reaches the menu.
      if ((timer-- == 0) || (DisplayManager.instance.keyState != 0))
      {
        logoImage = null;
        DisplayManager.instance.keyState = 0;
        state = 2;

      }
      
      break;
    
    case 2: 
      DisplayManager.instance.keyState = 0;
      App.playMusic("/title.mid", 1);
      
      state = 3;
      
      if (App.firstRun)
        menuCursor = 12;
      break;
    

    case 3: 
      // Starting from 2 with bobDir 1, the direction flips to -1, giving 1, 0, -1, -2; it flips
      // again, so the offset stays between -2 and 2.
      if ((bobOffset == 2) || (bobOffset == -2))
        bobDir = ((byte)-bobDir);
      bobOffset = ((byte)(bobOffset + bobDir));
    }
  }
}
