/*
 * Declares a final class with no members that cannot be instantiated.
 */
package app.messages;

public final class UtilityHolder
{
  /**
   * Being private, this constructor prevents creating instances.
   */
  private UtilityHolder()
  {
  }
}
