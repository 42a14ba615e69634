/*
 * Shows the shop's menu categories in a drag-and-drop list so they can be reordered and saved. The
 * rows are copied from the static ShopActivity.menu into a local list. Each drop rotates that list
 * and refreshes the adapter, which draws the list directly. Submit serialises the current order as
 * JSON and posts it; a response code of 0 finishes the activity with RESULT_FIRST_USER. The setted
 * flag records unsaved drops, so that leaving through the back button or back key asks for
 * confirmation first.
 */
package com.syneria.qingyou.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

@ContentView(R.layout.activity_sort_category)
public class SortCategoryActivity extends BaseActivity{

    @ViewInject(R.id.lv)
    private DragSortListView lv;

    private Adapter adapter;
    private LayoutInflater inflater;

    /**
     * Working copy of the categories in display order: drops reorder it in place, the adapter
     * reads it by position, and submit sends it in exactly this order.
     */
    private List<Bean> list;
    /**
     * Read from the launching intent and sent back in the request body; it is null if the extra
     * was not supplied.
     */
    private String deal_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Below API 19 the view with id _title is hidden.
        if (base.getSdk() < 19)
            findViewById(R.id._title).setVisibility(View.GONE);
        inflater = LayoutInflater.from(this);

        // The drag listeners are attached before the adapter, and the list is filled before the
        // adapter exists, so the first layout already shows every category.
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
        lv.setDragScrollProfile(ssProfile);

        deal_id = getIntent().getStringExtra("deal_id");

        list = new ArrayList<>();
        getList();

        adapter = new Adapter();
        lv.setAdapter(adapter);
    }
    
    /**
     * Copies only title and menu_id from each category of the shared ShopActivity.menu, so
     * reordering here never changes that shared object. If there are no menus, the list stays
     * empty and the screen shows no rows.
     */
    private void getList() {
        if (ShopActivity.menu.getMenus() != null) {
            for (Menu.MenusBean m : ShopActivity.menu.getMenus()) {
                Bean b = new Bean();
                b.setTitle(m.getTitle());
                b.setMenu_id(m.getMenu_id());
                list.add(b);
            }
        }
    }

    /**
     * Holds the only two fields per row that the screen displays and the request sends.
     */
    class Bean {

        private String menu_id;
        private String title;

        public String getMenu_id() {
            return menu_id;
        }

        public void setMenu_id(String menu_id) {
            this.menu_id = menu_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Builds {deal_id, user_id, menus:[{menu_id, title}, ...]} with the menus in current list
     * order. If a JSONException is thrown, it is only printed and whatever was built so far is
     * still posted.
     */
    @Event(R.id.submit)
    private void submit(View v) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Bean b : list) {
                JSONObject j = new JSONObject();
                j.put("menu_id", b.getMenu_id());
                j.put("title", b.getTitle());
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
     * Posts the string as a raw JSON body and shows the shared alert for the lifetime of the
     * request. Only code 0 closes the screen; any other code just shows the server's msg as a
     * toast.
     */
    private void submit(String data) {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/menus_category_up.php");
        params.setAsJsonContent(true);
        params.setBodyContent(data);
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
                    Toast.makeText(SortCategoryActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();

                    if (json.getInt("code") == 0) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Cleared as soon as the request is handed to Http.post, without waiting for the response.
        setted = false;
    }

    @Event(R.id.back)
    private void back(View v) {
        // When setted is true, a confirmation dialog appears: the positive button finishes without
        // submitting, and the negative button has no listener, so it only dismisses the dialog.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs back(), which asks before leaving unsaved drags; other keys go on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Becomes true on any drop and is cleared by submit; back() uses it to decide whether to
     * prompt.
     */
    private boolean setted = false;
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            setted = true;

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
    };
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

        }
    };

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // When the drag sits more than 80% into the scroll zone, the speed jumps to row count
            // times 1000 (20 rows give 20000). Otherwise it grows linearly, so w=0.5 gives 5.
            return w > 0.8f ? ((float) adapter.getCount()) / 0.001f
                    : 10.0f * w;
        }
    };

    /**
     * Reads the outer list directly, so any change to list must be followed by
     * notifyDataSetChanged, as drop() does.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0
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
            // Inflates a fresh row on every call rather than reusing convertView.
            View view = inflater.inflate(R.layout.adapter_business_menu_title, null);

            TextView title = view.findViewById(R.id.title);
            title.setText(list.get(position).getTitle());

            return view;
        }
    }

}
