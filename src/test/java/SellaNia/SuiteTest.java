/*
 * Checks the built JAD file: the third comma-separated part of MIDlet-1 must name the main class,
 * and every link URL must have localhost as its host.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

public class SuiteTest {

	@Test
	public void jadStartsThePackAndHoldsItsLinksOnThisMachine() throws Exception {
		final Properties jad = new Properties();
		final FileInputStream in = new FileInputStream("target/GloftGLMH.jad");
		jad.load(in);
		in.close();
		// Index 2 is the third comma-separated part, and trim drops the space that may follow the
		// comma.
		assertEquals("SellaNia.GloftGLMH", jad.getProperty("MIDlet-1").split(",")[2].trim());
		final String[] keys = {"Full-Version-URL-PANI", "Full-Version-URL-BLB2", "Full-Version-URL-MBRC", "Full-Version-URL-BUBA", "URL-OPERATOR"};
		for (int i = 0; i < keys.length; ++i) {
			assertEquals(keys[i], "localhost", new URL(jad.getProperty(keys[i])).getHost());
		}
	}
}
