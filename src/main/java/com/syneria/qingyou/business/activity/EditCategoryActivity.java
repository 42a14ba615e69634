/*
 * Lists the current shop's menu categories and lets the user rename, delete or add them on the
 * server while keeping a local list in step. getList copies the title and menu_id of each entry in
 * ShopActivity.menu into Bean rows once at start. A tap opens a rename dialog that leads to
 * submitTitle, a long press asks before delete, and the add button opens the same dialog empty for
 * submit. Each request posts deal_id and user_id, and only a reply with code 0 changes the local
 * list and sets setted; ShopActivity.menu itself is never modified here. Leaving by the back
 * button or the back key returns 1 if any change succeeded and 0 otherwise.
 */
package com.syneria.qingyou.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.business.ShopActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_edit_category)
public class EditCategoryActivity extends BaseActivity {
    @ViewInject(R.id.lv)
    private ListView lv;
    private Adapter adapter;
    /**
     * Rows shown by the adapter; a row's index equals its ListView position, which the dialogs use
     * to find it.
     */
    private List<Bean> list;
    private String deal_id;
    /**
     * Becomes true after any add, rename or delete answered with code 0, and picks the result code
     * on exit.
     */
    private boolean setted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        deal_id = getIntent().getStringExtra("deal_id");
        list = new ArrayList<>();
        getList();
        adapter = new Adapter();
        lv.setAdapter(adapter);
    }

    /**
     * A null menu list adds nothing, so the screen shows no rows.
     */
    private void getList() {
        if (ShopActivity.menu.getMenus() != null) {
            for (Menu.MenusBean menusBean : ShopActivity.menu.getMenus()) {
                Bean b = new Bean();
                b.setTitle(menusBean.getTitle());
                b.setMenu_id(menusBean.getMenu_id());
                list.add(b);
            }
        }
    }

    @Event(value = R.id.lv, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Reuses the alert_dialg layout, with its et_title field prefilled with the row's current
        // title.
        View v = LayoutInflater.from(this).inflate(R.layout.alert_dialg, null);
        final TextView title = (TextView) v.findViewById(R.id.et_title);
        title.setText(list.get(position).getTitle());
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setView(v).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty title only raises a toast; the dialog still closes, because
                        // AlertDialog buttons dismiss it on click.
                        if (title.getText().length() == 0) {
                            Toast.makeText(EditCategoryActivity.this, R.string.complete_information, Toast.LENGTH_SHORT).show();
                        } else {
                            // position is the row tapped when the dialog opened.
                            submitTitle(position, list.get(position).getMenu_id(), title.getText().toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    @Event(value = R.id.lv, type = AdapterView.OnItemLongClickListener.class)
    private boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(R.string.delete_category)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(position);
                    }
                });
        alert.show();
        // Returning true consumes the long press, so the same touch does not also fire onItemClick
        // and open the rename dialog.
        return true;
    }

    /**
     * Deletes the category at position by its menu_id. The position is the one captured when the
     * confirm dialog opened.
     */
    private void delete(final int position) {
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/menus_category_del.php");
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("menu_id", list.get(position).getMenu_id());
        params.addBodyParameter("deal_id", deal_id);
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
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Toast.makeText(EditCategoryActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        // Removing by index shifts the later rows up one, and notifyDataSetChanged
                        // redraws them.
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                        setted = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.add)
    private void add(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialg, null);
        final TextView title = (TextView) view.findViewById(R.id.et_title);
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setView(view).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (title.getText().length() == 0) {
                            Toast.makeText(EditCategoryActivity.this, R.string.complete_information, Toast.LENGTH_SHORT).show();
                        } else {
                            submit(title.getText().toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Posts to the same endpoint as submitTitle, but without a menu_id. On code 0 the new row
     * takes its id from the reply's "menus" field and is appended at the end of the list.
     */
    private void submit(final String title) {
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/menus_category_ok.php");
        params.addBodyParameter("deal_id", deal_id);
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("title", title);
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
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Toast.makeText(EditCategoryActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        // setted is raised before "menus" is read, so a code-0 reply lacking that
                        // key still reports a change on exit even though no row is added.
                        setted = true;
                        Bean b = new Bean();
                        b.setMenu_id(json.getString("menus"));
                        b.setTitle(title);
                        list.add(b);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the row's existing menu_id with the new title. On code 0 the title is changed in
     * place, so the row keeps its position.
     */
    private void submitTitle(final int position, String id, final String title) {
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/menus_category_ok.php");
        params.addBodyParameter("deal_id", deal_id);
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("menu_id", id);
        params.addBodyParameter("title", title);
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
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Toast.makeText(EditCategoryActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        setted = true;
                        list.get(position).setTitle(title);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.back)
    private void back(View v) {
        // Same result choice as the back key in onKeyDown.
        if (setted) {
            setResult(1);
        } else {
            setResult(0);
        }
        finish();
    }

    /**
     * The back key reports the result and closes the screen. setResult is called before finish so
     * the caller receives it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (setted) {
            setResult(1);
        } else {
            setResult(0);
        }
        finish();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Plain holder for one category row: its shown title and the server's menu_id, both strings.
     */
    class Bean {
        private String title;
        private String menu_id;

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
     * Inflates a new row on every call without reusing convertView, and hides the _down_title
     * image. Item ids are row positions.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(EditCategoryActivity.this);

        @Override
        public int getCount() {
            // Guards against list being null, which gives zero rows.
            return list == null ? 0 : list.size();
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
            View view = inflater.inflate(R.layout.adapter_business_menu_title, null);
            ImageView down = (ImageView) view.findViewById(R.id._down_title);
            TextView title = (TextView) view.findViewById(R.id.title);
            down.setVisibility(View.GONE);
            title.setText(list.get(position).getTitle());
            return view;
        }
    }
}
