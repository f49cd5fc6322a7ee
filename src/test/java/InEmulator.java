import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class as the phone runs the game: the emulator (headless) starts the MIDlet Main,
 * and the test class is loaded by the same MIDlet class loader, so that it reaches the very
 * classes and resources that the running game uses. JUnit and the emulator stay shared.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

	public InEmulator(Class<?> test) throws InitializationError {
		super(load(test));
	}

	private static Class<?> load(Class<?> test) throws InitializationError {
		// The emulator starts once; later test classes reuse the running MIDlet.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			Headless.main(new String[] {"Main"});
		}
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// If the MIDlet loader loaded Test and Before itself, they would be other classes than the
		// runner looks for, and no test would be found.
		for (String shared : new String[] {"org.junit.Assert", "org.junit.Before", "org.junit.Test", "org.microemu.MIDletBridge"}) {
			loader.disableClassPreporcessing(shared);
		}
		try {
			return loader.loadClass(test.getName());
		} catch (ClassNotFoundException e) {
			throw new InitializationError(e);
		}
	}
}
