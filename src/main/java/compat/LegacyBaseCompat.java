/*
 * Deprecated empty subclass exposing BaseSupport under the compat package.
 */
package compat;

@Deprecated
public class LegacyBaseCompat extends basesupport.BaseSupport
{
}
