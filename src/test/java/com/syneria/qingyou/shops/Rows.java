package com.syneria.qingyou.shops;

import static com.syneria.qingyou.support.Ui.click;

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

    /** Taps a row (xUtils drops quick repeated item clicks too: a click through Ui clears that). */
    static void pick(ListView lv, int position) {
        click(new View(lv.getContext()));
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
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
