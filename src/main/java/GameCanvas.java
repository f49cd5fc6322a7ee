import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base canvas that runs tick() then repaint() on its own thread at a fixed rate; subclasses supply
 * game logic, drawing and key handling.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {
	
	/** Runs the game. */
	private boolean running;

	/** Screen width. */
	private static int screenWidth;
	
	/** Screen height. */
	private static int screenHeight;

	/**
	 * Screen size is kept in statics, so the most recently constructed canvas sets it for every
	 * caller of getScreenWidth and getScreenHeight.
	 */
	public GameCanvas() {
		
		/* Initialize random generator. */
		RandomSource.reset();
		
		/* Keep the game active. */
		running = true;
		
		/* Configure view default display. */
		screenWidth = getWidth();
		screenHeight = getHeight();
	}
	
	public final void startLoop() {
		// Each call starts another thread running run(), so calling it twice gives two loops
		// ticking the same game.
		Thread t=new Thread(this); 
		t.start();
	}
	
	/**
	 * On paint.
	 */
	public final void paint(Graphics g){
		ImageBank.setGraphics(g);
		render(g);
	}
	
	/**
	 * Main loop.
	 */
	public final void run() {

		/* Runs the game. */
		while(running) {
				
				long nextTime = System.currentTimeMillis();

				/* Update game state. */
				this.tick();
				
				/* Update-display. */
				repaint();
				
				long timeLapse;
				// The frame budget is 1000/12 = 83 ms, so a tick taking 30 ms sleeps 53 ms. A
				// frame that overruns gets no sleep, and the lost time is not made up.
				if((timeLapse = System.currentTimeMillis() - nextTime) < 1000/getTicksPerSecond()) {
					try {
						Thread.sleep(1000/getTicksPerSecond() - timeLapse);
					} catch (InterruptedException e) {}
				}
		}
	}
	
	/** 
	 * Requires to be implemented to update the game state. 
	 */
	public abstract void tick();
	
	/** 
	 * Requires to be implemented to draw the game. 
	 */
	public abstract void render(Graphics g);

	/**
	 * Handle keyboard events. 
	 */
	protected abstract void keyPressed(int event);

	/**
	 * Handle keyboard events. 
	 */
	protected abstract void keyReleased(int event);
	
	/**
	 * Return the number of frame per seconds at which the game runs. 
	 */
	public static final int getTicksPerSecond() {
		// Callers divide by this value, so it must stay positive.
		return 12;
	}
	
	/**
	 * Get screen width. 
	 */
	public static final int getScreenWidth() {
		return screenWidth;
	}
	

	/**
	 * Get screen height. 
	 */
	public static final int getScreenHeight() {
		return screenHeight;
	}
	
	/**
	 * Get sound configuration state. 
	 * @return True if the sound is enabled. 
	 */
	public static final boolean isSoundEnabled() {
		return true;
	}

	/**
	 * Run the game in demo mode.  
	 * @return True if the demo mode is activated.  
	 */
	public static final boolean isDemoMode() {
		return false;
	}
	
	/**
	 * Read a little-endian 16 bits value.
	 * @param dataInput The file stream.
	 * @return The read value.
	 */
	public static final short readShort(InputStream dataInput) {
		int value = 0;
		try {
			int b1 = dataInput.read();
			int b2 = dataInput.read();
			// Low byte first: bytes 0x34 then 0x12 give 0x1234. A high byte of 0x80 or more makes
			// the short negative. At end of stream read() returns -1, which sets every bit.
			value = (b1 | b2<<8);
		} catch (Exception e) {
			System.out.println("Error reading short.\n");
			e.printStackTrace();
			System.gc();
			System.exit(0);
		}
		return (short)value;
	}
	
	/**
	 * Read a little-endian 32 bits value.
	 * @param dataInput The file stream.
	 * @return The read value.
	 */
	public static final int readInt(InputStream dataInput) {
		int value = 0;
		try {
			int b1 = dataInput.read();
			int b2 = dataInput.read();
			int b3 = dataInput.read();
			int b4 = dataInput.read();
			// Bytes 1, 0, 0, 0 give 1. A fourth byte of 128 or more makes the result negative.
			value = (b1 | (b2<<8) | (b3<<16) | (b4<<24));
		} catch (Exception e) {
			System.out.println("Error reading int.\n");
			e.printStackTrace();
			System.gc();
			System.exit(0);
		}
		return value;
	}
	
}
