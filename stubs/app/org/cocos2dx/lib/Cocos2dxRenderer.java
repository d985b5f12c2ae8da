/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxRenderer, which is not rebuilt here: there is no GL
 * rendering, so it holds nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
