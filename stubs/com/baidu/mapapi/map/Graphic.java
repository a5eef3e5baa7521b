/*
 * Stand-in for the Baidu map SDK 2.x: a shape with the symbol it is drawn with.
 */
package com.baidu.mapapi.map;

public class Graphic {

	Geometry geometry;
	Symbol symbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}
}
