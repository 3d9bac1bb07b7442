package dalbelio.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet suite in MicroEmulator's headless runner and drives it by its keys. */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	private static Object canvas;

	/** Starts the game once per test run and brings it to its main menu. */
	static void toMenu() throws Exception
	{
		if (canvas == null)
		{
			new Thread(() -> Headless.main(new String[] { "target/dmb.jad" })).start();
			long end = System.currentTimeMillis() + 30000;
			while ((canvas == null) && (System.currentTimeMillis() < end))
			{
				Thread.sleep(50);
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null)
				{
					canvas = field(midlet.getClass().getClassLoader().loadClass("dalbelio.game.GameCanvas"), "instance").get(null);
				}
			}
			waitFor("state", 1);
		}
		set("nextState", 2);
		waitFor("state", 2);
	}

	/** Starts a new game from the main menu and waits until play starts. */
	static void newGame() throws Exception
	{
		toMenu();
		key(FIRE);
		waitFor("state", 5);
	}

	static Field field(Class type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(canvas.getClass(), name).get(canvas);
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
		for (Method m : canvas.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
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
