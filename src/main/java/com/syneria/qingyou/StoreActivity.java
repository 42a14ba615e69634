/*
 * Shows one deal's shop page: a header with title, logo, rating stars and a faded background
 * picture, a tabbed pager of store, optional menu and comment fragments, and a booking panel. The
 * deal arrives as the "data" parcelable extra, and almost every method reads it. The background
 * picture is downloaded on a worker thread and handed to the main thread through myHandler. The
 * booking slot lives in the year to minute fields. It is checked against the current time when
 * picked and again in ok(), then posted with the phone number and remarks. When CommentActivity
 * returns result code 1, the comment page reloads its comments.
 */
package com.syneria.qingyou;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseFragmentActivity;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.fragment.CommentFragment;
import com.syneria.qingyou.fragment.MenuFragment;
import com.syneria.qingyou.fragment.StoreFragment;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_store)
public class StoreActivity extends BaseFragmentActivity {

    @ViewInject(R.id.tabs)
    private TabLayout tabs;
    @ViewInject(R.id.viewpager)
    private ViewPager vp;
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.activity_store_iv_image)
    private ImageView iv;
    @ViewInject(R.id.activity_store_iv_star1)
    private ImageView star1;
    @ViewInject(R.id.activity_store_iv_star2)
    private ImageView star2;
    @ViewInject(R.id.activity_store_iv_star3)
    private ImageView star3;
    @ViewInject(R.id.activity_store_iv_star4)
    private ImageView star4;
    @ViewInject(R.id.activity_store_iv_star5)
    private ImageView star5;
    @ViewInject(R.id.activity_store_tv_star)
    private TextView star;
    @ViewInject(R.id.activity_store_tv_title)
    private TextView store_tv_title;
    @ViewInject(R.id.reservation)
    private LinearLayout reservation;
    @ViewInject(R.id.phone)
    private EditText phone;
    @ViewInject(R.id.ps)
    private EditText ps;
    @ViewInject(R.id.date)
    private TextView date;
    @ViewInject(R.id.time)
    private TextView time;
    @ViewInject(R.id.image_b)
    private ImageView image_b;
    /**
     * Written by the download thread and read by myHandler after message 1; it stays null if the
     * download fails or BitmapFactory cannot decode the stream.
     */
    private Bitmap bitmap;
    /**
     * Set once in init() and read throughout, including by MyPagerAdapter for the page count and
     * page order.
     */
    public Business.DealsBean deal;
    /**
     * Tab titles indexed by pager position; sized for three, but only the first two are filled
     * when the deal has no menu.
     */
    private String[] mTitleList;
    private StoreFragment storeFragment;
    private MenuFragment menuFragment;
    private CommentFragment commentFragment;
    /**
     * The chosen booking slot; month is 1-based here, while Calendar and DatePickerDialog count
     * months from 0.
     */
    private int year, month, day, hour, minute;
    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is ever sent, by the download thread started in initInfo.
            switch (msg.what) {
                case 1:
                    image_b.setImageBitmap(bitmap);
                    // The 0.3 alpha fades the picture into a background; if the download failed,
                    // bitmap is null and nothing is drawn.
                    image_b.setAlpha((float) 0.3);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() dereferences the injected views, so it has to run after super.onCreate.
        init();
    }

    private void init() {
        // The custom title bar is hidden whenever base.getSdk() reports a level below KitKat.
        if (base.getSdk() < Build.VERSION_CODES.KITKAT) {
            _title.setVisibility(View.GONE);
        }
        mTitleList = new String[3];
        // Required: deal is dereferenced below without a null check.
        deal = this.getIntent().getParcelableExtra("data");
        Calendar calendar = Calendar.getInstance();
        // default reservation date is tomorrow
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        // Stored 1-based; date() subtracts 1 again when it opens the picker.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Hour and minute keep the current time of day, so the default slot is exactly one day
        // from now.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        setDate(year, month, day);
        setTime(hour, minute);
        initInfo();
    }

    private void initInfo() {
        // Built before loadVp so the adapter hands out these instances. onActivityResult calls
        // loadComment on commentFragment, so it must be the page shown; after a recreation
        // instantiateItem puts the restored page in its place.
        storeFragment = new StoreFragment();
        commentFragment = new CommentFragment();
        mTitleList[0] = getString(R.string.business);
        // With menus the tabs are store, menu and comment; without them, store and comment, and
        // getCount and getItem branch on the same flag.
        if (deal.isHas_menus()) {
            menuFragment = new MenuFragment();
            mTitleList[1] = getString(R.string.menu);
            mTitleList[2] = getString(R.string.comment);
        } else {
            mTitleList[1] = getString(R.string.comment);
        }
        // loadVp must come after the titles are filled, because the adapter reads mTitleList for
        // the tab labels.
        loadVp();
        store_tv_title.setText(deal.getTitle());
        calcStar();
        // The logo goes through xUtils with the shared base.imageOptionsR settings, while the
        // image_url picture is fetched by hand below.
        x.image().bind(iv, deal.getLogo_url(), base.imageOptionsR);
        // The worker only fills the bitmap field and never touches views itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    URL url = new URL(deal.getImage_url());
                    URLConnection con = url.openConnection();
                    con.connect();
                    in = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // the UI may only be updated on the main thread
                Message message = new Message();
                message.what = 1;
                // Sent whether or not the download succeeded, so the handler also runs after a
                // failure.
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void loadVp() {
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());

        vp.setAdapter(adapter);
        // The offscreen limit equals the title count, which is at most three, so no page is
        // destroyed when the user swipes away from it.
        vp.setOffscreenPageLimit(mTitleList.length);
        // setupWithViewPager builds one tab per page, labelled by the adapter's getPageTitle.
        tabs.setupWithViewPager(vp);
    }

    @Event(R.id.activity_store_ll_route)
    private void route(View v) {
        Intent i = new Intent(this, RoutePlanActivity.class);
        // Only the deal's coordinates are passed, under the latitude and longitude extras.
        i.putExtra("latitude", this.deal.getLocation().getLatitude());
        i.putExtra("longitude", this.deal.getLocation().getLongitude());
        startActivity(i);
    }

    @Event(R.id.comment)
    private void comment(View v) {
        Intent i = new Intent(this, CommentActivity.class);
        i.putExtra("data", this.deal);
        // Request code 1 is matched in onActivityResult, which reloads the comments when
        // CommentActivity finishes with result code 1.
        startActivityForResult(i, 1);
    }

    @Event(R.id.tel)
    private void tel(View v) {
        String s = this.deal.getTelephone();
        // Numbers shorter than five characters are ignored, and no dialer opens.
        if (s.length() < 5) {
            return;
        }
        StringBuilder tel = new StringBuilder();
        // Keeps digits only and stops at the first comma, or at a space once at least one digit is
        // kept; for example "12-345 678" yields "12345".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('0' <= c && c <= '9') {
                tel.append(s.charAt(i));
            } else if (c == ',' || c == ' ' && tel.length() > 0) {
                break;
            }
        }
        Intent intent = new Intent();
        // ACTION_DIAL only fills in the dialer and the user still places the call, so no call
        // permission is involved.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + tel.toString()));
        startActivity(intent);
    }

    @Event(R.id.activity_store_iv_back)
    private void back(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, sent by comment(), is handled here.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    commentFragment.loadComment();
                }
        }
    }

    private void calcStar() {
        // Ratings above 5 are clamped so that at most five stars are filled.
        double f = this.deal.getRating();
        if (f > 5) {
            f = 5f;
        }
        ImageView[] stars = new ImageView[]{star1, star2, star3, star4, star5};
        // The label shows the clamped rating before any rounding, for example 3.5 or 5.0.
        star.setText(f + "");
        // Adding 0.2 before truncating rounds fractions of 0.8 or more up to a full star: 3.9
        // gives b = 4, while 3.7 gives b = 3.
        f += 0.2;
        int b = (int) f;
        f -= 0.2;
        // f is now the rating minus b, between about -0.2 and just under 0.8; for example 3.5
        // leaves 0.5 and 3.9 leaves -0.1.
        f -= b;
        // A remainder below 0.25 means no half star, and 0.25 up to 0.8 sets f to 5, which serves
        // only as a half-star flag. So 3.5 shows three full, one half and one empty star, and 3.1
        // shows three full and two empty.
        if (f < 0.25) {
            f = 0;
        } else if (f < 0.8) {
            f = 5;
        } else {
            f = 0;
        }
        int i;
        for (i = 0; i < b; i++) {
            stars[i].setImageResource(R.drawable.star_full);
        }
        // With b = 5 every star is already full, so the half and empty steps are skipped.
        if (b < 5) {
            if (f == 5) {
                stars[i++].setImageResource(R.drawable.star_half);
            }
            for (; i < 5; i++) {
                stars[i].setImageResource(R.drawable.star_empty);
            }
        }
    }

