package me.calnelia.mobile.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric hosts it, with the server replacement running on this machine.
 * Starts the launcher activity from the manifest, lets the splash delay pass, and prints the
 * screen that shows with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		Host host = new Host();
		System.out.println("=== server replacement: " + Host.SERVER.url());
		host.launch();
		host.advance(2000);
		host.settle();
		System.out.println("=== screen: " + host.screen().replace("\n", "\n==="));
	}
}
