// Stand-in for com.github.romychab.slidetounlock.ISlideListener (Slide-to-unlock library, not served by Maven Central).
package com.github.romychab.slidetounlock;

public interface ISlideListener {
    void onSlideDone(SlideLayout slider, boolean done);
}
