/*
 * Runs a scrolling, tile-based bouncing-ball game on an LCDUI canvas, with levels loaded from
 * resources, save and restore of progress, a bottom status bar and a key-sequence cheat. A
 * SystemThread owns the game loop. It reads the input that keyPressed and keyReleased leave in
 * shared fields and moves the ball through a byte map of 12-pixel tiles, and paint draws whatever
 * state the thread leaves behind. Deaths, level exits and the end of the game go through the
 * synchronized UnifiedMethod, which can start a fresh SystemThread for the burst animation, the
 * game-over wait or the end screen. startGame or loadGame must run before the play view is
 * painted, because paint reads map and the two HUD strings that they fill.
 */
import com.jalderia.sony.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every position is in pixels with the ball's centre at (UserX, UserY); dividing by 12 gives the
 * map column and row.
 */
public class BouncingCanvas extends BSCanvas
{
    /**
     * Velocities are whole pixels per 100 ms tick, and the clamp is applied to the speed carried
     * into the next tick.
     */
    private static final int SPEEDLIMIT = 17; // Maximum speed in either direction
    /**
     * Handed to commandListener by startGame and loadGame only when paused is set.
     */
    public Command resetPause = new Command("a",Command.SCREEN,1);
    
    // These are the graphics
    private Image[] Character,Numbers;
    /**
     * Options and the ten digit images are all cut from one status-bar strip in the constructor.
     */
    private Image Options,Heart;
    /**
     * Indexed by tile id, then by animation frame; only row 8 has four frames, chosen by
     * CoinFrame, and every other row holds one image.
     */
    private Image[][] TileSet;
    
    private Image SuperBounceIcon,SpikedBall;
    
    /**
     * The ball is always drawn at (HalfWidth, HalfHeight) and the map scrolls around it.
     */
    private int HalfWidth,HalfHeight; // Half the dimensions of the Game
    /**
     * healthCols gives the HUD colour for Health 0 to 3; healthStart gives the starting Health for
     * difficulty 0, 1 and 2, namely 3, 2 and 1 hits.
     */
    private int[] healthCols = {0x000000,0xFF0000,0xFFC800,0x00FF00},
        healthStart = {3,2,1};
    
    /**
     * The thread currently driving the game; UnifiedMethod replaces it for deaths and endings, and
     * showNotify and hideNotify start or stop it.
     */
    private SystemThread GameThread;
    
    /**
     * Hits left before the ball bursts; each damaging tile takes one, reaching zero starts the
     * death sequence, and paint uses it to index healthCols.
     */
    int Health;
    /**
     * UserKey is -1 for none, 0 left, 1 right and 2 up; Frame picks from Character, 0 to 7 while
     * rolling and 8 to 10 while bursting; XMove and YMove are pixels per tick, positive right and
     * down.
     */
    int UserKey,UserX,UserY,Bouncing,Frame,XMove,YMove,Lives,Level; // Used for paint + thread
    boolean DeathFlag,SuperBounce; // Used for paint + thread
    /**
     * bonus counts down during a level and is paid into score at the exit, multiplied by
     * difficulty+1; difficulty is 0 to 2 and indexes healthStart.
     */
    int bonus,difficulty;
    /**
     * Zero-padded decimal text of score and bonus; paint turns each character into a digit image.
     */
    String PlayerScoreString,PlayerBonusString; // Used for paint + unified
    public volatile boolean levelStartPause,levelEndPause,gameEnded,gameEndedText; // wait to display next level (until a key is pressed), 
    // wait to display level completed, game finished, display congratulations screen
    private volatile boolean FirstMove; // Used for the stopping falling at the start
    /**
     * Also the text colour in drawText, so banner text shows in the backdrop colour on a black
     * box.
     */
    int BackGroundColor = 0x00E4FF; // Used for paint
    /**
     * Cycles 0 to 3, one step per tick, selecting the coin image; each wrap also takes 1 from
     * bonus.
     */
    private int CoinFrame = 0; // Used for the spinning coin animation
    
    /**
     * Indexed [row][column]: below 8 solid walls, 8 a coin, 9 an extra life, 10 to 13 damaging
     * faces, 14 to 16 faces that rebound twice as hard, 17 a super-bounce pickup, 18 a soft block,
     * 19 the exit and 20 empty space that paint skips.
     */
    byte[][] map; // stores the map data
    
    /**
     * Each element is an int[][] whose first row holds the cheat number and whose second row holds
     * the key sequence, as built by addCheatSequence.
     */
    private Vector cv = new Vector(1);
    /**
     * Recent key codes as Integer objects, oldest first; getCheat keeps it below mcl entries
     * between calls.
     */
    private Vector kpv = new Vector(7);
    /**
     * With mcl at 5, getCheat compares against at most 5 buffered keys, so no sequence longer than
     * 5 can match.
     */
    private int mcl = 5;
    
    /**
     * Passed to playSound by index: 0 on a death, 1 when the last level is left, 2 on any other
     * level exit.
     */
    private Object[] Sounds = {"Burst.mid","GameComplete.mid","LevelComplete.mid"};
    
