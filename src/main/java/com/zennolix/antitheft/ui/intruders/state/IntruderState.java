/*
 * Defines a closed set of four state objects, Saved, Failed, Idle and Empty, that carry no fields,
 * so callers can tell them apart only by their type.
 */
package com.zennolix.antitheft.ui.intruders.state;

public abstract class IntruderState {
    /**
     * Private, so no class outside this file can extend it.
     */
    private IntruderState() {}

    // The constructor arguments are accepted but not kept.
    public static final class Saved extends IntruderState {
        public Saved(String filePath) {
            super();
        }
    }

    public static final class Failed extends IntruderState {
        public Failed(Throwable error) {
            super();
        }
    }

    public static final class Idle extends IntruderState {
        public Idle() {
            super();
        }
    }

    public static final class Empty extends IntruderState {
        public Empty() {
            super();
        }
    }
}
