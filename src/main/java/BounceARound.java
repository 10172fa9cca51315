/*
 * Runs a BouncingCanvas under BSMenu, handling only the canvas's resetPause command itself and
 * passing every other command up to BSMenu.
 */
import com.jalderia.sony.BSMenu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class BounceARound extends BSMenu implements CommandListener
{
public BounceARound()
{
	super(new BouncingCanvas(),true,false,new int[]{0,0});
}

public void commandAction(Command c, Displayable s)
{
	if((s == null) || (s != canvas) || (c != ((BouncingCanvas)s).resetPause))
		super.commandAction(c,s);
	else
	{
		((BouncingCanvas)s).setPaused(false);
		// Inserts words[12] at words[22]'s index before removing words[22], since the index lookup
		// needs that entry still present.
		insertInGameString(words[12],inGameStringIndex(words[22]));
		removeInGameString(words[22]);
	}
}

}
