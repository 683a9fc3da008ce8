package com.renmeno.nio.jtmax;

/**
 * Callback run when a new client connection is accepted, before any TPSTART.
 */
public interface JTmaxOpenSession {

    /**
     * open session<br>.
     *
     * @param cliIndex
     */
    public void openSession(int cliIndex);
}
