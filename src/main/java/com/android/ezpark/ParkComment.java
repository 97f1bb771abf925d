/*
 * Shows a park's comments in a paged list and lets the user post a new one. onCreate wires the
 * views and starts the first page fetch. bindCommentListByUrl and actionAddComment each run
 * network work on a new thread and report back only through numbered messages to handler. The
 * handler's switch then updates the list, footer, tips and dialogs on the thread that created it.
 * The worker threads pass results through the clist and allcount fields, which the handler reads
 * after the matching message arrives.
 */
package com.android.ezpark;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.XMLReader;

public class ParkComment extends MainActivity{

	private String parkid; 
	private String userid;
	private ListView listview;
	private Button btn_comment;
	
	private List<Comment> clist;
	private String commentcontent;
	/**
	 * Score sent with a comment. It starts at 3 to match the spinner's default selection of index
	 * 2, and the spinner listener then sets it from voluscore.
	 */
	private String commentscore="3";
	private ProgressDialog pgdialog;

	private CommentListAdapter commentsadapter;
	private EditText view_commentcontent;
	private Spinner scorelist;

	private View submiterr;
	private Button btnretry;
	private TextView nocmtstips;

	/* 下拉的分数 */
	private String[] volutext={"很差","较差","一般","较好","很好"};
	/**
	 * Parallel to volutext: a spinner position picks its label from volutext and the submitted
	 * score from here, at the same index.
	 */
	private String[] voluscore={"1","2","3","4","5"};
	
	private List<Comment> listcmt;

