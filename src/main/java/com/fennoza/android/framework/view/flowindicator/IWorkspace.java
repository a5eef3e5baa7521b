package com.fennoza.android.framework.view.flowindicator;

/**
 * This is the interface for implementing a view to be displayed as
 * workspace(with multiple screens).
 * 
 */
public interface IWorkspace {

	/**
	 * Set the flow indicator for the workspace. This is needed in order for the
	 * workspace to trigger callbacks to the flow indicator
	 * 
	 * @param flowIndicator
	 */
	void setFlowIndicator(IFlowIndicator flowIndicator);

	/**
	 * Set current display screen by index
	 * 
	 * @param index
	 *            - The index to display
	 */
	void setCurrentScreen(int index);
	/**
	 * 
	 * @return - The screen count
	 */
	int getScreenCount();
}
