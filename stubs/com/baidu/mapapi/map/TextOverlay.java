/*
 * Stand-in for the Baidu map SDK 2.x: text layer; the app only declares a field of this type.
 */
package com.baidu.mapapi.map;

public class TextOverlay extends Overlay {
}
