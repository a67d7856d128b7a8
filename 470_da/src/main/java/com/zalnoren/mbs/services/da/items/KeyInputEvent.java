package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.List;

/**
 * An event that can be reported by a {@link KeyInput}.
 */
@Version("1.0.1")
public final class KeyInputEvent {
	
	private final List<KeyInputAction> actions;
	private final int keyCode;
	private final String keyName;

	/**
	 * Creates a new event with the given code.
	 * 
	 * @param keyCode
	 *            the key code corresponding to the event
	 * @param keyName
	 *            the {@link #getKeyName() key name} corresponding to the event
	 * @param action
	 *            the value for the key input action
	 * @throws IllegalArgumentException
	 *             when the action is <code>null</code>
	 */
	public KeyInputEvent(KeyInputAction action, int keyCode, String keyName) {
		// Only the action is checked; keyName may be null, and equals and hashCode handle that.
		if (null == action) {
			throw new IllegalArgumentException("The key input action cannot be null");
		}

		// singletonList is read-only, so both constructors give a list that getActions callers
		// cannot modify.
		this.actions = Collections.singletonList(action);
		this.keyCode = keyCode;
		this.keyName = keyName;
	}

	/**
	 * Creates a new event with the given code.
	 * 
	 * @param keyCode
	 *            the key code corresponding to the event
	 * @param keyName
	 *            the {@link #getKeyName() key name} corresponding to the event
	 * @param actions
	 *            the values for the key input actions
	 * @throws IllegalArgumentException
	 *             when the actions are empty or <code>null</code>
	 */
	public KeyInputEvent(List<KeyInputAction> actions, int keyCode, String keyName) {
		if (null == actions) {
			throw new IllegalArgumentException("The key input actions cannot be null");
		}
		if (actions.isEmpty()) {
			throw new IllegalArgumentException("The key input actions cannot be empty");
		}
		// This wraps the caller's list rather than copying it, so later changes the caller makes
		// through its own reference show up here and in equals and hashCode.
		this.actions = Collections.unmodifiableList(actions);
		this.keyCode = keyCode;
		this.keyName = keyName;
	}

	/**
	 * @return the actions that triggered the event
	 */
	@Description("Represents the actions that triggered the event.")
	public List<KeyInputAction> getActions() {
		return actions;
	}

	/**
	 * @return the key code
	 */
	@Description("Represents the source key code.")
	public int getKeyCode() {
		return keyCode;
	}

	/**
	 * @return the name of the key
	 */
	@Description("Represents the source key name.")
	public String getKeyName() {
		return keyName;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof KeyInputEvent) {
			KeyInputEvent another = (KeyInputEvent) obj;
			// List equality is order-sensitive: [PRESSED, RELEASED] and [RELEASED, PRESSED] are
			// different events.
			return keyCode == another.keyCode &&
					areEqual(keyName, another.keyName) &&
					areEqual(actions, another.actions);
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hashCodeMultiplier = 31;
		// actions is never null once constructed, so it can be hashed without a check.
		int hashCode = hashCodeMultiplier + actions.hashCode();
		hashCode = hashCodeMultiplier * hashCode + keyCode;
		// A null keyName adds nothing, which keeps the hash consistent with areEqual treating two
		// nulls as equal.
		if (null != keyName) {
			hashCode = hashCodeMultiplier * hashCode + keyName.hashCode(); 
		}
		return hashCode;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean areEqual(Object firstObject, Object secondObject) {
		if (null == firstObject) {
			return null == secondObject;
		}
		
		return firstObject.equals(secondObject);
	}
}
