/*
 * Stores audio start and stop values per language id in two sparse int maps, using key 0 as the
 * fallback entry. The overridden no-argument getters and setters pick the key: the current
 * language from AppSettings when the multi-dialect flag is on, or 0 when it is off. Starts and
 * stops are stored independently, so a language can have a start of its own while its stop comes
 * from the key-0 fallback.
 */
package com.si.dreamland.dataobjects.multilang;

import android.util.SparseIntArray;

import com.si.dreamland.dataobjects.IMultiDialect;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.utils.AppSettings;

public class MultiLangTopicPage extends TopicPage implements IMultiDialect {
    private boolean mMultiDialect = false;
    private SparseIntArray mAudioStarts;
    private SparseIntArray mAudioStops;

    public MultiLangTopicPage() {
        mAudioStarts = new SparseIntArray();
        mAudioStops = new SparseIntArray();
    }

    @Override
    public int getAudioStart() {
        return getAudioStart(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0);
    }

    @Override
    public void setAudioStart(int start) {
        setAudioStart(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0, start);
    }

    @Override
    public int getAudioStop() {
        return getAudioStop(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0);
    }

    @Override
    public void setAudioStop(int stop) {
        setAudioStop(mMultiDialect ? AppSettings.getMultiLangOptions().getCurrentLanguage().langId : 0, stop);
    }

    public int getAudioStop(int langId) {
        // -1 serves as the "absent" sentinel, so a stored -1 also falls back to key 0. When key 0
        // is absent, the result is 0, SparseIntArray's default. For example, with stops {0:5000,
        // 2:7000}, getAudioStop(2) gives 7000 and getAudioStop(4) gives 5000.
        int val = mAudioStops.get(langId, -1);
        return val == -1 ? mAudioStops.get(0) : val;
    }

    public void setAudioStop(int langId, int stop) {
        mAudioStops.put(langId, stop);
    }

    public int getAudioStart(int langId) {
        // Uses the same -1 sentinel and key-0 fallback as getAudioStop. For example, with starts
        // {0:1200}, getAudioStart(3) returns 1200.
        int val = mAudioStarts.get(langId, -1);
        return val == -1 ? mAudioStarts.get(0) : val;
    }

    public void setAudioStart(int langId, int start) {
        mAudioStarts.put(langId, start);
    }

    @Override
    public void setMultiDialect(boolean value) {
        mMultiDialect = value;
    }
}
