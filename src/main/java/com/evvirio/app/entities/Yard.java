/*
 * Pairs a yard's numeric id with its display name.
 */
package com.evvirio.app.entities;

public class Yard {
	public int yardId;
	public String yardName;
}
