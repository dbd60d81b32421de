package services.crossweb.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Files dragged out together get distinct names (Utils.validateFilename).
 */
public class UtilsTest {

	@Test
	public void clashingNamesAreMadeUnique() {
		HashSet used = new HashSet();
		assertEquals("a_b.txt", Utils.validateFilename("a/b.txt", used));
		assertEquals("a_b-1.txt", Utils.validateFilename("a:b.txt", used));
		assertEquals("a_b-2.txt", Utils.validateFilename("a/b.txt", used));
		assertEquals("a_b-3.txt", Utils.validateFilename("a\\b.txt", used));
		assertEquals("x.y-1.mp3", Utils.validateFilename("x.y.mp3", new HashSet(Arrays.asList(new String[] {"x.y.mp3"}))));
	}
}
