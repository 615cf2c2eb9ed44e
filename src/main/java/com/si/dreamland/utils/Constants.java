package com.si.dreamland.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Values shared by the framework: screens, application types, element types and the server's date
 * formats.
 */
public class Constants {

    /**
     * Dates of the server's answers ("update" of books and contents). Used from the loader thread only.
     */
    public static final DateFormat SERVER_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Days of the ads' show window ("date_from", "date_to").
     */
    public static final DateFormat SERVER_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public enum Screens {
        QR_SCREEN,
        LESSON_SCREEN,
        EXERCISE_SCREEN,
        PAGES_LIST_SCREEN
    }

    /**
     * Application types of the books. The id sent to the server is the ordinal, the same number
     * that a book's content gives as its "app_type".
     */
    public enum AppType {
        ALL,
        QUAREVEL_DICTIONARY,
        QUAREVEL_TRAINER,
        QUAREVEL_READING,
        QUAREVEL_BOOKSHELF,
        GRAMMAR,
        NUMBER_SELECTION,
        TESTS;

        public int getAppId() {
            return ordinal();
        }
    }

    public static class PageElementType {

        /**
         * Types 1 and 16 are the dictionary elements, the ones that the lesson lists.
         */
        public static boolean isDictionary(int typeId) {
            return typeId == 1 || typeId == 16;
        }
    }
}
