import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts BounceARound on MicroEmulator's headless device the way the host does, and works it
 * the way a user does: soft keys, list choices and keys all go through the device's display.
 */
class Host
{
    static
    {
        // Starts MicroEmulator's headless device once per test run, before any Host or record
        // store call.
        Headless.main(new String[0]);
    }

    final BounceARound midlet;
    final DisplayAccess access;

    /** Starts the MIDlet with the record stores as they are. */
    Host() throws Exception
    {
        final BounceARound[] made = new BounceARound[1];
        Thread t = new Thread()
        {
            public void run()
            {
                // Builds and starts the MIDlet on its own thread with a fresh context, so each
                // Host gets a MIDlet context of its own. join() waits until startApp() returns.
                MIDletBridge.setThreadMIDletContext(new MIDletContext());
                made[0] = new BounceARound();
                try
                {
                    MIDletBridge.getMIDletAccess(made[0]).startApp();
                }
                catch(Exception e){throw new RuntimeException(e);}
            }
        };
        t.start();
        t.join();
        midlet = made[0];
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Empties the device's record stores; the device is set up first when a test starts here. */
    static void deleteStores()
    {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Starts the MIDlet on a device with no record stores. */
    static Host fresh() throws Exception
    {
        deleteStores();
        return new Host();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Host menu() throws Exception
    {
        Host h = fresh();
        h.waitTitle("Main menu");
        return h;
    }

    static void store(String name, byte[] data) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(name,true);
        // The first record added to a new store gets id 1, the id record() reads.
        rs.addRecord(data,0,data.length);
        rs.closeRecordStore();
    }

    static DataInputStream record(String name) throws Exception
    {
        // Opening with false throws RecordStoreNotFoundException when the store does not exist.
        RecordStore rs = RecordStore.openRecordStore(name,false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return in;
    }

    static byte[] longs(long[] values) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        for(int i=0;i<values.length;i++)
            out.writeLong(values[i]);
        return baos.toByteArray();
    }

    void stop()
    {
        access.clean();
    }

    static void waitUntil(String what, long ms, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis()+ms;
        while(!done.getAsBoolean())
        {
            // The condition is checked before the clock, so a condition that is already true
            // passes even with ms 0. Polls every 10 ms.
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for "+what);
            Thread.sleep(10);
        }
    }

    Displayable current()
    {
        return access.getCurrent();
    }

    Displayable waitTitle(final String title) throws InterruptedException
    {
        waitUntil(title,8000,() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    BouncingCanvas waitCanvas() throws InterruptedException
    {
        waitUntil("the game canvas",8000,() -> current() instanceof BouncingCanvas);
        return (BouncingCanvas)current();
    }

    Canvas waitOtherCanvas() throws InterruptedException
    {
        waitUntil("a canvas",8000,() -> current() instanceof Canvas && !(current() instanceof BouncingCanvas));
        return (Canvas)current();
    }

    /** The labels of the soft-key commands on the current screen. */
    Vector labels()
    {
        Vector v = new Vector();
        Vector cs = access.getCurrentUI().getCommandsUI();
        for(int i=0;i<cs.size();i++)
            v.addElement(((CommandUI)cs.elementAt(i)).getCommand().getLabel());
        return v;
    }

    /** Presses the soft key with this label on the current screen. */
    void choose(String label)
    {
        // Labels are read in the same order as getCommandsUI(), so i picks the matching command.
        // With a duplicate label the first one wins.
        int i = labels().indexOf(label);
        if(i == -1)
            fail("no command "+label+" on "+current().getTitle());
        access.commandAction(((CommandUI)access.getCurrentUI().getCommandsUI().elementAt(i)).getCommand(),current());
    }

    /** The Options soft key, then the options list it opens. */
    void options() throws InterruptedException
    {
        choose("Options");
        waitTitle("Options");
    }

    /** Picks the entry with this label in the current list. */
    void select(String label)
    {
        List l = (List)current();
        for(int i=0;i<l.size();i++)
            if(l.getString(i).equals(label))
            {
                // Selecting an entry and then sending SELECT_COMMAND is what an implicit List does
                // when the user picks that entry.
                l.setSelectedIndex(i,true);
                access.commandAction(List.SELECT_COMMAND,l);
                return;
            }
        fail("no entry "+label+" in "+l.getTitle());
    }

    static Vector entries(Displayable d)
    {
        Vector v = new Vector();
        for(int i=0;i<((List)d).size();i++)
            v.addElement(((List)d).getString(i));
        return v;
    }

    static String text(Displayable form)
    {
        String s = "";
        // Every item must be a StringItem; the texts are joined with nothing between them.
        for(int i=0;i<((Form)form).size();i++)
            s += ((StringItem)((Form)form).get(i)).getText();
        return s;
    }

    void press(int keyCode)
    {
        // Press and release at once, as a tap.
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
    }

    /** Play on the main menu: the game canvas with level 1 waiting for a key. */
    BouncingCanvas play() throws InterruptedException
    {
        choose("Play");
        return waitCanvas();
    }

    /** The strings a paint of the current screen draws, in order. */
    String drawn()
    {
        final StringBuffer sb = new StringBuffer();
        // A Graphics that draws nothing and records each string followed by '|'.
        access.paint(new Graphics()
        {
            Font f = Font.getDefaultFont();
            public void setColor(int c){}
            public void setFont(Font font){f = font;}
            public Font getFont(){return f;}
            public void setClip(int x,int y,int w,int h){}
            public void fillRect(int x,int y,int w,int h){}
            public void fillRoundRect(int x,int y,int w,int h,int aw,int ah){}
            public void drawImage(Image i,int x,int y,int a){}
            public void drawString(String s,int x,int y,int a){sb.append(s).append('|');}
        });
        return sb.toString();
    }

    void assertDrawn(String s)
    {
        String d = drawn();
        // The '|' makes a match end where a drawn string ends, so "Level 1" does not match "Level
        // 12", though "50" would match "150".
        assertTrue(d+" holds "+s,d.contains(s+"|"));
    }
}
