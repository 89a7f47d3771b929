/*
 * Wraps a database cursor so that each row reads as a DownloadRecord, with peek building a record
 * from the current row's title, link and _id columns.
 */
package com.test.test.bookmarks;

import common.cursor.adapter.TypedCursorWrapper;

import android.database.Cursor;

import com.test.test.download.model.DownloadRecord;

public class BookmarkCursor extends TypedCursorWrapper<DownloadRecord> {

	public BookmarkCursor(Cursor cursor) {
		super(cursor);
	}
	
	@Override
	public DownloadRecord peek(){
		
		DownloadRecord bookmark = 
	    		new DownloadRecord(
	    				getString(getColumnIndex("title")),
	    				getString(getColumnIndex("link")));
		    	
		// The id is set after construction because the constructor takes only the title and the
		// link.
		bookmark.setId(getLong(getColumnIndex("_id")));
		
		return bookmark;
	}
}
