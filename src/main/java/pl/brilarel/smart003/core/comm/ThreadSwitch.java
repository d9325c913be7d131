/*
 * Hands each listener callback to a thread the implementation chooses.
 */
package pl.brilarel.smart003.core.comm;

public interface ThreadSwitch {
    void run(Runnable task);
}
