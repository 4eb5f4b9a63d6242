/*
 * An axis-aligned rectangle in the caller's units, from (minX, minY) to (maxX, maxY).
 */
package com.king.googlemv;

class AABB {
    float minX;
    float minY;
    float maxX;
    float maxY;

    void setAABB(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
