/*
 * An empty class that adds nothing beyond Object.
 */
package com.solvavo.api.ui;

public class LuaWidget {
}
