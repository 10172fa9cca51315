package com.jalderia.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This class extends MIDlet, and implements CommandListener.
 * It is used to provide menu interaction for the game.
 **/
public class BSMenu
extends MIDlet
implements CommandListener {

  /**Index of the play command.**/
  public static final int PLAY = 0;
  /**Index of the continue command.**/
  public static final int CONTINUE = 1;
  /**Index of the difficulty command.**/
  public static final int DIFFICULTY = 2;
  /**Index of the sound on command.**/
  public static final int SOUND_ON = 3;
  /**Index of the sound off command.**/
  public static final int SOUND_OFF = 4;
  /**Index of the vibrate on command.**/
  public static final int VIBRATE_ON = 5;
  /**Index of the vibrate off command.**/
  public static final int VIBRATE_OFF = 6;
  /**Index of the top score command.**/
  public static final int TOP_SCORE = 7;
  /**Index of the instructions command.**/
  public static final int INSTRUCTIONS = 8;
  /**Index of the credits command.**/
  public static final int CREDITS = 9;
  /**Index of the quit game command.**/
  public static final int QUIT_GAME = 10;
  /**Progress action: start a new game.**/
  public static final int NEW_GAME = 0;
  /**Progress action: load the next level.**/
  public static final int NEXT_LEVEL = 1;
  /**Progress action: save the game.**/
  public static final int SAVE_GAME = 2;
  /**Progress action: load a saved game.**/
  public static final int LOAD_GAME = 3;
  /**Save and quit.**/
  public static final int QUIT_SAVE = 20;
  /**A list of commands that interacts with the menus.**/
  protected Command[] commands;
  /**A command used to accept incoming forms.**/
  protected Command ok;
  /**A command used to cancel incoming forms and the canvas menu.**/
  protected Command cancel;
  /**A command used to display the next instruction.**/
  protected Command next;
  /**A command used to cancel incoming forms.**/
  protected Command quit;
  /**A command used to display the game menu.**/
  protected Command options;
  /**An empty command to reset the options of the canvas.**/
  protected Command blankCommand;
  /**The form used for the main menu, or the expiry message
             in a time limited demo.**/
  protected Form mainMenu;
  /**The list used for the main menu, when not a time limited demo.**/
  protected List mainMenuList;
  /**The list used for the canvas menu.**/
  protected List canvasMenu;
  /**The list used for difficulty selection.**/
  protected List difficultyList;
  /**The display used to visualize data.**/
  protected Display display = Display.getDisplay(this);
  /**The game screen used to display the game.**/
  protected BSCanvas canvas;
  /**The players top score.**/
  protected int topScore;
  /**The difficulty the game will start in.**/
  protected int difficulty;
  /**The last Displayable.**/
  protected Displayable previous;
  /**The sound file to be played when the player beats a top score.**/
  protected Object topScoreSound;
  /**The last form shown.**/
  private Form infoForm;
  /**The items that form the instructions.**/
  private Item[][] instructions;
  /**A string of credits.**/
  private String credits;
  /**A string of the demo message.**/
  private String demoMessage;
  /**Difficulty names.**/
  private String[] difficultyNames;
  /**The current instruction to be displayed.**/
  private int currentInstruction;
  /**The instruction currently displayed.**/
  private int shownInstruction;
  /**Words used.**/
  protected String[] words;
  /**Title screen font.**/
  protected int tsFont;
  /**Progress screen font.**/
  protected int pkFont;

  /**
   * Constructor.
   * @param c The game screen.
   * @param sound The intial state of the sound.
   * @param vibrate The initial state of vibration.
   * @param bgColor The background colors.
   **/
  protected BSMenu(
    BSCanvas c,
    boolean sound,
    boolean vibrate,
    int[] bgColor) {
    //References.
    canvas = c;
    //Get text from the language resource.
    int trialDays = 0;
    String trialText = "";
    String[] instTexts = null;
    try {
      DataInputStream dis =
        new DataInputStream(
          getClass().getResourceAsStream("/lang"));
      // The layout of the language resource is fixed and read in order. It starts with a skipped
      // byte, then the word list, the two font codes, the trial days, the trial text, the
      // difficulty names, the credits, the demo message, the instruction texts, and pairs of a
      // byte and a string for the canvas. Any read failure is swallowed, which leaves later fields
      // at their defaults.
      dis.readByte();
      words = new String[dis.readUnsignedByte()];
      for (int i = 0; i < words.length; i++) {
        words[i] = dis.readUTF();
      }
      tsFont = dis.readByte();
      pkFont = dis.readByte();
      trialDays = dis.readUnsignedByte();
      trialText = dis.readUTF();
      difficultyNames = new String[dis.readUnsignedByte()];
      for (int i = 0; i < difficultyNames.length; i++) {
        difficultyNames[i] = dis.readUTF();
      }
      credits = dis.readUTF();
      demoMessage = dis.readUTF();
      instTexts = new String[dis.readUnsignedByte()];
      for (int i = 0; i < instTexts.length; i++) {
        instTexts[i] = dis.readUTF();
      }
      c.langA = new byte[dis.readUnsignedByte()];
      c.langT = new String[c.langA.length];
      for (int i = 0; i < c.langA.length; i++) {
        c.langA[i] = dis.readByte();
        c.langT[i] = dis.readUTF();
      }
      dis.close();
    }
    catch (Exception e) {}
    //Set demo mode in BSCanvas.
    if (!demoMessage.equals("")) {
      canvas.setDemo(true);
    }
    //Initialize commands.
    cancel = new Command(words[0], Command.SCREEN, 1);
    commands = new Command[] {
      new Command(words[15], Command.SCREEN, 1), //Play
      new Command(words[1], Command.SCREEN, 5), //Continue
      new Command(words[4], Command.SCREEN, 10), //Difficulty
      new Command(words[27], Command.SCREEN, 15), //Sound on
      new Command(words[26], Command.SCREEN, 15), //Sound off
      new Command(words[34], Command.SCREEN, 20), //Vibrate on
      new Command(words[33], Command.SCREEN, 20), //Vibrate off
      new Command(words[31], Command.SCREEN, 25), //Top score
      new Command(words[6], Command.SCREEN, 30), //Instructions
      new Command(words[2], Command.SCREEN, 35), //Credits
      new Command(words[21], Command.SCREEN, 40), //Quit game
      cancel };
    ok = new Command(words[9], Command.SCREEN, 1);
    next = new Command(words[8], Command.SCREEN, 1);
    quit = new Command(words[19], Command.SCREEN, 1);
    options = new Command(words[10], Command.SCREEN, 1);
    blankCommand = new Command("", Command.SCREEN, 1);
    //Set up the menus.
    //Main menu.
    mainMenu = new Form(words[37]);
    try {
      mainMenu.append(
        new ImageItem(
          null,
          Image.createImage("/titlesm.png"),
          ImageItem.LAYOUT_CENTER,
          null));
    }
    catch (Exception e) {}
    mainMenu.addCommand(options);
    mainMenu.addCommand(commands[PLAY]);
    mainMenu.setCommandListener(this);
    mainMenuList = new List(words[10], List.IMPLICIT);
    for (int i = 1; i < commands.length; i++) {
      mainMenuList.append(commands[i].getLabel(), null);
    }
    // Both "on" labels start hidden, because sound and vibration begin as on. The constructor
    // later swaps labels through addRemCmd when a saved setting is off.
    removeMainMenuString(commands[SOUND_ON].getLabel());
    removeMainMenuString(commands[VIBRATE_ON].getLabel());
    mainMenuList.setCommandListener(this);
    //Game menu.
    canvasMenu = new List(
      words[10],
      List.IMPLICIT,
      new String[] {
        words[12],
        commands[INSTRUCTIONS].getLabel(),
        commands[SOUND_OFF].getLabel(),
        commands[VIBRATE_OFF].getLabel(),
        words[20],
        words[0] },
      null);
    canvasMenu.setCommandListener(this);
    canvas.addCommand(blankCommand);
    canvas.addCommand(options);
    canvas.setCommandListener(this);
    topScoreSound = "TopScoreMelody.mid";
    //Check expiry if there is any.
    int exp = 0;
    if (trialDays > 0) {
      //Number of milliseconds in the trial time frame.
      long expiry = trialDays * 86400000L;
      boolean first = false;
      try {
        //Create prot record store,
        //first record is used for protection.
        RecordStore prot = RecordStore.openRecordStore("Prot", true);
        // An empty store means this is the first run. Record 1 is created empty below and then
        // filled by setRecord.
        if (prot.getNumRecords() == 0) {
          first = true;
        }
        long now =
          Calendar.getInstance().
            getTime().
              getTime();
        long trialStart;
        long trialEnd;
        if (!first) {
          ByteArrayInputStream bais =
            new ByteArrayInputStream(prot.getRecord(1));
          DataInputStream dis =
            new DataInputStream(bais);
          trialStart = dis.readLong();
          trialEnd = dis.readLong();
          dis.close();
          //Check if it's expired.
          if (now > trialEnd) {
            exp = 1;
          }
          //Check if the start date is in the future.
          if (trialStart > now) {
            exp = 2;
          }
        }
        else {
          trialEnd = now + expiry;
          prot.addRecord(null, 0, 0);
        }
        // The last run time is rewritten only while the trial is valid. The store stays open when
        // exp is non-zero.
        if (exp == 0) {
          //Store the last run time and the trial end.
          ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
          DataOutputStream dos =
            new DataOutputStream(baos);
          dos.writeLong(now);
          dos.writeLong(trialEnd);
          dos.close();
          prot.setRecord(
            1,
            baos.toByteArray(),
            0,
            baos.toByteArray().length);
          prot.closeRecordStore();
        }
      }
      catch (Exception e) {}
      // On expiry the main menu is replaced by a form offering only quit. Settings, difficulty and
      // instructions are then never set up.
      if (exp == 1) {
        mainMenu = new Form(words[5]);
        mainMenu.append(trialText);
        mainMenu.addCommand(commands[QUIT_GAME]);
        mainMenu.setCommandListener(this);
      }
      if (exp == 2) {
        mainMenu = new Form(words[30]);
        mainMenu.append(words[13]);
        mainMenu.addCommand(commands[QUIT_GAME]);
        mainMenu.setCommandListener(this);
      }
    }
    //Get top score, difficulty, and sound info from the Settings RMS.
    if (exp == 0) {
      boolean s_on = true;
      boolean v_on = true;
      int s_com = SOUND_ON;
      int v_com = VIBRATE_ON;
      try {
        DataInputStream dis = new DataInputStream(
          new ByteArrayInputStream(
            readRecord("Settings")));
        topScore = dis.readInt();
        difficulty = dis.readByte();
        s_on = dis.readBoolean();
        v_on = dis.readBoolean();
        dis.close();
      }
      catch (Exception e) {}
      if (!s_on) {
        s_com = SOUND_OFF;
      }
      if (!v_on) {
        v_com = VIBRATE_OFF;
      }
      if (difficultyNames.length == 0) {
        removeMainMenuString(commands[DIFFICULTY].getLabel());
      }
      else {
        difficultyList = new List(
          words[4],
          List.IMPLICIT,
          difficultyNames,
          null);
        difficultyList.setCommandListener(this);
        // A stored difficulty outside the list range makes this call throw.
        difficultyList.setSelectedIndex(difficulty, true);
      }
      //Check sound and vibration settings.
      if (!sound) {
        removeMainMenuString(commands[SOUND_OFF].getLabel());
        removeInGameString(commands[SOUND_OFF].getLabel());
      }
      else {
        // Running the stored command with a null Displayable applies the saved sound state and
        // swaps the menu labels without showing an info form. Info forms are only shown when a is
        // non-null.
        commandAction(commands[s_com], null);
      }
      if (!vibrate) {
        removeMainMenuString(commands[VIBRATE_OFF].getLabel());
        removeInGameString(commands[VIBRATE_OFF].getLabel());
      }
      else {
        commandAction(commands[v_com], null);
      }
      //Remove continue game if we don't have a save.
      try {
        // Opening without create only tests whether a save exists. Failure hides Continue.
        RecordStore save =
          RecordStore.openRecordStore("Save", false);
        save.closeRecordStore();
      }
      catch (Exception e) {
        removeMainMenuString(commands[CONTINUE].getLabel());
      }
      //Get instructions from the language resource.
      instructions = new Item[instTexts.length][];
      for (int i = 0; i < instructions.length; i++) {
        instructions[i] = new Item[] {
          new StringItem(null, instTexts[i]) };
      }
    }
    //Display a general purpose canvas.
    System.gc();
    // A first color of -1 means no splash screen and nothing set as current. Otherwise, a missing
    // title image falls back to the small one. If that also fails, bgColor becomes null and the
    // main menu is shown directly.
    if (bgColor == null || bgColor[0] != -1) {
      Image[] images = new Image[2];
      try {
        images[0] = Image.createImage("/bsg.png");
        images[1] = Image.createImage("/title.png");
      }
      catch (Exception e) {
        try {
          images[1] = Image.createImage("/titlesm.png");
        }
        catch (Exception f) {
          bgColor = null;
        }
      }
      canvas.setLights(true);
      if (bgColor == null) {
        display.setCurrent(mainMenu);
      }
      else {
        display.setCurrent(
          new BSGeneral(this, images, bgColor, 2500, mainMenu));
      }
    }
    System.gc();
  }

  /**This method is called by the application manager to pause the MIDlet.**/
  protected void pauseApp() {}

  /**This method is called to begin the MIDlet.**/
  protected void startApp() {
    display.setCurrent(display.getCurrent());
  }

  /**
   * This method saves the settings and destroys the MIDlet.
   * @param unconditional Represents the option of unconditional destruction
   **/
  protected void destroyApp(boolean unconditional) {
    canvas.setLights(false);
    //Save the top score, sound and vibrate switches.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(topScore);
      // This write order must match the read order in the constructor.
      dos.writeByte(difficulty);
      dos.writeBoolean(canvas.getSound());
      dos.writeBoolean(canvas.getVibrate());
      // The bytes are taken before close. DataOutputStream writes straight through to the byte
      // stream, so nothing is lost.
      writeRecord("Settings", baos.toByteArray());
      dos.close();
    }
    catch (Exception e) {}
    notifyDestroyed();
  }

  /**
   * Retrieves a record from RMS.
   * @param RS_NAME The name of the database to get the record from.
   * @return byte[] an array with the record's data or null in case of error.
   **/
  protected byte[] readRecord(String RS_NAME) {
    RecordStore rs = null;
    byte[] result = null;
    try {
      rs = RecordStore.openRecordStore(RS_NAME, false);
      result = rs.getRecord(1);
      rs.closeRecordStore();
    }
    catch (Exception e) {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (Exception f) {}
      try {
        RecordStore.deleteRecordStore(RS_NAME);
      }
      catch (Exception f) {}
    }
    return result;
  }

  /**
   * Updates a record in RMS or creates a new one.
   * @param RS_NAME The name of the record store to put the record in.
   * @param data Raw data to be put into the record store.
   * @return boolean success or failure of writing to the RMS.
   **/
  protected boolean writeRecord(String RS_NAME, byte[] data) {
    RecordStore rs = null;
    try {RecordStore.deleteRecordStore(RS_NAME);}
    catch (Exception e) {}
    try {
      rs = RecordStore.openRecordStore(RS_NAME, true);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
      return true;
    }
    catch (Exception e) {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (Exception f) {}
      try {
        RecordStore.deleteRecordStore(RS_NAME);
      }
      catch (Exception f) {}
    }
    return false;
  }

  /**
   * Private method to hide or show a command.
   * @param command_i The number of the command to enable.
   * @param command_h The number of the command to disable.
   **/
  private void addRemCmd(int command_i, int command_h) {
    int ms = mainMenuStringIndex(commands[command_h].getLabel());
    removeMainMenuString(commands[command_h].getLabel());
    insertMainMenuString(commands[command_i].getLabel(), ms);
    int gs = inGameStringIndex(commands[command_h].getLabel());
    removeInGameString(commands[command_h].getLabel());
    // The new label goes at the slot the old label held, so a toggle keeps its menu position. If
    // the old label is absent the index is -1 and nothing is inserted, which is how a toggle stays
    // hidden once removed.
    insertInGameString(commands[command_i].getLabel(), gs);
  }

  /**Private method to set up the instructions screens.**/
  private void setUpInstructions() {
    //If this instruction screen is being changed then remove old info.
    if (infoForm != null) {
      // The old form is cleared up front only when it shows the same instruction. Otherwise it is
      // cleared after the switch, so the items can be attached to the new Form.
      if (currentInstruction == shownInstruction) {
        while (infoForm.size() > 0) {
          infoForm.delete(0);
        }
      }
    }
    //Create new Form from the instructions.
    Form instForm = new Form(words[6], instructions[currentInstruction]);
    instForm.addCommand(quit);
    //Add the next button if there are more instructions.
    if (currentInstruction < (instructions.length - 1)) {
      instForm.addCommand(next);
    }
    instForm.setCommandListener(this);
    //Display the instructions.
    display.setCurrent(instForm);
    if (infoForm != null) {
      while (infoForm.size() > 0) {
        infoForm.delete(0);
      }
    }
    infoForm = instForm;
    shownInstruction = currentInstruction;
  }

  /**
   * This method is defined by CommandListener, and is used to perform menu actions.
   * @param c The command that has been issued.
   * @param a The object the action was issued on.
   **/
  public void commandAction(Command c, Displayable a) {
    if (c == commands[PLAY]) {
      //Start new game.
      new BSGeneral(this, words[7], NEW_GAME);
    }
    else if (c == options) {
      if (a == mainMenu) {
        previous = mainMenu;
        display.setCurrent(mainMenuList);
      }
      else if (a == canvas) {
        if (canvas.allowOptionsButton()) {
          previous = canvas;
          display.setCurrent(canvasMenu);
        }
      }
    }
    else if (c == commands[CONTINUE]) {
      //Continue game.
      new BSGeneral(this, words[7], LOAD_GAME);
    }
    else if (c == commands[DIFFICULTY]) {
      //Set difficulty.
      previous = display.getCurrent();
      display.setCurrent(difficultyList);
    }
    else if (c == commands[SOUND_ON]) {
      //Turn sound on.
      canvas.setSound(true);
      addRemCmd(SOUND_OFF, SOUND_ON);
      if (a != null) {
        showInfo(
          words[11],
          new Item[] {new StringItem(null, words[25])});
      }
    }
    else if (c == commands[SOUND_OFF]) {
      //Turn sound off.
      canvas.setSound(false);
      addRemCmd(SOUND_ON, SOUND_OFF);
      if (a != null) {
        showInfo(
          words[11],
          new Item[] {new StringItem(null, words[24])});
      }
    }
    else if (c == commands[VIBRATE_ON]) {
      //Turn vibration on.
      canvas.setVibrate(true);
      addRemCmd(VIBRATE_OFF, VIBRATE_ON);
      if (a != null) {
        showInfo(
          words[11],
          new Item[] {new StringItem(null, words[36])});
      }
    }
    else if (c == commands[VIBRATE_OFF]) {
      //Turn vibration off.
      canvas.setVibrate(false);
      addRemCmd(VIBRATE_ON, VIBRATE_OFF);
      if (a != null) {
        showInfo(
          words[11],
          new Item[] {new StringItem(null, words[35])});
      }
    }
    else if (c == commands[TOP_SCORE]) {
      //Display top score.
      display.setCurrent(new BSGeneral(this));
    }
    else if (c == commands[INSTRUCTIONS]) {
      //Display instructions.
      previous = display.getCurrent();
      currentInstruction = 0;
      setUpInstructions();
    }
    else if (c == commands[CREDITS]) {
      //Display credits.
      showInfo(
        words[2],
        new Item[] {new StringItem(null, credits)});
    }
    else if (c == commands[QUIT_GAME]) {
      //Quit game.
      destroyApp(false);
    }
    else if (c == canvas.GAME_ENDED) {
      //Game over.
      try {
        RecordStore.deleteRecordStore("Save");
        removeMainMenuString(commands[CONTINUE].getLabel());
      }
      catch (Exception e) {}
      if (canvas.getScore() > topScore) {
        // The top score is updated in memory only. It is persisted when destroyApp runs.
        topScore = canvas.getScore();
        display.setCurrent(new BSGeneral(this));
        canvas.playSound(topScoreSound);
      }
      else {
        display.setCurrent(mainMenu);
      }
    }
    else if (c == canvas.DEMO_ENDED) {
      //Demo ended.
      showInfo(
        words[3],
        new Item[] {new StringItem(null, demoMessage)});
      // Set after showInfo, which overwrote previous, so that OK returns to the main menu.
      previous = mainMenu;
    }
    else if (c == canvas.DISPLAY_MENU) {
      //Display menu.
      display.setCurrent(canvasMenu);
    }
    else if (c == canvas.DISPLAY_CANVAS) {
      //Display canvas.
      display.setCurrent(canvas);
    }
    else if (c == canvas.LEVEL_ENDED) {
      //Level ended.
      new BSGeneral(this, words[7], NEXT_LEVEL);
    }
    else if (c == ok || c == cancel || c == quit) {
      //Hide form.  An options ok or back button was pressed.
      if (display.getCurrent() == canvasMenu) {
        display.setCurrent(canvas);
      }
      else if (display.getCurrent() == mainMenuList) {
        display.setCurrent(mainMenu);
      }
      else {
        display.setCurrent(previous);
      }
    }
    else if (c == next) {
      //Next instruction.
      currentInstruction++;
      setUpInstructions();
    }
    else if (c == List.SELECT_COMMAND) {
      //Select list item.
      if (a == difficultyList) {
        difficulty = difficultyList.getSelectedIndex();
        display.setCurrent(mainMenu);
      }
      else if (a == mainMenuList) {
        for (int i = 0; i < commands.length; i++) {
          // Labels are compared by reference, not equals(), so only the String objects taken from
          // the commands array match.
          if (mainMenuList.getString(mainMenuList.
            getSelectedIndex()) == commands[i].getLabel()) {
            commandAction(commands[i], mainMenuList);
            break;
          }
        }
      }
      else {
        if (canvasMenu.getString(canvasMenu.getSelectedIndex()).
          equals(words[12])) {
          // Pause and resume swap words[12] and words[22] at the same position in the game menu.
          canvas.setPaused(true);
          display.setCurrent(canvas);
          insertInGameString(
            words[22],
            inGameStringIndex(words[12]));
          removeInGameString(words[12]);
        }
        else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).
          equals(words[22])) {
          canvas.setPaused(false);
          display.setCurrent(canvas);
          insertInGameString(
            words[12],
            inGameStringIndex(words[22]));
          removeInGameString(words[22]);
        }
        else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).
          equals(words[20])) {
          new BSGeneral(this, words[23], SAVE_GAME);
          // After a save is started, the entry labelled words[21] is selected if present and
          // re-dispatched through this same handler as if chosen by the user.
          int quitIndex = inGameStringIndex(words[21]);
          if (quitIndex != -1) {
            canvasMenu.setSelectedIndex(quitIndex, true);
            commandAction(List.SELECT_COMMAND, canvas);
          }
        }
        else {
          for (int i = 0; i < commands.length; i++) {
            // This is a reference comparison as well. Entries such as words[12] or words[20] reach
            // this loop only if not matched above, and match only a command sharing the same
            // String object.
            if (canvasMenu.getString(canvasMenu.getSelectedIndex()) ==
              commands[i].getLabel()) {
              commandAction(commands[i], canvas);
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Sets the items that form the instructions.
   * @param items Items representing the instructions.
   * These should either be ImageItems or StringItems.
   **/
  protected void setInstructionsItems(Item[][] items) {
    instructions = items;
  }

  /**
   * Displays a form with an OK button.
   * @param title Title of the form to be displayed.
   * @param items Items used to form the contents of the form.
   * These should either be ImageItems or StringItems.
   **/
  protected void showInfo(String title, Item[] items) {
    previous = display.getCurrent();
    Form infoForm = new Form(title, items);
    infoForm.addCommand(blankCommand);
    infoForm.addCommand(ok);
    infoForm.setCommandListener(this);
    display.setCurrent(infoForm);
  }

  /**
   * Gets the index of menu item for the main menu.
   * @param s Label of the menu item to get the index of.
   * @return int representing index of menu item.
   * Returns -1 if s not found.
   **/
  protected int mainMenuStringIndex(String s) {
    for (int i = 0; i < mainMenuList.size(); i++) {
      if (mainMenuList.getString(i).equals(s)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Inserts a menu item in the main menu.
   * @param s Label of the menu item to insert.
   * @param i Index to insert at.
   **/
  protected void insertMainMenuString(String s, int i) {
    if (i != -1) {
      if (mainMenuStringIndex(s) == -1) {
        mainMenuList.insert(i, s, null);
      }
    }
  }

  /**
   * Removes a menu item from the main menu.
   * @param s Label of menu item to remove.
   **/
  protected void removeMainMenuString(String s) {
    int i = mainMenuStringIndex(s);
    if (i != -1) {
      mainMenuList.delete(i);
    }
  }

  /**
   * Gets the index of menu item for the in-game menu.
   * @param s Label of the menu item to get the index of.
   * @return int representing index of menu item.
   * Returns -1 if s not found.
   **/
  protected int inGameStringIndex(String s) {
    for (int i = 0; i < canvasMenu.size(); i++) {
      if (canvasMenu.getString(i).equals(s)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Inserts a menu item in the in-game menu.
   * @param s Label of the menu item to insert.
   * @param i Index to insert at.
   **/
  protected void insertInGameString(String s, int i) {
    if (i != -1) {
      canvasMenu.insert(i, s, null);
    }
  }

  /**
   * Removes a menu item from the in-game menu.
   * @param s Label of menu item to remove.
   **/
  protected void removeInGameString(String s) {
    int i = inGameStringIndex(s);
    if (i != -1) {
      canvasMenu.delete(i);
    }
  }

  /**
   * This method completes the top score canvas.
   * @param d the next Displayable
   **/
  protected void completeTopScore(Displayable d) {
    display.setCurrent(d);
  }

  /**
   * General purpose canvas class used to display top scores, the splash
   * animation and the progress of loading and saving.
   **/
  protected static class BSGeneral
  extends Canvas
  implements Runnable{

    /**Images of the splash animation.**/
    private Image[] frames;

    /**Background colors of the splash animation.**/
    private int[] colors;

    /**A delay between frames of the splash animation.**/
    private int delay;

    /**The current frame being displayed.**/
    private int frame;

    /**The frame whose advance has been scheduled by paint.**/
    private int scheduled = -1;

    /**The Displayable to be displayed after the animation is completed.**/
    private Displayable next;

    /**A Gauge that tracks the progress of any action.**/
    private Gauge gauge;

    /**The action being performed (e.g. new game, continue game).**/
    private int type;

    /**A reference to the MIDlet that created this object.**/
    private final BSMenu owner;

    /**
     * Constructor to allow the rendering of an interface to track progress toward a goal.
     * Designed to be used for loading and saving games.
     * @param parent The menu that owns this canvas.
     * @param title String message to identify the level being loaded.
     * @param t Loading process type (e.g. new game, continue game).
     **/
    public BSGeneral(final BSMenu parent, String title, int t) {
      // Showing the gauge form and then calling callSerially makes run() execute the progress
      // action after the form is current.
      super();
      owner = parent;
      delay = 0;
      frame = 0;
      gauge = new Gauge(title, false, 100, 0);
      type = t;
      parent.display.setCurrent(new Form(parent.words[16], new Item[]{gauge}));
      parent.display.callSerially(this);
    }

    /**
     * Constructor used to provide a general purpose canvas.
     * @param parent The menu that owns this canvas.
     * @param images Array of images to be displayed.
     * @param colors The colors to be used for the background.
     * @param del The delay between images, similar to a MIDlet splash screen.
     * @param n The next Displayable.
     **/
    public BSGeneral(
          final BSMenu parent,
          Image[] images,
          int[] colors,
          int del,
          Displayable n) {
      super();
      owner = parent;
      frame = 0;
      type = -1;
      frames = images;
      this.colors = colors;
      delay = del;
      next = n;
    }

    /**
     * Constructor used to provide a general purpose canvas.
     * @param parent The menu that owns this canvas.
     **/
    public BSGeneral(final BSMenu parent) {
      super();
      owner = parent;
      delay = 0;
      frame = 0;
      type = -1;
      colors = new int[] {0};
      next = parent.mainMenu;
    }

    /**The performed action depending on the type.**/
    public void run() {
      if(type == -1) {
        // splash screen, wait then show next screen
        try {
          Thread.sleep(delay);
        }
        catch (InterruptedException e) {}
        // After the last frame the next Displayable is shown. colors must have one entry per
        // frame.
        if(frame == frames.length - 1) {
          owner.display.setCurrent(next);
        }
        else {
          frame++;
          repaint();
        }
      }
      else {
        if(type == NEW_GAME) {
          owner.canvas.startGame(owner.difficulty, gauge);
        }
        else if(type == NEXT_LEVEL) {
          owner.canvas.nextLevel(gauge);
        }
        else if(type == SAVE_GAME) {
          if(owner.writeRecord("Save", owner.canvas.saveGame(gauge))) {
            owner.insertMainMenuString(
                owner.commands[BSMenu.CONTINUE].getLabel(), BSMenu.PLAY);
            owner.display.setCurrent(owner.mainMenu);
          }
          else {
            // Error saving
            owner.showInfo(owner.words[14],
                new Item[]{new StringItem(null, owner.words[29])});
            owner.previous = owner.mainMenu;
          }
        }
        else if(type == LOAD_GAME) {
          try {
            // A null record from readRecord goes into loadGame. Any exception here discards the
            // save and hides Continue.
            owner.canvas.loadGame(owner.readRecord("Save"), gauge);
            owner.display.setCurrent(owner.canvas);
          }
          catch (Exception e) {
            try {
              RecordStore.deleteRecordStore("Save");
            }
            catch (Exception f) {}
            owner.removeMainMenuString(owner.commands[BSMenu.CONTINUE].getLabel());
            owner.showInfo(owner.words[14],
                new Item[]{new StringItem(null, owner.words[28])});
            owner.previous = owner.mainMenu;
          }
        }
      }
    }

    /**
     * Listens for when the key is pressed.
     * @param keyCode The code of the key pressed or released.
     **/
    public void keyPressed(int keyCode) {
      // top score screen
      if(delay == 0) {
        owner.completeTopScore(next);
      }
    }

    /**
     * Draws either the current splash image or the top score.
     * @param g A Graphics object used to display images.
     **/
    public void paint(Graphics g) {
      // Only splash screens have a non-zero delay, so only they schedule a frame advance. The
      // first paint of each frame starts its thread; later paints of that frame start none.
      if(delay != 0 && scheduled != frame) {
        scheduled = frame;
        (new Thread(this)).start();
      }
      if(frames != null) {
        g.setColor(colors[frame]);
        // The extra pixel of height covers the full screen on devices that round.
        g.fillRect(0, 0, getWidth(), getHeight()+1);
        // A splash image that failed to load leaves its frame as the background color alone.
        if(frames[frame] != null) {
          g.drawImage(frames[frame], getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
      }
      else {
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        g.setFont(owner.canvas.getFont(owner.tsFont));
        g.drawString(owner.words[31], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString(
          owner.words[32],
          getWidth() / 2,
          g.getFont().getHeight(),
          Graphics.TOP | Graphics.HCENTER);
        g.drawString(
          "" + owner.topScore,
          getWidth() / 2,
          g.getFont().getHeight() * 2,
          Graphics.TOP | Graphics.HCENTER);
        g.setFont(owner.canvas.getFont(owner.pkFont));
        g.drawString(
          owner.words[17],
          getWidth() / 2,
          getHeight() - g.getFont().getHeight(),
          Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(
          owner.words[18],
          getWidth() / 2,
          getHeight(),
          Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }
}
