import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MIDI resource in a Player. The volume is static and shared by every instance, and it
 * starts at 0, so nothing plays until setVolume gets a positive value.
 */
public final class MidiPlayer implements PlayerListener{
	
    /**  The Player object. */
    private Player player;
    
    /**  The VolumeControl object for volume control. */
    private VolumeControl volumeControl;
    
    /**  The current volume level, 0 - 100. */
    private static int volume = 0;

	public MidiPlayer(String url) {
		try {

			/* Open Media System. */
			player = Manager.createPlayer(this.getClass().getResourceAsStream(url), "audio/midi");

			/* Configure Media player. */
			player.addPlayerListener(this);
			// Plays the sound once per start().
			player.setLoopCount(1);
			player.prefetch();
			player.realize();

			// Configure control and set initial state.
			volumeControl = (VolumeControl)player.getControl("VolumeControl");

		} catch (Exception e) {
			System.err.println("Unable to play: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Set the play volume.
	 * @param config from 0 to 100, 0 being no sound. 
	 */
	public static final void setVolume(int config) {
		MidiPlayer.volume = config;
	}
	
	/**
	 * Required listener.
	 */
	public final void playerUpdate(Player player, String s, Object eventData) {
	}

	public final void play() {
		try {
			// A volume of 0 or less mutes and leaves the player stopped.
			if( volume > 0 ) {
				volumeControl.setMute(false);
				volumeControl.setLevel(volume);
				player.start();
			}
			else {
				
				/* Disable sound. */
				volumeControl.setMute(true);
			}
		} catch (Exception e) {
			System.err.println("Unable to play: " + e);
			e.printStackTrace();
		}
	}

}
