/*
 * main only calls printCom, whose body is empty, so nothing happens.
 */
package it.smart.prd;

public class Test {
	
	public static void printCom(){
		
	}
	
    public static void main(String[] args) throws Exception {
    	printCom();
	}

}
