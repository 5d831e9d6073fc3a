package it.smart.light;

/**
 * Command-line entry of the light tool (compare / firmware upgrade), returning a result code.
 */
public class LightMain {

	public static int exec(String[] args) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
