/*
 * Stand-in for the Baidu map SDK 2.x: the colours and line width a Graphic is drawn with.
 */
package com.baidu.mapapi.map;

public class Symbol {

	Color pointColor;
	Color lineColor;
	int lineWidth;

	public void setPointSymbol(Color color) {
		this.pointColor = color;
	}

	public void setLineSymbol(Color color, int width) {
		this.lineColor = color;
		this.lineWidth = width;
	}

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;

		int argb() {
			return android.graphics.Color.argb(alpha, red, green, blue);
		}
	}
}
