/*
 * Keyword search screen that keeps a local history of search terms and queries a remote search
 * endpoint. The history is stored as SearchBean rows in a database opened through xUtils. The
 * FloatingSearchView listeners read those rows, most-used first by their num column, and show them
 * as DataSuggestion items; typing filters them with a LIKE match. submit records the term, clears
 * the result list and sends an HTTP GET. The JSON reply is parsed into Business, and its deals are
 * appended to the list shared with IndexLvAdapter. Tapping a result opens StoreActivity with that
 * deal.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.gson.Gson;
import com.syneria.qingyou.adapter.IndexLvAdapter;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.SearchBean;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_search)
public class Search extends BaseActivity implements TextView.OnEditorActionListener{


	@ViewInject(R.id.search_lv)
	private ListView lv;

	@ViewInject(R.id.no_more)
	private TextView no_more;

	@ViewInject(R.id.floating_search_view)
	private FloatingSearchView searchView;

	private Business business;

	private IndexLvAdapter adapter;
	private List<Business.DealsBean> list;
	private List<SearchBean> list_searchBeen;
	private DbManager db;

	/**
	 * Describes the history database that init opens through x.getDb. The upgrade listener is
	 * empty, so raising the version number changes no stored rows.
	 */
	DbManager.DaoConfig dao = new DbManager.DaoConfig()
			.setDbName("QingPlay.db")
			.setDbVersion(1)
			.setDbOpenListener(new DbManager.DbOpenListener() {
				@Override
				public void onDbOpened(DbManager db) {
					// 开启WAL
					db.getDatabase().enableWriteAheadLogging();
				}
			})
			.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
				@Override
				public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
				}
			});


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		if (base.getSdk() < 19) {
			findViewById(R.id._title).setVisibility(View.GONE);
		}
		list = new ArrayList<>();
		// The adapter is built on the same list instance as the field, so submit only mutates list
		// and then calls notifyDataSetChanged.
		adapter = new IndexLvAdapter(this,list,base);
		db = x.getDb(dao);
		lv.setAdapter(adapter);
		// no_more appears whenever the adapter reports zero items, including right after submit
		// clears the list and before a reply arrives.
		lv.setEmptyView(no_more);

		searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
			@Override
			public void onSearchTextChanged(String oldQuery, String newQuery) {
				// Going from some text to empty text clears the suggestions instead of listing the
				// whole history. Any other change runs the filter, so "ca" becomes the pattern
				// "%ca%" and matches a stored "cafe".
				if (!oldQuery.equals("") && newQuery.equals("")) {
					searchView.clearSuggestions();
				} else {
					searchView.showProgress();

					List<DataSuggestion> results = new ArrayList<DataSuggestion>();
					try {
						// The query text goes into the pattern unchanged, so a % or _ the user
						// types also acts as a LIKE wildcard.
						list_searchBeen = db.selector(SearchBean.class)
								.where("content", "like", "%" + newQuery + "%")
								.orderBy("num", true)
								.findAll();

						if (list_searchBeen != null)
							for (SearchBean bean : list_searchBeen) {
								DataSuggestion d = new DataSuggestion();
								d.setContent(bean.getContent());
								results.add(d);
							}
					} catch (DbException e) {
						// On a database error no suggestions are collected. The finally block
						// still swaps in the (possibly empty) results and hides the progress
						// indicator, so the spinner does not stay on.
						list_searchBeen = new ArrayList<>();
					} finally {
						searchView.swapSuggestions(results);
						searchView.hideProgress();
					}
				}
			}
		});

		searchView.setOnLeftMenuClickListener(new FloatingSearchView.OnLeftMenuClickListener() {
			@Override
			public void onMenuOpened() {

				// Opening the left menu lists the full history with no filter, highest num first.
				searchView.showProgress();

				List<DataSuggestion> results = new ArrayList<DataSuggestion>();
				try {
					list_searchBeen = db.selector(SearchBean.class)
							.orderBy("num",true)
							.findAll();

					if (list_searchBeen != null)
						for (SearchBean bean : list_searchBeen) {
							DataSuggestion d = new DataSuggestion();
							d.setContent(bean.getContent());
							results.add(d);
						}
				} catch (DbException e) {
					list_searchBeen = new ArrayList<>();
				} finally {
					searchView.swapSuggestions(results);
					searchView.hideProgress();
				}
			}

			@Override
			public void onMenuClosed() {
				searchView.clearSuggestions();
			}
		});

		searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
			@Override
			public void onFocus() {
				// Gaining focus shows the same unfiltered, most-used-first history as opening the
				// menu.
				searchView.showProgress();
				List<DataSuggestion> results = new ArrayList<DataSuggestion>();
				try {
					list_searchBeen = db.selector(SearchBean.class)
							.orderBy("num",true)
							.findAll();

					if (list_searchBeen != null)
						for (SearchBean bean : list_searchBeen) {
							DataSuggestion d = new DataSuggestion();
							d.setContent(bean.getContent());
							results.add(d);
						}
				} catch (DbException e) {
					list_searchBeen = new ArrayList<>();
				} finally {
					searchView.swapSuggestions(results);
					searchView.hideProgress();
				}
			}

			@Override
			public void onFocusCleared() {
			}
		});

		searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
			@Override
			public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
				// Picking a suggestion and pressing search both end in submit, so either one
				// counts as a use of the term.
				submit(searchSuggestion.getBody());
			}

			@Override
			public void onSearchAction(String currentQuery) {
				submit(currentQuery);
			}
		});

		searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
			@Override
			public void onActionMenuItemSelected(MenuItem item) {
				// Only the clear item is handled. Confirming the dialog deletes every SearchBean
				// row, but suggestions already on screen stay until the next refresh.
				if (item.getItemId()==R.id.search_clear) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Search.this)
							.setMessage(R.string._clear_history)
							.setTitle(R.string.clear)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										db.delete(SearchBean.class);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							});
					builder.show();
					return;
				}
			}
		});

	}

	public void item(AdapterView<?> adapter, View v, int position, long id){
		Intent i = new Intent(this,StoreActivity.class);
		i.putExtra("data", list.get((int)id));
		startActivity(i);
	}

	/**
	 * Stores the term in the history and starts a remote search for it. Empty text returns before
	 * any database or network work.
	 */
	private void submit(String text){
		if (text.length()==0) {
			return;
		}
		try {
			// The term is matched exactly. An existing row gets its num raised by one (3 becomes
			// 4), while a new term is saved with num 1. A database error is only logged, and the
			// network search still runs.
			SearchBean bean = db.selector(SearchBean.class).where("content", "=", text).findFirst();
			if (bean==null) {
				bean = new SearchBean();
				bean.setContent(text);
				bean.setNum(1);
				db.save(bean);
			}else {
				bean.setNum(bean.getNum()+1);
				db.update(bean);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// Previous results are cleared before the request, so the empty view shows while it runs.
		list.clear();
		adapter.notifyDataSetChanged();
		RequestParams params = new RequestParams("https://api.travelapp.example:6628/app/v3/search.php");
		params.addQueryStringParameter("keyword", text);
		// user_id is added only when base.user is set; otherwise the keyword is sent alone.
		if (base.user!=null)
			params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
		Http.get(params,base,new HttpListener() {
			@Override
			public void onStart() {
				// alert is shown when the request starts and dismissed when it finishes, framing
				// the whole request.
				alert.show();
			}

			@Override
			public void onFinished() {
				alert.dismiss();
			}

			@Override
			public void onSuccess(String result) {
				Log.d("Search",result);
				Gson g = new Gson();
				business = g.fromJson(result, Business.class);
				// Deals are appended only when total_count is non-zero. The adapter is notified
				// either way, and with no deals that leaves no_more visible.
				if(business.getTotal_count()!=0)
					list.addAll(business.getDeals());
				adapter.notifyDataSetChanged();
			}

		});
	}

	@Event(type=AdapterView.OnItemClickListener.class,value=R.id.search_lv)
	private void onItemClickList(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(this, StoreActivity.class);
		intent.putExtra("data",list.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Consumes the editor action by returning true. The empty text makes submit return at
		// once.
		submit("");
		return true;
	}

	@Event(2131493187)
	private void back(View v){
		finish();
	}

	/**
	 * Minimal SearchSuggestion carrying one history string, which getBody returns and
	 * onSuggestionClicked hands to submit. writeToParcel and the Parcel constructor handle that
	 * single string, so CREATOR can rebuild an instance from a parcel.
	 */
	private static class DataSuggestion implements SearchSuggestion {

		private String content;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		private DataSuggestion() {
		}

		@Override
		public String getBody() {
			return content;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.content);
		}

		protected DataSuggestion(Parcel in) {
			this.content = in.readString();
		}

		public static final Parcelable.Creator<DataSuggestion> CREATOR = new Parcelable.Creator<DataSuggestion>() {
			@Override
			public DataSuggestion createFromParcel(Parcel source) {
				return new DataSuggestion(source);
			}

			@Override
			public DataSuggestion[] newArray(int size) {
				return new DataSuggestion[size];
			}
		};
	}

}
