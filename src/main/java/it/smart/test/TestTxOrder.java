/*
 * Prints ten in hex, then prints the second digit of each pair in a fixed digit string.
 */
package it.smart.test;

public class TestTxOrder {

	public static void main(String[] args) {
		
		int v = 10;
		String s = Integer.toHexString(v);
		System.out.println(s);
		
		String txOrderMuseo = "01020304050607000000";
		String txOrder = "";
		int len = txOrderMuseo.length(); 
		System.out.println("len: "+len);
		// keep the second character of each two-character pair
		for (int i = 0; i < len; i+=2) {
			// Here 01020304050607000000 becomes 1234567000; the loop needs an even length so that
			// i+1 stays in range.
			txOrder += txOrderMuseo.charAt(i+1);
		}
		
		System.out.println(txOrder);
	}

}
