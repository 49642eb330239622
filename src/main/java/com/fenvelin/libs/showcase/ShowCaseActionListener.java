package com.fenvelin.libs.showcase;

/**
 * This listener receives ShowCase events.
 */
public interface ShowCaseActionListener {
	/**
	 * Called when the user clicks the action button of the ShowCase.
	 *  
	 * @param actionTag The actionTag managed by this action button.
	 *                  It should be a tag seen in the ShowCaser Java class.
	 */
	public void onActionButtonClick(String actionTag);
	
	/**
	 * Called when the user long-clicks the action button of the ShowCase.
	 *  
	 * @param actionTag The actionTag managed by this action button.
	 *                  It should be a tag seen in the ShowCaser Java class.
	 */
	public void onActionButtonLongClick(String actionTag);
}
