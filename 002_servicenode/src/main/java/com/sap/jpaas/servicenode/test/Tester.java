/*
 * Class whose main entry point is empty, so running it does nothing.
 */
package com.sap.jpaas.servicenode.test;

public class Tester 
{
	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
	}

}
