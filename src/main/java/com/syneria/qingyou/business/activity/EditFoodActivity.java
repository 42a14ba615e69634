/*
 * Shows the shop's menu as expandable groups of foods and lets the user add, edit or delete foods.
 * The adapter keeps no copy of the data, so every count and view reads the static
 * ShopActivity.menu when it is called. A group header's add button and a tap on a food row both
 * open SetMenuItem under request code 1, and a result of 1 triggers getMenu, which reloads the
 * whole menu from the server into ShopActivity.menu and redraws the list. A confirmed delete posts
 * the food_id and, on code 0, reloads the same way. The back button returns result 0.
 */
package com.syneria.qingyou.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.business.ShopActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_edit_food)
public class EditFoodActivity extends BaseActivity {
    @ViewInject(R.id.elv)
    private ExpandableListView elv;
    private Adapter adapter;
    @ViewInject(R.id.no_menu)
    private TextView no_menu;
    private String deal_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        adapter = new Adapter();
        deal_id = getIntent().getStringExtra("deal_id");
        // no_menu shows in place of the list whenever the adapter reports zero groups.
        elv.setEmptyView(no_menu);
        elv.setAdapter(adapter);
        // Runs only once, in init, so groups that first appear after a getMenu reload are not
        // expanded by this loop.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            elv.expandGroup(i);
        }
    }

    @Event(value = R.id.elv, type = ExpandableListView.OnChildClickListener.class)
    private boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, int childPosition, long id) {
        Intent i = new Intent(this, SetMenuItem.class);
        // Editing passes the food under "data". Adding, in getGroupView, passes the group index
        // under "i".
        i.putExtra("menu_id", ShopActivity.menu.getMenus().get(groupPosition).getMenu_id());
        i.putExtra("deal_id", deal_id);
        // putExtra accepts this object only because FoodsBean is Serializable or Parcelable.
        i.putExtra("data", ShopActivity.menu.getMenus().get(groupPosition).getFoods().get(childPosition));
        startActivityForResult(i, 1);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 1 from SetMenuItem triggers a reload; any other result leaves the list
        // as it is.
        if (requestCode == 1 && resultCode == 1) {
            getMenu();
        }
    }

    /**
     * Fetches the menu with deal_id as a query parameter, then replaces ShopActivity.menu as a
     * whole with the Gson-parsed reply, which the adapter reads on the next redraw. Other screens
     * that read the static field see the new object too.
     */
    private void getMenu() {
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/menus.php");
        params.addQueryStringParameter("deal_id", deal_id);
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
                // Logs the raw reply only when Base.DEBUG is set.
                if (Base.DEBUG) {
                    Log.e("EditFoodActivity", result);
                }
                Gson g = new Gson();
                ShopActivity.menu = g.fromJson(result, Menu.class);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.back)
    private void back(View view) {
        setResult(0);
        finish();
    }

    private class Adapter extends BaseExpandableListAdapter {
        LayoutInflater inflater = LayoutInflater.from(EditFoodActivity.this);

        @Override
        public int getGroupCount() {
            // A null menu list counts as zero groups, which brings up the no_menu view.
            return ShopActivity.menu.getMenus() == null ? 0 : ShopActivity.menu.getMenus().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose foods list is null counts as having no children.
            return ShopActivity.menu.getMenus().get(groupPosition).getFoods() == null ? 0 : ShopActivity.menu.getMenus().get(groupPosition).getFoods().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return ShopActivity.menu.getMenus().get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return ShopActivity.menu.getMenus().get(groupPosition).getFoods().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, consistent with hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Views are reused, so the add listener is set again on each bind to capture this
            // group's position rather than an earlier one.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_add_menu_activity_title, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView add = (ImageView) convertView.findViewById(R.id.add);
            title.setText(ShopActivity.menu.getMenus().get(groupPosition).getTitle());
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(EditFoodActivity.this, SetMenuItem.class);
                    i.putExtra("i", groupPosition);
                    i.putExtra("deal_id", deal_id);
                    i.putExtra("menu_id",ShopActivity.menu.getMenus().get(groupPosition).getMenu_id());
                    startActivityForResult(i, 1);
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Menu.MenusBean.FoodsBean foodsBean = ShopActivity.menu.getMenus().get(groupPosition).getFoods().get(childPosition);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_add_menu_activity_main, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView price = (TextView) convertView.findViewById(R.id.price);
            ImageView sub = (ImageView) convertView.findViewById(R.id.sub);
            // xUtils loads the picture from image_url into the reused ImageView.
            x.image().bind(image, foodsBean.getImage_url());
            title.setText(foodsBean.getTitle());
            price.setText("￥" + foodsBean.getPrice());
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditFoodActivity.this)
                            .setMessage(R.string.confirm_delete).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The food is looked up again by group and child position when
                                    // OK is pressed, rather than taken from the foodsBean bound
                                    // above.
                                    delete(ShopActivity.menu.getMenus().get(groupPosition).getFoods().get(childPosition).getFood_id());
                                }
                            });
                    builder.show();
                }
            });
            return convertView;
        }

        /**
         * Deletes one food by food_id and, on code 0, reloads the whole menu through getMenu
         * instead of removing the row locally.
         */
        private void delete(String food_id) {
            RequestParams params = new RequestParams("https://api.example:6628/app/v3/menus_del.php");
            params.addBodyParameter("deal_id", deal_id);
            params.addBodyParameter("user_id", base.user.getUser().getUser_id());
            params.addBodyParameter("food_id",food_id);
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
                    // Unlike getMenu, this logs the reply whether or not DEBUG is set.
                    Log.d("Adapter",result);
                    JSONObject json;
                    try {
                        json = new JSONObject(result);
                        Toast.makeText(EditFoodActivity.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                        if(json.getInt("code") == 0){
                            getMenu();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps child rows enabled, which is what lets taps reach onChildClick.
            return true;
        }
    }
}