	/**
	 * limit is the number of rows per page and page is the current 1-based page. allcount is the
	 * total reported by the server, and lastitem is the index of the last visible row, footer
	 * included.
	 */
	private int limit=10;
	private int page=1;
	private int allcount=0;
	private int lastitem=0;
	private View footerview;
	private View loading;
	private View loaderr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.commentlist);
	        
	        findViews();
	        bindListener();

	        parkid=this.getIntent().getExtras().getString("KEY_PARKID");

	        userid=this.getLoginUserId();
			// An empty login id is sent as 0, so the fetch URL and the post form always carry a
			// userid value.
			if(userid.equals(""))
				userid="0";
			
			// The footer is added before setAdapter, which older ListView versions require for
			// footer views to appear.
			listview.addFooterView(footerview);
			listcmt=new ArrayList<Comment>();
			commentsadapter=new CommentListAdapter(this,listcmt);
			listview.setAdapter(commentsadapter);

			bindCommentListByUrl();
	}
	 
	private void findViews(){
		footerview=getLayoutInflater().inflate(R.layout.listview_footer, null);
		loading=footerview.findViewById(R.id.loading);
		loaderr=footerview.findViewById(R.id.loaderr);

		listview=(ListView) findViewById(R.id.parkcomments_list);
		btn_comment=(Button)findViewById(R.id.parkcomments_btn);
		nocmtstips=(TextView)findViewById(R.id.nocmtstips);
		btnretry=(Button)findViewById(R.id.btnretry);
		submiterr=findViewById(R.id.submiterr);
	}
	 
	private void bindListener(){

		btn_comment.setOnClickListener(new View.OnClickListener() {
			 @Override
		     public void onClick(View view) {
				 openCommentDialog();
		     }
		});

		/* 列表拉动加载 */
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// The footer counts as a row, so with ten comments at positions 0 to 9 this reads
				// 10 once the footer is visible.
				lastitem=firstVisibleItem+visibleItemCount-1;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the footer, at position page*limit, as the
				// last visible row. Example: page 1 and limit 10 put the footer at 10, so lastitem
				// is 10, page becomes 2 and rows 11 to 20 are requested. A short last page puts
				// the footer below page*limit, so no further fetch happens.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastitem==page*limit){
					page++;
					bindCommentListByUrl();
				}
			}
		});

		/*重新提交评论*/
		btnretry.setOnClickListener(new View.OnClickListener() {
			
			 @Override
		     public void onClick(View v) {
		     	// Resends the commentcontent and commentscore kept from the last dialog, without
		     	// reopening it.
		     	actionAddComment();
			 }
		});

	}
	 
	/* 处理后台线程的消息 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 fetch started, 1 page parsed, -1 fetch failed, -2 empty page, 4 submit
			// started, 2 submit accepted, -3 submit failed.
			switch(msg.what){
				/*add clist to listcmt*/
				case 1:
					// The fetch thread writes clist before it sends 1, so this append sees that
					// page.
					addListCmts();
					hideLoading();
					setCmtsListAdapter();
				
					break;
		        case 2:
		        	// A submit thread always sends 4 before 2 or -3 to this same handler, so
		        	// pgdialog already exists when it is dismissed here.
		        	hideDialogLoading();
		        	addCommentList();
		            break;
		        case 0:
		        	showLoading();
		        	break;
		        case -1:
		        	showLoaderr();
		        	break;
		        case 4:
		        	showDialogLoading();
		        	break;
		        case -2:
		        	showNoCmtsTips();
		        	break;
		        case -3:
		        	hideDialogLoading();
		        	showResubmit();
		        	break;
			}
		}
	};

	private void addListCmts(){
		listcmt.addAll(clist);
	}
	private void setCmtsListAdapter(){
		// Once all allcount rows are held, the footer goes away. Fewer rows keep the footer's
		// spinner up until the next idle scroll loads more. A size above allcount leaves the
		// footer as it is.
		if(listcmt.size()==allcount){
			hideFooterView();
		}else if(listcmt.size()<allcount){
			showLoading();
		}
		commentsadapter.notifyDataSetChanged();
	}
	
	private void openCommentDialog(){
		LayoutInflater inflater = this.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.addcomment, (ViewGroup)findViewById(R.id.gaddcomment)); 
			      
		view_commentcontent=(EditText)layout.findViewById(R.id.commentcontent);
		scorelist=(Spinner)layout.findViewById(R.id.scorelist);
		
		ArrayAdapter<String> scoreadapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,volutext);
		scoreadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scorelist.setAdapter(scoreadapter);
		// Index 2 pairs with the default score "3" in voluscore.
		scorelist.setSelection(2, true);
		scorelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				commentscore=voluscore[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		}); 

		new AlertDialog.Builder(ParkComment.this).setTitle("评论").setView(layout)
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int whichButton) { 
	       
	    		commentcontent=view_commentcontent.getText().toString();
	      
				// The dialog closes on the positive button, so an empty entry shows a toast and
				// opens a fresh dialog.
				if(commentcontent.equals("")){
					showToastTips("请输入您的评论内容  ");
					openCommentDialog();
				}else{
					actionAddComment();
				}
	        }

	      })
	      .setNegativeButton("取消", null)
	   .show();
	}
	 
	 private void addCommentList(){
	     // Appends the posted comment locally with placeholder user name and time text instead of
	     // refetching. allcount is left unchanged.
	     Comment comment=new Comment();
	     comment.setCommentUserName("本人");
	     comment.setCommentVoluation(commentscore);
	     comment.setCommentContent(commentcontent);
	     comment.setCommentDateTime("刚刚");
	     listcmt.add(comment);
	     hideNoCmtsTips();
	     hideResubmit();
	     /*通知列表数据发生了变化，需要更新*/
	     commentsadapter.notifyDataSetChanged();
	 }
	  
	 private void showToastTips(String text){
		 Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	 }


	 private void showDialogLoading(){
		 pgdialog=new ProgressDialog(this);
		 pgdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
		 pgdialog.setTitle("请稍候");   
		 pgdialog.setMessage("正在提交评论...");   
		 pgdialog.show();
	 }
	 
	 private void hideDialogLoading(){
		 pgdialog.dismiss();
	 }



	/*提交评论*/
	 public void actionAddComment(){
			new Thread(new Runnable(){
				@Override
			    public void run() {
					// 4 is queued before any network work, so the progress dialog appears first.
					Message msg=handler.obtainMessage(4);
	              	handler.sendMessage(msg);

					try{
						// Create a new HttpClient and Post Header
			    		HttpClient httpclient = new DefaultHttpClient();
			    		HttpPost httppost = new HttpPost("http://www.carlot.example/android/commentadd.php");
			    		// Add your data
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			            nameValuePairs.add(new BasicNameValuePair("userid",userid));
			            nameValuePairs.add(new BasicNameValuePair("content",commentcontent));
			            nameValuePairs.add(new BasicNameValuePair("parkid",parkid));
			            nameValuePairs.add(new BasicNameValuePair("score",commentscore));
			            // The form is URL-encoded as UTF-8, so comment text outside ASCII is sent
			            // encoded rather than in the platform default charset.
			            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			            // Execute HTTP Post Request
			            HttpResponse response = httpclient.execute(httppost);
			            String resultinfo = EntityUtils.toString(response.getEntity());
			            httpclient.getConnectionManager().shutdown();
			      
			            // Only a body of exactly "1" counts as success. Any other body, or any
			            // exception above, sends -3, which closes the progress dialog and shows
			            // the resubmit panel.
			            if (resultinfo.equals("1")) {
		              		msg=handler.obtainMessage(2);
		              		handler.sendMessage(msg);
			            }else{
			            	msg=handler.obtainMessage(-3);
			            	handler.sendMessage(msg);
			            }
					}catch(Exception e){
						msg=handler.obtainMessage(-3);
						handler.sendMessage(msg);
					}
				}
			}).start();
		 }



		 /*获取停车场点评列表*/
		 public void bindCommentListByUrl(){
			 new Thread(new Runnable(){
					@Override
				    public void run() {
						// 0 shows the footer spinner and hides a previous load error before the
						// request starts.
						handler.sendEmptyMessage(0);

			    		try{
			    			// s and e are the page's 1-based inclusive row bounds, as in the park lists.
			    			String url="http://www.carlot.example/android/getcomments.php?parkid="+parkid+"&userid="+userid
			    					+"&s="+((page-1)*limit+1)+"&e="+(page*limit);
			    			clist=getCommentListByUrl(url);
			    			// getCommentListByUrl returns null on any parse or network failure.
			    			// Null therefore maps to the load error and an empty list to the
			    			// no-comments tip.
			    			if(clist==null){
			    				handler.sendEmptyMessage(-1);
			    			}else if(clist.size()==0){
			    				handler.sendEmptyMessage(-2);
			    			}else{
			    				handler.sendEmptyMessage(1);
			    			}
			    		}catch(Exception e){
			    			handler.sendEmptyMessage(-1);
				        }
					}
				}).start();
		 }
		 
		 /**
		  * Parses the XML at url with a CommentHandler and stores its total count in allcount
		  * before returning the page's comments. Any exception leaves list null, and allcount
		  * keeps its old value if the failure comes before it is set.
		  */
		 private List<Comment> getCommentListByUrl(String url){
				List<Comment> list = null;
				try{
					SAXParserFactory spf = SAXParserFactory.newInstance();     
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();      
					XMLReader reader = sp.getXMLReader();
					/* 不解析外部实体 */
					try{
						// External entities are turned off. If the reader rejects either feature,
						// the error is ignored and the reader is still used.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}catch(Exception e){}
					CommentHandler commenthandler=new CommentHandler();
					reader.setContentHandler(commenthandler);
					parseAndClose(reader, new URL(url).openStream());
					allcount=commenthandler.getParkAllCount();
					list=commenthandler.getCommentList(); 
				}catch(Exception e){}
				return list;
		 }
		 
		 private void showFooterView(){
			 footerview.setVisibility(View.VISIBLE);
		 }
		 private void hideFooterView(){
			 footerview.setVisibility(View.GONE);
		 }
		 
		 /**
		  * showLoading and showLoaderr each hide the other's view, so the footer shows only one
		  * state at a time.
		  */
		 private void showLoading(){
			showFooterView();
			hideLoaderr();
			loading.setVisibility(View.VISIBLE);
		 }
		 private void hideLoading(){
			loading.setVisibility(View.GONE);
		 }
		 
		 private void showLoaderr(){
			showFooterView();
			hideLoading();
			loaderr.setVisibility(View.VISIBLE);
		 }
		 private void hideLoaderr(){
			loaderr.setVisibility(View.GONE);
		 }
		 
		 private void showNoCmtsTips(){
			 hideFooterView();
			 nocmtstips.setVisibility(View.VISIBLE);
		 }
		 private void hideNoCmtsTips(){
			 // Called after a local comment is added. The footer is hidden along with the tip.
			 hideFooterView();
			 nocmtstips.setVisibility(View.GONE);
		 }
		 
		 private void showResubmit(){
			 // Shown after a failed post; addCommentList hides it again after a successful one.
			 submiterr.setVisibility(View.VISIBLE);
		 }
		 private void hideResubmit(){
			 submiterr.setVisibility(View.GONE);
		 }
}
