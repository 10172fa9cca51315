/*
 * Drives whole games of BounceARound on the headless device and checks the results through the
 * public fields and methods of BouncingCanvas. Each test starts a Host, reaches the game canvas,
 * and often swaps in a small hand-built map with place so that one rule can be seen in isolation.
 * Because the game runs by itself while the test reads and writes those fields, checks poll with
 * Host.waitUntil instead of reading a value once. The helpers peak, burst and hudColour turn a
 * bounce height, a death and the HUD colour into values a test can assert.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game: BouncingCanvas as BounceARound joins it, played through keys and menu choices.
 */
public class GameTest
{
    private Host host;
    /**
     * The running game canvas; tests set its fields directly to stage a situation, so any value
     * set here competes with the game loop that is moving the ball at the same time.
     */
    private BouncingCanvas c;

    /**
     * Stops the host the test started, if it got that far, so the next test begins with a new
     * MIDlet.
     */
    @After
    public void stop()
    {
        if(host != null)
            host.stop();
    }

    private void play() throws Exception
    {
        // Host.menu deletes every record store first, so each game starts from default settings
        // with no save or top score.
        host = Host.menu();
        c = host.play();
    }

    /** A map given row by row: '.' is empty space (20), other tiles are base-20 digits. */
    private static byte[][] map(String... rows)
    {
        // Every row takes the width of row 0, so rows must all be the same length or charAt
        // throws.
        byte[][] m = new byte[rows.length][rows[0].length()];
        for(int y=0;y<m.length;y++)
            for(int x=0;x<m[y].length;x++)
                m[y][x] = (byte)(rows[y].charAt(x) == '.' ? 20 : Character.digit(rows[y].charAt(x),20));
        return m;
    }

    /** Puts the ball at rest at pixel x,y of the map. */
    private void place(byte[][] m, int x, int y)
    {
        c.map = m;
        // Zeroing both speeds drops the ball from rest, so every run on the same map starts the
        // same way; only the map is swapped, and the level number stays as it was.
        c.XMove = 0;
        c.YMove = 0;
        c.UserX = x;
        c.UserY = y;
    }

    private int hudColour()
    {
        Image im = Image.createImage(c.getWidth(),c.getHeight());
        c.paint(im.getGraphics());
        int[] px = new int[1];
        // Samples one pixel near the bottom edge, where the health bar is drawn; getRGB returns
        // ARGB, so the mask removes the alpha byte before comparing with plain RGB values.
        im.getRGB(px,0,1,72,c.getHeight()-4,1,1);
        return px[0]&0xFFFFFF;
    }

    private void waitLevelEnd() throws Exception
    {
        Host.waitUntil("the exit",20000,() -> c.levelEndPause);
    }

    @Test
    public void playShowsLevelOneWaitingForAKey() throws Exception
    {
        play();
        assertEquals(0,c.Level);
        assertEquals(3,c.Lives);
        host.assertDrawn("Level 1");
        host.assertDrawn("Press a key");
        // Two seconds with no key must leave UserY unchanged: the level waits until a key is
        // pressed.
        int y = c.UserY;
        Thread.sleep(2000);
        assertEquals(y,c.UserY);
        host.press(Canvas.KEY_NUM0);
        Host.waitUntil("the ball to fall",2000,() -> c.UserY > y);
    }

    @Test
    public void keysSteerAndUseTheSuperBounce() throws Exception
    {
        play();
        // The row index is the UserKey value each key in it must produce: 0 for left, 1 for right,
        // 2 for the bounce keys; releasing any key sets it back to -1.
        int[][] keys = {{c.getKeyCode(Canvas.LEFT),Canvas.KEY_NUM1,Canvas.KEY_NUM4},
            {c.getKeyCode(Canvas.RIGHT),Canvas.KEY_NUM9,Canvas.KEY_NUM6},
            {c.getKeyCode(Canvas.UP),c.getKeyCode(Canvas.FIRE),Canvas.KEY_NUM2,Canvas.KEY_NUM5}};
        for(int k=0;k<keys.length;k++)
            for(int i=0;i<keys[k].length;i++)
            {
                final int want = k;
                host.access.keyPressed(keys[k][i]);
                Host.waitUntil("key "+keys[k][i],2000,() -> c.UserKey == want);
                host.access.keyReleased(keys[k][i]);
                Host.waitUntil("release",2000,() -> c.UserKey == -1);
            }
        int x = c.UserX;
        host.access.keyPressed(Canvas.KEY_NUM6);
        // 12 pixels is one tile width, the spacing peak uses, so the ball has to roll more than
        // one tile.
        Host.waitUntil("the ball to roll right",3000,() -> c.UserX > x+12);
    }

