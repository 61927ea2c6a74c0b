/*
 * Carries the display data for one node of a route: icons, colors, titles, action texts, an
 * overviewed flag and the underlying Node.
 */
package com.welderel.app.viewmodels;

import com.welderel.app.models.Node;

public  class RouteNodeViewModel {

    public Integer iconActionId;
    public Integer iconActionColorId;
    public String titleInfo;
    public String titleInfoDuration;
    public String textActionTitle;
    public String textActionFrom;
    public String textActionTo;
    public boolean overviewed;
    public Integer maskElementColorId;
    public Integer maskElementId;
    public String title;
    public String subTitle;
    public Node node;

	/**
	 * The boxed Integer ids start as null rather than 0, so a reader can tell an unset icon or
	 * color from a set one.
	 */
	public RouteNodeViewModel() {

        maskElementColorId = null;
        maskElementId = null;
        titleInfo = null;
        titleInfoDuration = null;
        title = null;
        subTitle = null;
        textActionTitle = null;
        textActionFrom = null;
        textActionTo = null;
        iconActionId = null;
        iconActionColorId = null;
        overviewed = false;

		node = null;
	}
}
