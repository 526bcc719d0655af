/*
 * Robolectric tests of where Splash routes, which depends on the stored Setting. A first run goes
 * to the guide, a finished guide without a phone goes to binding, and a bound phone goes to Main.
 * Other tests check how the guide pages and hands its result on. The setting helper is shared by
 * the other test classes in this package.
 */
package me.calnelia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewFlipper;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Host host = new Host();

	static Setting setting() {
		return ((MyApp) RuntimeEnvironment.getApplication()).getSetting();
	}

	/**
	 * Launch must show Splash first. Advancing 1600 ms passes its delay, and settling lets the
	 * next activity come to the top.
	 */
	private String routeFromSplash() {
		assertEquals(Splash.class, host.launch().getClass());
		host.advance(1600);
		host.settle();
		return host.top().getClass().getSimpleName();
	}

	@Test
	public void firstRunOpensGuide() {
		assertEquals("NoviceGuide", routeFromSplash());
	}

	@Test
	public void finishedGuideWithoutPhoneOpensBinding() {
		setting().setFinishGuide();
		assertEquals("BindCellphone", routeFromSplash());
	}

	@Test
	public void boundPhoneOpensMain() {
		setting().setFinishGuide();
		setting().setPhoneNumber("13800000000");
		assertEquals("Main", routeFromSplash());
	}

	@Test
	public void guideFlingsThroughPagesAndFinishesIntoBinding() {
		routeFromSplash();
		NoviceGuide guide = (NoviceGuide) host.top();
		ViewFlipper flipper = guide.findViewById(R.id.guide_viewflipper);
		// A backward fling on the first page stays at page 0.
		guide.onFling(null, null, 500, 0);
		assertEquals(0, flipper.getDisplayedChild());
		for (int page = 1; page < 4; page++) {
			guide.onFling(null, null, -500, 0);
			assertEquals(page, flipper.getDisplayedChild());
		}
		// Going back from the last page and forward again keeps the guide open. Only a forward
		// fling on the last page finishes it, marks it done and opens binding.
		guide.onFling(null, null, 500, 0);
		guide.onFling(null, null, -500, 0);
		assertEquals(guide, host.top());
		guide.onFling(null, null, -500, 0);
		host.settle();
		assertTrue(setting().isFinishGuide());
		BindCellphone bind = (BindCellphone) host.top();

		// Cancelling the binding screen ends the guide with the binding screen's result code.
		bind.findViewById(R.id.btn_cancel_bind).performClick();
		host.settle();
		assertTrue(guide.isFinishing());
		assertEquals(shadowOf(bind).getResultCode(), shadowOf(guide).getResultCode());
	}
}