    @Test
    public void collectablesAreTakenInPassing() throws Exception
    {
        play();
        // With 12-pixel tiles, x=30 and y=14 sit in column 2, row 1, so the ball falls straight
        // through the tiles '8', '9' and 'h' stacked below it.
        place(map("00000",
                  "0...0",
                  "0.8.0",
                  "0.9.0",
                  "0.h.0",
                  "0...0",
                  "0...0",
                  "00000"),30,14);
        c.bonus = 0;
        host.press(Canvas.KEY_NUM0);
        Host.waitUntil("the super bounce",5000,() -> c.SuperBounce);
        assertTrue(c.bonus > 0);
        // One of the three tiles adds a life, taking Lives from 3 to 4, and all three cells become
        // empty.
        assertEquals(4,c.Lives);
        assertEquals(20,c.map[2][2]);
        assertEquals(20,c.map[3][2]);
        assertEquals(20,c.map[4][2]);
        host.access.keyPressed(Canvas.KEY_NUM5);
        Host.waitUntil("the super bounce to be used",3000,() -> !c.SuperBounce);
        // At nine lives, picking up the same life tile still empties its cell but must leave Lives
        // at 9.
        c.Lives = 9;
        place(map("000",
                  "0.0",
                  "090",
                  "0.0",
                  "000"),18,14);
        Host.waitUntil("the heart",3000,() -> c.map[2][1] == 20);
        Thread.sleep(100);
        assertEquals(9,c.Lives);
        hudColour();
    }

    /** The highest point after the first bounce of a ball dropped at column col. */
    private int peak(int col) throws Exception
    {
        // col*12+6 is the centre of column col; the floor row holds a plain block at column 1, 'e'
        // at column 4 and 'i' at column 6.
        place(map("000000000",
                  "0.......0",
                  "0.......0",
                  "0.......0",
                  "0.......0",
                  "0.......0",
                  "0.......0",
                  "0.......0",
                  "0000e0i00",
                  "000000000"),col*12+6,48);
        Host.waitUntil("a fall",4000,() -> c.YMove > 0);
        Host.waitUntil("a bounce",4000,() -> c.YMove < 0);
        int top = c.UserY;
        // Tracks the smallest y, which is the highest point since y grows downward, for 1.5 s
        // after the ball starts rising.
        for(long end=System.currentTimeMillis()+1500;System.currentTimeMillis()<end;Thread.sleep(5))
            top = Math.min(top,c.UserY);
        return top;
    }

    @Test
    public void blocksSpringsAndWeakBlocksRebound() throws Exception
    {
        play();
        host.press(Canvas.KEY_NUM0);
        int floor = peak(1);
        // A plain block sends the ball back to between y=30 and 60; 'e' must send it higher than
        // 25, and 'i' must let it rise no higher than 70.
        assertTrue("floor "+floor,floor >= 30 && floor <= 60);
        int spring = peak(4);
        assertTrue("spring "+spring,spring < 25);
        int weak = peak(6);
        assertTrue("weak "+weak,weak > 70);
    }

    @Test
    public void hazardsHurtFromTheirOwnSide() throws Exception
    {
        play();
        // Green at full health; after one hurt the same pixel must turn orange (0xFFC800).
        assertEquals(0x00FF00,hudColour());
        // x=42 lands the ball in column 3, above the 'a' tile on the floor; columns 1 and 5 are
        // walls of 'd'.
        place(map("0000000",
                  "0d...d0",
                  "0d...d0",
                  "0d...d0",
                  "0d...d0",
                  "0d.a.d0",
                  "0000000"),42,18);
        host.press(Canvas.KEY_NUM0);
        Host.waitUntil("a hurt",4000,() -> c.Health == 2);
        // Turning the floor tile into a plain block stops repeat hurts, so later changes in Health
        // come from the walls only.
        c.map[5][3] = 0;
        assertEquals(0xFFC800,hudColour());
        host.access.keyPressed(Canvas.KEY_NUM6);
        // 2.5 s of steering right pushes the ball into the right-hand 'd' column; Health must stay
        // at 2, while the same tile hit moving left below must hurt.
        Thread.sleep(2500);
        host.access.keyReleased(Canvas.KEY_NUM6);
        assertEquals(2,c.Health);
        host.access.keyPressed(Canvas.KEY_NUM4);
        Host.waitUntil("a hurt from the left wall",4000,() -> c.Health == 1);
    }

