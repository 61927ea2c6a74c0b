/*
 * Named model type that adds nothing to Base beyond a name constructor.
 */
package com.welderel.app.models;

public class Company extends Base {
  
  public Company(String name) {
    super(name);
  }

}
