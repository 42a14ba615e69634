/*
 * Shows the cart for one shop and lets the user change quantities before ordering. init reads a
 * food_id-to-count map, the shop menu and a deal from the intent, lists every food whose count is
 * non-zero and sums the counts into size. The adapter's add and sub edit the shared map and size
 * in place and set setted. Leaving hands the edited map back with result 1 only when something
 * changed, and a logged-in user with a non-empty cart is sent to OrderForm with the map, menu and
 * deal.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_shop_car)
public class ShopCar extends BaseActivity {
    @ViewInject(R.id.shopcar_lv_list) private ListView lv_list;
    private LayoutInflater inflater;
    private HashMap<String,Integer> hash;
    private ArrayList<Menu.MenusBean.FoodsBean> list;
    /**
     * Set by any quantity change; decides whether back returns the edited map.
     */
    private boolean setted=false;
    private Menu bean_menu;
    private Business.DealsBean deal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        if(base.getSdk() < Build.VERSION_CODES.KITKAT){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        list=new ArrayList<>();
        inflater=LayoutInflater.from(this);
        // The map must hold a count for every food in the menu, since a missing id would fail when
        // the Integer is unboxed.
        hash = (HashMap<String, Integer>) getIntent().getSerializableExtra("map");
        bean_menu=getIntent().getParcelableExtra("list");
        deal=getIntent().getParcelableExtra("l");
        // For counts {a:2, b:0, c:1}, the list becomes [a, c] and size becomes 3.
        for(Menu.MenusBean m:bean_menu.getMenus()){
            if(m.getFoods()!=null && m.getFoods().size()!=0){
                for(Menu.MenusBean.FoodsBean f:m.getFoods()){
                    if(hash.get(f.getFood_id())!=0){
                        size+=hash.get(f.getFood_id());
                        list.add(f);
                    }
                }
            }else{
                continue;
            }
        }
        Adapter adapter=new Adapter();
        lv_list.setAdapter(adapter);
    }


    @Event(R.id.store_content_orderform)
    private void submit(View v){
        if(base.user!=null){
            boolean selected=false;
            // With at least one listed item this loop only tests size, so selected is true exactly
            // when the total count is not zero.
            for(int j=0;j<list.size();j++){
                if(size!=0){
                    selected=true;
                    break;
                }
            }
            if(selected){
                Intent i=new Intent(this,OrderForm.class);
                i.putExtra("map",hash);
                i.putExtra("list",bean_menu);
                i.putExtra("indexlist",deal);
                startActivityForResult(i,1);
            }
        }else{
            Toast.makeText(this,R.string.no_login,Toast.LENGTH_SHORT).show();
            Intent i=new Intent(this,LoginActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from OrderForm is passed up and this screen closes as well.
        if(resultCode==1){
            setResult(1,null);
            finish();
        }
    }

    @Event(R.id._left)
    private void back(View v){
        // Without changes no intent is returned, so the caller keeps its own map.
        if(setted){
            Intent i=new Intent();
            i.putExtra("map",hash);
            setResult(1,i);
        }
        finish();
    }

    /**
     * Total number of units across all foods, kept in step with the map by add and sub.
     */
    private int size=0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // back sets the result and calls finish before the default key handling runs.
                back(null);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class Adapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Rows are fixed when init runs, so a food brought down to 0 keeps its row and shows
            // 0.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items have no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Menu.MenusBean.FoodsBean f=list.get(position);
            Holder holder;
            if(convertView != null){
                holder=(Holder)convertView.getTag();
            }else{
                convertView=inflater.inflate(R.layout.store_tab_menu_adapter2,parent,false);
                holder=new Holder();
                convertView.setTag(holder);
                // Injecting once per new row fills the Holder fields from the inflated layout;
                // reused rows take the Holder from the tag.
                x.view().inject(holder,convertView);
            }
            holder.price.setText("￥"+f.getPrice());
            holder.num.setText(""+String.valueOf(hash.get(f.getFood_id())));
            holder.num.setVisibility(View.VISIBLE);
            holder.sub.setVisibility(hash.get(f.getFood_id())==0?View.INVISIBLE:View.VISIBLE);
            holder.title.setText(f.getTitle());
            x.image().bind(holder.image,f.getImage_url(),base.imageOptions);
            //点击增加选中数量
            final Holder boundHolder = holder;
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add(f.getFood_id(), boundHolder);
                }
            });
            //点击减少选中数量
            holder.sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sub(f.getFood_id(), boundHolder);
                }
            });
            return convertView;
        }


        private void add(final String id, Holder holder){
            // The count for one food stops at 99, so further taps change nothing.
            if(hash.get(id)!=99){
                size++;
                hash.put(id,hash.get(id)+1);
                holder.num.setText("" + String.valueOf(hash.get(id)));
                holder.sub.setVisibility(View.VISIBLE);
                setted=true;
            }
        }

        private void sub(final String id, Holder holder){
            // There is no lower bound here; the sub button is hidden when the count reaches 0,
            // which keeps the count from going below zero through the UI.
            size--;
            hash.put(id,hash.get(id)-1);
            holder.num.setText("" + String.valueOf(hash.get(id)));
            if(hash.get(id)==0)
                holder.sub.setVisibility(View.INVISIBLE);
            setted=true;
        }

        private class Holder{
            @ViewInject(R.id.store_tab_menu_adapter2_iv) private ImageView image;
            @ViewInject(R.id.store_tab_menu_adapter2_tv_title) private TextView title;
            @ViewInject(R.id.store_tab_menu_adapter2_tv_price) private TextView price;
            @ViewInject(R.id.store_tab_menu_adapter2_ib_sub) private ImageButton sub;
            @ViewInject(R.id.store_tab_menu_adapter2_tv_num) private TextView num;
            @ViewInject(R.id.store_tab_menu_adapter2_ib_add) private ImageButton add;
        }
    }
}
