/*
 * Checks that a missing private key file stops ChinaPay URL building. start copies the single-mode
 * configuration to a temporary file, swaps the MerPrK.key path for a missing one, and starts the
 * service on that copy. The test expects code 4012 and Lock.count back at 0.
 */
package cn.melneria.payment.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.ChinapayParams;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;

public class ChinapayKeyTest {

	@BeforeClass
	public static void start() throws Exception {
		File config = File.createTempFile("pay", ".properties");
		config.deleteOnExit();
		// ISO-8859-1 on both read and write makes every byte of the properties file round-trip
		// unchanged, whatever its encoding.
		String text = new String(Files.readAllBytes(Paths.get(TestSupport.SINGLE)), "ISO-8859-1");
		Files.write(config.toPath(), text.replace("stubs/chinapay/MerPrK.key", "stubs/chinapay/missing.key").getBytes("ISO-8859-1"));
		TestSupport.start(config.getPath());
	}

	@Test
	public void missingKeyFile() throws Exception {
		try {
			ChinapayCore.buildPayUrl(ChinapayParams.getInstance("9301", "1.00", null, null), TestSupport.clientRequest());
			fail();
		} catch (PayException ex) {
			assertEquals(4012, ex.getCode());
		}
		assertEquals(0, Lock.count);
	}
}
