package com.jalderia.sony;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract public class BSCanvas extends Canvas
{
protected static final int KEY_OPTIONS = -7;
/**
 * Seeded once from the clock, shared by all canvases.
 */
private static Random random = new Random((new Date()).getTime());

/* Commands that canvas may send */
final static public Command GAME_ENDED = new Command("",Command.SCREEN,0);
final static public Command DEMO_ENDED = new Command("",Command.SCREEN,0);
final static public Command DISPLAY_CANVAS = new Command("",Command.SCREEN,0);
final static public Command DISPLAY_MENU = new Command("",Command.SCREEN,0);
final static public Command LEVEL_ENDED = new Command("",Command.SCREEN,0);

public byte[] langA = null; /* language data */

public String[] langT = null; /* language String table */

protected boolean demo = false;
protected boolean paused = false;
protected int score = 0;

private boolean sound = false;
private boolean vibrate = false;

/**
 * Closes each player that playSound and vibrate create once it has played to the end, which
 * releases its media resources.
 */
private static final PlayerListener closer = new PlayerListener()
{
	public void playerUpdate(Player p, String event, Object data)
	{
		if(PlayerListener.END_OF_MEDIA.equals(event))
			p.close();
	}
};

protected CommandListener commandListener = null;
	
	
abstract public void startGame(int startAt, Gauge g);
abstract public void nextLevel(Gauge g);
abstract public byte[] saveGame(Gauge g);
abstract public void loadGame(byte[] sav, Gauge g) throws Exception;

abstract public boolean allowOptionsButton();


public void setCommandListener(CommandListener l)
{
	super.setCommandListener(l);
	// Kept so subclasses can send the static commands to the listener themselves.
	commandListener = l;
}

public void setSound(boolean s)
{
	sound = s;
}

public boolean getSound()
{
	return sound;
}

public void setVibrate(boolean v)
{
	vibrate = v;
}

public boolean getVibrate()
{
	return vibrate;
}

public void setDemo(boolean d)
{
	demo = d;
}

public void setPaused(boolean p)
{
	paused = p;
}

public int getScore()
{
	return score;
}


/* getRandom: get a non-negative random value scaled to the range of m. */

public static synchronized int getRandom(int m)
{
	int n = random.nextInt();
	if(n < 0) { n = -(n+1); }
	// Folds a negative draw into 0..MAX_VALUE without overflow, then takes it modulo m, so the
	// result falls in 0..m-1.
	return n%m;
}
	


/* playSound: plays a sound from the sound resources -- either MIDIs, or Players. */

public void playSound(Object o)
{
	if(sound)
	{		
		try
		{
			if(o instanceof String)
			{
				// Plays a resource by name as MIDI; the leading slash makes the name absolute in
				// the jar.
				Player p = Manager.createPlayer(getClass().getResourceAsStream("/"+o),"audio/midi");
				p.addPlayerListener(closer);
				p.start();
			}
			else if (o instanceof Player)
			{
				((Player)o).start();
			}
		}
		catch (Exception e){};
	}
}

/* vibrate: vibrate the phone by playing an iMelody vibration tone. */

public void vibrate(int d, int i)
{
	if(vibrate)
	{
		try
		{
			// Vibration plays a fixed iMelody tone; the d and i arguments are not used.
			Player p = Manager.createPlayer(new ByteArrayInputStream(("BEGIN:IMELODY\r\n"+
							"VERSION:1.2\r\n"+
							"FORMAT:CLASS1.0\r\n"+
							"Melody:vibeon\r\n"+
							"END:IMELODY\r\n").getBytes()),"audio/imelody");
			p.addPlayerListener(closer);
			p.start();
		}
		catch (Exception e){};
	}
}

/* setLights: does nothing. */

public void setLights(boolean l)
{
}

/* getFont: get the requested font; face, style and size bits are packed in one int. */

public Font getFont(int style)
{
	// Font masks: bits 0x60 give the face, 0x7 the style and 0x18 the size, so one packed int
	// selects all three.
	return Font.getFont(style&0x60,style&0x7,style&0x18);
}



}