//    预订
    public void reservation(View v) {
        // Shows the booking panel; unlike the other handlers here, this one is public and carries
        // no @Event.
        reservation.setVisibility(View.VISIBLE);
    }

    @Event(R.id.store_reservation_ll_top)
    private void hideReservation(View v) {
        reservation.setVisibility(View.GONE);
    }

    @Event(R.id.store_reservation_ll_c)
    private void _reservation(View v) {
    }


    @SuppressWarnings("deprecation")
    @Event(R.id.date)
    private void date(View v) {
        // The picker opens on the stored slot, with the 1-based month converted back to 0-based.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Converted to 1-based before it is checked and stored; a rejected date keeps the
                // previous slot, and judgeDate shows the error toast.
                int m = monthOfYear + 1;
                if (judgeDate(year, m, dayOfMonth)) {
                    StoreActivity.this.year = year;
                    StoreActivity.this.month = m;
                    StoreActivity.this.day = dayOfMonth;
                    setDate(year, m, dayOfMonth);
                }
            }
        }, year, month - 1, day);
        dialog.show();
    }

    @Event(R.id.time)
    private void time(View v) {
        // Opens in 24-hour mode on the stored time; a rejected choice keeps the old time.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (judgeTime(hourOfDay, minute)) {
                    StoreActivity.this.hour = hourOfDay;
                    StoreActivity.this.minute = minute;
                    setTime(hourOfDay, minute);
                }
            }
        }, hour, minute, true);
        dialog.show();
    }

    /**
     * Compares against today: an earlier year, month or day fails. The three-day limit is applied
     * only when year and month equal today's, so on the 10th the 13th passes and the 14th fails.
     */
    private boolean judgeDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        boolean b = true;
        if (year < y) {
            b = false;
        } else if (year == y) {
            if (monthOfYear < month) {
                b = false;
            } else if (monthOfYear == month) {
                if (dayOfMonth < day) {
                    b = false;
                } else if (dayOfMonth - day > 3) {
                    b = false;
                }
            }
        }
        if (!b) {
            Toast.makeText(this, R.string.format_erro, Toast.LENGTH_SHORT).show();
        }
        return b;
    }

    private boolean judgeTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        boolean b = true;
        // The time limit applies only when the stored date is today; year here is the field,
        // compared with today's year in y.
        if (y == year && month == this.month && day == this.day) {
            if (hour > hourOfDay) {
                b = false;
            } else if (hour == hourOfDay && minute <= m) {
                b = false;
            }
        }
        if (!b) {
            Toast.makeText(this, R.string.format_erro, Toast.LENGTH_SHORT).show();
        }
        return b;
    }

    /**
     * Rechecks the stored slot at submit time, since the clock moves on after picking. A bad date
     * returns false with judgeDate's toast, while a past time on today shows its own toast.
     */
    private boolean judge() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean b = true;
        if (judgeDate(this.year, this.month, this.day)) {
            if (year == this.year && month == this.month && day == this.day) {
                if (hour > this.hour) {
                    b = false;
                } else if (hour == this.hour && minute >= this.minute) {
                    b = false;
                }
            }
        } else {
            return false;
        }
        if (!b) {
            Toast.makeText(this, R.string.format_erro, Toast.LENGTH_SHORT).show();
        }
        return b;
    }

    private void setTime(int hour, int minute) {
        // Zero-pads both parts to HH:mm; for example 9 and 5 give 09:05.
        time.setText((hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute));
    }

    private void setDate(int year, int month, int day) {
        // Writes yyyy-MM-dd with a padded month and day; ok() joins this text with the time label
        // to form reserve_date.
        date.setText(year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day));
    }

    @Event(R.id.store_reservation_tv_cancel)
    private void cancel(View v) {
        hideReservation(v);
    }

    @Event(2131493045)
    private void ok(View v) {
        // Booking needs a logged-in user; otherwise LoginActivity opens and the panel stays
        // visible.
        if (base.user == null) {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            return;
        }
        String mobile = phone.getText().toString();
        String ps = this.ps.getText().toString();
        // Builds "yyyy-MM-dd HH:mm" from the two labels, which always show the last accepted slot.
        String time = date.getText().toString() + " " + this.time.getText().toString();
        // Only the phone number is required; the remarks may be empty.
        if (mobile.length() == 0) {
            Toast.makeText(this, R.string.please_input_your_mobile, Toast.LENGTH_SHORT).show();
        } else if (!judge()) {
            return;
        } else {
            RequestParams params = new RequestParams("https://json.service.example:6628/app/v3/book_ok.php");
            params.addBodyParameter("mobile", mobile);
            params.addBodyParameter("remarks", ps);
            params.addBodyParameter("reserve_date", time);
            params.addBodyParameter("user_id", base.user.getUser().getUser_id());
            params.addBodyParameter("deal_id", deal.getDeal_id());
            // The listener hides the panel and shows alert in onStart, then dismisses alert in
            // onFinished.
            Http.post(params, base, new HttpListener() {
                @Override
                public void onStart() {
                    hideReservation(null);
                    alert.show();
                }

                @Override
                public void onFinished() {
                    alert.dismiss();
                }

                @Override
                public void onSuccess(String result) {
                    // The reply is shown through its msg field; unparsable JSON or a missing msg
                    // only logs the JSONException.
                    try {
                        JSONObject json = new JSONObject(result);
                        Toast.makeText(StoreActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hands out the fragments built in initInfo and creates any that are still null; the page
     * order depends on deal.isHas_menus().
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return deal.isHas_menus() ? 3 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFrament fragment;
            if (position == 0) {
                if (storeFragment == null) {
                    storeFragment = new StoreFragment();
                }
                fragment = storeFragment;
            } else if (position == 1 && deal.isHas_menus()) {
                if (menuFragment == null) {
                    menuFragment = new MenuFragment();
                }
                fragment = menuFragment;
            } else {
                if (commentFragment == null) {
                    commentFragment = new CommentFragment();
                }
                fragment = commentFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity gets the restored pages back, not the ones getItem hands out.
            Object frament = super.instantiateItem(container, position);
            if (frament instanceof CommentFragment) {
                commentFragment = (CommentFragment) frament;
            }
            return frament;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getCount never exceeds the number of filled entries, so only set titles are read.
            return mTitleList[position];
        }
    }

}
