/*
 * Callback receiving a result code together with a time and duration.
 */
package com.tellavel.tools.mp3cutter.interfc;

public interface CutParent {
    public void report(int result, int time, int duration);
}
