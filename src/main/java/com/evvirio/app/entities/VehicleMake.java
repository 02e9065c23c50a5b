/*
 * Pairs a vehicle make's numeric id with its display name.
 */
package com.evvirio.app.entities;

public class VehicleMake {
	public int makeId;
	public String makeName;
}
