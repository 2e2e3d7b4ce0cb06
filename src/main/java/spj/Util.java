package spj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class Util {
	/**
	 * Reads the latest version from the home page server's version file, or from the address in
	 * the system property spj.update.url, in a thread of its own so that a slow server does not
	 * hold up the window. The answer, or the failure, is shown in the status label.
	 */
	public static void check4Update(final Main main, final String version) {
		new Thread() { public void run() {
			try {
				URL url = new URL(System.getProperty("spj.update.url",
						"http://www.university.example/~jdoe/cut2col/version.txt"));
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
					String latest = in.readLine().trim();
					main.setStatusMessage(latest.equals(version) ? "You have the latest version."
							: "New version " + latest + " is available.");
				}
			} catch (Exception ex) {
				main.setStatusMessage("Update check failed.");
			}
		}}.start();
	}
}
