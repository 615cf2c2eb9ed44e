/*
 * Keeps one audio URL per language id in a sparse map, with key 0 as the fallback entry. The
 * inherited no-argument getter and setter use the current language from AppSettings when the
 * multi-dialect flag is on, and key 0 when it is off. Because of this, the flag value at the time
 * of each call decides which entry is read or written.
 */
package com.si.dreamland.dataobjects.multilang;

import android.util.SparseArray;

import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.IMultiDialect;
import com.si.dreamland.utils.AppSettings;

public class MultiLangBookTopic extends BookTopic implements IMultiDialect {
    private boolean mMultiDialect = false;
    private SparseArray<String> mAudioUrls;

    public MultiLangBookTopic() {
        mAudioUrls = new SparseArray<>();
    }

    @Override
    public String getAudioUrl() {
        return getAudioUrl(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0);
    }

    @Override
    public void setAudioUrl(String url) {
        setAudioUrl(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0, url);
    }

    public String getAudioUrl(int langId) {
        String url = mAudioUrls.get(langId);
        // A language with no stored URL falls back to the key-0 entry, which can itself be null.
        // For example, with only {0:"a"} stored, getAudioUrl(3) returns "a".
        return url == null ? mAudioUrls.get(0) : url;
    }

    public void setAudioUrl(int langId, String url) {
        mAudioUrls.put(langId, url);
    }

    @Override
    public void setMultiDialect(boolean value) {
        mMultiDialect = value;
    }
}
