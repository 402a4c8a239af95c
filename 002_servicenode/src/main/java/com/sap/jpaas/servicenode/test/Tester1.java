/*
 * Subclass of Tester whose sayHello prints "Hello" to standard output.
 */
package com.sap.jpaas.servicenode.test;

public class Tester1 extends Tester
{
      public void sayHello()
    {
   	  System.out.println("Hello");
    }
}
