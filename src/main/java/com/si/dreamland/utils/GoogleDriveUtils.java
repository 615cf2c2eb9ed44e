/*
 * Builds lists of audio records grouped by month, one from the phone's storage and one from a
 * Drive folder, and uploads records to Drive. On the phone, the records root holds one directory
 * per book with record files inside, and the month is the first six characters of each record's
 * file name. On Drive, the records folder holds month folders, which hold book folders, which hold
 * the record files. removeExistingRecords subtracts one list from another by month, book and file
 * name, and uploadRecords creates any month or book folders it needs, reusing the folders held in
 * an existing Drive list. Drive helpers catch exceptions and return null or what they gathered so
 * far, and long scans poll an ICancellable.
 */
package com.si.dreamland.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveUtils {
    public static final String GOOGLE_DRIVE_FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Filter for record files when reading Drive, and the MIME type given to uploads.
     */
    public static final String GOOGLE_DRIVE_RECORD_MIME = "video/3gpp";
    private static final String TAG = GoogleDriveUtils.class.getSimpleName();

    public static class PromoRecord {
        private static final int MONTH_LENGTH = 6;

        public String mPath;
        public String mBookName;
        public String mFileName;

        public PromoRecord(String path, String bookName, String fileName) {
            mPath = path;
            mBookName = bookName;
            mFileName = fileName;
        }

        /**
         * Reads MONTH_LENGTH characters right after the last separator: "/r/b/abcdefg.3gp" gives
         * "abcdef". If fewer characters follow, the result is "". With no separator, lastIndexOf
         * gives -1, so the first six characters of the path are read, as for Drive records whose
         * path is just the file name.
         */
        public String getMonthFromPath() {
            String result = "";
            if (!TextUtils.isEmpty(mPath)) {
                int lastSeparatorPos = mPath.lastIndexOf(File.separator);
                if (lastSeparatorPos + MONTH_LENGTH + 1 <= mPath.length()) {
                    result = mPath.substring(lastSeparatorPos + 1, lastSeparatorPos + MONTH_LENGTH + 1);
                }
            }
            return result;
        }
    }

    /**
     * Record list and book-folder map are created on first access. mDriveFolder and the book map,
     * keyed by book name, are filled only by collectGDriveRecords; uploadRecords adds new book
     * folders to the map.
     */
    public static class MonthRecords {
        public String mMonthName;
        public com.google.api.services.drive.model.File mDriveFolder;
        private ArrayList<PromoRecord> mRecords;
        private HashMap<String, com.google.api.services.drive.model.File> mBookFolders;


        public MonthRecords(String name) {
            mMonthName = name;
        }

        public ArrayList<PromoRecord> getRecords() {
            if (mRecords == null) {
                mRecords = new ArrayList<>();
            }
            return mRecords;
        }

        public HashMap<String, com.google.api.services.drive.model.File> getBookFolders() {
            if (mBookFolders == null) {
                mBookFolders = new HashMap<>();
            }
            return mBookFolders;
        }
    }

    /**
     * Polled between Drive steps; a true result makes the scan or upload stop early.
     */
    public interface ICancellable {
        boolean isCancelled();
    }

    /**
     * Climbs two levels from the current record: "/s/rec/bookA/one.3gp" gives "/s/rec/bookA", then
     * "/s/rec/". Each entry there is taken as a book and each entry inside a book as a record;
     * entries that list() cannot read return null and are skipped. The path needs at least one
     * separator, or the first substring throws.
     */
    public static List<MonthRecords> collectPhoneRecords(String currentRecordPath) {
        ArrayList<MonthRecords> monthesList = new ArrayList<>();

        if (!TextUtils.isEmpty(currentRecordPath)) {
            int lastSeparatorPos = currentRecordPath.lastIndexOf(File.separator);
            String recordsDirPath = currentRecordPath.substring(0, lastSeparatorPos);

            Log.e(TAG, "Book path:" + recordsDirPath);

            lastSeparatorPos = recordsDirPath.lastIndexOf(File.separator);
            recordsDirPath = recordsDirPath.substring(0, lastSeparatorPos + 1);

            Log.e(TAG, "All records path:" + recordsDirPath);
            File dir = new File(recordsDirPath);

            String[] files = dir.list();
            if (files != null && files.length > 0) {
                for (String bookName : files) {
                    Log.e(TAG, bookName);
                    dir = new File(recordsDirPath + bookName);
                    String[] records = dir.list();
                    Log.e(TAG, "Collected books:" + files);
                    if (records != null && records.length > 0) {
                        for (String recordName : records) {
                            Log.e(TAG, recordName);
                            PromoRecord record = new PromoRecord(recordsDirPath + bookName + File.separator + recordName, bookName, recordName);
                            addRecordToMonthes(monthesList, record);
                        }
                    }
                }
            }
        }
        return monthesList;
    }

    /**
     * The record goes to the first month with an equal name, or to a new month appended to the
     * list; records whose path yields no month name are dropped.
     */
    public static void addRecordToMonthes(List<MonthRecords> monthes, PromoRecord record) {
        if (monthes != null && record != null) {
            String monthName = record.getMonthFromPath();
            if (!TextUtils.isEmpty(monthName)) {
                for (MonthRecords month : monthes) {
                    if (monthName.contentEquals(month.mMonthName)) {
                        month.getRecords().add(record);
                        return;
                    }
                }

                MonthRecords newMonth = new MonthRecords(monthName);
                newMonth.getRecords().add(record);
                monthes.add(newMonth);
            }
        }
    }

    /**
     * Mutates sourceList. For each month to remove, only the first same-named source month is
     * searched. Each record to remove deletes at most one record matching both file name and book
     * name. A month left empty is removed from sourceList, and the break right after it keeps the
     * shifted index from being reused.
     */
    public static void removeExistingRecords(List<MonthRecords> sourceList, List<MonthRecords> recordsToRemove) {
        if (sourceList != null && recordsToRemove != null) {
            for (MonthRecords monthToRemove : recordsToRemove) {
                for (int i = 0; i < sourceList.size(); i++) {
                    MonthRecords month = sourceList.get(i);
                    if (month.mMonthName.contentEquals(monthToRemove.mMonthName)) {
                        for (PromoRecord recordToRemove : monthToRemove.getRecords()) {
                            for (int k = 0; k < month.getRecords().size(); k++) {
                                PromoRecord record = month.getRecords().get(k);
                                if (record.mFileName.contentEquals(recordToRemove.mFileName)
                                        && record.mBookName.contentEquals(recordToRemove.mBookName)) {
                                    month.getRecords().remove(k);
                                    break;
                                }
                            }
                        }
                        if (month.getRecords().size() == 0) {
                            sourceList.remove(i);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uploads the local file at storagePath with the given MIME type under parentId, or at the
     * Drive root when parentId is empty; returns null on failure.
     */
    public static com.google.api.services.drive.model.File createDriveFile(Drive service, String fileName, String storagePath, String fileMime, String parentId) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(fileName);

        if (!TextUtils.isEmpty(parentId)) {
            fileMetadata.setParents(Collections.singletonList(parentId));
        }

        File filePath = new File(storagePath);
        FileContent mediaContent = new FileContent(fileMime, filePath);

        return createDriveEntry(service, fileMetadata, mediaContent);
    }

    public static com.google.api.services.drive.model.File createDriveFolder(Drive service, String folderName, String parentId) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(folderName);

        if (!TextUtils.isEmpty(parentId)) {
            fileMetadata.setParents(Collections.singletonList(parentId));
        }
        fileMetadata.setMimeType(GOOGLE_DRIVE_FOLDER_MIME);

        return createDriveEntry(service, fileMetadata, null);
    }

    /**
     * A null mediaContent creates a metadata-only entry, as for folders. Any exception is printed
     * and null is returned, so callers detect failure by the null result.
     */
    public static com.google.api.services.drive.model.File createDriveEntry(Drive service, com.google.api.services.drive.model.File fileMetadata, FileContent mediaContent) {
        com.google.api.services.drive.model.File file = null;
        try {

            Drive.Files.Create createRequest = null;
            if (mediaContent == null) {
                createRequest = service.files().create(fileMetadata);
            }
            else {
                createRequest = service.files().create(fileMetadata, mediaContent);
            }

            file = createRequest.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return file;
    }

    /**
     * Lists the direct children of folderId in pages of up to 1000, ordered by folder and then by
     * name. Requests continue while a non-empty next-page token comes back. On an exception, the
     * files gathered before it are returned.
     */
    public static List<com.google.api.services.drive.model.File> getFolderContent(Drive service, String folderId) {
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        try {

            FileList result;
            String nextPageToken = "";
            boolean hasMoreData = false;
            do {
                Drive.Files.List request = service.files().list().setPageSize(1000).setOrderBy("folder, name")
                        .setQ("'" + folderId + "' in parents");

                if (hasMoreData) {
                    request.setPageToken(nextPageToken);
                }

                result = request.execute();
                if (result != null) {
                    nextPageToken = result.getNextPageToken();

                    if (!TextUtils.isEmpty(nextPageToken)) {
                        hasMoreData = true;
                    } else {
                        hasMoreData = false;
                    }

                    files.addAll(result.getFiles());
                } else {
                    hasMoreData = false;
                }

            }
            while (hasMoreData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return files;
    }

    /**
     * Walks the three levels below recordsFolder, skipping non-folders at the month and book
     * levels and entries that are not 3gpp at the record level. A record's path is set to its
     * Drive name, so its month comes from the name. A month is added before its books are scanned,
     * so a cancelled scan can return a month with only some of its books and records.
     */
    public static List<MonthRecords> collectGDriveRecords(Drive service, com.google.api.services.drive.model.File recordsFolder, ICancellable workerThread) {
        ArrayList<MonthRecords> monthesList = new ArrayList<>();

        List<com.google.api.services.drive.model.File> subFolders = getFolderContent(service, recordsFolder.getId());
        if (subFolders != null) {
            for (com.google.api.services.drive.model.File monthFolder : subFolders) {
                if (GOOGLE_DRIVE_FOLDER_MIME.contentEquals(monthFolder.getMimeType())) {
                    if (workerThread != null && workerThread.isCancelled()) {
                        return  monthesList;
                    }

                    Log.d(TAG, "Drive month found:" + monthFolder.getName());
                    MonthRecords currentMonth = new MonthRecords(monthFolder.getName());
                    currentMonth.mDriveFolder = monthFolder;
                    monthesList.add(currentMonth);

                    List<com.google.api.services.drive.model.File> books = getFolderContent(service, monthFolder.getId());
                    if (books != null) {
                        for (com.google.api.services.drive.model.File book : books) {
                            if (GOOGLE_DRIVE_FOLDER_MIME.contentEquals(book.getMimeType())) {

                                if (workerThread != null && workerThread.isCancelled()) {
                                    return  monthesList;
                                }

                                Log.d(TAG, "Drive book found:" + book.getName());
                                currentMonth.getBookFolders().put(book.getName(), book);

                                List<com.google.api.services.drive.model.File> records = getFolderContent(service, book.getId());
                                if (records != null) {
                                    for (com.google.api.services.drive.model.File record : records) {
                                        if (GOOGLE_DRIVE_RECORD_MIME.contentEquals(record.getMimeType())) {
                                            if (workerThread != null && workerThread.isCancelled()) {
                                                return monthesList;
                                            }

                                            Log.d(TAG, "Drive record found:" + record.getName());
                                            currentMonth.getRecords().add(new PromoRecord(record.getName(), book.getName(), record.getName()));
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        return monthesList;
    }


    /**
     * For each new month, the month folder comes from a same-named month in existingRecords or is
     * created under recordsFolder. Book folders come from that month's map or from a fresh map,
     * and each record is then uploaded from its local path. A cancellation or any failed Drive
     * call returns false at once, and uploads already made stay on Drive. The result is false when
     * newRecords or recordsFolder is null and true otherwise, including for an empty list.
     */
    public static boolean uploadRecords(Drive service, com.google.api.services.drive.model.File recordsFolder, List<MonthRecords> newRecords,
                                        List<MonthRecords> existingRecords, ICancellable workerThread) {
        boolean result = false;

        if (newRecords != null && recordsFolder != null) {
            for (MonthRecords newMonth : newRecords) {

                com.google.api.services.drive.model.File curMonthFolder = null;
                MonthRecords exMonth = null;
                for (int i = 0; existingRecords != null && i < existingRecords.size(); i++) {
                    if (newMonth.mMonthName.contentEquals(existingRecords.get(i).mMonthName)) {
                        exMonth = existingRecords.get(i);
                        curMonthFolder = exMonth.mDriveFolder;
                        break;
                    }
                }

                if (workerThread != null && workerThread.isCancelled()) {
                    return false;
                }

                if (curMonthFolder == null) {
                    curMonthFolder = createDriveFolder(service, newMonth.mMonthName, recordsFolder.getId());
                    if (curMonthFolder == null) {
                        Log.e(TAG, "Failed to create month folder" + newMonth.mMonthName);
                        return false;
                    }
                }

                HashMap<String, com.google.api.services.drive.model.File> bookFolders;
                if (exMonth == null) {
                    bookFolders = new HashMap<>();
                } else {
                    bookFolders = exMonth.getBookFolders();
                }
                for (PromoRecord newRecord : newMonth.getRecords()) {
                    if (workerThread != null && workerThread.isCancelled()) {
                        return false;
                    }

                    com.google.api.services.drive.model.File bookFolder = bookFolders.get(newRecord.mBookName);
                    if (bookFolder == null) {
                        bookFolder = createDriveFolder(service, newRecord.mBookName, curMonthFolder.getId());
                        if (bookFolder == null) {
                            Log.e(TAG, "Failed to create book folder" + newRecord.mBookName);
                            return false;
                        }
                        // Cached so later records of the same book in this month share the folder;
                        // for an existing month this also updates its map.
                        bookFolders.put(newRecord.mBookName, bookFolder);
                    }

                    com.google.api.services.drive.model.File newFile = createDriveFile(service, newRecord.mFileName, newRecord.mPath, GOOGLE_DRIVE_RECORD_MIME, bookFolder.getId());
                    if (newFile != null) {
                        Log.d(TAG, "New audio uploaded!!! Id:" + newFile.getId());
                    } else {
                        Log.e(TAG, "Failed to upload file" + newRecord.mPath);
                        return false;
                    }

                }

            }


            result = true;
        }

        return  result;
    }

}
