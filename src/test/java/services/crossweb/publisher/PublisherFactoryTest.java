package services.crossweb.publisher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import services.crossweb.Crossweb;

/**
 * Each destination of the setting publish.target.list gets its publisher.
 */
public class PublisherFactoryTest {
	private Shell shell;

	@Before
	public void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	@Test
	public void givesThePublisherOfEachTarget() {
		HashMap expected = new HashMap();
		expected.put("Ourmedia", OurmediaPublisher.class);
		expected.put("Blip", BlipPublisher.class);
		expected.put("MYX", MYXPublisher.class);
		expected.put("Outhink", OuthinkPublisher.class);
		String[] targets = Crossweb.getStringArrayProperty("publish.target.list");
		assertEquals(expected.keySet(), new HashSet(Arrays.asList(targets)));
		for (int i = 0; i < targets.length; i++) {
			BasePublisher publisher = PublisherFactory.getInstance().getPublisher(shell, targets[i]);
			assertEquals(expected.get(targets[i]), publisher.getClass());
			publisher.dispose();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnUnknownTarget() {
		PublisherFactory.getInstance().getPublisher(shell, "Nowhere");
	}
}
