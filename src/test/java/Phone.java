import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Skoki in MicroEmulator's headless host and drives it as a user does: keys on the screen,
 * commands on lists and forms.
 */
final class Phone
{
	static final int MENU = -4;

	static final int FIRE = '5';

	static Skoki midlet;

	static SkiJumpCanvas canvas;

	/** Starts the MIDlet and waits for the title screen. */
	static void start()
	{
		System.setProperty("java.awt.headless", "true");
		System.setProperty("microedition.locale", "pl");
		Headless.main(new String[] {"--appclassloader", "system", "Skoki"});
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Skoki);
		midlet = (Skoki) MIDletBridge.getCurrentMIDlet();
		canvas = (SkiJumpCanvas) get(midlet, "game");
		await(() -> (int) get(canvas, "state") == 40);
		await(() -> (int) get(canvas, "state") == 30 && display().getCurrent() == canvas);
	}

	static int num(String field)
	{
		return (int) get(canvas, field);
	}

	static boolean flag(String field)
	{
		return (boolean) get(canvas, field);
	}

	/**
	 * Plays the human jump waiting on the start lights: 5 on green, the power bar let go when high,
	 * the lean kept with the skis in the air. With land, 5 breaks off the flight near the ground, as
	 * a landing that stands needs.
	 */
	static int jump(boolean land)
	{
		await(() -> SkiJumpCanvas.gameState == 3 && num("frameCounter") > 41);
		key(FIRE);
		int table = num("takeoffDistance");
		await(() -> SkiJumpCanvas.gameState == 4 && num("distanceCm") > table - 6300);
		press(FIRE);
		await(() -> num("powerBar") >= 69 || num("distanceCm") > table - 500);
		release(FIRE);
		await(() -> !flag("onRamp"));
		int bar = num("powerBar");
		while (!flag("onRamp"))
		{
			int stage = Math.max(0, Math.min(5, (num("verticalVelocity") + 200) >> 8));
			int lean = num("balanceOffset");
			int gap = (int) call(canvas, "yAtDistance", num("distanceCm") / 100) * 100 - num("heightCm");
			if (land && gap < 800 && num("distanceCm") > table + 300 && !flag("jumpCancelled"))
				key(FIRE);
			else if (lean != stage)
				key(lean < stage ? '6' : '4');
			sleep(15);
		}
		await(() -> flag("landed") && num("landingFrames") > 6);
		return bar;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static void press(int key)
	{
		display().keyPressed(key);
		settle();
	}

	static void release(int key)
	{
		display().keyReleased(key);
		settle();
	}

	/** Waits until the event thread has handled the events sent before. */
	static void settle()
	{
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		await(() -> done.getCount() == 0);
	}

	/** Waits for the game screen in that state (SkiJumpCanvas.gameState), idle. */
	static void awaitScreen(int gameState)
	{
		await(() -> SkiJumpCanvas.gameState == gameState);
		idle();
	}

	/** Waits until the game screen is idle: no update under way and nothing waiting to be drawn. */
	static void idle()
	{
		await(() -> !flag("busy") && !flag("showWait"));
	}

	static void key(int key)
	{
		press(key);
		release(key);
	}

	/** Opens the main menu from the game screen. */
	static List mainMenu()
	{
		key(MENU);
		return awaitList(" Skoki");
	}

	/** Selects an entry of the shown list, as the select key does. */
	static void choose(int index)
	{
		List list = (List) current();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	/** The first command of the shown screen other than Back: OK on a form or text. */
	static void ok()
	{
		Displayable d = current();
		display().commandAction((Command) commands(d).firstElement(), d);
	}

	static void back()
	{
		Displayable d = current();
		for (Object c : commands(d))
			if (((Command) c).getCommandType() == Command.BACK)
				display().commandAction((Command) c, d);
	}

	private static java.util.Vector<?> commands(Displayable d)
	{
		return (java.util.Vector<?>) call(d, "getCommands");
	}

	static List awaitList(String title)
	{
		await(() -> current() instanceof List && title.equals(current().getTitle()));
		return (List) current();
	}

	static Form awaitForm(String title)
	{
		await(() -> current() instanceof Form && java.util.Objects.equals(title, current().getTitle()));
		return (Form) current();
	}

	/** The text of a form shown by GameUtils.showText. */
	static String text(Form form)
	{
		return ((StringItem) form.get(0)).getText();
	}

	/** What the action prints on standard output, from any thread. */
	static String printed(Runnable action)
	{
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(buffer, true));
		try
		{
			action.run();
		} finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on " + current() + ", gameState " + SkiJumpCanvas.gameState);
			sleep(10);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException ex)
		{
			throw new AssertionError(ex);
		}
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target.getClass(), name).get(target);
		} catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target.getClass(), name).set(target, value);
		} catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	static Object call(Object target, String name, Object... args)
	{
		try
		{
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods())
					if (m.getName().equals(name) && m.getParameterCount() == args.length)
					{
						m.setAccessible(true);
						return m.invoke(target, args);
					}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException ex)
		{
			if (ex.getCause() instanceof RuntimeException)
				throw (RuntimeException) ex.getCause();
			throw new AssertionError(ex);
		} catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}
}
