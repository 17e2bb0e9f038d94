/*
 * Empty class with no fields or methods, so it holds no behaviour.
 */
package com.evtevio.HalloweenLibrary.graphics;

public class AnimalResourceResolver {
}
