package com.brother.ptouch.sdk;

/**
 * Stand-in for the Brother SDK's Paper: one tape width the printer takes.
 */
public class Paper {
    public final String name;
    public final float widthMm;

    public Paper(String name, float widthMm) {
        this.name = name;
        this.widthMm = widthMm;
    }
}
