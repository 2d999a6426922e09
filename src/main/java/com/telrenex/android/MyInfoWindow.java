package com.telrenex.android;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

/**
 * Info bubble for the stop and bus markers. It shows the title, the snippet and the sub-description;
 * a click on the bubble goes to the given listener with the stop id as the bubble's tag.
 */
public class MyInfoWindow extends InfoWindow {
    private View.OnClickListener onClickListener;
    MapView mapView;

    public MyInfoWindow(int layoutResId, MapView mapView, View.OnClickListener onClickListener) {
        super(layoutResId, mapView);
        this.onClickListener = onClickListener;
        this.mapView = mapView;
    }

    @Override
    public void onOpen(Object item) {
        // The layout given to the constructor needs bubble_title, bubble_description and
        // bubble_subdescription.
        TextView txtTitle = (TextView) mView.findViewById(R.id.bubble_title);
        TextView txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
        TextView txtSubDescription = (TextView) mView.findViewById(R.id.bubble_subdescription);
        Marker overlayItem = (Marker) item;

        txtTitle.setText(overlayItem.getTitle());
        String snippet = overlayItem.getSnippet();
        txtDescription.setText(snippet == null ? "" : Html.fromHtml(snippet));
        txtDescription.setVisibility(snippet == null || snippet.equals("") ? View.GONE : View.VISIBLE);
        String sub = overlayItem.getSubDescription();
        txtSubDescription.setText(sub == null ? "" : sub);
        txtSubDescription.setVisibility(sub == null || sub.equals("") ? View.GONE : View.VISIBLE);

        // Stop markers carry {stopId, radius}, the bus marker carries -1.
        int id = -1;
        Object related = overlayItem.getRelatedObject();
        if (related instanceof int[]) {
            id = ((int[]) related)[0];
        } else if (related instanceof Integer) {
            id = (Integer) related;
        }
        mView.setTag(id);
        mView.setOnClickListener(onClickListener);
    }

    @Override
    public void onClose() {

    }

}
