/*
 * Wraps the ordered list of route node view models together with a showAllStations flag, which
 * starts false.
 */
package com.welderel.app.viewmodels;

import java.util.ArrayList;

public class RouteViewModel {

    public boolean showAllStations;
	public ArrayList<RouteNodeViewModel> items;

	public RouteViewModel() {

        showAllStations = false;

		items = new ArrayList<>();
	}

	public int size() {

		return items.size();
	}

	/**
	 * Returns null for an index outside 0 to size()-1 instead of throwing, so callers must check
	 * the result.
	 */
	public RouteNodeViewModel get(int index)
	{
		if (index < items.size() && index >= 0)
			return items.get(index);
		else
			return null;
	}

	public void add(RouteNodeViewModel item)
	{
		items.add(item);
	}

	public void addAll(ArrayList<RouteNodeViewModel> list)
	{
		items.addAll(list);
	}

	public void clear()
	{
		items.clear();
	}
}
