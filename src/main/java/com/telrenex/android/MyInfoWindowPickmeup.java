/*
 * Fills an osmdroid map marker's info bubble with the marker's title, its sub-description rendered
 * as HTML, and an icon chosen from words in the title. Clicks anywhere on the bubble go to the
 * listener passed to the constructor.
 */
package com.telrenex.android;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class MyInfoWindowPickmeup extends InfoWindow {
    private View.OnClickListener onClickListener;
    MapView mapView;

    public MyInfoWindowPickmeup(int layoutResId, MapView mapView, View.OnClickListener onClickListener) {
        super(layoutResId, mapView);
        this.onClickListener = onClickListener;
        this.mapView = mapView;
    }

    @Override
    public void onOpen(Object item) {
        ImageView bubble_image = (ImageView) mView.findViewById(R.id.bubble_image);
        TextView txtTitle = (TextView) mView.findViewById(R.id.bubble_title);
        TextView txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
        // onOpen expects a Marker, and any other item type throws ClassCastException at this cast.
        Marker overlayItem = (Marker) item;

        txtTitle.setText(overlayItem.getTitle());
        txtDescription.setText(Html.fromHtml(overlayItem.getSubDescription()));

        // pick the bubble icon from the marker title
        int resourceId = R.drawable.ic_navigator_empty;
        
        // The checks are case-sensitive and run in order, so the first match wins: "Passenger on
        // the left" gets the slight-left icon. A title with none of the words keeps the empty
        // navigator icon.
        if(overlayItem.getTitle().contains("left")){
            resourceId = R.drawable.ic_navigator_slight_left;
        }else if(overlayItem.getTitle().contains("right")){
            resourceId = R.drawable.ic_navigator_slight_right;
        }else if(overlayItem.getTitle().contains("Passenger")){
            resourceId = R.drawable.pickup_user_red; 
        }
		bubble_image.setImageResource(resourceId);
        mView.setOnClickListener(onClickListener);

    }

    @Override
    public void onClose() {

    }

}
