/*
 * Keeps languages keyed by id, with one current language. A default language with id 0 and an
 * empty suffix is present from construction, and it stays current until init finds an installed
 * language in Preferences. getLanguages builds its two arrays once and reuses them until
 * addLanguage is called again.
 */
package com.si.dreamland.utils;

import android.content.Context;
import android.util.SparseArray;

import com.si.dreamland.R;

import java.util.LinkedList;

public class MultiLangOptions {

    public static class Language {
        public int langId;
        public int langNameRes;
        public String suffix;

        public Language(int langId, int langNameRes, String suffix) {
            this.langId = langId;
            this.langNameRes = langNameRes;
            this.suffix = suffix;
        }
    }

    private SparseArray<Language> mLanguages;
    private Language mCurrentLanguage;
    private Context mContext;
    private Language[] mLangArrayCache;
    private Language[] mLangArrayCacheWithoutDef;

    public MultiLangOptions(Context context) {
        mLanguages = new SparseArray<>();
        mContext = context;
        mCurrentLanguage = new Language(0, R.string.dialect_def, "");
        mLanguages.put(0, mCurrentLanguage);
    }

    public MultiLangOptions addLanguage(Language language) {
        // A language with id 0 replaces the default entry.
        mLanguages.put(language.langId, language);
        mLangArrayCache = null;
        return this;
    }

    public Language[] getLanguages(boolean excludeDefault) {
        // SparseArray keeps keys in ascending order, so both arrays are sorted by id and the full
        // array starts with the default. The array without the default leaves out id 0.
        if (mLangArrayCache == null) {
            LinkedList<Language> noDefList = new LinkedList<>();
            mLangArrayCache = new Language[mLanguages.size()];
            for (int i = 0; i < mLanguages.size(); i++) {
                mLangArrayCache[i] = mLanguages.valueAt(i);
                if (mLangArrayCache[i].langId != 0) {
                    noDefList.add(mLangArrayCache[i]);
                }
            }
            mLangArrayCacheWithoutDef = new Language[noDefList.size()];
            noDefList.toArray(mLangArrayCacheWithoutDef);
        }

        return excludeDefault ? mLangArrayCacheWithoutDef : mLangArrayCache;
    }

    public Language getLanguage(int id) {
        return mLanguages.get(id);
    }

    public Language getCurrentLanguage() {
        return mCurrentLanguage;
    }

    public void setCurrentLanguage(Language language) {
        mCurrentLanguage = language;
    }

    public Context getContext() {
        return mContext;
    }

    public void init() {
        if (Preferences.isLanguageInstalled(mContext)) {
            mCurrentLanguage = Preferences.getCurrentLanguage(mContext);
        }
    }
}
