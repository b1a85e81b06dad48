/*
 * Shows two pull-to-refresh poem lists behind a bottom navigation bar: the home list gets
 * recommended poems and the second list gets poems found by a text search. Worker threads
 * (LoadDataThread, Search) fetch JSON over HTTP, parse it with Gson into the shared fields ds and
 * results, then post a message code to the handler. The handler runs on the main thread, copies
 * those poems into the map lists behind each SimpleAdapter, stops the spinner and notifies the
 * adapter.
 */
package com.calmelor.poetry;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        mTextMessage = findViewById(R.id.message);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		
		swipeRefreshLayout = findViewById(R.id.main_srl);
		lv = findViewById(R.id.main_lv);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					//[firstVisibleItem]是显示在第一个的item序号，visibleItemCount是屏幕看到的项目数
				}
			});
		list = new ArrayList<>();
		// The key array and view-id array pair up by position, so title goes to textView3, authors
		// to textView4 and content to textView5; add and add2 must use these keys.
		simpleAdapter = new SimpleAdapter(this, list, R.layout.list_item,new String[]{"title","authors","content"},new int[]{R.id.textView3,R.id.textView4,R.id.textView5});
		lv.setAdapter(simpleAdapter);
		
  swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R
                                             .color.holo_green_light,
                                             android.R.color.holo_orange_light, android.R.color
                                             .holo_red_light);

                // 刷新监听。
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                        @Override
                        public void onRefresh() {
                                // Each pull fetches a new batch that is inserted above the poems
                                // already shown, so the list grows rather than being replaced.
                                new LoadDataThread(true).start();
                        }

            });
			
			swipeRefreshLayout2 = findViewById(R.id.main_srl100);
			lv2 = findViewById(R.id.main_lv100);
			lv2.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						//[firstVisibleItem]是显示在第一个的item序号，visibleItemCount是屏幕看到的项目数
					}
				});
			list2 = new ArrayList<>();
			// Same row mapping as the home list, but backed by list2, which only search results
			// fill.
			simpleAdapter2 = new SimpleAdapter(this, list2, R.layout.list_item,new String[]{"title","authors","content"},new int[]{R.id.textView3,R.id.textView4,R.id.textView5});
			lv2.setAdapter(simpleAdapter2);

			swipeRefreshLayout2.setColorSchemeResources(android.R.color.holo_blue_bright, android.R
                                             .color.holo_green_light,
                                             android.R.color.holo_orange_light, android.R.color
                                             .holo_red_light);
					
		et = findViewById(R.id.editText1000);
		
		findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// The text is read when the button is tapped, and the results reach the second
					// list through handler message 260.
					new Search(et.getText().toString()).start();
				}
			});
			
		// The thread starts before the spinner is turned on, but its message 257 is queued on the
		// main thread and handled only after onCreate returns, so the spinner still gets switched
		// off.
		new LoadDataThread(true).start();
		
		swipeRefreshLayout.setRefreshing(true);
	}
	
	private TextView mTextMessage;
    EditText et;
    private ListView lv,lv2;
    private View footerView,footerView2;
    private SwipeRefreshLayout swipeRefreshLayout,swipeRefreshLayout2; 
    private List<Map<String, Object>> list,list2;
    private SimpleAdapter simpleAdapter,simpleAdapter2;
    String html;
    private int visibleLastIndex;
    /**
     * Twenty slots, one per request in LoadDataThread; each load replaces the array, and the
     * handler skips null slots.
     */
    Data[] ds=new Data[20];
    /**
     * Null until a search parses successfully; the handler checks it before use.
     */
    Data[] results;
    String txt;
    /**
     * 底部的导航栏
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
        = new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Home shows layout l1 and dashboard shows l2, hiding the others; returning true
                // marks the tapped item as selected.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
							findViewById(R.id.l1).setVisibility(View.VISIBLE);
							findViewById(R.id.l2).setVisibility(View.GONE);
							findViewById(R.id.l3).setVisibility(View.GONE);
						return true;
                    case R.id.navigation_dashboard:
						findViewById(R.id.l1).setVisibility(View.GONE);
						findViewById(R.id.l2).setVisibility(View.VISIBLE);
						findViewById(R.id.l3).setVisibility(View.GONE);
						return true;
                }
                return false;
            }

        };
		protected void Toast(String msg){
			Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
		}
		/**
		 * Turns one poem into a row map under the adapter's keys, at index 0 when top is set, else
		 * at the end; the caller notifies the adapter.
		 */
		private void add(Data td,boolean top){
				Map<String, Object> map=new HashMap<>();
				map.put("title", td.title);
				map.put("authors", td.authors);
				map.put("content", td.content);
				if(top)
					list.add(0, map);
				else
					list.add(map);
		}
		private void add2(Data td,boolean top){
				Map<String, Object> map=new HashMap<>();
				map.put("title", td.title);
				map.put("authors", td.authors);
				map.put("content", td.content);
				if(top)
					list2.add(0, map);
				else
					list2.add(map);
		}
	class Search extends Thread{
		String text="";

	public Search(String t){
		text=t;
	}
	@Override
	public void run()
	{
		Gson gson=new Gson();
		try
		{
			results=null;
			txt=HttpClient.getHtml("https://api.apiopen.top/likePoetry?name="+text);
			// For a body like {"result":[..]}, the +8 skips the eight characters of result": and
			// length()-1 drops the final brace, leaving the [..] that Gson reads.
			txt=txt.substring(txt.indexOf("result\":")+8,txt.length()-1);
			// Every '|' becomes a newline before parsing, so poem text shows those breaks in the
			// list rows.
			txt=txt.replace('|','\n');
			// results is set only on success; cleared above, a failed request leaves it null.
			results=gson.fromJson(txt,Data[].class);
		}
		catch (Exception e)
		{}
		handler.sendEmptyMessage(260);
	}
	}		
	class LoadDataThread extends Thread{
		
		boolean front=true;
		public LoadDataThread(boolean f){
			front=f;
		}
		@Override
		public void run()
		{
			Gson gson=new Gson();
			try{
			// An exception ends the loop; later slots stay null.
			ds=new Data[20];
			// Each iteration is a separate request that yields one poem, so a full load makes
			// twenty calls in sequence.
			for(int i=0;i<20;i++){
				html=HttpClient.getHtml("https://api.apiopen.top/recommendPoetry");
				html=html.substring(html.indexOf("result\":")+8,html.length()-1);
				html=html.replace('|','\n');
				ds[i]=gson.fromJson(html,Data.class);
			}
			
			}
			catch (Exception e)
			{}
			// Posted after success or failure alike, so the handler always clears the spinner;
			// slots that failed are simply null.
			handler.sendEmptyMessage(257);
		}
	}
/**
 * Created with no Looper while the activity is built on the main thread, so handleMessage runs
 * there and may touch views and adapter lists.
 */
private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 257: // 下拉刷新完成
                    //加载第一页的所有项目
					for(Data d:ds){
						if(d!=null)
							add(d,true);
					}
					
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    simpleAdapter.notifyDataSetChanged();

                    break;
                case 258:
                    Toast("没有新的数据了");

                    break;
					case 259: // 已加载全部数据
                    ((TextView)findViewById(R.id.footer_textview)).setText("已加载全部数据");
							findViewById(R.id.progressBar).setVisibility(View.GONE);
                    break;
					case 260: // 搜索完成
					if(results!=null){	
						// Walking backwards while inserting at the top keeps results order, placed
						// above older results.
						for(int i=results.length-1;i>=0;i--){
						   add2(results[i],true);
						}
					}
					
                    if (swipeRefreshLayout2.isRefreshing()) {
                        swipeRefreshLayout2.setRefreshing(false);
                    }

                    simpleAdapter2.notifyDataSetChanged();

                    break;
                default:

                    break;
            }
        }
    };
}
