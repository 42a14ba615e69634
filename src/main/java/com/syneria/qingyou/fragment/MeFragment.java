/*
 * Renders the signed-in user's "me" tab and routes its menu taps. initView draws everything from
 * the user object held on base: counters, a masked phone or ID, the avatar, the language label and
 * the merchant row. When that object is null it draws a logged-out state instead. getUserInfo
 * refetches that object and redraws; it runs when the tab becomes visible and when a started
 * screen returns result code 10086. Most menu handlers first pass through inspection, which sends
 * a signed-out user to login. Language changes save the choice and restart the main screen, and
 * the cache label sums two image cache folders.
 */
package com.syneria.qingyou.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.syneria.qingyou.AboutActivity;
import com.syneria.qingyou.BbsEditActivity;
import com.syneria.qingyou.Feedback;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReservationActivity;
import com.syneria.qingyou.SelectAddress;
import com.syneria.qingyou.UserSetting;
import com.syneria.qingyou.WantNewShopActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.User;
import com.syneria.qingyou.business.MainActivity;
import com.syneria.qingyou.business.OrderActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.io.File;
import java.util.Locale;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_me)
public class MeFragment extends BaseFrament {

    @ViewInject(R.id.activity_me_miv_image)
    private ImageView image;//用户头像




    @ViewInject(R.id.language)
    private TextView language;//多语言

    @ViewInject(R.id.activity_me_tv_login)
    private TextView click_login;//用户登录
    @ViewInject(R.id.user_ll)
    private LinearLayout user_ll;

    @ViewInject(R.id.user_id_tv)
    private TextView user_id_tv;//手机号或用户ID



    @ViewInject(R.id.browse_num)
    private TextView browse_num;
    @ViewInject(R.id.order_num)
    private TextView order_num;
    @ViewInject(R.id.order_money)
    private TextView order_money;
    @ViewInject(R.id.point_num)
    private TextView point_num;
    @ViewInject(R.id.activity_me_tv_cache)
    private TextView tv_cache;

    @ViewInject(R.id.activity_me_ll_backstage)
    private LinearLayout ll_backstage;


    @ViewInject(R.id.set_business)
    private TextView set_business;



    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after
     * process death or a configuration change.
     */
    public MeFragment() {

    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws from whatever base.user already holds, with no network call, then fills the cache
        // label; fresh server data only arrives later through getUserInfo.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is passed to the start call here and the end call in onPause, so each
        // visit is timed as one page view.
        MobclickAgent.onPageStart("我的页面"); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的页面");
    }

    private void init() {
        initView();
        getCacheSize();
    }

