/*
 * Runs TestTxOrder.main with System.out captured and compares its exact printed lines.
 */
package it.smart.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestTxOrderTest {

	@Test
	public void printsHexLengthAndTxOrder() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TestTxOrder.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real console, even if main
			// throws.
			System.setOut(old);
		}
		// Stripping CR makes Windows and Unix line endings compare equal.
		assertEquals("a\nlen: 20\n1234567000\n", out.toString().replace("\r", ""));
	}
}
