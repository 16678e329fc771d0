/*
 * Deprecated empty subclass exposing AppSupport under the compat package.
 */
package compat;

@Deprecated
public class LegacyAppCompat extends appsupport.AppSupport
{
}
