package galrerel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;
import jsyntaxpane.DefaultSyntaxKit;
import jsyntaxpane.syntaxkits.JavaSyntaxKit;

/**
 * Test helpers: starts the window as Application.main does, reaches View's private parts, waits
 * for the Swing thread, answers dialogs, and runs the stand-in host of stubs/.
 */
public class Gui {

	/** Settings cleared, the update check off unless asked for; returns the shown View. */
	public static View start(boolean checkUpdates) throws Exception {
		Preferences.userNodeForPackage(ZapiPreferences.class).clear();
		ZapiPreferences.putBoolean(PreferenceConstant.ENABLE_CHECK_UPDATES, checkUpdates);
		DefaultSyntaxKit.getConfig(JavaSyntaxKit.class).remove("Action.insert-date");
		View view = new View();
		SwingUtilities.invokeAndWait(view);
		return view;
	}

	public static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** Calls a private method on the Swing thread and waits for it. */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object owner, String name, Object... args) throws Exception {
		return (T) edt(() -> method(owner, name, args.length).invoke(owner, args));
	}

	/** Calls a private method on the Swing thread without waiting, for one that opens a dialog. */
	public static void later(Object owner, String name, Object... args) {
		SwingUtilities.invokeLater(() -> {
			try {
				method(owner, name, args.length).invoke(owner, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static Method method(Object owner, String name, int arity) {
		for (Method m : owner.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == arity) {
				m.setAccessible(true);
				return m;
			}
		throw new IllegalArgumentException(name);
	}

	public static <T> T edt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Waits up to 15 s for the condition, checked on the Swing thread. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out" + (shownPane() == null ? "" : ", showing: " + shownPane().getMessage()));
			Thread.sleep(50);
		}
	}

	/** The first shown option pane that is not a progress monitor's, or null. */
	public static JOptionPane shownPane() throws Exception {
		return edt(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) {
					JOptionPane pane = find(window, JOptionPane.class);
					if (pane != null && !(pane.getMessage() instanceof Object[]))
						return pane;
				}
			return null;
		});
	}

	/** Waits for a message dialog, closes it and returns its message. */
	public static String dismiss() throws Exception {
		waitFor(() -> shownPane() != null);
		JOptionPane pane = shownPane();
		edt(() -> {
			SwingUtilities.getWindowAncestor(pane).dispose();
			return null;
		});
		return String.valueOf(pane.getMessage());
	}

	public static <T> T find(Component root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The stand-in host of stubs/, started with the settings on free ports unless they name some. */
	public static class StandIn {
		final Process process;
		final int http, https;
		final StringBuffer log = new StringBuffer();

		public StandIn(String... settings) throws Exception {
			String[] command = new String[settings.length + 4];
			command[0] = System.getProperty("java.home") + "/bin/java";
			command[1] = new File("stubs/StandInHost.java").getAbsolutePath();
			command[2] = "http=0";
			command[3] = "https=0";
			System.arraycopy(settings, 0, command, 4, settings.length);
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while (!(line = out.readLine()).startsWith("listening"))
				;
			String[] words = line.split(" ");
			http = Integer.parseInt(words[2]);
			https = Integer.parseInt(words[4]);
			new Thread(() -> {
				try {
					for (String l; (l = out.readLine()) != null;)
						log.append(l).append('\n');
				} catch (Exception e) {
					// the stand-in ended
				}
			}).start();
		}

		public void stop() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}
}
