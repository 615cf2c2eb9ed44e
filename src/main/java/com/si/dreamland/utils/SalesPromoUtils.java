package com.si.dreamland.utils;

import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class (singleton) for work with sales promo content
 */
public class SalesPromoUtils {
	
	public interface IBooksContent {
		public abstract void addContentToApp();
	}
	
	/**
	 * Both lists are created lazily on first access, without locking.
	 */
	private List<TopicPage> mPromoPages;
	private LinkedList<IBooksContent> mContentModules;
	
	private static SalesPromoUtils mInstance;
	
	/**
	 * Private: use getInstance(), which creates the single instance under a class lock.
	 */
	private SalesPromoUtils() {
		
	}
	
	/**
	 * Get single instance of object
	 */
	public static SalesPromoUtils getInstance() {
		synchronized (SalesPromoUtils.class) {
			if (mInstance == null) {
				mInstance = new SalesPromoUtils();
			}
			return mInstance;
		}
	}
	
	/**
	 * Get list of usual app modules that contains promo data for books, also called
	 * as content modules. This list is filled by calling of addContentModule() method.
	 * @return list of content modules
	 */
	private LinkedList<IBooksContent> getContentModules() {
		if (mContentModules == null) {
			mContentModules = new LinkedList<IBooksContent>();
		}
		
		return mContentModules;
	}
	
	/**
	 * Add content module to special list with modules for sales promo and let
	 * the module add its content to the app.
	 */
	public void addContentModule(IBooksContent module) {
		if (null != module) {
			// The module is registered before addContentToApp() runs, so it is already in the list
			// during that call.
			getContentModules().add(module);
			module.addContentToApp();
		}
	}
	
	/**
	 * Get sales promotional pages.
	 * @return list of promo pages, created empty on first call
	 */
	public List<TopicPage> getPromoPages() {
		if (mPromoPages == null) {
			mPromoPages = new ArrayList<TopicPage>();
		}
		return mPromoPages;
	}
	
	public static void addDictionaryElement(List<PageElementBase> pageElements, PageElementBase element) {
		// type id of a dictionary element
		element.setTypeId(1);
		// Only dictionary elements are switched to sales promo mode. Audio elements just get their
		// URL.
		element.setSalesPromoMode();
		pageElements.add(element);
	}
	
	public static void addAudioElement(List<PageElementBase> pageElements, PageElementBase element, String audioUrl) {
		// type id of an audio element
		element.setTypeId(4);
		element.setAudioUrl(audioUrl);
		pageElements.add(element);
	}

}
