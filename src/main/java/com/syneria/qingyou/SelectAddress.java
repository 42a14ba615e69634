/*
 * Lists the user's saved addresses from the server and lets the user choose a default, add, edit
 * or delete entries. getList fetches the addresses with a GET and replaces address, which
 * AddressAdapter reads on every call. who_default marks the ticked row, and is_edit toggles each
 * row's edit and delete controls. When the intent's type extra is false, tapping a row posts it to
 * the update endpoint and closes the screen with result 1. When type is true, row taps do nothing
 * and the title shows the edit text. Any screen returning result 1 triggers a reload.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Address;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_select_address)
public class SelectAddress extends BaseActivity {

	@ViewInject(R.id.activity_select_address_lv_lv)
	private ListView lv_lv;

	@ViewInject(R.id.title)
	private TextView title;

	@ViewInject(R.id.activity_select_address_tv_setting)
	private TextView tv_edit;

	private boolean is_edit = false;

	private int who_default = 0;

	private AddressAdapter adapter;

	private Address address;

	private boolean type = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		if (base.getSdk() < 19) {
			findViewById(R.id._title).setVisibility(View.GONE);
		}
		type = getIntent().getBooleanExtra("type",false);
		if (type){
			title.setText(R.string.edit_address);
		}
		// Starting with an empty Address lets getCount return 0 until the first reply arrives.
		address = new Address();
		adapter = new AddressAdapter();
		lv_lv.setAdapter(adapter);

		getList();
	}

	private void getList(){
		RequestParams params = new RequestParams("https://api.travelapp.example:6628/app/v3/address.php");
		// base.user is read without a null check, so this screen relies on a logged-in user.
		params.addQueryStringParameter("user_id",base.user.getUser().getUser_id());
		Http.get(params,base,new HttpListener() {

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
				Gson g = new Gson();
				// The whole Address object is replaced rather than merged, so rows removed on the
				// server disappear here too.
				address = g.fromJson(result,Address.class);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Event(type=AdapterView.OnItemClickListener.class,value = R.id.activity_select_address_lv_lv)
	private void selectAddress(AdapterView<?> parent, View view, int position,
			long id) {
		if (!type) {
			// The tick moves to the tapped row as soon as it is tapped, before the update request
			// is sent.
			who_default = position;
			adapter.notifyDataSetChanged();
			RequestParams params = new RequestParams("https://api.travelapp.example:6628/app/v3/address_up.php");
			params.addBodyParameter("address_id", address.getAddresses().get(position).getAddress_id());
			params.addBodyParameter("user_id",base.user.getUser().getUser_id());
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
					// Result code 1 tells the caller that a new default was stored. The screen
					// closes only when the request succeeds.
					setResult(1);
					finish();
				}

			});
		}
	}

	@Event(R.id.activity_select_address_tv_add)
	private void addAddress(View v){
		Intent i = new Intent(this, AddAddress.class);
		// Request code 0 marks adding and 1 marks editing, but onActivityResult ignores the
		// request code and checks only the result code.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload happens only when the child screen returns result 1; cancelling leaves the list
		// as it is.
		if (resultCode == 1) {
			getList();
		}
	}

	@Event(R.id.activity_select_address_tv_setting)
	private void edit(View v){
		// Each tap flips edit mode, redraws the rows so their edit and delete controls show or
		// hide, and swaps the button label.
		is_edit = !is_edit;
		adapter.notifyDataSetChanged();
		if (is_edit) {
			tv_edit.setText(R.string.cancel);
		}else{
			tv_edit.setText(R.string.edit);
		}
	}

	@Event(R.id.back)
	private void back(View v){
		finish();
	}

	private class AddressAdapter extends BaseAdapter{

		LayoutInflater inflater = LayoutInflater.from(SelectAddress.this);

		public AddressAdapter() {
		}

		@Override
		public int getCount() {
			// A reply without an address list yields zero rows instead of an exception.
			return address.getAddresses()==null?0:address.getAddresses().size();
		}

		@Override
		public Object getItem(int position) {
			return address.getAddresses().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not address ids; the address id is read from the list
			// wherever it is needed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled. A reused view already holds its Holder in its tag, so view
			// injection runs only for newly inflated rows.
			if (convertView!=null) {
				holder = (Holder) convertView.getTag();
			}else {
				convertView = inflater.inflate(R.layout.select_activity_adapter, parent,false);
				holder = new Holder();
				convertView.setTag(holder);
				x.view().inject(holder,convertView);
			}

			// Visibility is set in both branches because a recycled row otherwise keeps the
			// previous row's tick and edit state.
			if (position == who_default) {
				holder.iv_default.setVisibility(View.VISIBLE);
			}else{
				holder.iv_default.setVisibility(View.GONE);
			}

			if (is_edit) {
				holder.edit.setVisibility(View.VISIBLE);
				holder.iv_delete.setVisibility(View.VISIBLE);
			}else{
				holder.edit.setVisibility(View.GONE);
				holder.iv_delete.setVisibility(View.GONE);
			}

			holder.name.setText(address.getAddresses().get(position).getName());
			holder.tel.setText(address.getAddresses().get(position).getMobile());
			holder.tv_address.setText(address.getAddresses().get(position).getAddress1()
					+" "+address.getAddresses().get(position).getAddress2());

			// Listeners are bound again on every getView so they capture this row's position, not
			// the position the recycled view was first built for.
			holder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SelectAddress.this,AddAddress.class);
					i.putExtra("data",(Parcelable) address.getAddresses().get(position));
					startActivityForResult(i, 1);
				}
			});

			holder.iv_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectAddress.this)
							.setMessage(R.string.confirm_delete)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The address id is read when the user confirms, from whatever
									// list address holds at that moment.
									delete(address.getAddresses().get(position).getAddress_id());
								}
							})
							;
					builder.show();
				}
			});

			return convertView;
		}

		class Holder{
			@ViewInject(R.id.select_activity_adapter_username)
			TextView name;
			@ViewInject(R.id.select_activity_adapter_tel)
			TextView tel;
			@ViewInject(R.id.select_activity_adapter_address)
			TextView tv_address;
			@ViewInject(R.id.select_activity_adapter_default)
			ImageView iv_default;
			@ViewInject(R.id.select_activity_adapter_tv_edit)
			TextView edit;
			@ViewInject(R.id.iv_delete)
			ImageView iv_delete;
		}

		/**
		 * The reply is expected to be JSON with "msg" and "code" keys. msg is always shown as a
		 * toast, and only code 0 reloads the list. A reply that is not JSON or lacks a key throws
		 * a JSONException, which is caught and only logged.
		 */
		private void delete(String address_id){
			RequestParams params = new RequestParams("https://api.travelapp.example:6628/app/v3/address_del.php");
			params.addBodyParameter("address_id",address_id);
			params.addBodyParameter("user_id",base.user.getUser().getUser_id());
			Http.post(params,base,new HttpListener() {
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
						Toast.makeText(SelectAddress.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
						if (json.getInt("code") == 0){
							getList();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
