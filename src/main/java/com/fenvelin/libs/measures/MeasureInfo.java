/*
 * Holds a measure's label and unit; subclasses override getValue, which otherwise shows a
 * placeholder.
 */
package com.fenvelin.libs.measures;

public abstract class MeasureInfo {
	
	private String mLabel;
	private String mUnity;
	
	public MeasureInfo(String pLabel,String pUnity){
		mLabel = pLabel;
		mUnity = pUnity;
	}
	
	public String getValue(){
		return "---";
	}
	
	public String getLabel(){
		return mLabel;
	}
	
	public String getUnity(){
		return mUnity;
	}
}
