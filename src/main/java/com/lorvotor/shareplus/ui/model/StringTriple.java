/*
 * Holds three independent strings, each with its own getter and setter; all three start as null
 * and nothing ties their values together.
 */
package com.lorvotor.shareplus.ui.model;

public class StringTriple
{
  private String first;
  private String second;
  private String third;

  public final String getThird()
  {
    return third;
  }

  @SuppressWarnings("UnusedDeclaration")
  public final void setThird(String third)
  {
    this.third = third;
  }

  public final String getFirst()
  {
    return first;
  }

  @SuppressWarnings("UnusedDeclaration")
  public final void setFirst(String first)
  {
    this.first = first;
  }

  public final String getSecond()
  {
    return second;
  }

  @SuppressWarnings("UnusedDeclaration")
  public final void setSecond(String second)
  {
    this.second = second;
  }
}