    /**
     * Loads all images and registers the extra-life cheat as number 0; the half dimensions come
     * last, from the canvas size.
     */
    public BouncingCanvas()
    {
        try
        {
            Character = new Image[11];
            for(int i=0;i<Character.length;i++)
                Character[i] = Image.createImage("/c"+i+".png");
            
            Numbers = new Image[10];
            // Digit i is the 3 by 8 pixel slice of this strip starting at x = 3*i, copied by
            // drawing the strip shifted left into a small mutable image; Options takes the 32
            // pixels from x = 30.
            Image im = Image.createImage("/StatusBar.png");
            Options = Image.createImage(32,8);
            Graphics g = Options.getGraphics();
            g.drawImage(im,-30,0,Graphics.TOP|Graphics.LEFT);
            for(int i=0;i<10;i++)
            {
                Numbers[i] = Image.createImage(3,8);
                g = Numbers[i].getGraphics();
                g.drawImage(im,-(i*3),0,Graphics.TOP|Graphics.LEFT);
            }
            Heart = Image.createImage("/heart.png");
            SuperBounceIcon = Image.createImage("/SBounce.png");
            
            // Row 8 gets a four-slot array before the loop, so the loop's slot 0 and the three
            // extra coin images form the spinning coin; tiles load from /0.png to /20.png.
            TileSet = new Image[21][1];
            TileSet[8] = new Image[4];
            for(int i=0;i<TileSet.length;i++)
                TileSet[i][0] = Image.createImage("/"+i+".png");
            TileSet[8][1] = Image.createImage("/Coin2.png");
            TileSet[8][2] = Image.createImage("/Coin3.png");
            TileSet[8][3] = Image.createImage("/Coin4.png");
            SpikedBall = Image.createImage("/m0.png");
            // Typing 1, 2, 7, 8, 6 while paused grants an extra life through getCheat in
            // keyPressed.
            addCheatSequence(0,new int[]{Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM6}); // Extra life cheat
        }
        catch(Exception e){}
        HalfWidth = getWidth()/2;
        HalfHeight = getHeight()/2;
    }
    
