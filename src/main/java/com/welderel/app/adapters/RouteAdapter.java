/*
 * Renders the nodes of a RouteViewModel as RecyclerView rows, reading each node by position
 * through get and the row count through size. Every node field is optional. bind first hides every
 * view in the row, then shows and fills only the views whose fields are non-null, so a recycled
 * row never keeps parts of the previous node. A subtitle switches the row from a single title to a
 * title-and-subtitle pair, the action grid appears when any of its three texts is set, and the
 * arrow is shown only with the destination text.
 */
package com.welderel.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.viewmodels.RouteNodeViewModel;
import com.welderel.app.viewmodels.RouteViewModel;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {
    /**
     * Queried on every bind and count rather than copied; after its contents change, the rows
     * still need a notify call to refresh.
     */
    private RouteViewModel mVm;
    private Context mContext;

    public RouteAdapter(Context mContext, RouteViewModel mVm) {
        this.mContext = mContext;
        this.mVm = mVm;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RouteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_row_route, parent, false);
        RouteAdapter.ViewHolder vh = new RouteAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RouteAdapter.ViewHolder holder, int position) {
        // position comes from the layout manager and stays below mVm.size(), which getItemCount
        // reports.
        final RouteNodeViewModel currentItem = mVm.get(position);
        holder.bind(currentItem);
        holder.itemView.setTag(currentItem);
    }

    @Override
    public int getItemCount() {
        return mVm.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View                 mView;
        public ImageView            mImageViewMaskElement;
        public TextView             mTitle;
        public TextView             mTitleWithSub;
        public TextView             mSubTitle;
        public TextView             mTitleInfo;
        public TextView             mTitleInfoDuration;
        public GridLayout           mGridLayoutRoute;
        public TextView             mTextViewRouteAction;
        public ImageView            mImageViewRouteFrom;
        public ImageView            mImageViewRouteArrow;
        public TextView             mTextViewRouteFrom;
        public TextView             mTextViewRouteTo;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mImageViewMaskElement = (ImageView) mView.findViewById(R.id.imageView_maskElement);
            mTitle = (TextView) mView.findViewById(R.id.title);
            mTitleWithSub = (TextView) mView.findViewById(R.id.title_with_sub);
            mSubTitle = (TextView) mView.findViewById(R.id.subTitle);
            mTitleInfo = (TextView) mView.findViewById(R.id.titleInfo);
            mTitleInfoDuration = (TextView) mView.findViewById(R.id.titleInfoDuration);
            mGridLayoutRoute = (GridLayout) mView.findViewById(R.id.gridLayout_routeDetails);
            mTextViewRouteAction = (TextView) mView.findViewById(R.id.textView_route_action);
            mImageViewRouteFrom = (ImageView) mView.findViewById(R.id.imageView_route_from);
            mImageViewRouteArrow = (ImageView) mView.findViewById(R.id.imageView_route_arrow);
            mTextViewRouteFrom = (TextView) mView.findViewById(R.id.textView_route_from);
            mTextViewRouteTo = (TextView) mView.findViewById(R.id.textView_route_to);
        }

        public void bind(final RouteNodeViewModel data) {

            //Hide all stuff
            mImageViewMaskElement.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mTitleWithSub.setVisibility(View.GONE);
            mSubTitle.setVisibility(View.GONE);
            mTitleInfo.setVisibility(View.GONE);
            mTitleInfoDuration.setVisibility(View.GONE);
            mGridLayoutRoute.setVisibility(View.GONE);
            mTextViewRouteAction.setVisibility(View.GONE);
            mTextViewRouteFrom.setVisibility(View.GONE);
            mTextViewRouteTo.setVisibility(View.GONE);
            mImageViewRouteArrow.setVisibility(View.GONE);
            mImageViewRouteFrom.setVisibility(View.GONE);


            // maskElementId is a nullable boxed value passed to setImageResource, so when present
            // it must be a drawable resource id.
            if (data.maskElementId != null) {
                mImageViewMaskElement.setVisibility(View.VISIBLE);
                mImageViewMaskElement.setImageResource(data.maskElementId);
            }

            // The colour is passed to setBackgroundColor as a colour value and falls back to
            // transparent when absent, so the previous node's background is cleared; it is applied
            // even when no mask image is set.
            if (data.maskElementColorId != null) {
                mImageViewMaskElement.setBackgroundColor(data.maskElementColorId);
            } else {
                mImageViewMaskElement.setBackgroundColor(Color.TRANSPARENT);
            }

            if (data.title != null) {
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(data.title);
            }

            // A subtitle overrides the single title: mTitle is hidden again and title goes into
            // mTitleWithSub, even when title is null.
            if (data.subTitle != null) {
                mTitle.setVisibility(View.GONE);
                mTitleWithSub.setVisibility(View.VISIBLE);
                mSubTitle.setVisibility(View.VISIBLE);
                mTitleWithSub.setText(data.title);
                mSubTitle.setText(data.subTitle);
            }

            if (data.titleInfo != null) {
                mTitleInfo.setVisibility(View.VISIBLE);
                mTitleInfo.setText(data.titleInfo);
            }

            if (data.titleInfoDuration != null) {
                mTitleInfoDuration.setVisibility(View.VISIBLE);
                mTitleInfoDuration.setText(data.titleInfoDuration);
            }

            // The grid is shown when at least one of the three action texts is set, before each
            // text view is handled on its own.
            Boolean isGridVisible = (data.textActionTitle != null ||
                    data.textActionFrom != null ||
                    data.textActionTo != null);
            if (isGridVisible) {
                mGridLayoutRoute.setVisibility(View.VISIBLE);
            }

            if (data.textActionTitle != null) {
                mTextViewRouteAction.setVisibility(View.VISIBLE);
                mTextViewRouteAction.setText(data.textActionTitle);
            }

            if (data.textActionFrom != null) {
                mTextViewRouteFrom.setVisibility(View.VISIBLE);
                mTextViewRouteFrom.setText(data.textActionFrom);
            }
            // The arrow is tied to the destination text alone, so a node with only textActionFrom
            // shows no arrow.
            if (data.textActionTo != null) {
                mTextViewRouteTo.setVisibility(View.VISIBLE);
                mTextViewRouteTo.setText(data.textActionTo);
                mImageViewRouteArrow.setVisibility(View.VISIBLE);
                mImageViewRouteArrow.setImageResource(R.drawable.arrow_right);
            }

            // Follows the mask handling: the icon appears only when it has an id, and its
            // background falls back to transparent when iconActionColorId is null.
            if (data.iconActionId != null) {
                mImageViewRouteFrom.setVisibility(View.VISIBLE);
                mImageViewRouteFrom.setImageResource(data.iconActionId);
            }

            if (data.iconActionColorId != null) {
                mImageViewRouteFrom.setBackgroundColor(data.iconActionColorId);
            } else {
                mImageViewRouteFrom.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }
}
