package com.syneria.qingyou.shops;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the shop screens' lists, as drawn.
 */
final class Rows {
    private Rows() {
    }

    static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /** The text of view id in each row but the footers. */
    static List<String> texts(ListView lv, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            texts.add(text(row(lv, i), id));
        }
        return texts;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
