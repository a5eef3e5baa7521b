/*
 * Stand-in for the Baidu map SDK 2.x: map event listener; the app only declares fields of this type.
 */
package com.baidu.mapapi.map;

public interface MKMapViewListener {
}
