/*
 * Services the host gives a ProcessBase: exit, foreground display, system-task completion and
 * launch origin.
 */
package com.lanretec.framework.os;

public interface ProcessAccess {
    public void exit();
    public void showForeground(boolean show);
    public void systemTaskFinished();
    public boolean startedBySystem();
}
