package galrerel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import jsyntaxpane.DefaultSyntaxKit;
import jsyntaxpane.syntaxkits.JavaSyntaxKit;

/**
 * Starts the program: the main window is built on the Swing event thread.
 */
public class Application {

	public static void main(String[] args) {
		// The Java kit's insert-date action is a script that needs a JavaScript engine, which
		// Java 15 and later lack; with it configured, the Java editor can't be created.
		DefaultSyntaxKit.getConfig(JavaSyntaxKit.class).remove("Action.insert-date");
		SwingUtilities.invokeLater(new View());
	}

	/**
	 * galrerel.properties from the classpath; empty when it can't be read.
	 */
	public static Properties properties() {
		Properties properties = new Properties();
		try {
			InputStream in = Application.class.getResourceAsStream("/galrerel.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}
}
