/*
 * Tracks whether a page may show its content: it is open only while resumed and after a successful
 * prompt. begin issues an id, success and error accept only the current id, and replace or stop
 * retire older ids.
 */
package io.github.zenleza;

final class PrivacyPageGate {
	private int generation;
	private boolean resumed, unlocked, prompting;

	void resume() { resumed = true; }

	void pause() { resumed = false; unlocked = false; }

	void stop() { pause(); prompting = false; generation++; }

	boolean isOpen() { return resumed && unlocked; }

	int begin() {
		// 0 means no prompt should start: the page is paused, already unlocked or already
		// prompting.
		if (!resumed || unlocked || prompting) return 0;
		prompting = true;
		return ++generation;
	}

	boolean isPending(int id) { return resumed && prompting && id == generation; }

	int replace(int id) {
		if (!isPending(id)) return 0;
		generation++;
		return generation;
	}

	boolean success(int id) {
		if (!prompting || id != generation) return false;
		prompting = false;
		// A success that arrives while paused clears the prompt but leaves the page locked.
		if (!resumed) return false;
		unlocked = true;
		return true;
	}

	boolean error(int id) {
		if (!prompting || id != generation) return false;
		prompting = false;
		return resumed;
	}
}
