package com.norleno.catalistdigital.mobile;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * An object to hold list items for the extended cursor adapter.
 */
public class ListViewHolder {

        /**
         * These fields are package-private and are filled in by the adapter, one holder per
         * inflated row view.
         */
        TextView titleView;
        ImageView coverImage;
        TextView subtitleView;
        TextView availabilityView;
        TextView authorView;
        TextView sizeView;
        TextView runtimeView;
        ImageView stateIconPrimary;
        ImageView stateIconSecondary;
        ImageView stateIconTertiary;
        TextView expirationView;
        ImageView expirationIcon;
}
