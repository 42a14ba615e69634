/*
 * Lets the user reorder foods, and move them between categories, by dragging rows in a single flat
 * list. Each category from the static ShopActivity.menu becomes a header row, followed by that
 * category's foods. Header rows are FoodsBean objects whose food_id is the category's index as a
 * string and whose price is -1. Drops rotate the flat list, with position 0 protected. Submit
 * walks the list from header to header, rebuilding a menus array with each category's foods in
 * their new order, and posts it; code 0 finishes with RESULT_FIRST_USER.
 */
package com.syneria.qingyou.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.business.ShopActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_sort_food)
public class SortFoodActivity extends BaseActivity {

    @ViewInject(R.id.lv_list)
    private DragSortListView lv;

    @ViewInject(R.id.no_menu)
    private TextView no_menu;

    private Adapter adapter;
    private ArrayAdapter<String> ad;

    /**
     * Holds headers and foods in display order. Any food belongs to the nearest header above it,
     * so the first entry is always a header while the list is not empty.
     */
    private List<Menu.MenusBean.FoodsBean> list;
    private String deal_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        if (base.getSdk() < 19)
            findViewById(R.id._title).setVisibility(View.GONE);

        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
        lv.setDragScrollProfile(ssProfile);

        list = new ArrayList<>();

        deal_id = getIntent().getStringExtra("deal_id");

        // The no_menu view is shown by the list whenever the adapter reports zero rows.
        lv.setEmptyView(no_menu);

        // The index i is stored in the header so that both getView and submit can look the
        // category up again in ShopActivity.menu.getMenus().
        if (ShopActivity.menu.getMenus() != null) {
            for (int i = 0; i < ShopActivity.menu.getMenus().size(); i++) {
                Menu.MenusBean m = ShopActivity.menu.getMenus().get(i);
                List<Menu.MenusBean.FoodsBean> foods = m.getFoods();

                // Header row for the category: food_id holds the menu index, price -1 marks it
                Menu.MenusBean.FoodsBean header = new Menu.MenusBean.FoodsBean();
                header.setFood_id(i + "");
                header.setPrice(-1.0);
                list.add(header);

                // A category whose foods are null still gets its header, and submit sends it with
                // an empty foods array.
                if (m.getFoods() != null)
                    for (Menu.MenusBean.FoodsBean f : foods)
                        list.add(f);
            }
        }

        adapter = new Adapter();
        lv.setAdapter(adapter);
    }

    @Event(R.id.back)
    private void back(View v) {
        if (setted) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.setting_no_submit)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
        } else finish();
    }

    @Event(R.id.submit)
    private void submit(View v) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject j = new JSONObject();
                Menu.MenusBean.FoodsBean bean = list.get(i);
                // The header's food_id is parsed back into the category index; the menu_id sent
                // comes from the shared menu, not from the row.
                Menu.MenusBean b = ShopActivity.menu.getMenus().get(Integer.parseInt(bean.getFood_id()));
                j.put("menu_id", b.getMenu_id());
                JSONArray a = new JSONArray();
                // The inner loop shares i with the outer loop, so it consumes every food row that
                // follows the current header.
                for (i++; i < list.size(); i++) {
                    if (list.get(i).getPrice() == -1) {
                        // Steps back onto the header just found, so that the outer loop's i++
                        // lands on it instead of skipping it.
                        i--;
                        break;
                    } else {
                        JSONObject js = new JSONObject();
                        js.put("food_id", list.get(i).getFood_id());
                        js.put("food", list.get(i).getTitle());
                        a.put(js);
                    }
                }
                j.put("foods", a);
                array.put(j);
            }
            json.put("deal_id", deal_id);
            json.put("user_id", base.user.getUser().getUser_id());
            json.put("menus", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        submit(json.toString());
    }

    /**
     * Posts the JSON body with the shared alert shown during the request. Only code 0 sets the
     * result and finishes; other codes just show the server's msg as a toast.
     */
    private void submit(String s) {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/menus_up.php");
        params.setAsJsonContent(true);
        params.setBodyContent(s);
        Http.post(params, base, new HttpListener() {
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
                try {
                    JSONObject json = new JSONObject(result);
                    Toast.makeText(SortFoodActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();

                    if (json.getInt("code") == 0) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set by any accepted drop and read by back() to decide whether to confirm before leaving.
     */
    private boolean setted = false;
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto position 0, or of the first header, is ignored entirely, so no food row
            // can be placed above the first header. Ignored drops leave setted unchanged.
            if (to != 0 && from != 0) {
                setted = true;

                // Adjacent swaps move the dragged row, and whichever header ends up above a food
                // decides its category on submit. For example, [H0,F1,F2,H1,F3] with from=4 and
                // to=2 becomes [H0,F1,F3,F2,H1], so F3 now belongs to category 0.
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(list, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(list, i, i - 1);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

        }
    };

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Beyond 80% of the scroll zone the speed is row count times 1000; below that it is 10
            // times w, so w=0.3 gives 3.
            return w > 0.8f ? ((float) adapter.getCount()) / 0.001f
                    : 10.0f * w;
        }
    };

    private class Adapter extends BaseAdapter {

        private LayoutInflater inflater;

        public Adapter() {
            inflater = LayoutInflater.from(SortFoodActivity.this);
        }

        @Override
        public int getCount() {
            // When the shared menus are null, init added nothing, so zero rows are reported and
            // the empty view appears.
            return ShopActivity.menu.getMenus() == null ? 0
                    : list.size();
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
            View view;
            // A price of -1 picks the header layout, with its arrow hidden and its title taken
            // from the category at the stored index. Any other price picks the food layout.
            if (list.get(position).getPrice() == -1) {
                view = inflater.inflate(R.layout.adapter_business_menu_title, null);
                view.setBackgroundResource(R.drawable.list_selector_gray);
                ImageView down = view.findViewById(R.id._down_title);
                TextView title = view.findViewById(R.id.title);
                title.setText(ShopActivity.menu.getMenus().get(Integer.parseInt(list.get(position).getFood_id())).getTitle());
                down.setVisibility(View.GONE);
            } else {
                view = inflater.inflate(R.layout.adapter_business_menu_main, null);
                ImageView image = view.findViewById(R.id.image);
                TextView title = view.findViewById(R.id.title);
                TextView price = view.findViewById(R.id.price);
                // The food image is loaded asynchronously by xUtils from the row's image_url.
                x.image().bind(image, list.get(position).getImage_url());
                title.setText(list.get(position).getTitle());
                // The price is shown as the yen sign followed by the double's default string, so
                // 12.0 appears as ￥12.0.
                price.setText("￥" + list.get(position).getPrice());
            }

            return view;
        }
    }

}
