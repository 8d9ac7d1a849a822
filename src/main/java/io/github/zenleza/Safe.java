/*
 * Runs a step and silently discards anything it throws, errors included.
 */
package io.github.zenleza;

final class Safe {
    private Safe() {
    }

    interface Step {
        void run() throws Throwable;
    }

    static void run(Step step) {
        try {
            step.run();
        } catch (Throwable ignored) {
        }
    }
}
