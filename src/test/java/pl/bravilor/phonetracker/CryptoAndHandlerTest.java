/*
 * Checks that networkCommunication.decryptResponse turns Base64 of encrypted XML back into that
 * XML, also after URL-encoding, and gives null for plain text. Also checks that creating
 * TestService leaves a default uncaught-exception handler that logs the exception with the
 * thread's name and passes it on to the handler set before.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import pl.bravilor.phonetracker.crypto.Base64Utils;
import pl.bravilor.phonetracker.crypto.Encryption;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.service.TestService;

public class CryptoAndHandlerTest extends AppTestBase {

	@Test
	public void decryptResponseReadsWhatTheBackendSendsAndDropsTheRest() throws Exception {
		// The non-ASCII letter checks that the text is encoded and decoded as UTF-8 both ways.
		String xml = "<response><operationResponse type=\"getShortID\" shortID=\"ÄB12CD\"/></response>";
		String sent = Base64Utils.encodeBytes(new Encryption().encrypt(xml.getBytes("UTF-8")));
		assertEquals(xml, networkCommunication.decryptResponse(sent));
		// URL-encoding turns Base64's +, / and = into %-escapes, and the same XML must still come
		// out.
		assertEquals(xml, networkCommunication.decryptResponse(URLEncoder.encode(sent, "UTF-8")));
		assertNull(networkCommunication.decryptResponse("not encrypted"));
	}

	@Test
	public void uncaughtExceptionsAreLoggedAndHandedOn() {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The recording handler is set first, so the handler that TestService installs takes it as
		// the one to pass exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				handedOn[0] = ex;
			}
		});
		try {
			Robolectric.buildService(TestService.class).create();
			RuntimeException crash = new RuntimeException("crash");
			// Calls the handler directly instead of throwing, which would end the test's own
			// thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);
			boolean logged = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				logged |= item.throwable == crash && item.msg.contains(Thread.currentThread().getName());
			}
			assertTrue(logged);
		} finally {
			// Puts back the earlier handler so later tests do not inherit the recording one.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
