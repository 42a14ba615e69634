/*
 * Main tabbed screen. On creation it disables swiping and fetches the category config, caching the
 * JSON in preferences; on error it falls back to the cached copy, or to a bundled asset when
 * nothing is cached. Only after the request finishes does it build the shared title and pinyin
 * maps on the base object and set up the five-page pager, so fragments can rely on those maps. Tab
 * taps select pages without animation, and each page change restyles the tab bar and the status
 * bar. The back key needs two presses within one second to exit.
 */
package com.syneria.qingyou.activity;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseFragmentActivity;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.fragment.BusinessFragment;
import com.syneria.qingyou.fragment.IndexFragment;
import com.syneria.qingyou.fragment.MeFragment;
import com.syneria.qingyou.fragment.NewsFragment;
import com.syneria.qingyou.fragment.VideoFragment;
import com.syneria.qingyou.listener.OnFragmentInteractionListener;
import com.syneria.qingyou.view.MoreWindow;
import com.syneria.qingyou.view.MyViewPager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.main)
public class Main extends BaseFragmentActivity implements OnFragmentInteractionListener {

	/**
	 * The fragments are created in init(); the adapter builds a new one only if its field is still
	 * null.
	 */
	private IndexFragment indexFragment;
	private MeFragment meFragment;
	private NewsFragment newsFragment;
	private BusinessFragment businessFragment;
	private VideoFragment videoFragment;
	@ViewInject(R.id.pager)
	public MyViewPager vp;
	@ViewInject(R.id.main_iv_index)
	private ImageView iv_index;
	@ViewInject(R.id.main_iv_me)
	private ImageView iv_me;
	@ViewInject(R.id.main_iv_news)
	private ImageView iv_news;
	@ViewInject(R.id.main_iv_video)
	private ImageView iv_video;
	@ViewInject(R.id.main_iv_business)
	private ImageView iv_business;
	@ViewInject(R.id.main_tv_index)
	private TextView tv_index;
	@ViewInject(R.id.main_tv_me)
	private TextView tv_me;
	@ViewInject(R.id.main_tv_news)
	private TextView tv_news;
	@ViewInject(R.id.main_tv_video)
	private TextView tv_video;
	/**
	 * Page count; it is also the offscreen limit, so all five fragments stay alive.
	 */
	static final int NUM_ITEMS = 5;
	/**
	 * Static, so it is shared across instances. The first back press sets it and a timer resets it
	 * one second later.
	 */
	private static boolean isExit = false;
	private MoreWindow mMoreWindow;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadConfig();
	}

	/**
	 * The dialog is shown here and dismissed in onFinished, which runs after onSuccess or onError,
	 * so initMap() runs after either branch has set the config.
	 */
	private void loadConfig() {
		vp.setScrollble(false);
		alert.show();
		RequestParams params = new RequestParams("https://json.app-host.example:6628/app/v4/category.php");
		params.addQueryStringParameter("language", base.language);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String s) {
				// The raw JSON is cached before parsing, so the error path can reuse this copy on
				// a later start.
				sharedPreferences.edit().putString("category_config", s).apply();
				Gson g = new Gson();
				base.categoryConfig = g.fromJson(s, CategoryConfig.class);
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				// 没有缓存时使用assets中的默认配置
				if (sharedPreferences.getString("category_config", "").length() == 0) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream in;
					try {
						in = getResources().getAssets().open("category_config.json");
						int i;
						// Copies the asset one byte at a time until read() returns -1 at end of
						// stream.
						while ((i = in.read()) != -1) {
							baos.write(i);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					sharedPreferences.edit().putString("category_config", baos.toString()).apply();
				}
					// Either way, the config is parsed from the cached string, which is the last
					// successful download or the asset copy.
					Gson g = new Gson();
					base.categoryConfig = g.fromJson(sharedPreferences.getString("category_config", ""), CategoryConfig.class);
			}

			@Override
			public void onCancelled(CancelledException e) {

			}

			@Override
			public void onFinished() {
				alert.dismiss();
				initMap();
			}
		});
	}

	/**
	 * Builds four maps from the first-level categories: Chinese title to pinyin, pinyin to Chinese
	 * title, Korean title to pinyin, and pinyin to Korean title. A bean with title A, title_ko B
	 * and pinyin p gives A→p, p→A, B→p and p→B; a duplicate key keeps the last entry.
	 */
	private void initMap() {
		base.classification_cn = new HashMap<>();
		base.classification_cn_r = new HashMap<>();
		base.classification_ko = new HashMap<>();
		base.classification_ko_r = new HashMap<>();
		for (CategoryConfig.Categories1Bean bean : base.categoryConfig.getCategories_1()) {
			base.classification_cn.put(bean.getTitle(), bean.getPinyin());
			base.classification_cn_r.put(bean.getPinyin(), bean.getTitle());
			base.classification_ko.put(bean.getTitle_ko(), bean.getPinyin());
			base.classification_ko_r.put(bean.getPinyin(), bean.getTitle_ko());
			Log.e("ssss",bean.getPinyin());
		}
		// The pager is set up only after the maps exist.
		init();
	}

	private void init() {
		indexFragment = new IndexFragment();
		businessFragment = new BusinessFragment();
		meFragment = new MeFragment();
		newsFragment = new NewsFragment();
		videoFragment = new VideoFragment();
		/**
		 * 申请运行时权限
		 */
		String[] mPermissionList = new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_LOGS,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.SET_DEBUG_APP,
				Manifest.permission.SYSTEM_ALERT_WINDOW,
				Manifest.permission.GET_ACCOUNTS
		};
		// The permission request is asynchronous; setup continues without waiting for the user's
		// answer.
		ActivityCompat.requestPermissions(this, mPermissionList, 100);


		Adapte adapte = new Adapte(getSupportFragmentManager());
		vp.setAdapter(adapte);
		vp.setOffscreenPageLimit(NUM_ITEMS);

		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page 0 makes the status bar translucent so the index page draws under it. Pages
				// 1 to 4 pad their fragment below the status bar when isFullScreen is set, then
				// tint the bar blue with alpha 38. Each case first resets every tab to grey
				// through initColor() and then highlights its own tab.
				switch (position) {
					case 0:
						isFullScreen = true;
						resetFragmentView(indexFragment);
						StatusBarUtil.setTranslucentForImageViewInFragment(Main.this, null);
						initColor();
						iv_index.setImageResource(R.drawable.tabbar_home_selected2x);
						tv_index.setTextColor(Color.parseColor("#3a88c8"));
						base.isIndexLoading = true;
						break;
					case 1:
						if (isFullScreen) {
							resetFragmentView(newsFragment);
						}
						int color = Color.parseColor("#3a88c8");//需要设置的颜色
						StatusBarUtil.setColor(Main.this, color, 38);
						initColor();
						iv_news.setImageResource(R.drawable.news_selected2x);
						tv_news.setTextColor(Color.parseColor("#3a88c8"));
						base.isIndexLoading = true;
						break;
					// Page 2 highlights no tab; the business tab opens a popup window rather than
					// selecting this page.
					case 2:
						if (isFullScreen) {
							resetFragmentView(businessFragment);
						}
						color = Color.parseColor("#3a88c8");//需要设置的颜色
						StatusBarUtil.setColor(Main.this, color, 38);
						initColor();
						base.isIndexLoading = true;
						break;
					case 3:
						if (isFullScreen) {
							resetFragmentView(videoFragment);
						}
						color = Color.parseColor("#3a88c8");//需要设置的颜色
						StatusBarUtil.setColor(Main.this, color, 38);
						initColor();
						iv_video.setImageResource(R.drawable.video_selected2x);
						tv_video.setTextColor(Color.parseColor("#3a88c8"));
						base.isIndexLoading = true;
						break;
					case 4:
						if (isFullScreen) {
							resetFragmentView(meFragment);
						}
						color = Color.parseColor("#3a88c8");//需要设置的颜色
						StatusBarUtil.setColor(Main.this, color, 38);
						initColor();
						iv_me.setImageResource(R.drawable.me_selected2x);
						tv_me.setTextColor(Color.parseColor("#3a88c8"));
						base.isIndexLoading = true;
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// An intent extra "a" set to true opens the last page (index 4) directly, and the listener
		// added above restyles the bars for it.
		if(getIntent().getBooleanExtra("a",false)){
			vp.setCurrentItem(4);
		}
	}

	/**
	 * Tab taps map to pages 0, 1, 3 and 4 and switch without animation; selecting a page fires
	 * onPageSelected, which restyles the tabs.
	 */
	@Event(R.id.main_ll_index)
	private void goto1(View v) {
		base.isIndexLoading = true;
		vp.setCurrentItem(0, false);
	}

	@Event(R.id.main_ll_business)
	private void goto2(View v) {
		base.isIndexLoading = true;
		showMoreWindow(v);
	}

	@Event(R.id.main_ll_news)
	private void goto3(View v) {
		base.isIndexLoading = true;
		vp.setCurrentItem(1, false);
	}

	@Event(R.id.main_ll_video)
	private void goto4(View v) {
		base.isIndexLoading = true;
		vp.setCurrentItem(3, false);
	}

	@Event(R.id.main_ll_me)
	private void goto5(View v) {
		base.isIndexLoading = true;
		vp.setCurrentItem(4, false);
	}

	@Override
	public void setCategories(String s) {

	}

	@Override
	public String getCategories() {
		return null;
	}

	/**
	 * Resets the four icon tabs to their unselected drawable and a grey label; the caller then
	 * highlights the chosen one.
	 */
	private void initColor() {
		iv_index.setImageResource(R.drawable.tabbar_home_unselected2x);
		iv_me.setImageResource(R.drawable.me_unselected2x);
		iv_news.setImageResource(R.drawable.news_unselected2x);
		iv_video.setImageResource(R.drawable.video_unselected2x);
		tv_index.setTextColor(Color.parseColor("#898988"));
		tv_me.setTextColor(Color.parseColor("#898988"));
		tv_news.setTextColor(Color.parseColor("#898988"));
		tv_video.setTextColor(Color.parseColor("#898988"));
	}

	private class Adapte extends FragmentStatePagerAdapter {
		public Adapte(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment made in init() and creates it only if its field is null; a
			// position outside 0 to 4 returns null.
			base.isIndexLoading = true;
			switch (position) {
				case 0:
					if (indexFragment == null) {
						indexFragment = new IndexFragment();
					}
					return indexFragment;
				case 1:
					if (newsFragment == null) {
						newsFragment = new NewsFragment();
					}
					return newsFragment;
				case 2:
					if (businessFragment == null) {
						businessFragment = new BusinessFragment();
					}
					return businessFragment;
				case 3:
					if (videoFragment == null) {
						videoFragment = new VideoFragment();
					}
					return videoFragment;
				case 4:
					if (meFragment == null) {
						meFragment = new MeFragment();
					}
					return meFragment;
			}
			return null;
		}

	}

	/**
	 * The first back press sets isExit, shows a toast and schedules a timer that clears the flag
	 * after 1000 ms. A second press within that window saves the current location to preferences
	 * and finishes; other keys are ignored here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!isExit) {
					isExit = true;
					Toast.makeText(Main.this, getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT).show();
					Timer tExit = new Timer();
					tExit.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit = false;
						}
					}, 1000);
				} else {
					sharedPreferences.edit().putString("location", base.location).apply();
					finish();
				}
				break;
		}
		return false;
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	public void setID(int id) {

	}

	@Override
	public int getID() {
		return 0;
	}

	/**
	 * The popup is built and initialised on first use and reused for later taps.
	 */
	private void showMoreWindow(View view) {
		if (mMoreWindow == null) {
			mMoreWindow = new MoreWindow(this, base);
			mMoreWindow.init();
		}
		mMoreWindow.showMoreWindow(view, 100);
	}

	/**
	 * 设置透明状态栏
	 */
	@Override
	protected void setStatusBar() {
		// Marks the screen as full screen so that later page changes pad fragments below the
		// status bar.
		isFullScreen = true;
		StatusBarUtil.setTranslucentForImageViewInFragment(this, null);
	}


	/**
	 * 不延伸状态栏
	 */
	public void resetFragmentView(Fragment fragment) {
		// Before KitKat nothing is adjusted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//获取自定义标题的根View
			View contentView = findViewById(android.R.id.content);
			if (contentView != null) {
				// Clears any top padding on the activity's root view so that only the fragment
				// view carries the status-bar offset.
				ViewGroup rootView = (ViewGroup) ((ViewGroup) contentView).getChildAt(0);
				if (rootView.getPaddingTop() != 0) {
					rootView.setPadding(0, 0, 0, 0);
				}
			}
			//给fragment的根View留出状态栏高度的顶部内边距
			if (fragment.getView() != null) {
				// getView() is null before the fragment has created its view, and then no padding
				// is set.
				fragment.getView().setPadding(0, getStatusBarHeight(this), 0, 0);
			}
		}
	}

	/**
	 * 获取状态栏的高度
	 */
	private static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		// Looks up the platform status bar dimension by name and returns its size in pixels.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}
}
