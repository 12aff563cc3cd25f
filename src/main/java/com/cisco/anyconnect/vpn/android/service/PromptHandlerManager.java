package com.cisco.anyconnect.vpn.android.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.Stack;

/**
 * This class keeps track of the active PromptHandler registered with the
 * service. This class also tracks the registered prompt handlers to make sure
 * when they die (i.e. binder death from the remote end) we can automatically
 * carryout the proper error recovery.
 * 
 */
public final class PromptHandlerManager {

	/**
	 * Notifies the PromptHandlerManager's clients that an active prompt handler
	 * has changed.
	 * 
	 */
	public interface IPromptHandlerManagerCB {
		void onActivePromptHandlerChange();
	}

	/**
	 * Tag used for every log line written by this class.
	 */
	private static final String ENTITY_NAME = "PromptHandlerManager";
	private final IPromptHandlerManagerCB mCallback;

	public PromptHandlerManager(IPromptHandlerManagerCB callback) {
		if (callback == null) {
			throw new IllegalArgumentException("unexpected null callback");
		}
		mCallback = callback;
	}

	/**
	 * The top of the stack is the active prompt handler. The most recently registered handler is
	 * always on top, and older ones become active again as the handlers above them are removed.
	 */
	private final Stack<IPromptHandler> mStack = new Stack<IPromptHandler>();

	/**
	 * Registers a PromptHandler with the Service
	 * 
	 * @param promptHandler
	 *            PromptHandler to register
	 * @return status of the operation
	 */
	public boolean registerPromptHandler(IPromptHandler promptHandler) {
		if (promptHandler == null) {
			throw new IllegalArgumentException("unexpected null promptHandler");
		}

		// Handlers are matched by binder, so registering a handler that is already present moves
		// it to the top instead of adding a second entry.
		if (promptHandlerExists(promptHandler)) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"Attempting to register a registered PromptHandler. Unregistering previous.");

			// remove the previous instance of the prompt handler first
			boolean stat = unregisterPromptHandler(promptHandler);
			if (stat == false) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"Failed to unregister previous instance of PromptHandler");
			}
		}

		// register the callback for tracking the prompt handler.
		// If the remote client dies, this class will be notified.
		boolean stat = mBinderTracker.register(promptHandler);
		if (stat == false) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"RemoteCallbackList register failed");
		} else {
			// A handler is pushed only after the tracker accepted it, so every handler on the
			// stack has death tracking.
			mStack.add(promptHandler);
			// Fires on every successful registration, even when the same handler was only moved
			// back to the top.
			mCallback.onActivePromptHandlerChange();
		}
		return stat;
	}

	/**
	 * Remove the specified PromptHandler
	 * 
	 * @param promptHandler
	 *            PromptHandler to be removed
	 * @return status of the operation
	 */
	public boolean unregisterPromptHandler(IPromptHandler promptHandler) {
		if (promptHandler == null) {
			throw new IllegalArgumentException("unexpected null promptHandler");
		}

		boolean stat = mBinderTracker.unregister(promptHandler);
		if (stat == false) {
			// its possible that although unregister failed the promptHandler
			// exists.
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"cannot RemoteCallbackList unregister failed");

			// The stack entry is still dropped so it cannot remain the active handler, but false
			// is still returned.
			removeFromStack(promptHandler);
		} else {
			// True is returned only when both the tracker and the stack held the handler.
			if (removeFromStack(promptHandler) == false) {
				stat = false;
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"failed to unregister because PromptHandler could not be found.");
			}
		}
		return stat;
	}

	/**
	 * Get the active prompt handler
	 * 
	 * @return returns a ref to the active prompt handler otherwise null
	 */
	public IPromptHandler getActivePromptHandler() {
		return mStack.empty() ? null : mStack.peek();
	}

	private boolean isSamePromptHandler(IPromptHandler promptHandlerA,
			IPromptHandler promptHandlerB) {
		boolean stat = false;
		if (promptHandlerA != null && promptHandlerB != null) {
			// The same remote object can arrive as different proxy objects, so the binders are
			// compared instead of the proxies. A null on either side never matches.
			stat = promptHandlerA.asBinder().equals(promptHandlerB.asBinder());
		}

		return stat;
	}

	private boolean promptHandlerExists(IPromptHandler promptHandler) {

		for (IPromptHandler existingHandler : mStack) {
			if (isSamePromptHandler(promptHandler, existingHandler)) {
				return true;
			}
		}
		return false;
	}

	private boolean isActivePromptHandler(IPromptHandler promptHandler) {
		return mStack.empty() ? false : isSamePromptHandler(promptHandler,
				mStack.peek());
	}

	private boolean removeFromStack(IPromptHandler promptHandler) {
		boolean stat = false;
		if (mStack.empty() == false) {
			IPromptHandler targetPromptHandler = null;
			for (IPromptHandler existingHandler : mStack) {
				if (isSamePromptHandler(promptHandler, existingHandler)) {
					targetPromptHandler = existingHandler;
					break;
				}
			}
			if (targetPromptHandler != null) {
				// This must be checked before removal, because afterwards peek() returns the next
				// handler.
				boolean notifyActiveChanged = isActivePromptHandler(targetPromptHandler);
				mStack.remove(targetPromptHandler);
				if (notifyActiveChanged) {
					// Removing a handler below the top leaves the active handler unchanged, so no
					// notification is sent then.
					mCallback.onActivePromptHandlerChange();
				}
				stat = true;
			}
		}

		return stat;
	}

	/**
	 * Gets binder death notices for registered handlers and turns them into stack removals.
	 */
	private class BinderTracker<E extends IInterface> extends
			RemoteCallbackList<E> {
		/**
		 * This will be called when Android notifies us that the process
		 * hosting the callback has died.
		 */
		@Override
		public void onCallbackDied(E callback) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
					"prompt handler died :-(");
			super.onCallbackDied(callback);
			// RemoteCallbackList has already dropped the dead callback. This only removes it from
			// the stack, and notifies clients if it was the active handler.
			removeFromStack((IPromptHandler) callback);
		}

	}

	private BinderTracker<IPromptHandler> mBinderTracker = new BinderTracker<IPromptHandler>();
}
