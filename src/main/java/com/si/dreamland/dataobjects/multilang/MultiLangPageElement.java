/*
 * Keeps one video URL per language id in a sparse map, with key 0 as the fallback. The overridden
 * no-argument accessors choose the key from AppSettings' current language while the multi-dialect
 * flag is on, and use key 0 otherwise. They work on the map rather than the inherited video URL
 * field.
 */
package com.si.dreamland.dataobjects.multilang;

import android.text.TextUtils;
import android.util.SparseArray;

import com.si.dreamland.dataobjects.IMultiDialect;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;

/**
 * Multi Language element on the page
 */
public class MultiLangPageElement extends PageElementBase implements IMultiDialect {
    private boolean mMultiDialect = false;
    private SparseArray<String> mVideoUrls;

    public MultiLangPageElement() {
        mVideoUrls = new SparseArray<>();
    }

    @Override
    public String getVideoUrl() {
        return getVideoUrl(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0);
    }

    @Override
    public void setVideoUrl(String url) {
        setVideoUrl(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0, url);
    }

    @Override
    public boolean hasVideo() {
        return hasVideo(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0);
    }

    public String getVideoUrl(int langId) {
        String url = mVideoUrls.get(langId);
        // A missing entry for langId falls back to the key-0 URL. For example, with {0:"v0"}
        // stored, getVideoUrl(2) returns "v0".
        return url == null ? mVideoUrls.get(0) : url;
    }

    public void setVideoUrl(int langId, String url) {
        mVideoUrls.put(langId, url);
    }

    /**
     * Checks only the exact langId, without the key-0 fallback. So hasVideo(2) is false for
     * {0:"v0"}, even though getVideoUrl(2) returns "v0".
     */
    public boolean hasVideo(int langId) {
        return !TextUtils.isEmpty(mVideoUrls.get(langId));
    }

    @Override
    public void setMultiDialect(boolean value) {
        mMultiDialect = value;
    }
}
