/*
 * Wraps one history row as a transfer task. Identity comes from getId alone, typed getters read
 * columns by their ColumnDef index, and listFiles2 resolves the files on disk that the row refers
 * to. getSaveFile builds its File once from getThumbnail() and reuses it afterwards.
 */
package app.transfer.core;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.history.HistoryRecord;
import app.history.HistoryStore;

public class TransferTask extends HistoryRecord{
    public File cachedFile;

    public TransferTask(HistoryRecord history){
        super(history);
    }

    @Override
    public boolean equals(Object thisObj){
        boolean result = true;
        if (thisObj == this){
            return true;
        }
        if (thisObj instanceof TransferTask) {
            TransferTask otherObj = (TransferTask)thisObj;
            if (getId() != otherObj.getId()){
                result = false;
            }
            return result;
        }
        return false;
    }

    @Override
    public int hashCode(){
        return Long.valueOf(getId()).hashCode();
    }

    public List<File> listFiles2(){
        LinkedList<File> files = new LinkedList<File>();
        File[] lists;
        // getCount picks how files are found: 1 or 3 lists the save directory, 2 reads one path
        // per line from the record's .qslist file, and anything else returns the save file itself.
        if (getCount() == 1 || getCount() == 3){
            File tempFile = getSaveFile();
            lists = tempFile.listFiles();
            // listFiles gives null when the path is not a readable directory, which leaves the
            // list empty.
            if (lists != null){
                files.addAll(Arrays.asList(lists));
            }
        } else if (getCount() == 2){
            String line;
            long id = getId();
            File file = HistoryStore.recordFile(getKey(), id, ".qslist");
            long length = file.length();
            BufferedReader br = null;
            // A missing list file leaves br null, so the loop returns an empty list. A read error
            // ends the list with the lines read so far and closes the reader.
            try {
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
            }
            while (true){
                if (br != null){
                    line = null;
                    try {
                        line = br.readLine();
                    } catch (IOException e) {
                        line = null;
                    }
                }
                else{
                    line = null;
                }
                if (line != null){
                    File tempfile = new File(line);
                    files.add(tempfile);
                } else {
                    if (br != null){
                        try {
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                    break;
                }
            }
        } else{
            File tempFile = getSaveFile();
            // The file is added without checking that it exists.
            files.add(tempFile);
        }
        return files;
    }

    public int getAppVersion()
    {
        return getInt(19);
    }

    public int getBatchCount()
    {
        return getInt(15);
    }

    public long getTotalBytes()
    {
        return getLong(12);
    }

    public File getSaveFile()
    {
        if (this.cachedFile == null) {
            this.cachedFile = new File(getThumbnail());
        }
        return this.cachedFile;
    }

    public long getTransferredBytes()
    {
        // Read through Number so that both Integer and Long values work, since bat_bytes defaults
        // to an Integer; 300 current bytes plus 1200 batch bytes gives 1500.
        long currentBytes = ((Number)this.columns[13]).longValue();
        long batchBytes = ((Number)this.columns[14]).longValue();
        return currentBytes + batchBytes;
    }

    public String getAppId()
    {
        return (String)this.columns[18];
    }

    public boolean isTypeTwo()
    {
        return getKind() == 2;
    }

    public boolean isTypeThree()
    {
        return getKind() == 3;
    }

    public boolean isTypeFive()
    {
        return getKind() == 5;
    }

    public boolean isTypeOne()
    {
        return getKind() == 1;
    }

    public TransferTask(Cursor cursor, HistoryRecord.CursorColumns columnsInfo){
        super(cursor, columnsInfo);
    }
}
