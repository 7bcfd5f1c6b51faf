/*
 * An empty class with no fields or behaviour of its own.
 */
package com.solvavo.js.api;

public class KonyJSONString {
}
