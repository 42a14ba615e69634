/*
 * Lets a fragment hand its host a Uri and read or change an ID and a categories string.
 */
package com.syneria.qingyou.listener;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);

    int getID();

    void setID(int ID);

    String getCategories();

    void setCategories(String categories);
}
