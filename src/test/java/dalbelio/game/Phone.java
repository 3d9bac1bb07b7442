package dalbelio.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet suite in MicroEmulator's headless runner and drives it by its keys. */
final class Phone
{
	/**
	 * These are negative, so they never clash with the character codes of digits, '*' and '#' that
	 * key() also sends.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/**
	 * This is static, so the suite is launched only once per JVM.
	 */
	private static Object canvas;

	/** Starts the game once per test class (each has its own JVM) and waits for its title. */
	static void start() throws Exception
	{
		if (canvas == null)
		{
			// This path is relative to the working directory, so the suite must be built before
			// the tests run.
			String jad = new java.io.File("target/dmb.jad").toURI().toString();
			// The emulator runs on its own thread so that this one can poll for the canvas.
			new Thread(() -> Headless.main(new String[] { jad })).start();
			long end = System.currentTimeMillis() + 30000;
			while ((canvas == null) && (System.currentTimeMillis() < end))
			{
				Thread.sleep(50);
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null)
				{
					// The class is looked up through the MIDlet's own class loader, so this reads
					// the static that the running game set.
					canvas = field(midlet.getClass().getClassLoader().loadClass("dalbelio.game.GameCanvas"), "instance").get(null);
				}
			}
			waitFor("state", 1);
			set("frameDelay", 10); // a faster game loop, so that the tests take less time
		}
	}

	/** Starts the game if needed and brings it to its main menu. */
	static void toMenu() throws Exception
	{
		start();
		// This tries at most 10 times.
		for (int i = 0; (i < 10) && (num("state") != 2); i++)
		{
			set("nextState", 2); // again, if the state the game was in has just set another
			frames(2);
		}
		waitFor("state", 2);
	}

	/** Starts a new game from the main menu and waits until play starts. */
	static void newGame() throws Exception
	{
		toMenu();
		key(FIRE);
		waitFor("state", 5);
	}

	/** Loads {@code stage} as a stage change does, with the player on {@code map} at {@code x}. */
	static void stage(int stage, int map, int x) throws Exception
	{
		newGame();
		set("stageId", stage);
		set("mapId", map);
		set("playerX", x);
		set("resumed", true);
		set("nextState", 3);
		// It waits for state 3 first, so that the state 5 from before the load cannot end the
		// second wait.
		waitFor("state", 3);
		waitFor("state", 5);
	}

	/** Puts the player on {@code map} of the loaded stage at {@code x}, as a door does. */
	static void go(int map, int x) throws Exception
	{
		set("pendingX", x);
		set("spawnMapId", map);
		set("nextState", 13);
		// These frames let the state leave 5 first; otherwise the next wait would return at once.
		frames(12);
		waitFor("state", 5);
	}

	/** Waits until the player has entered {@code map} and play goes on. */
	static void arrive(int map) throws Exception
	{
		waitFor("mapId", map);
		waitFor("state", 5);
	}

	/** Holds fire and presses {@code direction}: the quick jump to the nearest trigger on that side. */
	static void jump(int direction) throws Exception
	{
		press(FIRE);
		// The direction is sent with no frames in between, so fire is still held when it arrives.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(direction);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(direction);
		release(FIRE);
		frames(6);
	}

	/** Walks towards {@code direction} until the player has passed {@code x}. */
	static void walk(int direction, int x) throws Exception
	{
		press(direction);
		long end = System.currentTimeMillis() + 20000;
		// This has a 20 s limit, so a player who is blocked short of x still returns.
		while (((direction == RIGHT) ? (num("playerX") < x) : (num("playerX") > x)) && (System.currentTimeMillis() < end))
		{
			Thread.sleep(5);
		}
		release(direction);
		frames(6);
	}

	/** Chooses entry {@code index} of the menu that is open. */
	static void choose(int index) throws Exception
	{
		for (int i = 0; i < index; i++)
		{
			key(DOWN);
		}
		key(FIRE);
	}

	/** Takes what is in reach through its menu and closes the text that follows. */
	static void take() throws Exception
	{
		key(FIRE);
		choose(1);
		waitFor("state", 16);
		key(SOFT1);
		waitFor("state", 5);
	}

	@SuppressWarnings("unchecked")
	static java.util.Vector<Integer> inventory() throws Exception
	{
		return (java.util.Vector<Integer>) get("inventory");
	}

	static Field field(Class type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		// Without this, the private fields of the game could not be read or set.
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(canvas.getClass(), name).get(canvas);
	}

	/** A field of another game object, such as the running minigame or puzzle. */
	static Object of(Object object, String name) throws Exception
	{
		return field(object.getClass(), name).get(object);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception
	{
		field(canvas.getClass(), name).set(canvas, value);
	}

	static Object call(String name, Object... args) throws Exception
	{
		return callOn(canvas, canvas.getClass(), name, args);
	}

	/** Calls method {@code name} of {@code target}, or a static one of game class {@code className}. */
	static Object callOn(Object target, String className, String name, Object... args) throws Exception
	{
		return callOn(target, canvas.getClass().getClassLoader().loadClass("dalbelio.game." + className), name, args);
	}

	private static Object callOn(Object target, Class type, String name, Object... args) throws Exception
	{
		// This takes the first declared method with the name, whatever its parameters. Inherited
		// methods are not searched.
		for (Method m : type.getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A static field of a game class, as the running MIDlet sees it. */
	static Object statics(String className, String name) throws Exception
	{
		return field(canvas.getClass().getClassLoader().loadClass("dalbelio.game." + className), name).get(null);
	}

	static void press(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// Two frames after each press and each release let the game loop handle the key before the
		// next one arrives.
		frames(2);
	}

	static void release(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	static void key(int... codes) throws Exception
	{
		for (int code : codes)
		{
			press(code);
			release(code);
		}
	}

	/** Waits for {@code n} turns of the game loop. */
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			// lastFrameTime changes once per turn of the loop. The 5 s limit keeps a stalled loop
			// from hanging the test.
			long last = (Long) get("lastFrameTime");
			long end = System.currentTimeMillis() + 5000;
			while (((Long) get("lastFrameTime") == last) && (System.currentTimeMillis() < end))
			{
				Thread.sleep(2);
			}
		}
	}

	static void waitFor(String name, int value) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while ((num(name) != value) && (System.currentTimeMillis() < end))
		{
			Thread.sleep(10);
		}
		// One more frame lets the turn that set the value finish its work.
		frames(1);
		if (num(name) != value)
		{
			throw new AssertionError(name + " is " + num(name) + ", not " + value);
		}
	}

	/** The index of the first trigger with id {@code id}. */
	static int trigger(int id) throws Exception
	{
		short[][] triggers = (short[][]) get("triggers");
		for (int i = 0; i < triggers.length; i++)
		{
			// Column 0 holds the id; flags() reads column 4.
			if (triggers[i][0] == id)
			{
				return i;
			}
		}
		throw new AssertionError("no trigger " + id);
	}

	static int flags(int id) throws Exception
	{
		return ((short[][]) get("triggers"))[trigger(id)][4];
	}
}
