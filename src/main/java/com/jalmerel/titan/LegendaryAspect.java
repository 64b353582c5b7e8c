/*
 * Four aspect values, where NONE stands for the absence of one.
 */
package com.jalmerel.titan;

public enum LegendaryAspect {
    NONE,
    BODY,
    MIND,
    SPIRIT
}
