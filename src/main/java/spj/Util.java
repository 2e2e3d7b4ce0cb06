package spj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class Util {
	/**
	 * The home page server's file that holds the latest version. The system property
	 * spj.update.url points the check elsewhere.
	 */
	static final String UPDATE_URL = "http://www.university.example/~jdoe/cut2col/version.txt";

	/**
	 * Reads the latest version in a thread of its own, so a slow server does not hold up the
	 * window, and shows the answer in the status label. A failure is shown there too.
	 */
	public static void check4Update(final Main main, final String version) {
		new Thread() { public void run() {
			try {
				URL url = new URL(System.getProperty("spj.update.url", UPDATE_URL));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				String latest = in.readLine().trim();
				in.close();
				main.setStatusMessage(latest.equals(version) ? "You have the latest version."
						: "New version " + latest + " is available.");
			} catch (Exception ex) {
				main.setStatusMessage("Update check failed.");
			}
		}}.start();
	}
}
