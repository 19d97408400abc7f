import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless host, loaded through its MIDlet class loader with the
 * built descriptor, and reaches the game's objects by reflection, since they live in that loader.
 */
final class Emu
{
	static Object midlet;

	/** Starts a fresh MainMidlet and waits for the title screen (11). */
	static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.log.Logger.removeAllAppenders();
		org.microemu.app.Headless.main(new String[]{ "--device", "org/microemu/device/large/device.xml",
				"--appclasspath", "target/classes", "MainMidlet", "--propertiesjad", "target/Holdem.jad" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> get(midlet, "game") != null && screen() == 11 && !(Boolean) get(game(), "keysLocked"));
	}

	/** Stops the game canvas's timer so that the next start runs alone. */
	static void stop()
	{
		java.util.Timer timer = (java.util.Timer) get(game(), "timer");
		timer.cancel();
	}

	static Object game()
	{
		return get(midlet, "game");
	}

	static int screen()
	{
		return (Integer) get(game(), "screenState");
	}

	static Class<?> type(String name) throws Exception
	{
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target instanceof Class ? null : target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target instanceof Class ? null : target, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Calls the method of that name and argument count, static or not. */
	static Object call(Object target, String name, Object... args)
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Sends a key as the device does, to the current displayable, then lets the canvas settle. */
	static void key(int code)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		settle();
	}

	/** Waits while a request holds the keys or the zoom that ignores them is still opening. */
	static void settle()
	{
		pause(150);
		waitFor(() -> !(Boolean) get(game(), "keysLocked") && (Integer) get(game(), "zoomSize") >= 320);
	}

	static void keys(int... codes)
	{
		for (int code : codes)
		{
			key(code);
		}
	}

	static void command(String name)
	{
		Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get(midlet, name),
				(javax.microedition.lcdui.Displayable) current);
		settle();
	}

	static Object current()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition)
	{
		waitFor(condition, 60);
	}

	static void waitFor(BooleanSupplier condition, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			pause(50);
		}
	}
}
