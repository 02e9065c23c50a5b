/*
 * Pairs a vehicle model's numeric id with its display name.
 */
package com.evvirio.app.entities;

public class VehicleModel {
	public int modelId;
	public String modelName;
}
