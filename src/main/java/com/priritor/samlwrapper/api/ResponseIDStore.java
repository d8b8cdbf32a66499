package com.priritor.samlwrapper.api;

/**
 * Keeps the IDs of received messages, so that a replayed one is found.
 */
public interface ResponseIDStore {

    /**
     * An id for which contains is true belongs to a message already received.
     */
    boolean contains(String id);

    void add(String id);
}
