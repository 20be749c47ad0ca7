/*
 * Checks that WPSException keeps the given error code and formats its table message with the
 * arguments. For a code without a table entry, its message carries the cause's text, or the code
 * number when there is no cause.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WPSExceptionTest {
	@Test
	public void messageFormatsTheTableEntryWithItsArguments() {
		WPSException e = new WPSException(Error.CMD_TIMEOUT, "Login", "10", null);
		// Error.CMD_TIMEOUT is the number -6528101.
		assertEquals(-6528101, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().contains("Login"));
		assertTrue(e.getMessage(), e.getMessage().contains("10"));
	}

	@Test
	public void codeMissingFromTheTableTellsTheCause() {
		WPSException e = new WPSException(Error.JAVA_EXCEPTION, null, null, new IllegalStateException("broken pipe"));
		assertTrue(e.getMessage(), e.getMessage().contains("broken pipe"));
		assertTrue(new WPSException(Error.JAVA_EXCEPTION, null, null, null).getMessage().contains("-6526000"));
	}
}
