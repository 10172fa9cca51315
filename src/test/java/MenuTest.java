/*
 * Runs BounceARound's menus on the headless device as a user would: the splash, the main menu, the
 * options list, difficulty, sound, top score, instructions, credits and quitting. Several tests
 * write record stores before starting a new Host and then check what the menus show, or read the
 * stores back after a choice, so the stored settings, save and trial records are tested from both
 * sides. Each test stops its Host afterwards.
 */
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menus of BounceARound as the host starts it: splash, main menu, options and settings.
 */
public class MenuTest
{
    private Host host;

    @After
    public void stop()
    {
        if(host != null)
            host.stop();
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception
    {
        // fresh deletes all record stores, so the first screen is the splash and not a trial or
        // clock message.
        host = Host.fresh();
        host.waitOtherCanvas();
        long shown = System.currentTimeMillis();
        host.drawn();
        host.drawn();
        // Sleeps until 3.7 s after the splash appeared; the two extra paints must not advance its
        // frames, so at 2.5 s per frame the splash is still showing.
        Thread.sleep(shown+3700-System.currentTimeMillis());
        assertTrue("extra paints keep each splash frame 2.5 s",host.current() instanceof Canvas);
        Form menu = (Form)host.waitTitle("Main menu");
        assertTrue(menu.get(0) instanceof ImageItem);
        // The main menu is a Form led by an image, with only Play and Options as soft keys.
        assertEquals(new HashSet(Arrays.asList("Play","Options")),new HashSet(host.labels()));
    }

    @Test
    public void optionsListTheSettingsAndContinueOnlyWithASave() throws Exception
    {
        host = Host.menu();
        host.options();
        assertEquals(Arrays.asList("Difficulty","Sound off","Top score","Instructions","Credits","Quit game","Back"),
            Host.entries(host.current()));
        host.select("Back");
        host.waitTitle("Main menu");
        host.stop();
        // Any record in the Save store is enough for Continue to lead the options list on the next
        // start.
        Host.store("Save",new byte[]{0});
        host = new Host();
        host.waitTitle("Main menu");
        host.options();
        assertEquals("Continue",Host.entries(host.current()).elementAt(0));
    }

    @Test
    public void difficultyIsUsedByTheNextGame() throws Exception
    {
        host = Host.menu();
        host.options();
        host.select("Difficulty");
        assertEquals(Arrays.asList("Easy","Normal","Hard"),Host.entries(host.waitTitle("Difficulty")));
        host.select("Hard");
        host.waitTitle("Main menu");
        BouncingCanvas c = host.play();
        assertEquals(2,c.difficulty);
        // Hard is index 2 and starts the game with Health 1.
        assertEquals(1,c.Health);
    }

    @Test
    public void soundSwitchesInBothMenus() throws Exception
    {
        host = Host.menu();
        host.options();
        host.select("Sound off");
        assertEquals("Sound is off.",Host.text(host.waitTitle("Settings")));
        host.choose("OK");
        // The entry's label flips to offer the opposite setting; it is index 1 in the main options
        // and index 2 in the in-game list.
        assertEquals("Sound on",Host.entries(host.waitTitle("Options")).elementAt(1));
        host.select("Back");
        host.waitTitle("Main menu");
        BouncingCanvas c = host.play();
        assertFalse(c.getSound());
        host.options();
        assertEquals(Arrays.asList("Pause","Instructions","Sound on","Save","Back"),Host.entries(host.current()));
        host.select("Sound on");
        assertEquals("Sound is on.",Host.text(host.waitTitle("Settings")));
        host.choose("OK");
        assertEquals("Sound off",Host.entries(host.waitTitle("Options")).elementAt(2));
        assertTrue(c.getSound());
    }

    @Test
    public void topScoreShowsTheStoredScore() throws Exception
    {
        Host.deleteStores();
        // A Settings record in the layout the quit test reads back (int, byte, two booleans); the
        // top-score screen must draw 1234 from it.
        Host.store("Settings",new byte[]{0,0,4,(byte)210,0,1,0});
        host = new Host();
        host.waitTitle("Main menu");
        host.options();
        host.select("Top score");
        host.waitOtherCanvas();
        host.assertDrawn("1234");
        // 0x35 is the key code of the 5 key, KEY_NUM5; any key leaves the top-score screen.
        host.press(0x35);
        host.waitTitle("Main menu");
    }

    @Test
    public void instructionsPageThroughAndOpenAgain() throws Exception
    {
        host = Host.menu();
        host.options();
        for(int open=0;open<2;open++)
        {
            host.select("Instructions");
            assertTrue(Host.text(host.waitTitle("Instructions")).startsWith("Steer the ball"));
            // Next twice reaches the third and last page, which offers only Back; opening the
            // instructions a second time must start again from page 1.
            for(int i=1;i<3;i++)
            {
                final Displayable before = host.current();
                host.choose("Next");
                Host.waitUntil("page "+i,3000,() -> host.current() != before);
            }
            assertEquals(Arrays.asList("Back"),host.labels());
            assertTrue(Host.text(host.current()).startsWith("The options key"));
            host.choose("Back");
            host.waitTitle("Options");
        }
    }

    @Test
    public void creditsShowAndReturn() throws Exception
    {
        host = Host.menu();
        host.options();
        host.select("Credits");
        assertTrue(Host.text(host.waitTitle("Credits")).startsWith("Game code"));
        host.choose("OK");
        assertTrue(host.waitTitle("Options") instanceof List);
    }

    @Test
    public void quitStoresTheSettingsForTheNextStart() throws Exception
    {
        host = Host.menu();
        host.options();
        host.select("Difficulty");
        host.waitTitle("Difficulty");
        host.select("Hard");
        host.waitTitle("Main menu");
        host.options();
        host.select("Sound off");
        host.waitTitle("Settings");
        host.choose("OK");
        host.waitTitle("Options");
        host.select("Quit game");
        // Quitting writes the Settings record: top score 0, difficulty 2, then a false value that
        // turning sound off produced, then another false.
        DataInputStream in = Host.record("Settings");
        assertEquals(0,in.readInt());
        assertEquals(2,in.readByte());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        host = new Host();
        host.waitTitle("Main menu");
        host.options();
        assertTrue(Host.entries(host.current()).contains("Sound on"));
        host.select("Difficulty");
        // The next start reads these settings back: the sound entry offers Sound on, and Hard is
        // preselected.
        assertEquals(2,((List)host.waitTitle("Difficulty")).getSelectedIndex());
    }

    @Test
    public void trialIsRecordedAndEnforced() throws Exception
    {
        host = Host.menu();
        DataInputStream in = Host.record("Prot");
        long start = in.readLong();
        assertTrue(Math.abs(System.currentTimeMillis()-start) < 60000);
        // The Prot record holds a start time and an end time exactly 30 days, in milliseconds,
        // after it.
        assertEquals(30*86400000L,in.readLong()-start);
        host.stop();
        long now = System.currentTimeMillis();
        // The first case starts 2 days ago and ends 1 day ago, which means expired; the second
        // starts 1 day ahead, which means the clock is wrong.
        long[][] cases = {{now-2*86400000L,now-86400000L},{now+86400000L,now+30*86400000L}};
        String[] titles = {"Trial expired","Clock error"};
        String[] texts = {"The 30-day trial","The clock is set"};
        for(int i=0;i<2;i++)
        {
            Host.deleteStores();
            Host.store("Prot",Host.longs(cases[i]));
            host = new Host();
            assertTrue(Host.text(host.waitTitle(titles[i])).startsWith(texts[i]));
            // Either screen offers only Quit game.
            assertEquals(Arrays.asList("Quit game"),host.labels());
            host.stop();
        }
    }
}
