/*
 * Plain data holder for one vehicle row in a search result list, including its yard and an
 * optional decoded image.
 */
package com.evvirio.app.entities;

import android.graphics.Bitmap;

public class SearchResult {
	
	public int id;
	public int year;
	public String make;
	public String model;
	public String trim;
	public String engine;
	public String transmission;
	public String extension;
	public String color;
	public String barcode;	
	public String vin;
	public String row;
	public String size1;
	public String size2;
	public String size3;
	public String size4;
	public boolean hasImage;
	public String imageUrl;
	/**
	 * Not initialized here; it stays null until code assigns a decoded image, which may be never
	 * when hasImage is false.
	 */
	public Bitmap bitmap;
	public String yard;
	public int yardId;
	public String city;
	public String state;
	public String dateAdded;
}
