/*
 * Declares an empty package-private final class with no members.
 */
package com.android.billingclient.api;

@SuppressWarnings("WeakerAccess")
final class FJn8AuamlmXEziLRQwEqBu {
}
