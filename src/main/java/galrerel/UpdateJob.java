package galrerel;

import static galrerel.preferences.PreferenceConstant.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import galrerel.preferences.ZapiPreferences;

/**
 * Asks the update URL of galrerel.properties for the latest version, off the Swing thread, and
 * tells the user when it is newer than the running one. An unreachable server changes nothing.
 */
public class UpdateJob implements Runnable {

	private final JFrame frame;

	public UpdateJob(JFrame frame) {
		this.frame = frame;
	}

	@Override
	public void run() {
		final Properties properties = Application.properties();
		final String version = properties.getProperty("version");
		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				URL url = new URL(properties.getProperty("update.url")
						+ "?site=" + URLEncoder.encode(ZapiPreferences.get(SITE_ID), "UTF-8")
						+ "&launches=" + ZapiPreferences.getInt(LAUNCH_COUNT));
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				try {
					return in.readLine().trim();
				} finally {
					in.close();
				}
			}

			@Override
			protected void done() {
				try {
					String latest = get();
					if (isNewer(latest, version))
						JOptionPane.showMessageDialog(frame, "A newer version of GalreRel is available: " + latest
								+ "\nYou are running version " + version + ".", "Update", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					// No answer from the update server: nothing to announce.
				}
			}
		}.execute();
	}

	/**
	 * Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9".
	 */
	static boolean isNewer(String latest, String running) {
		String[] l = latest.split("\\.");
		String[] r = running.split("\\.");
		for (int i = 0; i < Math.max(l.length, r.length); i++) {
			int a = i < l.length ? Integer.parseInt(l[i]) : 0;
			int b = i < r.length ? Integer.parseInt(r[i]) : 0;
			if (a != b)
				return a > b;
		}
		return false;
	}
}
