/*
 * Binds each shop (deal) of a list to a recycled row. For each row it loads the picture with the
 * application's shared image options and measures the straight-line distance from the user's
 * position held in Base, formatting it by range. It picks badge images by the app's language
 * string, shows them by the shop's status and flags, and draws the rating as five star images
 * through calcStar. Rows are reused through a Holder kept in the view's tag, so every field of a
 * row is set again on each call.
 */
package com.syneria.qingyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.Business;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The shop row of the home list, the shops tab and the search results: picture, title, stars,
 * distance from the user, address, and the status, reservation, order and pay badges.
 */
public class IndexLvAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Business.DealsBean> list;
    /**
     * Supplies the user's latitude and longitude and the image options; they are read on every
     * getView, so a changed position shows when rows are bound again.
     */
    private Base base;

    public IndexLvAdapter(Context context, List<Business.DealsBean> list, Base base) {
        this.context = context;
        this.list = list;
        this.base = base;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row already carries its Holder as tag; only a new row is inflated and has its
        // views injected.
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.index_lv_adapter, parent, false);
            holder = new Holder();
            convertView.setTag(holder);
            x.view().inject(holder, convertView);
        }
        convertView.setId(position);
        Business.DealsBean deal = list.get(position);
        x.image().bind(holder.image, deal.getImage_url(), base.imageOptions);
        float meters;
        // Distance in meters along a straight line between the two points, as AMapUtils computes
        // it, not along a route.
        LatLng startLatlng = new LatLng(base.latitude, base.longitude);
        LatLng endLatlng = new LatLng(deal.getLocation().getLatitude(), deal.getLocation().getLongitude());
        meters = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
        String distance_s;
        if (meters < 50) {
            distance_s = String.format(context.getString(R.string.less_than), "50");
        } else if (meters < 1000) {
            distance_s = String.format(context.getString(R.string.less_m), "" + (int) meters);
        } else if (meters < 5000) {
            // Rounds to the nearest 100 m and shows kilometres with one decimal: 1249 m gives
            // (124.9 + 5) / 10 = 12.99, cut to 12, shown as 1.2; 1250 m gives 13, shown as 1.3.
            meters = (int) ((meters / 10 + 5) / 10);
            distance_s = String.format(context.getString(R.string.less_km), "" + meters / 10);
        } else {
            // Rounds to whole kilometres: 6789 m gives (67.89 + 5) / 10 = 7.289, cut to 7; since
            // meters stays a float, the text is 7.0.
            meters = (int) ((meters / 100 + 5) / 10);
            distance_s = String.format(context.getString(R.string.less_km), "" + meters);
        }

        // The language resource string picks the badge images; any value other than zh gets the
        // Korean set.
        if (context.getString(R.string.language).equals("zh")) {
            holder.status.setImageResource(R.drawable.status_zh);
            holder.reservation.setImageResource(R.drawable.reservation_zh);
            holder.order.setImageResource(R.drawable.order_zh);
            holder.pay.setImageResource(R.drawable.pay_zh);
        } else {
            holder.status.setImageResource(R.drawable.status_ko);
            holder.reservation.setImageResource(R.drawable.reservation_ko);
            holder.order.setImageResource(R.drawable.order_ko);
            holder.pay.setImageResource(R.drawable.pay_ko);
        }
        // Every badge's visibility is set on each branch, since a recycled row keeps what the
        // previous shop set. A status other than 1 shows only the status badge; status 1 shows
        // each of the other three by its own flag.
        if (deal.getStatus() != 1) {
            holder.status.setVisibility(View.VISIBLE);
            holder.reservation.setVisibility(View.GONE);
            holder.order.setVisibility(View.GONE);
            holder.pay.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.GONE);
            if (deal.isAllow_reserve()) {
                holder.reservation.setVisibility(View.VISIBLE);
            } else {
                holder.reservation.setVisibility(View.GONE);
            }
            if (deal.isAllow_purchase()) {
                holder.order.setVisibility(View.VISIBLE);
            } else {
                holder.order.setVisibility(View.GONE);
            }
            if (deal.isAllow_pay()) {
                holder.pay.setVisibility(View.VISIBLE);
            } else {
                holder.pay.setVisibility(View.GONE);
            }
        }

        // The star views are not injected; they are looked up on each call and stored in the
        // Holder's array in star order, which calcStar relies on.
        holder.stars[0] = (ImageView) convertView.findViewById(R.id.index_iv_adapter_star1);
        holder.stars[1] = (ImageView) convertView.findViewById(R.id.index_iv_adapter_star2);
        holder.stars[2] = (ImageView) convertView.findViewById(R.id.index_iv_adapter_star3);
        holder.stars[3] = (ImageView) convertView.findViewById(R.id.index_iv_adapter_star4);
        holder.stars[4] = (ImageView) convertView.findViewById(R.id.index_iv_adapter_star5);
        calcStar(holder.stars, deal.getRating());
        holder.title.setText(deal.getTitle());
        holder.distance.setText(distance_s);
        holder.location.setText(deal.getLocation().getAddress1());
        holder.deal_detail.setText(deal.getDeal_description());
        return convertView;
    }

    /**
     * Views of one row, kept as the row's tag; the annotated fields are filled by xUtils injection
     * when the row is inflated.
     */
    class Holder {
        @ViewInject(R.id.index_lv_adapter_iv)
        ImageView image;
        @ViewInject(R.id.status)
        ImageView status;
        @ViewInject(R.id.reservation)
        ImageView reservation;
        @ViewInject(R.id.order)
        ImageView order;
        @ViewInject(R.id.pay)
        ImageView pay;
        ImageView[] stars = new ImageView[5];
        @ViewInject(R.id.index_tv_adapter_title)
        TextView title;
        @ViewInject(R.id.index_tv_adapter_category)
        TextView deal_detail;
        @ViewInject(R.id.index_tv_adapter_distance)
        TextView distance;
        @ViewInject(R.id.index_tv_adapter_location)
        TextView location;
    }

    /**
     * Scores above 5 are clamped to 5. Adding 0.2 before truncating makes a fraction of 0.8 or
     * more count as a full star; a fraction from 0.25 up to 0.8 gives one half star, and the rest
     * are empty. For example, 3.5 gives 3 full, a half and 1 empty; 3.85 gives 4 full and 1 empty;
     * 3.1 gives 3 full and 2 empty.
     */
    private void calcStar(ImageView[] stars, double score) {
        if (score > 5) {
            score = 5;
        }
        score += 0.2;
        int full = (int) score;
        score -= 0.2;
        double fraction = score - full;
        if (fraction < 0.25) {
            fraction = 0;
        } else if (fraction < 0.8) {
            // The value 5 only flags a half star; it is not a star count.
            fraction = 5;
        } else {
            fraction = 0;
        }
        int j = 0;
        for (int i = 0; i < full; i++) {
            stars[i].setImageResource(R.drawable.star_full);
            // j ends as the number of full stars, which is the index of the first star not yet
            // set.
            j = i + 1;
        }
        // With 5 full stars every image is already set.
        if (full < 5) {
            int k;
            if (fraction == 5) {
                k = j + 1;
                stars[j].setImageResource(R.drawable.star_half);
            } else {
                k = j;
            }
            for (int i = k; i < 5; i++) {
                stars[i].setImageResource(R.drawable.star_empty);
            }
        }
    }
}
