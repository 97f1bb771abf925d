/*
 * An adapter that shows each Comment as a row inflated from R.layout.comment, with user, content,
 * date and a rating image. Each row is built once per position and cached in viewMap, so the
 * list's recycled convertView is never used.
 */
package com.android.ezpark;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListAdapter extends ArrayAdapter<Comment> {

	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public CommentListAdapter(Activity activity, List<Comment> commentlist) {
		// Resource 0 is never inflated because getView is overridden.
		super(activity, 0, commentlist);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached row is returned as is, so a row keeps the item that was at its position when
		// first built.
		View rowView = viewMap.get(position);
		if (rowView == null) {
			Activity activity = (Activity) getContext();
			rowView = activity.getLayoutInflater().inflate(R.layout.comment,
					null);
			Comment comment = getItem(position);
			TextView username = (TextView) rowView.findViewById(R.id.commentuser);
			username.setText(comment.getCommentUserName());
			TextView content = (TextView) rowView.findViewById(R.id.commentcontent);
			content.setText(comment.getCommentContent());
			ImageView voluation = (ImageView) rowView.findViewById(R.id.commentgood);
			TextView datetime = (TextView) rowView.findViewById(R.id.commentdate);
			datetime.setText(comment.getCommentDateTime());
			// A value outside 0 to 5 leaves the layout's default image, and non-numeric text
			// throws NumberFormatException.
			switch (Integer.parseInt(comment.getCommentVoluation())) {
				case 0 : voluation.setImageResource(R.drawable.good0);  break;
				case 1 : voluation.setImageResource(R.drawable.good1);  break;
				case 2 : voluation.setImageResource(R.drawable.good2);  break;
				case 3 : voluation.setImageResource(R.drawable.good3);  break;
				case 4 : voluation.setImageResource(R.drawable.good4);  break;
				case 5 : voluation.setImageResource(R.drawable.good5);  break;
			}
			viewMap.put(position, rowView);
		}
		return rowView;
	}
	
}