    /** Drops the ball onto floor spikes with one health left. */
    private void burst()
    {
        // x=30 drops the ball in column 2 onto the 'a' tile at row 3; with Health 1, one hurt ends
        // the life.
        place(map("00000",
                  "0...0",
                  "0...0",
                  "0.a.0",
                  "00000"),30,14);
        c.Health = 1;
        host.press(Canvas.KEY_NUM0);
    }

    @Test
    public void deathCostsALifeAndKeepsTheBonus() throws Exception
    {
        play();
        byte[][] level = c.map;
        c.bonus = 123;
        burst();
        // Frame reaching 8 marks the burst animation, which comes before the life is taken.
        Host.waitUntil("the burst",4000,() -> c.Frame >= 8);
        Host.waitUntil("a life lost",4000,() -> c.Lives == 2);
        assertEquals(3,c.Health);
        // The bonus survives death but may shrink, so it must stay above 100 and never grow past
        // 123.
        assertTrue(c.bonus > 100 && c.bonus <= 123);
        assertEquals(48,c.UserX);
        // After the death the ball restarts at x=48 and the level's own map comes back in place of
        // the test map.
        assertArrayEquals(level,c.map);
    }

    @Test
    public void gameOverShowsTopScoreOnlyWhenBeaten() throws Exception
    {
        Host.deleteStores();
        // A one-byte Save record makes a saved game exist, so the test can check that game over
        // removes it.
        Host.store("Save",new byte[]{0});
        host = new Host();
        host.waitTitle("Main menu");
        for(int round=0;round<2;round++)
        {
            c = host.play();
            c.Lives = 1;
            // Round 0 scores 50, beating the empty top score and showing the top-score screen;
            // round 1 scores 10, which does not beat it, so the game goes straight back to the
            // main menu.
            c.modifyScore(round == 0 ? 50 : 10);
            burst();
            Host.waitUntil("game over",4000,() -> c.Lives == 0);
            Thread.sleep(300);
            host.assertDrawn("Game over");
            if(round == 0)
            {
                host.waitOtherCanvas();
                host.assertDrawn("50");
                host.press(Canvas.KEY_NUM0);
            }
            host.waitTitle("Main menu");
        }
        host.options();
        // After game over, the save is gone both from the options list and from the device's
        // record stores.
        assertFalse(Host.entries(host.current()).contains("Continue"));
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("Save"));
    }

    @Test
    public void exitEndsTheLevelAndAKeyStartsTheNext() throws Exception
    {
        host = Host.menu();
        host.options();
        host.select("Difficulty");
        host.waitTitle("Difficulty");
        // Picks Normal; the assertions below were checked against level 1 as played at this
        // difficulty.
        host.select("Normal");
        host.waitTitle("Main menu");
        c = host.play();
        host.access.keyPressed(Canvas.KEY_NUM6);
        waitLevelEnd();
        // Finishing a level adds the bonus to the score once more, so a score of 0 at the start
        // ends as 2*bonus.
        assertEquals(2*c.bonus,c.getScore());
        host.assertDrawn("Level complete");
        host.access.keyReleased(Canvas.KEY_NUM6);
        Thread.sleep(2000);
        host.press(Canvas.KEY_NUM0);
        Host.waitUntil("level 2",3000,() -> c.levelStartPause && c.Level == 1);
        host.assertDrawn("Level 2");
        // Level 2 starts the ball at x=24, and it again waits for a key before it falls.
        assertEquals(24,c.UserX);
        int y = c.UserY;
        Thread.sleep(2000);
        host.press(Canvas.KEY_NUM0);
        Host.waitUntil("the ball to fall",2000,() -> c.UserY > y);
    }

    @Test
    public void steeringRightFinishesEveryLevelAndTheGame() throws Exception
    {
        play();
        int score = 0;
        int lives = 0;
        // Holding right alone reaches the exit of each of the 16 levels without losing health; the
        // level index runs from 0 to 15.
        for(int l=0;l<16;l++)
        {
            final int next = l+1;
            host.access.keyPressed(Canvas.KEY_NUM6);
            waitLevelEnd();
            assertEquals("health on level "+next,3,c.Health);
            host.access.keyReleased(Canvas.KEY_NUM6);
            score = c.getScore();
            lives = c.Lives;
            host.press(Canvas.KEY_NUM0);
            // After the last level there is no level 16 banner to wait for; the end image follows
            // instead.
            if(next < 16)
                Host.waitUntil("level "+next,3000,() -> c.levelStartPause && c.Level == next);
        }
        Host.waitUntil("the end image",3000,() -> c.gameEnded);
        Thread.sleep(300);
        assertFalse("the last level's thread shows no banner",c.levelStartPause);
        // Each life left is worth 100 points at the end of the game.
        score += lives*100;
        assertEquals(score,c.getScore());
        // While the end image is shown, no text is drawn; "Congratulations!" appears only once
        // gameEndedText is set.
        assertEquals("",host.drawn());
        Host.waitUntil("congratulations",5000,() -> c.gameEndedText);
        host.assertDrawn("Congratulations!");
        host.press(Canvas.KEY_NUM0);
        host.waitOtherCanvas();
        host.assertDrawn(""+score);
    }

    @Test
    public void inGameMenuPausesAndComesBack() throws Exception
    {
        play();
        host.options();
        // The in-game options list differs from the main menu's: Pause comes first, and it becomes
        // Resume while the game is paused.
        assertEquals(Arrays.asList("Pause","Instructions","Sound off","Save","Back"),Host.entries(host.current()));
        host.select("Pause");
        host.waitCanvas();
        host.assertDrawn("Paused");
        host.options();
        assertEquals("Resume",Host.entries(host.current()).elementAt(0));
        host.select("Resume");
        host.waitCanvas();
        assertFalse(host.drawn().contains("Paused"));
        host.options();
        host.select("Instructions");
        host.waitTitle("Instructions");
        host.choose("Back");
        assertEquals("Pause",Host.entries(host.waitTitle("Options")).elementAt(0));
        host.select("Back");
        host.waitCanvas();
    }

    @Test
    public void cheatWhilePausedAddsALifeUpToNine() throws Exception
    {
        play();
        host.options();
        host.select("Pause");
        host.waitCanvas();
        // Typed straight into the canvas while paused: 1 2 7 8 6 adds one life, from 3 to 4, but
        // at 9 it adds nothing.
        int[] cheat = {Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM6};
        for(int round=0;round<2;round++)
        {
            for(int i=0;i<cheat.length;i++)
                c.keyPressed(cheat[i]);
            assertEquals(round == 0 ? 4 : 9,c.Lives);
            c.Lives = 9;
        }
    }

    @Test
    public void cheatBufferMatchesTheLastFiveKeys()
    {
        BouncingCanvas b = new BouncingCanvas();
        int[] typed = {Canvas.KEY_NUM3,Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM6,
            Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM5};
        // getCheat returns 0 only once the last five keys are 1 2 7 8 6; the leading 3 does not
        // stop the match, and 1 2 7 8 5 does not match.
        int[] want = {-1,-1,-1,-1,-1,0,-1,-1,-1,-1,-1};
        for(int i=0;i<typed.length;i++)
            assertEquals("key "+i,want[i],b.getCheat(typed[i]));
    }

    @Test
    public void saveAndContinueRestoreTheGame() throws Exception
    {
        play();
        host.options();
        // The pause gives the options screen time to take over before the fields are changed, so
        // the game loop does not move the ball away from the staged position.
        Thread.sleep(300);
        c.Level = 2;
        c.LoadLevel();
        // Clears one cell of level 3's map so the test can check that the saved map, not a freshly
        // loaded one, comes back.
        c.map[4][8] = 20;
        c.UserX = 70;
        c.UserY = 40;
        c.Lives = 5;
        c.modifyScore(777);
        c.bonus = 321;
        c.Health = 2;
        c.difficulty = 2;
        host.select("Save");
        host.waitTitle("Main menu");
        host.options();
        assertEquals("Continue",Host.entries(host.current()).elementAt(0));
        byte[][] level = c.map;
        host.stop();
        // A new Host is a new MIDlet instance, so everything Continue restores must come from the
        // record store.
        host = new Host();
        host.waitTitle("Main menu");
        host.options();
        host.select("Continue");
        BouncingCanvas d = host.waitCanvas();
        assertEquals(2,d.Level);
        assertEquals(70,d.UserX);
        assertEquals(40,d.UserY);
        assertEquals(5,d.Lives);
        assertEquals(777,d.getScore());
        assertEquals(321,d.bonus);
        assertEquals(2,d.Health);
        assertEquals(2,d.difficulty);
        assertArrayEquals(level,d.map);
        // A cell the test did not touch keeps its level value, showing that the whole map is
        // restored and not just the cleared cell.
        assertEquals(8,d.map[5][8]);
        host.access.keyPressed(Canvas.KEY_NUM4);
        // The ball moving left from 70 shows that the continued game is running.
        Host.waitUntil("the game to go on",3000,() -> d.UserX < 60);
    }
}
