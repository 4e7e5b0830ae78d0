/*
 * Empty utility class with no members or behaviour.
 */
package com.evlatro.fun.hymi.utils;

public class UpdateManager {
}
