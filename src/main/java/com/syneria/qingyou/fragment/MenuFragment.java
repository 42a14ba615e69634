/*
 * Shows a store's menu as two linked lists: category titles on one side and the foods of the
 * selected category on the other, with per-food quantity buttons and a running total. After the
 * view exists, init wires both adapters and getMenu fetches the menu by deal id, fills list_menu
 * and seeds hash with a zero count for each food id. A title click stores its index in po, which
 * MainAdapter re-reads on each refresh to pick the shown category. The add and sub handlers keep
 * hash, shop_size and the total text in step. The cart and order screens receive hash and the
 * parsed menu, and onActivityResult rebuilds the count and the total from hash.
 */
package com.syneria.qingyou.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.OrderForm;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ShopCar;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.store_tab_menu)
public class MenuFragment extends BaseFrament {

    @ViewInject(R.id.store_tab_menu_lv_list1)
    private ListView list1;

    @ViewInject(R.id.store_tab_menu_lv_list2)
    private ListView list2;

    private TitleAdapter adapter1;

    private MainAdapter adapter2;

    /**
     * Parsed menu response, passed whole to the cart and order screens; it stays null until a load
     * succeeds.
     */
    private Menu bean_menu;

    /**
     * Quantity per food id, seeded with 0 for every food of a non-empty category; add, sub and the
     * rebuild in onActivityResult unbox its values, so a food's key must exist before its row is
     * used.
     */
    private HashMap<String, Integer> hash;

    /**
     * Title row last highlighted; null until the first title click.
     */
    private View previousView;

    private LayoutInflater inflater;

    /**
     * Categories in response order; TitleAdapter shows every entry and MainAdapter shows the foods
     * of the entry at index po.
     */
    public List<Menu.MenusBean> list_menu;

    private StoreActivity activity;

    @ViewInject(R.id.activity_store_ll_shop_car)
    private LinearLayout shopCar;

    @ViewInject(R.id.activity_store_tv_total_cost)
    private TextView tv_total_cost;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Index in list_menu of the selected category, starting at the first.
     */
    int po = 0;

    /**
     * Total number of items across all foods, kept equal to the sum of hash values by add, sub and
     * onActivityResult; the cart and reservation actions do nothing while it is zero.
     */
    private int shop_size = 0;

