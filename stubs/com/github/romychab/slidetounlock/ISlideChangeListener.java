// Stand-in for com.github.romychab.slidetounlock.ISlideChangeListener (Slide-to-unlock library, not served by Maven Central).
package com.github.romychab.slidetounlock;

public interface ISlideChangeListener {
    void onSlideStart(SlideLayout slider);

    void onSlideChanged(SlideLayout slider, float percentage);

    void onSlideFinished(SlideLayout slider, boolean done);
}