    /**
     * Reads a resource laid out as a big-endian short length followed by that many bytes; returns
     * null if the resource can't be read or is shorter than its length.
     */
    public byte[] loadSound(String name)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            byte[] retdat = new byte[in.readShort()];
            for(int i=0;i<retdat.length;i++)
                retdat[i] = in.readByte();
            in.close();
            return retdat;
        }
        catch(Exception e){System.out.println("problem");return null;}
    }
    
    /**
     * Sequences are tried in the order they are added, and the first full match wins.
     */
    public void addCheatSequence(int cheatNumber,int[] sequence)
    {
        cv.addElement(new int[][]{new int[]{cheatNumber},sequence});
    }
    
    /**
     * Appends the key, then tests each sequence against the oldest buffered keys: a sequence of
     * length n matches only when the first n buffered codes equal it. Example: with 1, 2, 7, 8
     * buffered, pressing 6 fills the buffer to those five, cheat 0 matches and 0 is returned; with
     * no match the result is -1.
     */
    protected int getCheat(int keyCode)
    {
        int cn = -1;
        kpv.addElement(new Integer(keyCode));
        //check for cheat
        Integer[] kpa = new Integer[kpv.size()];
        kpv.copyInto(kpa);
        for(int i=0;i<cv.size();i++)
        {
            int[][] c = (int[][])cv.elementAt(i);
            if(c[1].length<=kpa.length)
            {
                cn = c[0][0]; // give cheat a valid value in case it matches sequence of len 1
                for(int j=0;j<c[1].length;j++)
                    if(c[1][j]!=kpa[j].intValue())
                        cn = -1;
                if(cn!=-1)
                {
                    // Emptying the buffer stops the same keys from matching twice, and setting i
                    // to the size ends the search.
                    kpv.removeAllElements();
                    i = cv.size();
                }
            }
        }
        // Trimming after the check keeps 4 keys between calls, so the next key brings the buffer
        // to 5, the longest sequence that can match.
        if(kpv.size()>=mcl) kpv.removeElementAt(0);
        return cn;
    }
    
    /**
     * Reads the level resource named by the bare level number, such as /0 for the first level, and
     * replaces map and the start position; bonus is reset to 500 first, even if reading then
     * fails.
     */
    public void LoadLevel()
    {
        try
        {
            bonus = 500;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/"+Level));
            // The two ints are rows then columns, since Java evaluates array dimensions left to
            // right; one byte per tile follows, row by row.
            map = new byte[in.readInt()][in.readInt()];
            for(int y=0;y<map.length;y++)
                for(int x=0;x<map[y].length;x++)
                    map[y][x] = in.readByte();
            // The start is stored in tiles and becomes pixels here; tile (2, 2) gives 24, the left
            // and top edge of that tile.
            UserX = in.readInt()*12;
            UserY = in.readInt()*12;
            in.close();
        }
        catch(Exception e){}
    }
    
    /**
     * Resets everything for a fresh game at the given difficulty, which must be 0 to 2 to index
     * healthStart, and shows the canvas with the level-start banner up; gauge is not read.
     */
    public void startGame(int newDifficulty,Gauge gauge)
    {
        if(paused)
            commandListener.commandAction(resetPause,this); // Reset pause
        DeathFlag = false;
        Level = 0;
        XMove = 0;
        YMove = 0;
        Frame = 0;
        UserKey = -1;
        // LoadLevel overwrites these defaults when the level resource is read.
        UserX = 24;
        UserY = 24;
        Bouncing = 0;
        // score is zeroed before modifyScore(0), so the HUD text reads 000000.
        score = 0;
        Lives = 3;
        modifyScore(0);
        difficulty = newDifficulty;
        Health = healthStart[newDifficulty];
        SuperBounce = false;
        LoadLevel();
        // LoadLevel sets bonus to 500, so the bonus text is refreshed only after it.
        modifyBonus(0);
        levelStartPause = true;
        levelEndPause = false;
        gameEnded = false;
        gameEndedText = false;
        commandListener.commandAction(DISPLAY_CANVAS,this); // display game canvas
    }
    
    public void nextLevel(Gauge gauge)
    {
        
    }
    
    /**
     * Serialises Level as a byte, UserX and UserY as ints, Lives as a byte, score and bonus as
     * ints, then difficulty, Health and Frame as bytes, XMove and YMove as ints, and finally a
     * count and one (row, column) byte pair per coin left on the map. loadGame reads the same
     * order, and null is returned if anything throws.
     */
    public byte[] saveGame(Gauge gauge)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(Level);
            out.writeInt(UserX);
            out.writeInt(UserY);
            out.writeByte(Lives);
            out.writeInt(score);
            out.writeInt(bonus);
            out.writeByte(difficulty);
            out.writeByte(Health);
            out.writeByte(Frame);
            out.writeInt(XMove);
            out.writeInt(YMove);
            Vector v = new Vector();
            // Only coins are recorded, and every other tile is rebuilt from the level resource on
            // load; rows and columns are cast to byte and read back signed, so pairs round-trip
            // only while both are below 128.
            for(int y=0;y<map.length;y++)
                for(int x=0;x<map[y].length;x++)
                    if(map[y][x]==8)
                        v.addElement(new byte[]{(byte)y,(byte)x});
            out.writeInt(v.size());
            for(int i=0;i<v.size();i++)
            {
                byte[] b = (byte[])v.elementAt(i);
                out.writeByte(b[0]);
                out.writeByte(b[1]);
            }
            baos.flush();
            baos.close();
            return baos.toByteArray();
        }
        catch(Exception e){}
        return null;
    }
    
    /**
     * Restores a game from saveGame's bytes: the level is reloaded first to get a fresh map, then
     * the saved fields overwrite what LoadLevel set, including bonus and the start position.
     */
    public void loadGame(byte[] data,Gauge gauge)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Level = in.readByte();
            LoadLevel();
            UserX = in.readInt();
            UserY = in.readInt();
            Lives = in.readByte();
            score = in.readInt();
            bonus = in.readInt();
            difficulty = in.readByte();
            Health = in.readByte();
            Frame = in.readByte();
            XMove = in.readInt();
            YMove = in.readInt();
            // Every coin in the fresh map is cleared to empty, then only the saved coin positions
            // are put back, so coins collected before saving stay gone.
            for(int y=0;y<map.length;y++)
                for(int x=0;x<map[y].length;x++)
                    if(map[y][x]==8) map[y][x] = 20;
            int len = in.readInt();
            for(int i=0;i<len;i++)
                map[in.readByte()][in.readByte()] = 8;
            // All banners are cleared, so play continues at once when the thread runs.
            levelEndPause = levelStartPause = gameEnded = gameEndedText = false;
            if(paused)
                commandListener.commandAction(resetPause,this); // Reset pause
            modifyScore(0);
            modifyBonus(0);
            in.close();
        }
        catch(Exception e){System.out.println(e.toString());}
    }
    
    /**
     * FirstMove holds the new thread still until a key press, and a thread is started only if
     * there is none or the current one has been told to stop.
     */
    protected void showNotify()
    {
        FirstMove=true;
        if(GameThread == null || GameThread.DieNow)
            GameThread = new SystemThread(this);
    }

    /**
     * The thread sees DieNow at its next loop check and returns.
     */
    protected void hideNotify()
    {
        if(GameThread != null)
            GameThread.DieNow = true;
    }
    
    /**
     * False on the end screens and after the last life.
     */
    public boolean allowOptionsButton()
    {
        return !gameEndedText && !gameEnded && Lives!=0;
    }
    
    /**
     * Any key dismisses the level banners and releases FirstMove. On the congratulations text it
     * reports GAME_ENDED; during play it sets UserKey; while paused, keys feed the cheat buffer
     * instead.
     */
    protected void keyPressed(int keyCode)
    {
        FirstMove = false;
        levelStartPause=false;levelEndPause=false; // stops stuff if present
        if(gameEndedText)
        {
            gameEnded=false;gameEndedText=false;
            commandListener.commandAction(GAME_ENDED,this);
        }
        else if(!paused)
        {
            int action = getGameAction(keyCode);
            // Number keys 1 and 4 mean left, 9 and 6 right, 2 and 5 up, alongside the game
            // actions; other keys leave UserKey as it was.
            if(action==Canvas.LEFT || keyCode==Canvas.KEY_NUM1 || keyCode==Canvas.KEY_NUM4)
                UserKey = 0;
            else if(action==Canvas.RIGHT || keyCode==Canvas.KEY_NUM9 || keyCode==Canvas.KEY_NUM6)
                UserKey = 1;
            else if(action==Canvas.UP || action==Canvas.FIRE || keyCode==Canvas.KEY_NUM2 || keyCode==Canvas.KEY_NUM5)
                UserKey = 2;
        }
        else // process cheat
        {
            int cheat = getCheat(keyCode);
            if(cheat==0)
            {
                Lives++;
                if(Lives>9) Lives = 9;
            }
            // Repaints so a new life count shows at once.
            UnifiedMethod(-1);
        }
    }

    /**
     * Any release clears UserKey, whichever key it was.
     */
    protected void keyReleased(int keyCode)
    {
        UserKey = -1;
    }
    
    /**
     * Draws text centred on centerX with its top at topY, on a black rounded box 3 pixels wider
     * and 1 taller than the text, measured with the bold medium proportional font set here.
     */
    public void drawText(Graphics g,String text,int centerX, int topY)
    {
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        Font f = g.getFont();
        int Sw = f.stringWidth(text);
        int Sh = f.getHeight();
        g.fillRoundRect(centerX-Sw/2-2,topY-1,Sw+3,Sh+1,6,6);
        g.setColor(BackGroundColor);
        g.drawString(text, centerX, topY, Graphics.HCENTER | Graphics.TOP);
    }
        
    /**
     * Draws one of three screens: the congratulations text, the end image, or the play view with
     * its HUD and any banners.
     */
    public void paint(Graphics g)
    {
        if(gameEndedText)
        {
            g.setFont(getFont(langA[5]));
            drawText(g,langT[5],HalfWidth,HalfHeight);
            g.setFont(getFont(langA[3]));
            drawText(g,langT[3],HalfWidth,2);
        }
        else if(gameEnded)
        {
            try{g.drawImage(Image.createImage("/end.png"),0,0,Graphics.TOP|Graphics.LEFT);}catch(Exception e){}
        }
        else
        {
            g.setColor(BackGroundColor);
            g.fillRect(0,0,getWidth(),getHeight());
            // The bottom 8 pixels are kept for the HUD, so the map is clipped above them.
            g.setClip(0,0,getWidth(),getHeight()-8);
            // World-to-screen offset that puts the ball's centre at the screen centre; the tile in
            // column x is drawn at x*12 + XOffset.
            int XOffset = -UserX+HalfWidth;
            int YOffset = -UserY+HalfHeight;
            // Only tiles overlapping the screen are drawn: UserX 100 with HalfWidth 88 gives
            // StartX (100-88)/12 = 1 and EndX 188/12+1 = 16, and each end is then clamped to the
            // map.
            int StartX = (UserX - HalfWidth) / 12;
            if(StartX < 0) StartX = 0;
            int StartY = (UserY - HalfHeight) / 12;
            if(StartY < 0) StartY = 0;
            int EndY = (UserY + HalfHeight) / 12 + 1;
            if(EndY > map.length) EndY = map.length;
            int EndX = (UserX + HalfWidth) / 12 + 1;
            if(EndX > map[0].length) EndX = map[0].length;
            int CFrame=0;
            for(int y=StartY;y<EndY;y++)
                for(int x=StartX;x<EndX;x++)
                {
                    // Only coins animate; every other tile uses frame 0, the only frame their rows
                    // have.
                    if(map[y][x]==8) CFrame = CoinFrame;
                    else CFrame = 0;
                    // Tile 20 is empty space and is not drawn.
                    if(map[y][x]<20)
                        g.drawImage(TileSet[map[y][x]][CFrame],XOffset+x*12,YOffset+y*12,Graphics.TOP|Graphics.LEFT);
                }
            // The ball is always at the screen centre; only the map moves.
            g.drawImage(Character[Frame],HalfWidth,HalfHeight,Graphics.VCENTER|Graphics.HCENTER);
            // Clip restored to the whole screen for the HUD strip.
            g.setClip(0,0,getWidth(),getHeight());
            //HUD
            g.setColor(0x000000);
            g.fillRect(0,getHeight()-8,getWidth(),8);
            // Subtracting 48 turns the characters '0' to '9' into indexes 0 to 9 for the digit
            // images, drawn 5 pixels apart from the left edge.
            for(int i=0;i<PlayerScoreString.length();i++)
                g.drawImage(Numbers[PlayerScoreString.charAt(i)-48],i*5,getHeight()-8,Graphics.TOP|Graphics.LEFT);
            g.setColor(0xFFFFFF);
            // White divider between the six score digits and the bonus digits.
            g.fillRect(31,getHeight()-8,3,8);
            for(int i=0;i<PlayerBonusString.length();i++)
                g.drawImage(Numbers[PlayerBonusString.charAt(i)-48],i*5+35,getHeight()-8,Graphics.TOP|Graphics.LEFT);
            g.drawImage(Heart,56,getHeight()-8,Graphics.TOP|Graphics.LEFT);
            // Lives is drawn as a single digit image, so it must stay 0 to 9, which the pickups
            // and the cheat keep.
            g.drawImage(Numbers[Lives],64,getHeight()-8,Graphics.TOP|Graphics.LEFT);
            // Health 0 to 3 selects black, red, amber or green.
            g.setColor(healthCols[Health]);
            g.fillRect(70,getHeight()-7,6,6);
            //HUD End
            if(Lives==0) // game over
            {
                g.setFont(getFont(langA[4]));
                drawText(g,langT[4],HalfWidth,HalfHeight);
            }
            if(paused)
            {
                g.setFont(getFont(langA[0]));
                drawText(g,langT[0],HalfWidth,HalfHeight);
            }
            if(levelStartPause)
            {
                g.setFont(getFont(langA[1]));
                // Level is zero-based, so the banner shows Level+1.
                drawText(g,langT[1]+(Level+1),HalfWidth,HalfHeight);
                g.setFont(getFont(langA[3]));
                drawText(g,langT[3],HalfWidth,2);
            }
            if(levelEndPause) 
            {
                g.setFont(getFont(langA[2]));
                drawText(g,langT[2],HalfWidth,HalfHeight);
                g.setFont(getFont(langA[3]));
                drawText(g,langT[3],HalfWidth,2);
            }
        }
    }
    
    /**
     * Runs one phase of the game on its own thread and starts as soon as it is built. The phase is
     * the end screen when gameEnded is set, the game-over wait when Lives is 0, the burst
     * animation while DeathFlag is set, and the movement loop otherwise. Other code stops it by
     * setting DieNow, which it checks at the top of each loop pass.
     */
    private static class SystemThread extends Thread
    {
        private final BouncingCanvas canvas;
        /**
         * Set by the canvas, by UnifiedMethod and by the thread itself; once it is set, the thread
         * returns at its next check and showNotify treats it as gone.
         */
        public boolean DieNow;
        
        public SystemThread(BouncingCanvas canvas)
        {
            this.canvas = canvas;
            DieNow = false;
            start();
        }

        public void run()
        {
            // End-screen phase: the end image shows for 3 seconds, then the congratulations text
            // replaces it until keyPressed dismisses it.
            if(canvas.gameEnded)
            {
                try
                {
                    canvas.UnifiedMethod(-1);
                    Thread.sleep(3000);
                }
                catch(Exception e){}
                canvas.gameEndedText=true;
                canvas.UnifiedMethod(-1);
                DieNow=true;
                return;
            }
            // Spins until the first key press after showNotify, so play does not begin by itself.
            while(canvas.FirstMove){}
            // Game-over phase: the burst frame is stepped back, the game-over banner shows for 3
            // seconds, then UnifiedMethod(4) reports the end.
            if(canvas.Lives==0)
            {
                canvas.Frame--;
                canvas.UnifiedMethod(-1);
                try
                {
                    Thread.sleep(3000);
                }
                catch(Exception e){}
                DieNow=true;
                canvas.UnifiedMethod(4);
                return;
            }
            // Burst phase after a death: Frame jumps to 8 and then advances to 9 and 10 every 200
            // ms. Passing 10 calls UnifiedMethod(2), which clears DeathFlag and either resets the
            // level or starts the game-over thread.
            while(canvas.DeathFlag)
            {
                // Pausing ends this thread as well.
                if(canvas.paused)
                    DieNow = true;
                if(DieNow)
                    return;
                if(canvas.Frame<8)
                    canvas.Frame=8;
                else
                {
                    canvas.Frame++;
                    if(canvas.Frame>10)
                        canvas.UnifiedMethod(2);
                }
                try
                {
                    // After the last life, action 2 sets DieNow here and hands Frame 11 to the
                    // game-over thread, which steps it back before it repaints.
                    if(!DieNow)
                        canvas.UnifiedMethod(-1);
                    sleep(200);
                }
                catch (Exception ex){}
            }
            // Movement phase, one tick per pass: read input, step vertically pixel by pixel, step
            // horizontally, then apply gravity, friction, the speed limit and the bonus countdown,
            // repaint and sleep 100 ms. Left and right push only when XMove is 0, so a held key
            // moves 3, 2 and 1 pixels over three ticks after friction, then pushes again.
            while (true) // MOVEMENTS START
            {
                if(canvas.paused)
                    DieNow = true;
                if(DieNow)
                    return;

                // Set XMoves velocity
                if(canvas.UserKey==0 && canvas.XMove==0)
                    canvas.XMove-=3;
                else if(canvas.UserKey==1 && canvas.XMove==0)
                    canvas.XMove+=3;
                else if(canvas.UserKey==2 && canvas.SuperBounce)
                {
                    // An up press spends a held super bounce for 10 extra pixels per tick of
                    // upward speed, added after the previous clamp and before this tick's steps.
                    canvas.SuperBounce=false;
                    canvas.YMove-=10;
                }

                // Update Y position (run through speed increments)
                int Mover=0,End=0,Reflect = canvas.YMove;
                boolean YReflect = false;
                if(canvas.YMove<0)
                {
                    End=-canvas.YMove;
                    Mover = -1;
                }
                else if(canvas.YMove>0)
                {
                    End=canvas.YMove;
                    Mover=1;
                }
                for(int i=0;i<End;i++)
                {
                    canvas.UserY+=Mover;
                    int dx = canvas.UserX/12;
                    // Moving one pixel at a time means no tile is skipped at speed; the probe
                    // point is 4 pixels ahead of the centre in the direction of travel.
                    int dy = (canvas.UserY+Mover*4)/12;
                    // Tiles below 8 are solid. Of the rest, 11, 13, 15 and 16 only act on
                    // horizontal movement and always stop vertical motion; 10 and 14 stop the ball
                    // moving upward, and 12 stops it moving downward.
                    if(canvas.map[dy][dx] >= 8 && canvas.map[dy][dx] != 11 && canvas.map[dy][dx] != 13 
                        && canvas.map[dy][dx] != 15 && canvas.map[dy][dx] != 16
                        && !(canvas.map[dy][dx] == 10 && Mover < 0)
                        && !(canvas.map[dy][dx] == 12 && Mover > 0)
                        && !(canvas.map[dy][dx] == 14 && Mover < 0))
                    {
                        // Pickups are cleared to 20 and the ball passes through them.
                        if(canvas.map[dy][dx]==8)
                        {
                            canvas.map[dy][dx] = 20;
                            canvas.modifyBonus(5);
                        }
                        else if(canvas.map[dy][dx]==9)
                        {
                            canvas.map[dy][dx] = 20;
                            // The HUD draws Lives as one digit, so a heart taken at 9 adds none.
                            if(canvas.Lives<9) canvas.Lives++;
                        }
                        else if(canvas.map[dy][dx]==17) // Super bounce
                        {
                            // Only one super bounce can be held at a time; while one is held,
                            // others stay on the map and are passed through.
                            if(!canvas.SuperBounce)
                            {
                                canvas.SuperBounce = true;
                                canvas.map[dy][dx] = 20;
                            }
                        }
                        else if(canvas.map[dy][dx]==18) // Block with weaker rebound
                        {
                            // Soft-block rebound is half the incoming speed and at least 6 upward:
                            // falling at 10 gives -5, raised to -6; rising at -4 gives 2, reduced
                            // to 1.
                            canvas.YMove = -Reflect/2;
                            YReflect = true;
                            if(canvas.YMove<=0 && canvas.YMove>-6)
                                canvas.YMove = -6;
                            else if (canvas.YMove>0)
                                canvas.YMove--;
                            // Setting i to End ends the stepping loop for this tick.
                            i = End;
                        }
                        else if(canvas.map[dy][dx]==19) // Exit
                        {
                            // The remaining bonus is scored at difficulty+1 times, so bonus 480 on
                            // difficulty 1 adds 960; modifyBonus(0) only refreshes the bonus text.
                            canvas.modifyScore(canvas.bonus*(canvas.difficulty+1)); // adjusts score
                            canvas.modifyBonus(0);
                            canvas.levelEndPause = true;
                            canvas.UnifiedMethod(-1);
                            // Level 15 is the last, since UnifiedMethod(3) finishes the game when
                            // Level reaches 16.
                            if(canvas.Level==15)
                                canvas.playSound(canvas.Sounds[1]);
                            else
                                canvas.playSound(canvas.Sounds[2]);
                            // Waits for keyPressed to clear the banner before resetting the ball
                            // and loading the next level.
                            while(canvas.levelEndPause){}
                            canvas.XMove = 0;
                            canvas.YMove = 0;
                            canvas.Frame = 0;
                            Reflect = 0;
                            canvas.UserKey = -1;
                            canvas.UserX = 24;
                            canvas.UserY = 24;
                            canvas.UnifiedMethod(3);
                            // At the end of the game UnifiedMethod(3) starts a new thread for the end
                            // screen and sets DieNow on this one, which must stop here.
                            if(DieNow) return;
                            // The next level then waits for another key before play goes on.
                            canvas.levelStartPause = true;
                            canvas.UnifiedMethod(-1);
                            while(canvas.levelStartPause){}
                        }
                        else if(Mover<0) // If moving up
                        {
                            // Tile 12 hurts when hit from below: Health drops by one and the ball
                            // is sent back down at its incoming speed less one, so rising at -7
                            // leaves at 6. At zero Health the death thread takes over and this one
                            // returns.
                            if(canvas.map[dy][dx]==12)
                            {
                                canvas.Health--;
                                if(canvas.Health<=0)
                                {
                                    DieNow=true;
                                    canvas.UnifiedMethod(0);
                                    return;
                                }
                                canvas.vibrate(50,500);
                                canvas.YMove = -Reflect;
                                YReflect = true;
                                if(canvas.YMove<=0 && canvas.YMove>-9)
                                    canvas.YMove = -9;
                                else if (canvas.YMove>0)
                                    canvas.YMove--;
                                i = End;
                            }
                        }
                        else if(Mover>0) // If falling down
                        {
                            // Tile 10 hurts when landed on: Health drops by one and the ball
                            // bounces up at its incoming speed, at least 9, so falling at 4
                            // bounces at -9.
                            if(canvas.map[dy][dx]==10)
                            {
                                canvas.Health--;
                                if(canvas.Health<=0)
                                {
                                    DieNow=true;
                                    canvas.UnifiedMethod(0);
                                    return;
                                }
                                canvas.vibrate(50,500);
                                canvas.YMove = -Reflect;
                                YReflect = true;
                                if(canvas.YMove<=0 && canvas.YMove>-9)
                                    canvas.YMove = -9;
                                else if (canvas.YMove>0)
                                    canvas.YMove--;
                                i = End;
                            }
                            else if(canvas.map[dy][dx]==14)
                            {
                                // Tile 14 doubles the rebound when landed on: falling at 6 leaves
                                // at -12, and falling at 4 or less still leaves at -9.
                                canvas.YMove = -Reflect*2;
                                YReflect = true;
                                if(canvas.YMove<=0 && canvas.YMove>-9)
                                    canvas.YMove = -9;
                                else if (canvas.YMove>0)
                                    canvas.YMove--;
                                i = End;
                            }
                        }
                    }
                    else
                    {
                        // Walls, and faces that act only on the other axis or direction, give the
                        // normal rebound: the incoming speed mirrored with at least 9 upward, or
                        // one less when bouncing down off a ceiling. Landing at 3 leaves at -9,
                        // landing at 12 leaves at -12.
                        canvas.YMove=-Reflect;
                        YReflect = true;
                        if(canvas.YMove<=0 && canvas.YMove>-9)
                            canvas.YMove = -9;
                        else if (canvas.YMove>0)
                            canvas.YMove--;
                        i = End;
                    }
                }
                // Update X position (run through speed increments)
                End=0;
                // Frame steps backward through 0 to 7 when rolling left and forward when rolling
                // right, once per tick whatever the speed.
                if(canvas.XMove<0)
                {
                    End=-canvas.XMove;
                    Mover = -1;
                    canvas.Frame--;
                    if(canvas.Frame<0)
                        canvas.Frame = 7;
                }
                else if(canvas.XMove>0)
                {
                    End=canvas.XMove;
                    Mover = 1;
                    canvas.Frame++;
                    if(canvas.Frame>7)
                        canvas.Frame = 0;
                }
                // Horizontal rebounds use a fixed speed of 6 against the direction of travel, not
                // the incoming speed.
                Reflect = Mover*6;
                for(int i=0;i<End;i++)
                {
                    canvas.UserX+=Mover;
                    // The probe sits 4 pixels ahead of the centre horizontally, and the step is
                    // undone on any blocking tile, so the ball never enters a wall.
                    int dx = (canvas.UserX+Mover*4)/12;
                    int dy = canvas.UserY/12;
                    // Here 10, 12 and 14 act only vertically and always block sideways; 11 and 15
                    // block a ball moving left and act on one moving right, and 13 and 16 the
                    // reverse.
                    if(canvas.map[dy][dx] >= 8 && canvas.map[dy][dx] != 10 && canvas.map[dy][dx] != 12 
                        && canvas.map[dy][dx] != 14 && !(canvas.map[dy][dx] == 11 && Mover < 0)
                        && !(canvas.map[dy][dx] == 13 && Mover > 0) && !(canvas.map[dy][dx] == 15 && Mover < 0)
                        && !(canvas.map[dy][dx] == 16 && Mover > 0))
                    {
                        if(canvas.map[dy][dx]==8)
                        {
                            canvas.map[dy][dx] = 20;
                            canvas.modifyBonus(5);
                        }
                        else if(canvas.map[dy][dx]==9)
                        {
                            canvas.map[dy][dx] = 20;
                            if(canvas.Lives<9) canvas.Lives++;
                        }
                        else if(canvas.map[dy][dx]==17) // Super bounce
                        {
                            if(!canvas.SuperBounce)
                            {
                                canvas.map[dy][dx] = 20;
                                canvas.SuperBounce = true;
                            }
                        }
                        else if(canvas.map[dy][dx]==18) // Block with weaker rebound
                        {
                            // If the ball already bounced vertically this tick, a horizontal hit
                            // only undoes the step and keeps XMove, so a tick with a vertical
                            // bounce never also reverses XMove; otherwise -Reflect/2 sends it back
                            // at 3.
                            if(!YReflect)
                            {
                                canvas.XMove = -Reflect/2;
                                canvas.UserX-=Mover;
                                i = End;
                            }
                            else
                            {
                                canvas.UserX-=Mover;
                                i = End;
                            }
                        }
                        else if(canvas.map[dy][dx]==19) // Exit
                        {
                            canvas.modifyScore(canvas.bonus*(canvas.difficulty+1)); // adjusts score
                            canvas.modifyBonus(0);
                            canvas.levelEndPause = true;
                            canvas.UnifiedMethod(-1);
                            if(canvas.Level==15)
                                canvas.playSound(canvas.Sounds[1]);
                            else
                                canvas.playSound(canvas.Sounds[2]);
                            while(canvas.levelEndPause){}
                            canvas.XMove = 0;
                            canvas.YMove = 0;
                            canvas.Frame = 0;
                            Reflect = 0;
                            canvas.UserKey = -1;
                            canvas.UserX = 24;
                            canvas.UserY = 24;
                            canvas.UnifiedMethod(3);
                            if(DieNow) return;
                            canvas.levelStartPause = true;
                            canvas.UnifiedMethod(-1);
                            while(canvas.levelStartPause){}
                        }
                        else
                        {
                            // Met moving left, tile 13 hurts and tile 16 springs the ball back at
                            // 12; tiles 11 and 15 do the same for a ball moving right.
                            if(Mover<0) // If moving left
                            {
                                if(canvas.map[dy][dx]==13)
                                {
                                    canvas.Health--;
                                    if(canvas.Health<=0)
                                    {
                                        DieNow=true;
                                        canvas.UnifiedMethod(0);
                                        return;
                                    }
                                    canvas.vibrate(50,500);
                                    if(!YReflect)
                                    {
                                        canvas.XMove = -Reflect;
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                    else
                                    {
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                }
                                else if(canvas.map[dy][dx]==16)
                                {
                                    if(!YReflect)
                                    {
                                        canvas.XMove = -Reflect*2;
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                    else
                                    {
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                }
                            }
                            else if(Mover>0) // If moving right
                            {
                                if(canvas.map[dy][dx]==11)
                                {
                                    canvas.Health--;
                                    if(canvas.Health<=0)
                                    {
                                        DieNow=true;
                                        canvas.UnifiedMethod(0);
                                        return;
                                    }
                                    canvas.vibrate(50,500);
                                    if(!YReflect)
                                    {
                                        canvas.XMove = -Reflect;
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                    else
                                    {
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                }
                                else if(canvas.map[dy][dx]==15)
                                {
                                    if(!YReflect)
                                    {
                                        canvas.XMove = -Reflect*2;
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                    else
                                    {
                                        canvas.UserX-=Mover;
                                        i = End;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Plain blocking: XMove becomes 6 against the direction of travel, unless
                        // a vertical bounce already happened this tick.
                        if(!YReflect)
                        {
                            canvas.XMove = -Reflect;
                            canvas.UserX-=Mover;
                            i = End;
                        }
                        else
                        {
                            canvas.UserX-=Mover;
                            i = End;
                        }
                    }
                }
                // Gravity applies after movement, so a landing set to -9 becomes -8 before it is
                // used, giving 8, 7, 6 and so on pixels upward.
                canvas.YMove++; // Add Gravity
                //Friction
                if(canvas.XMove>0)
                    canvas.XMove--;
                else if(canvas.XMove<0)
                    canvas.XMove++;
                //check if above speed limit
                if(canvas.XMove < 0 && canvas.XMove < -SPEEDLIMIT)
                    canvas.XMove = -SPEEDLIMIT;
                else if(canvas.XMove > 0 && canvas.XMove > SPEEDLIMIT)
                    canvas.XMove = SPEEDLIMIT;
                // The clamp applies to the speed carried into the next tick; a super bounce spent
                // at the start of that tick adds its 10 on top.
                if(canvas.YMove <= 0 && canvas.YMove < -SPEEDLIMIT)
                    canvas.YMove = -SPEEDLIMIT;
                else if(canvas.YMove > 0 && canvas.YMove > SPEEDLIMIT)
                    canvas.YMove = SPEEDLIMIT;
                // The bonus falls by 1 every four ticks, roughly 2.5 points a second at the 100 ms
                // sleep.
                canvas.CoinFrame++;
                if(canvas.CoinFrame>3)
                {
                    canvas.CoinFrame = 0;
                    canvas.modifyBonus(-1);
                }
                try
                {
                    canvas.UnifiedMethod(-1);
                    sleep(100);
                }
                catch (Exception ex)
                {
                }
            } // MOVEMENTS END
        }
    }
    
    /**
     * Synchronized, so calls from the game threads and from key handling run one at a time.
     * Actions: -1 repaints, 0 starts the death sequence, 1 shows the menu, 2 finishes a death, 3
     * advances a level and 4 reports the end of the game.
     */
    private synchronized void UnifiedMethod(int action) // -1=Repaint, 0=Death
    {
        if(action==-1)
            repaint();
        if(action==0) 
        {
            playSound(Sounds[0]);
            DeathFlag=true;
            // The calling thread returns right after this and leaves the new thread to run the
            // burst frames.
            GameThread = new SystemThread(this);
        }
        if(action==1)
            commandListener.commandAction(DISPLAY_MENU,this);
        if(action==2) // reset after death
        {
            DeathFlag = false;
            Lives--;
            if (Lives == 0)
            {
                GameThread.DieNow=true;
                // Lives is now 0, so the new thread takes the game-over path.
                GameThread = new SystemThread(this);
                //Game Over
            }
            else
            {
                // The bonus survives a death, while LoadLevel restores the map with all its
                // pickups and the start position.
                int savedBonus = bonus;
                Health = healthStart[difficulty];
                XMove = 0;
                YMove = 0;
                Frame = 0;
                UserKey = -1;
                LoadLevel();
                bonus = savedBonus;
                modifyBonus(0);
            }
        }
        if(action==3) // next level
        {
            Level++;
            if(Level==16) // Game finished
            {
                // Lives bonus: 3 lives on difficulty 2 adds 3*3*100 = 900.
                score += Lives*(difficulty+1)*100; // some bonus for lives
                // The movement thread sees DieNow once this returns and stops; the new thread sees
                // gameEnded and shows the end screen.
                GameThread.DieNow=true;
                gameEnded = true;
                GameThread = new SystemThread(this);
            }
            else LoadLevel();
        }
        if(action==4) // Game ended
            commandListener.commandAction(GAME_ENDED,this);
    }
    
    /**
     * Adds x and rebuilds the score text padded with zeros to at least 6 digits, so 960 gives
     * 000960.
     */
    public void modifyScore(int x)
    {
        score+=x;
        PlayerScoreString = ""+score;
        while (PlayerScoreString.length() < 6)
            PlayerScoreString = "0"+PlayerScoreString;
    }
    
    /**
     * Adds x, floors bonus at 0 and rebuilds the text padded to 4 digits, so 500 gives 0500; an x
     * of zero only refreshes the text.
     */
    public void modifyBonus(int x)
    {
        bonus+=x;
        if(bonus<0) bonus = 0;
        PlayerBonusString = ""+bonus;
        while (PlayerBonusString.length() < 4)
            PlayerBonusString = "0"+PlayerBonusString;
    }
    
}
