/*
 * Declares registering and removing attach-state listeners on an implementing object.
 */
package com.midetor.midetorApp.helper;

public interface View_HasStateListenerSupport {

    void addOnAttachStateChangeListener(View_OnAttachStateChangeListener listener);

    void removeOnAttachStateChangeListener(View_OnAttachStateChangeListener listener);
}
