// Stand-in for com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure (AwesomeDialog library, not served by Maven Central).
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface Closure {
    void exec();
}
