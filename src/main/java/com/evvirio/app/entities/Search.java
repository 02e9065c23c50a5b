/*
 * Holds one search's filters: year range, make, model, location by yard or ZIP radius, image and
 * comment filters, and a bar code.
 */
package com.evvirio.app.entities;

/**
 * One search's criteria. SearchState keeps recent searches as JSON, so the field names are
 * stored keys.
 */
public class Search {
	
	public int yearStart;
	public int yearEnd;
	public int makeId;
	public String makeName;
	public int modelId;
	public String modelName;
	public boolean useLocation;
	public boolean useYardForLocation;
	public int yardId;
	public String yardName;
	public int zipRadius;
	public String zipCode;
	public boolean hasImagesOnly;
	public boolean hasCommentsOnly;
	public String barCode;
	
	/**
	 * Field-by-field copy, not Object.clone(), so the class does not need Cloneable. String fields
	 * share references, which is harmless because strings are immutable. Any new field must also
	 * be copied here, or clones will leave it at its default.
	 */
	@Override
	public Search clone(){
		Search clone = new Search();		
		clone.yearStart = yearStart;
		clone.yearEnd = yearEnd;
		clone.makeId = makeId;
		clone.makeName = makeName;
		clone.modelId = modelId;
		clone.modelName = modelName;
		clone.useLocation = useLocation;
		clone.useYardForLocation = useYardForLocation;
		clone.yardId = yardId;
		clone.yardName = yardName;
		clone.zipRadius = zipRadius;
		clone.zipCode = zipCode;
		clone.hasImagesOnly = hasImagesOnly;
		clone.hasCommentsOnly = hasCommentsOnly;
		clone.barCode = barCode;
		return clone;		
	}
}
