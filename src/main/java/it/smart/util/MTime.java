package it.smart.util;

import org.apache.log4j.Category;

/** Timing log: the time passed since the last reset. */
public class MTime {

	static Category log = Category.getInstance(MTime.class);

	private static long start = System.currentTimeMillis();

	public static void resetmTime() {
		start = System.currentTimeMillis();
	}

	public static void dTime(String label) {
		log.debug(label + " " + (System.currentTimeMillis() - start) + " ms");
	}
}