    /**
     * With no user this only redraws the logged-out state. Otherwise it fetches by the current
     * user_id and swaps the whole base.user for the parsed response, so every reader of base.user
     * then sees the new data. The field alert is shown for the length of the request.
     */
    private void getUserInfo() {
        if (
                base.user == null

                ) {
            initView();
            return;
        } else {
            RequestParams params = new RequestParams("https://api.app.example:6628/app/v3/user.php");
            params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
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
                    Log.e("MeFragment", result);
                    Gson g = new Gson();
                    // The full response body is parsed as a User; initView right after redraws
                    // from it.
                    base.user = g.fromJson(result, User.class);
                    initView();
                }
            });
        }
    }

    private void initView() {
        // The key defaults to "following". Any other stored value, "zh" or "ko", shows the single
        // _language1 string, not a label picked per language.
        if(sharedPreferences.getString("language","following").equals("following")){
            language.setText(R.string.following_system);
        }else {
            language.setText(R.string._language1);

        }

        //用户未登录
        if (base.user == null) {
            // Logged-out state: counters read "0", the merchant row is hidden, and both the name
            // label and the user area open the login screen.
            browse_num.setText("0");
            order_num.setText("0");
            order_money.setText("0");
            point_num.setText("0");
            ll_backstage.setVisibility(View.GONE);
            click_login.setText(getString(R.string.click_login));
            click_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            user_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });

            set_business.setText(R.string.start_open_business);
            user_id_tv.setText(getString(R.string.request_login));

        } else {
            // Appending "" makes each count a string, so setText takes it as text rather than as a
            // resource id if the getter returns a number. The order_money field shows the books
            // count.
            browse_num.setText(base.user.getUser().getBulletin_count() + "");
            order_num.setText(base.user.getUser().getOrders_count() + "");
            order_money.setText(base.user.getUser().getBooks_count() + "");
            point_num.setText(base.user.getUser().getBonus_point() + "");

            // Both the name label and the user area open UserSetting with request code 1, whose
            // result comes back through onActivityResult.
            click_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), UserSetting.class);
                    startActivityForResult(i,1);
                }
            });
            user_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), UserSetting.class);
                    startActivityForResult(i,1);
                }
            });

            // The mobile number is shown when non-empty, otherwise the user_id.
            StringBuilder phone=new StringBuilder( base.user.getUser().getMobile());

            if (base.user.getUser().getMobile().length()==0){
                phone=new StringBuilder(base.user.getUser().getUser_id());
            }

            // Only text longer than 7 characters is masked, at positions 3 to 6; for example
            // "13812345678" becomes "138****5678". Shorter text is shown unchanged.
            if (phone.length() > 7)
            for(int i=3;i<7;i++)
                phone.setCharAt(i,'*');
            user_id_tv.setText(phone.toString());

            // The name comes from the stored "username" preference, not the server response, and
            // is empty if that key is unset.
            click_login.setText(sharedPreferences.getString("username",""));
            // Identity "0" hides the merchant row, "1" and "2" show it with the open-shop label,
            // and "3" and "4" show it as the user's own shop. Any other value leaves the row and
            // label as they were last set.
            switch (base.user.getUser().getIdentity()) {
                case "0":
                    ll_backstage.setVisibility(View.GONE);
                    break;
                case "1":
                case "2":
                    set_business.setText(R.string.start_open_business);
                    ll_backstage.setVisibility(View.VISIBLE);

                    break;
                case "3":
                case "4":
                    set_business.setText(R.string.mine_shop);
                    ll_backstage.setVisibility(View.VISIBLE);
                    break;
            }

        }
        // A non-empty avatar URL from the user wins; the logged-out state and users without an
        // avatar get the bundled asset image.
        String image_url=null;
        if (
                base.user!=null&&
                base.user.getUser().getAvatar()!=null&&base.user.getUser().getAvatar().length() != 0) {
            //使用用户头像
            image_url=base.user.getUser().getAvatar();

        } else {
            //使用默认头像
            image_url="assets://loading2x.png";
        }
        if(image_url.length()!=0)
            x.image().bind(image,image_url,base.imageOptionsRNoCache);
    }



    /**
     * The refresh after login depends only on the result code 10086, not on request code 0.
     */
    public void login() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(i,0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //刷新用户信息
        if(resultCode==10086){
            Log.e("MeFragment","aaaaaa");
            getUserInfo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible refetches the user and recomputes the cache size, so a user returning
        // to this tab sees current counts.
        if (isVisibleToUser) {
            getUserInfo();
            getCacheSize();
        }


        super.setUserVisibleHint(isVisibleToUser);
    }

    @Event(R.id.set_business)
    private void business(View v) {
        // Identities "3" and "4" open merchant management and finish the host activity, which
        // removes it from the back stack. Every other identity opens the open-shop screen with
        // request code 3, and only "2" adds status=true.
        if(inspection()) {
            if (base.user.getUser().getIdentity().equals("3")||base.user.getUser().getIdentity().equals("4")) {
                //进入商户管理
                Intent i = new Intent(getActivity(), MainActivity.class);
                startActivity(i);
                getActivity().finish();

            } else {
                Intent i = new Intent(getActivity(), WantNewShopActivity.class);
                if(base.user.getUser().getIdentity().equals("2")){
                    //有商铺申请记录
                    i.putExtra("status",true);
                }
                startActivityForResult(i,3);
            }
        }
    }




    @Event(R.id.activity_me_ll_edit_address)
    private void activity_me_ll_edit_address(View v){
        // Signed-out taps stop here, because inspection has already shown the toast and started
        // login.
        if(inspection()){
            Intent intent=new Intent(getActivity(), SelectAddress.class);
            intent.putExtra("type",true);
            startActivity(intent);
        }
    }

    //服务管理
    @Event(R.id.activity_me_ll_management)
    private void management(View v) {
        if(inspection()){
            Intent i=new Intent(getActivity(),OrderActivity.class);
            i.putExtra("type",true);
            startActivity(i);
        }
    }

    //我的预约
    @Event(R.id.activity_me_ll_reservation)
    private void reservation(View v) {
        if(inspection()) {
            Intent i = new Intent(getActivity(), ReservationActivity.class);
            startActivity(i);
        }
    }

    //我的公告
    @Event(R.id.activity_me_ll_announcement)
    private void announcement(View v) {
        if(inspection()) {
            Intent intent = new Intent(getActivity(), BbsEditActivity.class);
            // Request code 0 is shared with login; onActivityResult treats both alike.
            startActivityForResult(intent, 0);
        }
    }

    //清理缓存
    @Event(R.id.activity_me_ll_cleanCache)
    private void cleanCache(View v) {
        // This local alert shadows the field alert that getUserInfo shows during requests.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.clear_cache));
        alert.setMessage(getString(R.string.clear_cache_ok));
        alert.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                x.image().clearCacheFiles();
                // Recomputing right after clearing makes the label show the reduced size.
                getCacheSize();
            }

        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.show();
    }


    //意见反馈
    @Event(R.id.activity_me_ll_feedback)
    private void feedback(View v) {
        Intent i = new Intent(getActivity(), Feedback.class);
        startActivity(i);
    }


    //关于
    @Event(R.id.activity_me_ll_about)
    private void about(View v) {
        Intent i = new Intent(getActivity(), AboutActivity.class);
        startActivity(i);

    }

    //分享app
    @Event(R.id.activity_me_ll_share)
    private void share(View v) {
        // Only these platforms appear in the share panel, in this order.
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[] {
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
                SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,SHARE_MEDIA.EMAIL,SHARE_MEDIA.SMS
        };
        // The listener only writes the outcome to the log; success, error and cancel change
        // nothing on screen.
        new ShareAction(getActivity()).setDisplayList(displaylist)
                .withText(getString(R.string.share_title))
                .withTitle(getString(R.string.share_context))
                .withTargetUrl("https://api.app.example:6628")
                .withMedia(new UMImage(getActivity(),R.mipmap.ic_launcher))
                .withExtra(new UMImage(getActivity(),R.mipmap.ic_launcher))
                .setListenerList(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.e("MeFragment","success");

                        Log.e("MeFragment",share_media.toString());
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.e("MeFragment","erro");

                        Log.e("MeFragment",share_media.toString());

                        throwable.printStackTrace();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.e("MeFragment","cancel");

                        Log.e("MeFragment",share_media.toString());
                    }
                })
                .open();

    }

    //多语言
    @Event(R.id.activity_me_ll_language)
    private void activity_me_ll_language(View v) {
        // Item 0 maps to "zh" and item 1 to "ko". Picking the language already stored does
        // nothing. With "following" stored, either pick switches.
        String items[] = { getString(R.string.chinese), getString(R.string.korean)};


        // 通过AlertDialog.Builder这个类来实例化我们的一个AlertDialog的对象
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(items,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){
                    //中文
                    if(!sharedPreferences.getString("language","following").equals("zh"))
                    switchLanguage("zh");


                }else {
                    //韩语
                    if(!sharedPreferences.getString("language","following").equals("ko"))
                    switchLanguage("ko");

                }

            }
        });
        builder.show();


    }
    /**
     * Sets the app locale, saves the code, then finishes the host and starts the app's main screen
     * so every screen is rebuilt in the new locale. Both callers here pass only "zh" or "ko"; any
     * other code picks Korean only when the language string resource reads "ko".
     */
    private void switchLanguage(String language){
// 本地语言设置

        Resources resources=getResources();
        Configuration config=resources.getConfiguration();
        DisplayMetrics dm=resources.getDisplayMetrics();
        switch (language){
            case "ko":
                config.locale= Locale.KOREAN;
                break;
            case "zh":
                config.locale=Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                if(getString(R.string.language).equals("ko")){
                    config.locale= Locale.KOREAN;
                }else {
                    config.locale=Locale.SIMPLIFIED_CHINESE;
                }
        }
        resources.updateConfiguration(config,dm);
        // The saved code is what initView and the picker compare against on later visits.
        sharedPreferences.edit().putString("language",language).apply();
        getActivity().finish();
        // The class name is fully qualified because the simple name MainActivity is imported as
        // the merchant screen.
        Intent i=new Intent(getActivity(), com.syneria.qingyou.MainActivity.class);
        startActivity(i);

    }

    //检查是否已登录，未登录则跳转登录
    private boolean inspection(){

        // Returning false makes callers skip their action; login is started here, so a tap while
        // signed out leads straight to the login screen.
        if(base.user==null){
            Toast.makeText(getActivity(),R.string.no_login,Toast.LENGTH_SHORT).show();
            login();
            return false;
        }else {
            return true;
        }
    }
    @Event(R.id.browse_num_ll)
    private void browse_num_ll(View v) {

    }
    @Event(R.id.order_num_ll)
    private void order_num_ll(View v) {

    }
    @Event(R.id.order_money_ll)
    private void order_money_ll(View v) {
    }

    //获取缓存大小
    private void getCacheSize() {
        // Only files directly inside the two folders under Base.CACHEPATH are counted; entries in
        // subfolders are not walked into.
        double size = 0;
        File files1 = new File(Base.CACHEPATH + "/xUtils_img");
        if (files1.isDirectory()) {
            File[] fs = files1.listFiles();
            for (File f: fs) {
                size += f.length();
            }
        }
        File files2 = new File(Base.CACHEPATH + "/xUtils_img_thumb");
        if (files2.isDirectory()) {
            File[] fs = files2.listFiles();
            for (File f: fs) {
                size += f.length();
            }
        }
        // Bytes become megabytes with two decimals; for example 3,145,728 bytes gives 3.0 and
        // shows as "3.00" in the cache_size string.
        size = size / 1024 / 1024;
        String s = String.format("%.2f", size);
        tv_cache.setText(String.format(getString(R.string.cache_size), s));
    }


}
