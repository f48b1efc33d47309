/*
 * Runs the Customizer entry point as a user would start it and checks that a visible Customizer
 * frame appears, skipping the test where there is no display, then disposes that frame on the
 * event thread.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CustomizerTest {

	@Test
	void customizerWindowOpens() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Customizer.main(new String[0]);
		EventQueue.invokeAndWait(() -> {}); // the launcher queued by main has run by now
		// Frame.getFrames returns every frame this application created; the first Customizer that
		// is showing is taken.
		Frame shown = Arrays.stream(Frame.getFrames())
				.filter(f -> f instanceof Customizer && f.isVisible())
				.findFirst().orElse(null);
		try {
			assertNotNull(shown, "a visible Customizer frame");
		} finally {
			// Disposing in finally keeps the window from outliving the test even when the
			// assertion fails.
			if (shown != null)
				EventQueue.invokeAndWait(shown::dispose);
		}
	}
}
