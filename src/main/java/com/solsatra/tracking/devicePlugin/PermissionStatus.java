/*
 * Three-state permission result with explicit numeric codes, exposed by getOrdinal instead of
 * Java's ordinal(); for example, Denied gives 0.
 */
package com.solsatra.tracking.devicePlugin;

public enum PermissionStatus
{
	Undefined(-1),
	Allowed(1),
	Denied(0);

	private final int value;

	PermissionStatus(int value)
	{
		this.value = value;
	}

	public static PermissionStatus fromBoolean(boolean isAllowed)
	{
		return isAllowed ? Allowed : Denied;
	}

	public int getOrdinal()
	{
		return this.value;
	}
}
