/*
 * A rectangle in layout pixels: its top-left corner and its size.
 */
package com.king.googlemv;

class Coords {
    final int x;
    final int y;
    final int width;
    final int height;

    Coords(float x, float y, float width, float height) {
        this.x = (int) x;
        this.y = (int) y;
        this.width = (int) width;
        this.height = (int) height;
    }
}
