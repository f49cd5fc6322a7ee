/*
 * MIDlet entry point: builds one GameCanvas2 at construction, shows it each time startApp runs,
 * forwards pauseApp to its pause method, and does nothing on destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
	private GameCanvas2 gameCanvas;

	public Main()
	{
		gameCanvas = new GameCanvas2(this);
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected final void pauseApp()
	{
		gameCanvas.pause();
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	{
	}
}
