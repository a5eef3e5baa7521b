package com.fennoza.android.framework.view.flowindicator;

import android.view.View;

/**
 * Receives scroll and selection callbacks from an IWorkspace, but only after that workspace has
 * been handed this indicator.
 */
public interface IFlowIndicator {
	/**
	 * Set the Workspace for the {@link IFlowIndicator} to track it's scrolling
	 * position
	 * 
	 * @param view
	 *            - The Workspace.
	 */
	void setWorkspace(IWorkspace view);

	/**
	 * A new Screen has been chosen
	 * 
	 * @param view
	 *            - The Workspace
	 * @param index
	 *            - The index of the new chosen screen
	 */
	void onScreenChanged(View view, int index);

	/**
	 * This method is called by the workspace when its scroll position changed.
	 * 
	 * @param l
	 *            - The horizontal scroll position
	 */
	void onWorkspaceScrollChanged(int l, int t, int oldl, int oldt);
}
