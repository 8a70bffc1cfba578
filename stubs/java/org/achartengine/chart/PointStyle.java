// Stand-in for achartengine's chart renderer (org.achartengine): the shape drawn at each point.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