    private void init() {
        hash = new HashMap<>();
        list_menu = new ArrayList<>();
        // The cast ties this fragment to StoreActivity, whose deal supplies the purchase flag and
        // the deal id.
        activity = (StoreActivity) getActivity();
        inflater = LayoutInflater.from(getActivity());
        // The cart bar is made visible only for deals that allow purchase; otherwise it keeps its
        // layout visibility.
        if (activity.deal.isAllow_purchase()) {
            shopCar.setVisibility(View.VISIBLE);
        }
        shopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopCar(v);
            }
        });

        // Both adapters are attached before loading and list_menu already exists, so they report 0
        // rows until the response arrives and notifies them.
        adapter1 = new TitleAdapter();
        adapter2 = new MainAdapter();
        list1.setAdapter(adapter1);
        list2.setAdapter(adapter2);
        //数据加载
        getMenu();

    }

    private void getMenu() {
        RequestParams params = new RequestParams("https://json.api-server.example:6628/app/v3/menus.php");
        params.addQueryStringParameter("deal_id", activity.deal.getDeal_id());
        // The alert is shown for as long as the request runs and is dismissed on finish, whether
        // the request succeeds or not.
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) {
                    Log.d("StoreActivity", result);
                }
                Gson g = new Gson();
                bean_menu = g.fromJson(result, Menu.class);
                // With no menus in the response nothing is added, so both lists stay empty and
                // hash has no keys.
                if (bean_menu.getMenus() != null) {
                    for (Menu.MenusBean bean : bean_menu.getMenus()) {
                        // Categories without foods get no hash entries, but they are still added
                        // to list_menu as titles with an empty food list.
                        if (bean.getFoods() == null || bean.getFoods().size() == 0) {
                            continue;
                        }
                        for (Menu.MenusBean.FoodsBean foodsBean : bean.getFoods()) {
                            hash.put(foodsBean.getFood_id(), 0);
                        }
                    }
                    // addAll appends to what list_menu already holds; the adapters are then told
                    // to redraw.
                    list_menu.addAll(bean_menu.getMenus());

                    adapter1.notifyDataSetChanged();
                    adapter2.notifyDataSetChanged();
                }
            }
        });
    }

    class TitleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list_menu == null ? 0 : list_menu.size();
        }

        @Override
        public Object getItem(int position) {
            return list_menu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.store_tab_menu_adapter1, null);
            }
            // Row 0 is painted white to mark the initial selection, matching po starting at 0; no
            // other row's background is set here.
            if (position == 0) {
                convertView.setBackgroundResource(R.color.white);
            }
            TextView title = (TextView) convertView.findViewById(R.id.store_tab_menu_adapter1_tv_title);
            title.setText(list_menu.get(position).getTitle());
            return convertView;
        }
    }

    /**
     * Zeroes every count but keeps the keys; put on an existing key is not a structural change, so
     * doing it while iterating the entry set does not throw.
     */
    private void mapClean() {
        for (Map.Entry<String, Integer> entry : hash.entrySet()) {
            hash.put(entry.getKey(), 0);
        }
    }

    /**
     * Opens the cart with the counts, the menu and the deal under request code 0, and only when at
     * least one item is selected.
     */
    @Event(R.id.activity_store_ll_shop_car)
    private void shopCar(View v) {
        if (shop_size != 0) {
            Intent i = new Intent(activity, ShopCar.class);
            i.putExtra("map", hash);
            i.putExtra("list", bean_menu);
            i.putExtra("l", activity.deal);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Without a logged-in user this shows a toast and opens login; otherwise, with items selected,
     * it opens the order form under request code 1.
     */
    @Event(R.id.fragment_store_tv_reservation)
    private void reservation(View v) {
        if (base.user == null) {
            Toast.makeText(getActivity(), R.string.no_login, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        } else {
            if (shop_size != 0) {
                Intent i = new Intent(getActivity(), OrderForm.class);
                i.putExtra("map", hash);
                i.putExtra("list", bean_menu);
                i.putExtra("indexlist", activity.deal);
                startActivityForResult(i, 1);
            }
        }
    }

    /**
     * Moves the white highlight to the clicked title. On the first click, the row at visible child
     * 0 is reset instead, which matches the row TitleAdapter painted white. Setting po and then
     * notifying MainAdapter switches the food list.
     */
    @Event(value = R.id.store_tab_menu_lv_list1, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (previousView == null) {
            list1.getChildAt(0).setBackgroundResource(R.color.gray_d);
        } else {
            previousView.setBackgroundResource(R.color.gray_d);
        }
        view.setBackgroundResource(R.color.white);
        previousView = view;

        po = position;
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK result leaves the counts and the total text untouched.
        if (resultCode == Activity.RESULT_OK) {
            return;
        }

        // Result code 1 either carries a new count map or no data, in which case all counts reset;
        // other non-OK codes keep hash and still rebuild below.
        if (resultCode == 1) {
            if (data == null) {
                mapClean();
            } else {
                hash = (HashMap<String, Integer>) data.getSerializableExtra("map");
            }
        }
        // Rebuilds shop_size and the total from hash over every food. For example, two of a food
        // priced 12.5 plus one priced 3.0 give shop_size 3 and a total of 28.0.
        shop_size = 0;
        adapter2.notifyDataSetChanged();
        BigDecimal total = new BigDecimal(0);
        for (Menu.MenusBean menusBean : list_menu) {
            if (menusBean.getFoods() == null || menusBean.getFoods().size() == 0) {
                continue;
            }
            for (Menu.MenusBean.FoodsBean bean : menusBean.getFoods()) {
                if (hash.get(bean.getFood_id()) != 0) {
                    shop_size += hash.get(bean.getFood_id());
                    // Building BigDecimal from the price's string form keeps the sum exact in
                    // decimal, so 12.5 × 2 is exactly 25.0.
                    BigDecimal price = new BigDecimal(bean.getPrice() + "");
                    BigDecimal count = new BigDecimal(String.valueOf(hash.get(bean.getFood_id())));
                    total = total.add(count.multiply(price));
                }
            }
        }
        // The one-character currency prefix written here is what addMoney and subMoney strip with
        // substring(1).
        tv_total_cost.setText("￥" + total.toString());
    }

    class MainAdapter extends BaseAdapter {

        /**
         * Category whose foods are listed; null until list_menu has entries.
         */
        private Menu.MenusBean bean;

        /**
         * When init builds this adapter, list_menu is still empty, so bean stays null and getCount
         * returns 0.
         */
        public MainAdapter() {
            if (list_menu.size() != 0) {
                bean = list_menu.get(po);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            if (list_menu.size() != 0) {
                bean = list_menu.get(po);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bean == null || bean.getFoods() == null ? 0 : bean.getFoods().size();
        }

        @Override
        public Object getItem(int position) {
            return bean.getFoods().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Menu.MenusBean.FoodsBean f = bean.getFoods().get(position);
            final Holder holder;
            // Recycled rows carry their Holder as the tag; new rows get one filled by xUtils view
            // injection.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.store_tab_menu_adapter2, parent, false);

                holder = new Holder();

                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }

            x.image().bind(holder.image, f.getImage_url(), base.imageOptions);
            // Opens the image viewer with zoom URLs and titles for all foods of the current
            // category, starting at this row's position.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> urls = new ArrayList<>();
                    ArrayList<String> infos = new ArrayList<>();
                    for (Menu.MenusBean.FoodsBean foodsBean : bean.getFoods()) {
                        urls.add(foodsBean.getImage_url_zoom());
                        infos.add(foodsBean.getTitle());
                    }
                    Intent i = new Intent(activity, ImageShowActivity.class);
                    i.putStringArrayListExtra("urls", urls);
                    i.putStringArrayListExtra("infos", infos);
                    i.putExtra("sign", position);
                    startActivity(i);
                }
            });
            holder.title.setText(f.getTitle());
            holder.price.setText("￥" + f.getPrice());
            holder.num.setText(hash.get(f.getFood_id()) + "");

            // When purchase is not allowed the add button is hidden. A zero price makes the row
            // display-only: add, sub and count are hidden and the price is gone.
            if (!activity.deal.isAllow_purchase()) {
                holder.add.setVisibility(View.INVISIBLE);
            } else {
                if (f.getPrice() == 0) {
                    holder.add.setVisibility(View.INVISIBLE);
                    holder.sub.setVisibility(View.INVISIBLE);
                    holder.num.setVisibility(View.INVISIBLE);
                    holder.price.setVisibility(View.GONE);
                } else {
                    holder.add.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.VISIBLE);
                    // The minus button and the count appear only once the food has at least one
                    // item.
                    if (hash.get(f.getFood_id()) == 0) {
                        holder.sub.setVisibility(View.INVISIBLE);
                        holder.num.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sub.setVisibility(View.VISIBLE);
                        holder.num.setVisibility(View.VISIBLE);
                    }

                    // Listeners are set again on every bind because rows are recycled; capturing f
                    // and holder ties each click to the food currently shown.
                    holder.add.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            add(f.getFood_id(), holder, f);
                        }
                    });

                    holder.sub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sub(f.getFood_id(), holder, f);
                        }
                    });
                }
            }


            return convertView;
        }

        /**
         * Caps each food at 99, and at the cap a click does nothing. Otherwise it raises the count
         * and shop_size by one and adds one unit price to the shown total. For example, with price
         * 8.5 a total of 17.0 becomes 25.5.
         */
        private void add(String id, MainAdapter.Holder holder, Menu.MenusBean.FoodsBean f) {
            if (hash.get(id) != 99) {
                shop_size++;
                hash.put(id, hash.get(id) + 1);
                if (hash.get(id) > 0) {
                    holder.sub.setVisibility(View.VISIBLE);
                    holder.num.setVisibility(View.VISIBLE);
                }
                holder.num.setText(hash.get(id) + "");
                BigDecimal price = new BigDecimal(f.getPrice() + "");
                addMoney(price);
            }
        }

        /**
         * Takes one unit price off the total and lowers shop_size and the count by one, hiding the
         * minus button and the count at zero. It relies on the minus button being visible only
         * while the count is above zero.
         */
        private void sub(String id, MainAdapter.Holder holder, Menu.MenusBean.FoodsBean f) {
            subMoney(new BigDecimal(f.getPrice() + ""));
            shop_size--;
            hash.put(id, hash.get(id) - 1);
            if (hash.get(id) == 0) {
                holder.sub.setVisibility(View.INVISIBLE);
                holder.num.setVisibility(View.INVISIBLE);
                holder.num.setText("0");
            } else {
                holder.num.setText(hash.get(id) + "");
            }
        }

        /**
         * Row views, filled by xUtils injection from the row layout in getView.
         */
        class Holder {
            @ViewInject(R.id.store_tab_menu_adapter2_tv_title)
            TextView title;
            @ViewInject(R.id.store_tab_menu_adapter2_tv_price)
            TextView price;
            @ViewInject(R.id.store_tab_menu_adapter2_ib_add)
            ImageButton add;
            @ViewInject(R.id.store_tab_menu_adapter2_ib_sub)
            ImageButton sub;
            @ViewInject(R.id.store_tab_menu_adapter2_iv)
            ImageView image;
            @ViewInject(R.id.store_tab_menu_adapter2_tv_num)
            TextView num;
        }
    }

    /**
     * Parses the shown total after its one-character prefix and adds num, so the text must hold
     * that prefix followed by a decimal number.
     */
    public void addMoney(BigDecimal num) {
        BigDecimal money = new BigDecimal(tv_total_cost.getText().toString().substring(1));
        tv_total_cost.setText("￥" + money.add(num).toString());
    }

    /**
     * Same parsing as addMoney, subtracting num; sub calls it once per removed item.
     */
    public void subMoney(BigDecimal num) {
        BigDecimal money = new BigDecimal(tv_total_cost.getText().toString().substring(1));
        tv_total_cost.setText("￥" + money.subtract(num).toString());
    }
}
