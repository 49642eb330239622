package com.fenvelin.libs.measures;

/**
 * Define a theme for display GPS measures
 *
 */
public class MeasureTheme {
	
	private String mName;
	private MeasureInfo[] mMeasures;
	/**
	 * Set a theme name
	 * @param pName		the name
	 */
	public MeasureTheme(String pName){
		mName = pName;
		mMeasures = new MeasureInfo[6];
	}

	/**
	 * Set the measure info for this theme
	 * @param index		the position in a theme (0 - 5)
	 * @param pMI			the measure info
	 */
	public void setMeasureInfo(int index, MeasureInfo pMI){
		// Out-of-range indexes fail loudly instead of raising an array bounds error.
		if(index>5||index<0) throw new IllegalArgumentException("Between 0 and 5");
		else mMeasures[index]=pMI;
	}

	/**
	 * Returns null for a slot that was never set.
	 */
	public MeasureInfo getMeasureInfo(int index){
		if(index>5||index<0) throw new IllegalArgumentException("Between 0 and 5");
		else return mMeasures[index];
	}
	
	public String getName(){
		return mName;
	}
}
