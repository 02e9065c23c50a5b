/*
 * Plain data holder for one vehicle record with its location details; it has no behavior, so any
 * parsing or mapping happens in the code that fills it.
 */
package com.evvirio.app.entities;

public class ApiVehicleResult{
	
	public String Url;
	public String ImageName;
	public boolean HasImage;

    public int Id;
	public String Make;
	public String Model;
	public int Year;
	public String Color;
    public String VIN;
    public String Transmission;
    public String Size1;
    public String Size2;
    public String Size3;
    public String Size4;
    public String Engine;
    public String Trim;
    public String Extension;
    public String BarCodeNumber;
    public String Row;
    /**
     * Dates are held as strings here; nothing in this class parses or checks their format.
     */
    public String DateAdded;
    public int LocationId;
	public String LocationName;
	public String State;
	public String City;
	public String Zip;
	public String CreationDate;
}
