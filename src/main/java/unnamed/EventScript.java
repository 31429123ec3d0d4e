package unnamed;

import java.util.Vector;

/**
 * Mission script of the running Loadout. A trigger row is {type, arg1..argN, firstAction, actionCount, oneShot}
 * (N = argCount(type)), an action row {actionId, a1..a5}. Fired triggers queue their actions; BattleCanvas polls
 * and applies them.
 */
public final class EventScript {
	private static Loadout data;
	private static BattleCanvas canvas;
	private static final Vector pending = new Vector();

	/** parameters per event type */
	private static final int[] ARG_COUNTS = {0, 0, 2, 3, 3, 3, 3, 0, 2, 3, 2, 4, 0, 0, 2, 0, 0, 1, 1};

	/** Takes the script of the Loadout (null = none) and clears the pending actions. */
	public static final void init(Loadout loadout, BattleCanvas c) {
		data = loadout;
		canvas = c;
		pending.removeAllElements();
	}

	public static final int argCount(int type) {
		return type >= 0 && type < ARG_COUNTS.length ? ARG_COUNTS[type] : 0;
	}

	/**
	 * Queues the actions of every enabled and active trigger that matches the event.
	 * @param ev {type, arg1..argN}
	 * @return true if an action was queued
	 */
	public static final boolean fire(int[] ev) {
		if (data == null || data.triggers == null) {
			return false;
		}
		// Unknown event types count as having no arguments, so only the type and the canvas check
		// decide.
		int n = argCount(ev[0]);
		boolean queued = false;
		for (int i = 0; i < data.triggers.length; i++) {
			int[] t = data.triggers[i];
			if (t[0] != ev[0] || !data.triggerEnabled[i] || !data.triggerActive[i]
					|| !sameArgs(ev, t, n) && !canvas.matchesEvent(ev, t)) {
				continue;
			}
			// With N arguments the tail sits at n+1..n+3: type 2 (N=2) is {2, a1, a2, firstAction,
			// actionCount, oneShot}.
			for (int a = 0; a < t[n + 2]; a++) {
				pending.addElement(data.actions[t[n + 1] + a]);
				queued = true;
			}
			if (t[n + 3] != 0) {
				// triggerActive is saved with the Loadout, so a spent one-shot trigger stays off
				// after loading.
				data.triggerActive[i] = false;
			}
		}
		return queued;
	}

	private static boolean sameArgs(int[] ev, int[] t, int n) {
		for (int k = 1; k <= n; k++) {
			if (ev[k] != t[k]) {
				return false;
			}
		}
		return true;
	}

	/** @return the next queued action {actionId, a1..a5}, or null */
	public static final int[] poll() {
		if (pending.isEmpty()) {
			return null;
		}
		// Actions come out in the order they were queued.
		int[] action = (int[]) pending.elementAt(0);
		pending.removeElementAt(0);
		return action;
	}

	/** @return script message text */
	public static final String getText(int i) {
		return data.texts[i];
	}
}
