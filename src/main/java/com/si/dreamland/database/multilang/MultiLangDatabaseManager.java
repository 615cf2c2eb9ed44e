package com.si.dreamland.database.multilang;

import android.content.Context;

import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.database.PagesService;
import com.si.dreamland.database.TopicsService;

public class MultiLangDatabaseManager extends DatabaseManager {

	public MultiLangDatabaseManager(Context context) {
		super(context);
	}

	@Override
	public int getDbVersion() {
		return super.getDbVersion() + 2;
	}
	
	
	@Override
	public synchronized PageElementsService getPageElementsService() {
		// to make thread safe
		// Check again as multiple threads can reach above step
		if (mPageElementsService == null) {
			synchronized (PageElementsService.class) {
				if (mPageElementsService == null) { 
					mPageElementsService = new MultiLangPageElementsService(this);
				}
			}
		}
		return mPageElementsService;
	}

	@Override
	public synchronized PagesService getPagesService() {
		// to make thread safe
		// Check again as multiple threads can reach above step
		if (mPagesService == null) {
			synchronized (PagesService.class) {
				if (mPagesService == null) { 
					mPagesService = new MultiLangPagesService(this);
				}
			}
		}
		return mPagesService;
	}

	@Override
	public synchronized TopicsService getTopicsService() {
		// to make thread safe
		// Check again as multiple threads can reach above step
		if (mTopicsService == null) {
			synchronized (TopicsService.class) {
				if (mTopicsService == null) { 
					mTopicsService = new MultiLangTopicsService(this);
				}
			}
		}
		return mTopicsService;
	}

}
